/*
 * Callback a fragment's host implements to receive a selected item's id, name and category name.
 */
package com.jalralia.agridoctor.utils

/***
 * Fragments Communication
 *
 */
interface FragmentCommunication {
    fun onItemSelected(strId : String, strName : String, strCategoryName : String)
}
