/*
 * Pairs a success flag and a message with insect entries that carry common, scientific and Telugu
 * names, an icon, a category and a subcategory.
 */
package com.jalralia.agridoctor.models

data class SubPestsComListModel(
    val name: List<Name>,
    val success: Boolean,
    val message: String
) {
    data class Name(

        val cat: String,
        val hashtag: String,
        val icon: String,
        val id: String,
        val ids: String,
        val insect_name: String,
        val scientfic_name: String,
        val subcat: String,
        val telugu_name: String
    )
}
