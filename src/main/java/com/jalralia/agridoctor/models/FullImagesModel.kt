/*
 * Holds a list of entries that carry only a filename, plus a success flag and a message.
 */
package com.jalralia.agridoctor.models

data class FullImagesModel(
    val message: String,
    val name: List<Name>,
    val success: Boolean
)
{
    data class Name(
        val filename: String
    )
}
