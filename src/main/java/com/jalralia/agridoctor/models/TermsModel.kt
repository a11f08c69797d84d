/*
 * Pairs a success flag and a message with entries that each hold one description.
 */
package com.jalralia.agridoctor.models

data class TermsModel(
    val message: String,
    val name: List<Name>,
    val success: Boolean
) {
    data class Name(
        val description: String
    )
}
