/*
 * Holds a reply made of a message and a boolean status flag.
 */
package com.jalralia.agridoctor.models

data class ContactUsModel(
val message: String,
val status: Boolean
)
