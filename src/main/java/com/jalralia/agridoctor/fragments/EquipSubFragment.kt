/*
 * Shows one equipment category's items in a three-column grid loaded from the server. newInstance
 * stores the category id in the arguments bundle. onCreateView applies any stored language,
 * inflates the layout, binds the views through init, reads the id back and calls getEquipList when
 * online. getEquipList shows the progress bar and makes the window ignore touches, and both
 * Retrofit callbacks hide the bar and clear that flag again. A successful reply fills the grid,
 * and a reply whose success is false shows its message instead.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.EquipListAdapter
import com.jalralia.agridoctor.models.EquipListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback

class EquipSubFragment : Fragment() {
    companion object {
        /**
         * This sits in the companion object, so it is one value shared by every EquipSubFragment,
         * and each onCreateView overwrites it with that instance's argument.
         */
        private var strEquipId: String? = ""

        /**
         * The id goes into the arguments bundle under the key "strEquipId", and onCreateView reads
         * it back with the same key.
         */
        fun newInstance(strId: String?): Fragment {

            val fragment = EquipSubFragment()

            val bundle = Bundle()
            bundle.putString("strEquipId", strId)
            fragment.arguments = bundle

            return fragment
        }
    }

    val tagName = "EquipCultivators"
    var root: ViewGroup? = null
    var progressBar: ProgressBar? = null
    var tvEmptyText: TextView? = null
    var rvEquipList: RecyclerView? = null
    lateinit private var fragmentActivity: FragmentActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val prefs =
            requireActivity().getSharedPreferences(requireActivity().packageName, MODE_PRIVATE)
        // The preferences file is named after the package. When the "Language" flag is true, the
        // stored "my_lang" code is applied before the layout is inflated. If "my_lang" is missing,
        // toString on the null gives the text "null".
        val refresh = prefs.getBoolean("Language", false)
        if (refresh) {
            val lang = prefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }
        root = inflater.inflate(R.layout.fragment_sub_equip_, container, false) as ViewGroup

        // init reads its views from root, so it has to run after the inflate above.
        init()
        fragmentActivity = requireActivity()
        strEquipId = requireArguments().getString("strEquipId")

        if (AppUtils.isOnline(requireActivity())) {
            // The !! throws when the arguments hold no id, as happens after newInstance(null).
            getEquipList(strEquipId!!)
        } else {
            AppUtils.showToast(
                requireActivity().applicationContext,
                "Please Check Your Internet Connection"
            )
        }

        return root
    }

    private fun init() {
        progressBar = root!!.findViewById(R.id.pb)

        tvEmptyText = root!!.findViewById(R.id.tv_empty_text)

        rvEquipList = root!!.findViewById(R.id.rv_equip_list)
    }

    private fun getEquipList(strEquipId: String) {
        progressBar!!.visibility = View.VISIBLE
        // Block touches while the list is loading
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val call = Api.client.getEquipList(strEquipId, AppConstants.LANGUAGE)

        // On Android, Retrofit delivers these callbacks on the main thread, so they can update the
        // views directly.
        call.enqueue(object : Callback<EquipListModel?> {
            override fun onResponse(
                call: Call<EquipListModel?>,
                response: retrofit2.Response<EquipListModel?>
            ) {
                val equipListModel = response.body()

                // A null body or an unsuccessful status leaves the list and the empty text as they
                // were; only the progress bar and the touch flag are reset below.
                if (response.body() != null) {
                    if (response.isSuccessful) {
                        val success = equipListModel?.success
                        val message = equipListModel?.message

                        if (success == true) {
                            tvEmptyText!!.visibility = View.GONE
                            rvEquipList!!.visibility = View.VISIBLE
                            // The page may be detached by now, when requireActivity() would throw.
                            if (isAdded) {
                                rvEquipList!!.layoutManager =
                                    GridLayoutManager(requireActivity(), 3)
                                rvEquipList!!.adapter = EquipListAdapter(
                                    requireActivity(),
                                    equipListModel
                                )
                            }
                        } else {
                            tvEmptyText!!.visibility = View.VISIBLE
                            rvEquipList!!.visibility = View.GONE
                            tvEmptyText!!.text = message
                        }
                    }
                }

                progressBar!!.visibility = View.GONE
                // activity is read with ?. because the fragment may be detached by the time the
                // reply arrives. Clearing FLAG_NOT_TOUCHABLE undoes the setFlags call made in
                // getEquipList.
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }

            override fun onFailure(call: Call<EquipListModel?>, t: Throwable) {
                // A failed request is only logged, and the list and the empty text keep their
                // current state.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }
        })
    }
}
