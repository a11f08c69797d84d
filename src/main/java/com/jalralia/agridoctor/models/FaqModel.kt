/*
 * Holds a list of question and answer entries, each with an id, plus a success flag and a message.
 */
package com.jalralia.agridoctor.models

data class FaqModel(
    val message: String,
    val name: List<Name>,
    val success: Boolean
)
{
    data class Name(
        val answer: String,
        val id: String,
        val question: String
    )
}
