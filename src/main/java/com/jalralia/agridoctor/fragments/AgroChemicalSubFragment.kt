/*
 * Builds a page that fetches one agro-chemical list by the id given to newInstance and shows it in
 * a RecyclerView, or shows the server's message when the list is unavailable. onCreateView first
 * applies any saved language choice, then inflates the layout, binds views through init, and
 * starts the request only when the device is online. While the request runs, the progress bar is
 * visible and the activity window ignores touches. Both are undone in onResponse and onFailure.
 */
package com.jalralia.agridoctor.fragments

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.AgroChemicalListAdapter
import com.jalralia.agridoctor.models.AgroChemicalListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgroChemicalSubFragment : Fragment() {
    var root: ViewGroup? = null
    var progressBar: ProgressBar? = null
    var tvEmptyText: TextView? = null
    var rvAgroChemicalList: RecyclerView? = null
    /**
     * Set to the host activity in onCreateView and later used as the adapter's context when
     * results arrive.
     */
    private var context: FragmentActivity? = null
    val tagName = "AgroChemicalSub"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Preferences are stored under the package name, and the saved my_lang value is applied
        // before inflation only when the Language flag is true.
        val prefs =
            requireActivity().getSharedPreferences(requireActivity().packageName, MODE_PRIVATE)
        val issLanguage = prefs.getBoolean("Language", false)
        if (issLanguage) {
            val language = prefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), language)
        }
        root = inflater.inflate(
            R.layout.fragment_agro_chemical_sub, container, false
        ) as ViewGroup

        // init must run right after inflation, because every later step reads the views it finds
        // through !!.
        init()

        context = requireActivity()
        strAgroChemicalId = requireArguments().getString("strAgroChemicalId")

        rvAgroChemicalList!!.layoutManager = LinearLayoutManager(context)
        // Offline, no request is made, so the list stays as inflated and only a toast appears.
        if (AppUtils.isOnline(requireActivity())) {
            getAgroChemicalList(strAgroChemicalId!!)
        } else {
            AppUtils.showToast(
                requireActivity().applicationContext,
                "Please Check Your Internet Connection"
            )
        }
        return root
    }

    companion object {
        /**
         * Because it lives in the companion object, every instance of this fragment shares this
         * one value, and each onCreateView overwrites it from its own arguments.
         */
        private var strAgroChemicalId: String? = ""

        /**
         * The id travels in the arguments bundle under strAgroChemicalId, and onCreateView reads
         * it back; a null id makes the !! at the request call throw.
         */
        fun newInstance(strId: String?): Fragment {
            val fragment = AgroChemicalSubFragment()
            val args = Bundle()
            args.putString("strAgroChemicalId", strId)
            fragment.arguments = args
            return fragment
        }
    }

    private fun init() {
        progressBar = root!!.findViewById(R.id.progressBar)
        tvEmptyText = root!!.findViewById(R.id.tv_empty_text)
        rvAgroChemicalList = root!!.findViewById(R.id.rv_agro_chemical_list)
    }

    private fun getAgroChemicalList(strAgroChemicalId: String) {
        progressBar!!.visibility = View.VISIBLE
        requireActivity().window
            .setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        val call: Call<AgroChemicalListModel> = Api.client.getAgroChemicalList(
            strAgroChemicalId,
            AppConstants.LANGUAGE
        )
        call.enqueue(object : Callback<AgroChemicalListModel?> {
            override fun onResponse(
                call: Call<AgroChemicalListModel?>, response: Response<AgroChemicalListModel?>
            ) {
                // An HTTP error or an empty body changes neither the list nor the empty text, and
                // only the progress bar and the touch block are reset.
                if (response.body() != null && response.isSuccessful) {
                    val status: Boolean = response.body()?.success as Boolean
                    val strMessage: String? = response.body()?.message

                    // When success is true, the list is shown and the empty text hidden; when
                    // false, the two swap and the server's message fills the empty text.
                    if (status) {
                        tvEmptyText!!.visibility = View.GONE
                        rvAgroChemicalList!!.visibility = View.VISIBLE
                        // The page may be detached by now, when it has no context.
                        if (isAdded) {
                            rvAgroChemicalList!!.adapter =
                                AgroChemicalListAdapter(context!!, response.body()!!)
                        }
                    } else {
                        tvEmptyText!!.visibility = View.VISIBLE
                        rvAgroChemicalList!!.visibility = View.GONE
                        tvEmptyText!!.text = strMessage
                    }
                }
                progressBar!!.visibility = View.GONE
                // The safe call skips clearing the touch block once the fragment is no longer
                // attached to an activity.
                activity?.window
                    ?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<AgroChemicalListModel?>, t: Throwable) {
                // The failure is logged with its stack trace, and apart from hiding the progress
                // bar the views stay as they were.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window
                    ?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }
}
