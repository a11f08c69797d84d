/*
 * Pairs a status flag and a message with a list of nested Data records.
 */
package com.jalralia.agridoctor.models

data class VerifyOtpModel(
    val data: List<Data>,
    val message: String,
    val status: Boolean
) {
    /**
     * Matches UpdateProfileModel.Data except that language takes the place of profile_pic; every
     * field is a non-nullable String.
     */
    data class Data(
        val district: String,
        val id: String,
        val mandal: String,
        val mobile: String,
        val occupation: String,
        val state: String,
        val username: String,
        val language: String
    )
}
