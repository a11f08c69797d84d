/*
 * Holds a reply with a message, one name string and a success flag.
 */
package com.jalralia.agridoctor.models

data class DashboardArticleModel(
val message: String,
val name: String,
val success: Boolean
)
