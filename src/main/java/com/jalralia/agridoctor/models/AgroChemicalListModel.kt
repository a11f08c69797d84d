/*
 * Holds a reply whose name field is a list of article entries. Each entry has a title,
 * description, cover image, chemical and insect names, tags and status, all as strings.
 */
package com.jalralia.agridoctor.models

data class AgroChemicalListModel(
    val message: String,
    val name: List<Name>,
    val success: Boolean
) {
    data class Name(
        val article_desc: String,
        val article_title: String,
        val chemicalname: String,
        val cover_image: String,
        val date: String,
        val hashtag: String,
        val id: String,
        val insectname: String,
        val keywords: String,
        val status: String,
        val tab: String
    )
}
