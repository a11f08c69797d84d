/*
 * Holds a profile response as a success flag plus a list of Name entries, each storing a user's
 * details as plain strings.
 */
package com.jalralia.agridoctor.models

data class MyProfileModel(
    val name: List<Name>,
    val success: Boolean
) {
    /**
     * Every field is a non-null String, including profile_pic and language.
     */
    data class Name(
        val district: String,
        val id: String,
        val mandal: String,
        val mobile: String,
        val occupation: String,
        val profile_pic: String,
        val state: String,
        val username: String,
        val language: String
    )
}
