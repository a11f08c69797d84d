/*
 * Holds a question-list response: a message, a status flag and a list of Result entries, each
 * pairing a question with its answer, images and share values.
 */
package com.jalralia.agridoctor.models

data class MyQuestionModel(
    val message: String,
    val results: List<Result>,
    val status: Boolean
) {
    /**
     * Only like and likes are var, so they can be changed after creation; because data class
     * equals and hashCode include them, such a change alters equality.
     */
    data class Result(
        val answer: String,
        val answer_desc: String,
        val colorcode: String,
        val date: String,
        val district: String,
        val fb_share: String,
        val icon: String,
        val id: String,
        val images: List<Image>,
        var like: String,
        var likes: String,
        val mandal: String,
        val name: String,
        val profile_pic: String,
        val question: String,
        val questionview: String,
        val state: String,
        val status: String,
        val views: String,
        val whatsup_share: String,
        val reject_reason: String
    ) {
        /**
         * Each image is carried only as a filename string.
         */
        data class Image(
            val filename: String
        )
    }
}
