/*
 * Holds a message, a boolean status flag and one data string.
 */
package com.jalralia.agridoctor.models

data class LoginModel(
    val message: String,
    val status: Boolean,
    val data: String
)
