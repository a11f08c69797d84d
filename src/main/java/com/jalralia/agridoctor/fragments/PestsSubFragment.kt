/*
 * Shows the pests of one crop as a three-column grid, as one page inside PestsFragment's pager.
 * newInstance puts the crop id in the fragment's arguments. onCreateView copies that id into
 * strCropId, binds the views through init and calls getPestsList. On a successful response the
 * list goes to PestsListAdapter; otherwise the server's message is shown in the empty-text view.
 * Touches are blocked during the request and restored in both callbacks.
 */
package com.jalralia.agridoctor.fragments

import android.content.Context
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
import com.jalralia.agridoctor.adapters.PestsListAdapter
import com.jalralia.agridoctor.models.PestsListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PestsSubFragment : Fragment() {
    /**
     * Set to the host activity in onCreateView and later passed to PestsListAdapter.
     */
    private var context: FragmentActivity? = null
    val tagName = "PestsAgriCrops"
    var progressBar: ProgressBar? = null
    var tvEmptyText: TextView? = null
    var rvPestsList: RecyclerView? = null

    var root: ViewGroup? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        val getSwitch = sharedPref.getBoolean("Language", false)
        if (getSwitch) {
            val lang = sharedPref.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }
        // The layout must be inflated into root before init looks up views in it.
        root = inflater.inflate(R.layout.fragment_sub_pests_, container, false) as ViewGroup
        context = requireActivity()
        // requireArguments throws if the fragment was created without arguments. The id is written
        // into the companion field, which every page shares.
        strCropId = requireArguments().getString("strCropId")

        init()

        // Three columns per row; for example, 7 pests lay out as rows of 3, 3 and 1.
        rvPestsList!!.layoutManager = GridLayoutManager(requireActivity(), 3)

        if(AppUtils.isOnline(requireActivity())) {
            // A null crop id in the arguments makes the !! throw here.
            getPestsList(strCropId!!)
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }
        return root
    }

    private fun init() {
        progressBar = root!!.findViewById(R.id.idLoadingPB)
        tvEmptyText = root!!.findViewById(R.id.tv_empty_text)
        rvPestsList = root!!.findViewById(R.id.rv_pests_list)
    }

    /**
     * Results are applied in the callbacks, which toggle between the grid and the empty-text view.
     */
    private fun getPestsList(cropId: String) {
        progressBar!!.visibility = View.VISIBLE

        // Block touches while the list is loading
        requireActivity().window
            .setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

        val call: Call<PestsListModel> = Api.client.pestsList(cropId, AppConstants.LANGUAGE)
        call.enqueue(object : Callback<PestsListModel?> {
            override fun onResponse(call: Call<PestsListModel?>, response: Response<PestsListModel?>) {
                val apiResponse: PestsListModel? = response.body()
                if (response.body() != null) {
                    if (response.isSuccessful) {
                        val success = apiResponse?.success
                        val message: String? = apiResponse?.message
                        // success is a nullable Boolean, so a null value is treated like false and
                        // goes to the message branch.
                        if (success == true) {
                            tvEmptyText!!.visibility = View.GONE
                            rvPestsList!!.visibility = View.VISIBLE
                            // The page may be detached by now, when it has no context.
                            if (isAdded) {
                                rvPestsList!!.adapter = PestsListAdapter(context!!, apiResponse)
                            }
                        } else {
                            tvEmptyText!!.visibility = View.VISIBLE
                            rvPestsList!!.visibility = View.GONE
                            // The server's message explains the empty result; it may be null,
                            // which leaves the text empty.
                            tvEmptyText!!.text = message
                        }
                    }
                }
                // This runs after every response outcome, including a null body or a non-success
                // status.
                progressBar!!.visibility = View.GONE
                activity?.window
                    ?.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
            }
            override fun onFailure(call: Call<PestsListModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window
                    ?.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
            }
        })
    }

    companion object {
        /**
         * Being in the companion, this single value is shared by all pages and holds the id of the
         * page whose view was created most recently.
         */
        private var strCropId: String? =""
        /**
         * The id travels in the arguments Bundle under "strCropId", which is the key onCreateView
         * reads back.
         */
        fun newInstance(strId: String?): Fragment {
            val fragment = PestsSubFragment()
            val args = Bundle()
            args.putString("strCropId", strId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The page reloads when it becomes visible, using the shared strCropId rather than reading its
     * own arguments again.
     */
    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (AppUtils.isOnline(requireActivity())) {
                getPestsList(strCropId!!)
            } else {
                AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
            }
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }

}
