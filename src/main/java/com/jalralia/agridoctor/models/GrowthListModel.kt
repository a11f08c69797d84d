/*
 * Holds a list of icon, id and name entries, plus a success flag and a message.
 */
package com.jalralia.agridoctor.models

data class GrowthListModel(
    val name: List<Name>,
    val success: Boolean,
    val message: String
)
{
    data class Name(
        val icon: String,
        val id: String,
        val name: String
    )
}
