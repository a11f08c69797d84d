/*
 * Holds one page of dashboard results: paging counters, a status flag and message, and a list of
 * nested Result entries that each carry their own Image list.
 */
package com.jalralia.agridoctor.models

data class DashboardModel(
        val count: Int,
        val current_page: Int,
        val message: String,
        val results: ArrayList<Result>,
        val status: Boolean,
        val total_pages: Int,
        val total_count:String
) {

    /**
     * Only like and likes are var, so a Result's like state can be changed in place while every
     * other field stays fixed after construction.
     */
    data class Result(
        val answer: String,
        val answer_desc: String,
        val date: String,
        val district: String,
        val fb_share: String,
        val icon: String,
        val id: String,
        val images: ArrayList<Image>,
        val language: String,
        var like: String,
        var likes: String,
        val mandal: String,
        val name: String,
        val profile_pic: String,
        val question: String,
        val questionview: String,
        val related_articles: ArrayList<String>,
        val state: String,
        val total_share_count: Int,
        val views: String,
        val whatsup_share: String
    ) {
        data class Image(
            val filename: String
        )
    }
}
