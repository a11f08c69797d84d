/*
 * Has the same two fields as UploadPhotoModel: a status flag and a message.
 */
package com.jalralia.agridoctor.models

data class UploadQuestionModel(
    val message: String,
    val status: Boolean
)
