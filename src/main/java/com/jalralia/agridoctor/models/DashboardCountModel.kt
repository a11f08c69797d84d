/*
 * Holds a reply with a message, a success flag and a count kept as a string.
 */
package com.jalralia.agridoctor.models

data class DashboardCountModel(
val message: String,
val success: Boolean,
val count_name: String
)
