/*
 * Pairs a status flag with an integer version number.
 */
package com.jalralia.agridoctor.models

data class VersionCodeModel(
    val status: Boolean,
    val version: Int
)
