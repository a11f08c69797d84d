/*
 * Carries a single name together with a success flag and a message.
 */
package com.jalralia.agridoctor.models

data class DiseasesArticleModel (
    val name:String,
    val success:Boolean,
    val message:String
)
