/*
 * Holds a message and boolean status; data class equality compares both fields.
 */
package com.jalralia.agridoctor.models

data class SendLanguageModel(
    val message: String,
    val status: Boolean
)
