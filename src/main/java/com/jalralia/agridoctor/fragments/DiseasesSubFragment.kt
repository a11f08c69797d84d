/*
 * Fetches the disease list for one crop and shows it in a three-column grid, or shows the server's
 * message when none is returned. newInstance stores the crop id in the arguments, and onCreateView
 * applies any saved language, finds the views through init, copies the id into the companion field
 * and starts the request if online. getDiseasesList shows the progress bar, blocks touches and
 * enqueues a Retrofit call whose callback fills the grid or the empty text, then always hides the
 * bar and restores touches. setUserVisibleHint repeats the request each time the page becomes
 * visible.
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
import com.jalralia.agridoctor.adapters.DiseasesListAdapter
import com.jalralia.agridoctor.models.DiseasesListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiseasesSubFragment : Fragment() {

    /**
     * Log tag used only by onFailure to write the stack trace.
     */
    val tagName = "DiseasesAgriCrops"
    var root: ViewGroup?=null
    var progressBar: ProgressBar?=null
    var tvEmptyText: TextView?=null
    var rvDiseasesList: RecyclerView?=null
    /**
     * Set once the view is created so the asynchronous callback can hand an activity to the
     * adapter without calling requireActivity again.
     */
    private var hostActivity: FragmentActivity?=null

    companion object {
        /**
         * Lives in the companion, so every instance shares one value: the id read by the most
         * recently created view, which setUserVisibleHint then reuses.
         */
        private var strCropId: String?=""
        /**
         * The "strId" key must match the one read back in onCreateView.
         */
        fun newInstance(strId: String?): Fragment {
            val f = DiseasesSubFragment()
            val bundle = Bundle()
            bundle.putString("strId",strId)
            f.arguments = bundle
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Preferences are stored under the package name; when "Language" is true the stored
        // "my_lang" is applied before inflating, so the layout's strings come out in that
        // language.
        val pref = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        if (pref.getBoolean("Language",  false)){
            val lang = pref.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }
        root = inflater.inflate(R.layout.fragment_sub_diseases,container,false) as ViewGroup

        // Must follow the inflate call, because init dereferences root with !!.
        init()
        hostActivity = requireActivity()

        strCropId = this.requireArguments().getString("strId")

        // Three columns: for example, seven diseases give rows of 3, 3 and 1.
        rvDiseasesList!!.layoutManager = GridLayoutManager(requireActivity(),3)

        if (AppUtils.isOnline(requireActivity())) {
            getDiseasesList(strCropId!!)
        }else{
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }

        return root as ViewGroup
    }

    private fun init() {
        progressBar = root!!.findViewById(R.id.progressBar)
        tvEmptyText = root!!.findViewById(R.id.tv_empty_text)
        rvDiseasesList = root!!.findViewById(R.id.rv_diseases_list)
    }

    private fun getDiseasesList(strCropId: String) {
        progressBar!!.visibility = View.VISIBLE
        // Block touches while the request is running
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The request is keyed by crop id and the app-wide language setting.
        val call = Api.client.diseasesList(strCropId, AppConstants.LANGUAGE)
        call.enqueue(object : Callback<DiseasesListModel> {
            override fun onResponse(
                call: Call<DiseasesListModel>, response: Response<DiseasesListModel>
            ) {
                val data = response.body()
                // A failed HTTP status or an empty body leaves both views as they were; only the
                // progress bar and touch block are reset below.
                if (response.body() != null && response.isSuccessful) {
                    val success = data?.success
                    val message = data?.message
                    // A null success flag is not true, so it also takes the empty-text branch and
                    // shows the message, which may itself be null.
                    if (success == true) {
                        tvEmptyText!!.visibility = View.GONE
                        rvDiseasesList!!.visibility = View.VISIBLE
                        val disease = DiseasesListAdapter(hostActivity!!, data!!)
                        rvDiseasesList!!.adapter = disease
                    }else{
                        tvEmptyText!!.visibility = View.VISIBLE
                        rvDiseasesList!!.visibility = View.GONE
                        tvEmptyText!!.text = message
                    }
                }
                progressBar!!.visibility = View.GONE
                // activity?. rather than requireActivity, because the response may arrive after
                // the fragment is detached.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            }
            override fun onFailure(call: Call<DiseasesListModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Becoming visible refetches the list, so switching back to this page reloads it; becoming
     * hidden only shows a "Please Wait" toast.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (AppUtils.isOnline(requireActivity())) {
                getDiseasesList(strCropId!!)
            }else{
                AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
            }
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }
}
