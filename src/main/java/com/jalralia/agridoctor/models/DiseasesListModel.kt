/*
 * Holds a list of Name entries, each with an icon, id and name, alongside a success flag and a
 * message.
 */
package com.jalralia.agridoctor.models

data class DiseasesListModel(
        val name:List<Name>,
        val success:Boolean,
        val message:String
) {
    data class Name(
            val icon:String,
            val id:String,
            val name:String
    )
}
