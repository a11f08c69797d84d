/*
 * Inflates a fixed layout without attaching it to the container. Before that, it reapplies a
 * stored language choice from the preferences file named after the app package, so the inflated
 * views can use that setting.
 */
package com.jalralia.agridoctor.fragments.home.fragments

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.utils.AppUtils

class HomeAgriTikTokFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val sharedPref =
            requireActivity().getSharedPreferences(requireActivity().packageName, MODE_PRIVATE)
        val langSw = sharedPref.getBoolean("Language", false)
        // The language is applied only when the "Language" flag was saved as true. When the flag
        // is absent it defaults to false, and nothing is changed.
        if (langSw) {
            val get_lang = sharedPref.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(),get_lang)
        }

        return inflater.inflate(R.layout.fragment_home_agri_tik_tok, container, false)
    }
}
