/*
 * Holds read-only data, message and status fields, matching RegisterModel's shape.
 */
package com.jalralia.agridoctor.models

data class ResendOtpModel(
    val `data`: String,
    val message: String,
    val status: Boolean
)
