/*
 * Holds one name string together with a success flag and a message.
 */
package com.jalralia.agridoctor.models

data class GrowthArticleModel(
    val name: String,
    val success: Boolean,
    val message: String
)
