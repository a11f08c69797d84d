/*
 * Holds a reply carrying a message, a success flag and one name string.
 */
package com.jalralia.agridoctor.models

data class AgroChemicalArticleModel(
val message: String,
val name: String,
val success: Boolean
)
