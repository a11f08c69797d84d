/*
 * Pairs a success flag and a message with a list of article entries.
 */
package com.jalralia.agridoctor.models

data class SubGrowthListModel(
    val message: String,
    val name: List<Name>,
    val success: Boolean
) {
    /**
     * Every field of an entry, including id and date, is a non-null String.
     */
    data class Name(
        val article_desc: String,
        val article_title: String,
        val cover_image: String,
        val date: String,
        val hashtag: String,
        val id: String,
        val keywords: String,
        val status: String,
        val sub_category: String,
        val tab: String
    )
}
