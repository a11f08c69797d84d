/*
 * Holds a list of id and name entries with a success flag and message.
 */
package com.jalralia.agridoctor.models

data class SelectOptionsModel(
    val name: List<Name>,
    val success: Boolean,
    val message: String,
) {
    data class Name(
        val id: String,
        val name: String
    )
}
