/*
 * Wraps a success flag and message around a list of Name entries. Each Name describes one disease
 * through category and subcategory fields, its names and an icon, all as strings.
 */
package com.jalralia.agridoctor.models

data class SubDiseasesListModel(
    val name: List<Name>,
    val success: Boolean,
    val message: String

) {
    data class Name(
        val cat: String,
        val disease_name: String,
        val hashtag: String,
        val icon: String,
        val id: String,
        val ids: String,
        val scientfic_name: String,
        val subcat: String,
        val telugu: String
    )
}
