/*
 * Carries just a status flag and a message, compared by value.
 */
package com.jalralia.agridoctor.models

data class UploadPhotoModel(
    val message: String,
    val status: Boolean
)
