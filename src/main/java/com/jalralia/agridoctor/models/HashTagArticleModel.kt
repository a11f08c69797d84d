/*
 * Holds a message, one name string and a success flag.
 */
package com.jalralia.agridoctor.models

data class HashTagArticleModel(
    val message: String,
    val name: String,
    val success: Boolean
)
