/*
 * Keeps fixed strings for linking out to social and video pages, each paired with the package name
 * of the Android app that could open it, plus mutable globals shared across the app.
 */
package com.jalralia.agridoctor.utils

class AppConstants {
    companion object {
        const val INSTA_URL ="https://instagram.com/sample_account"
        const val INSTA_PACKAGE_NAME="com.instagram.android"
        const val TWITTER_URL ="https://twitter.com/SampleAccount"
        const val TWITTER_PACKAGE_NAME="com.twitter.android"
        const val FACE_BOOK_URL ="https://www.facebook.com/groups/000000000000000"
        const val FACE_BOOK_PACKAGE_NAME="com.facebook.katana"
        const val AGRI_DOCTOR_URL ="https://portal.example/"
        const val AGRI_DOCTOR_ARTICLE="Agri Doctor's Article"
        const val CHECK_INTERNET ="Please Check Your Internet Connection"
        const val YOUTUBE_TELUGU_URL="https://www.youtube.com/channel/SAMPLE_CHANNEL_ONE/playlists?view_as=subscriber"
        const val YOUTUBE_ENGLISH_URL="https://www.youtube.com/channel/SAMPLE_CHANNEL_TWO"
        const val YOUTUBE_PACKAGE_NAME="com.google.android.youtube"
        /**
         * These start at zero and stay that way until some code assigns them, so readers must not
         * rely on them before then.
         */
        var DEVICE_HEIGHT = 0
        var DEVICE_WIDTH = 0
        /**
         * These session values begin empty, so an empty string means not yet set; they live only
         * in memory and reset when the process restarts.
         */
        var CURRENT_FRAGMENT: String = ""
        var LANGUAGE: String = ""
        var PH_NO: String = ""
        var USER_NAME: String = ""
        var USER_ID: String = ""
        var STATE: String = ""
        var DISTRICT: String = ""
        var MANDAL: String = ""
        var OTP: String = ""
        var CROP_ID: String = ""
        var SUB_CROP_ID: String = ""
    }
}
