/*
 * Holds a name string together with a success flag and message text.
 */
package com.jalralia.agridoctor.models

data class PestsComArticleModel(
    val name: String,
    val success: Boolean,
    val message: String
)
