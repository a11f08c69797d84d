/*
 * Groups a data string, message and boolean status as read-only values.
 */
package com.jalralia.agridoctor.models

data class RegisterModel(
    val data: String,
    val message: String,
    val status: Boolean
)
