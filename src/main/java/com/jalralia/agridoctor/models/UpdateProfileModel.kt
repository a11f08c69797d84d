/*
 * Pairs a status flag and a message with a list of nested Data records.
 */
package com.jalralia.agridoctor.models

data class UpdateProfileModel(
    val data: List<Data>,
    val message: String,
    val status: Boolean
) {
    /**
     * Each record is made up only of non-nullable strings, including profile_pic.
     */
    data class Data(
        val district: String,
        val id: String,
        val mandal: String,
        val mobile: String,
        val occupation: String,
        val profile_pic: String,
        val state: String,
        val username: String
    )
}
