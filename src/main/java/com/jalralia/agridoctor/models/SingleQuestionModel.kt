/*
 * Holds a single-question result: a status flag and message wrap a list of Result entries. Each
 * Result carries the question and answer, location fields, counters and a list of Image filenames.
 * Every counter is a String except total_share_count, which is an Int.
 */
package com.jalralia.agridoctor.models

data class SingleQuestionModel(
    val message: String,
    val results: List<Result>,
    val status: Boolean
) {
    data class Result(
        val answer: String,
        val answer_desc: String,
        val date: String,
        val district: String,
        val fb_share: String,
        val icon: String,
        val id: String,
        val images: List<Image>,
        val language: String,
        val likes: String,
        val mandal: String,
        val name: String,
        val profile_pic: String,
        val question: String,
        val questionview: String,
        val state: String,
        val total_share_count: Int,
        val views: String,
        val whatsup_share: String
    ) {
        /**
         * Each image keeps only its filename; no path or URL is stored here.
         */
        data class Image(
            val filename: String
        )
    }
}
