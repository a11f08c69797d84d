/*
 * Holds only a message string and a boolean status, both read-only.
 */
package com.jalralia.agridoctor.models

data class PhotoUploadModel(
    val message: String,
    val status: Boolean
)
