/*
 * Shows the growth entries of one crop in a three-column grid, fetched from the server using the
 * crop id passed in through newInstance. onCreateView reads that id from the arguments, binds the
 * views through init, and starts getGrowthList when the device is online. setUserVisibleHint
 * repeats the fetch each time the page becomes visible. getGrowthList shows the progress bar and
 * blocks touches on the whole window until the Retrofit callback, on success or failure, hides the
 * bar and clears the flag. A body with success true fills the grid, and any other body shows its
 * message in the empty text instead.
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
import com.jalralia.agridoctor.adapters.GrowthListAdapter
import com.jalralia.agridoctor.models.GrowthListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GrowthSubFragment : Fragment() {

    var root: ViewGroup? = null
    val tagName = "GrowthComCrops"
    var progressBar: ProgressBar? = null
    var rvGrowthList: RecyclerView? = null
    /**
     * Set to the host activity in onCreateView and used as the adapter's context once the response
     * arrives.
     */
    private var context: FragmentActivity? = null
    var tvEmptyText: TextView? = null

    companion object {
        /**
         * Held in the companion object, so every instance of this page shares it, and it holds
         * whichever id onCreateView read last; setUserVisibleHint fetches with that value.
         */
        private var strCropId: String? = ""

        /**
         * The id is stored in the arguments under strGrowthId, so it survives recreation of the
         * fragment and is read back in onCreateView.
         */
        fun newInstance(strId: String?): Fragment {
            val frag = GrowthSubFragment()
            val mBundle = Bundle()
            mBundle.putString("strGrowthId", strId)
            frag.arguments = mBundle
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val preferences = requireActivity().getSharedPreferences(
            requireActivity().packageName,
            Context.MODE_PRIVATE)
        // When the Language flag is set, the saved my_lang value is applied before inflation so
        // the layout's strings use that locale; a missing value becomes the text "null" through
        // toString.
        var checkBox = preferences.getBoolean("Language",false)
        if (checkBox) {
            var strLanguage = preferences.getString("my_lang",null)
            strLanguage = strLanguage.toString()
            AppUtils.languageSettings(requireActivity(), strLanguage)
        }
        root = inflater.inflate(R.layout.fragment_sub_growth, container, false) as ViewGroup
        // init looks up views inside root, so it must run after the inflate above.
        init()
        context = requireActivity()
        val mBundle = requireArguments()
        strCropId = mBundle.getString("strGrowthId")
        // The grid shows three items per row.
        rvGrowthList!!.layoutManager = GridLayoutManager(requireActivity(), 3)
        if (AppUtils.isOnline(requireActivity())) {
            getGrowthList(strCropId!!)
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }
        return root
    }

    private fun init() {
        progressBar = root!!.findViewById(R.id.progress_Bar)
        tvEmptyText = root!!.findViewById(R.id.tv_empty_text)
        rvGrowthList = root!!.findViewById(R.id.rv_growth_list)
    }

    private fun getGrowthList(strCropId: String){
        progressBar!!.visibility= View.VISIBLE
        // Touches are blocked across the activity window while the request runs; both callback
        // paths clear the flag again.
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val call = Api.client.growthList(strCropId, AppConstants.LANGUAGE)
        call.enqueue(object : Callback<GrowthListModel>{
            override fun onResponse(
                call: Call<GrowthListModel>,
                response: Response<GrowthListModel>
            ) {
                val responseCrops = response.body()
                // A non-2xx response or an empty body changes neither the list nor the empty text;
                // only the progress bar and the touch flag are reset below.
                if (response.body() != null && response.isSuccessful){
                    val strMessage = responseCrops?.message
                    if (responseCrops?.success == true){

                        tvEmptyText!!.visibility = View.GONE
                        rvGrowthList!!.visibility = View.VISIBLE
                        // The page may be detached by now, when it has no context.
                        if (isAdded) {
                            rvGrowthList!!.adapter =
                                GrowthListAdapter(context!!, responseCrops)
                        }
                    }else{
                        tvEmptyText!!.visibility = View.VISIBLE
                        rvGrowthList!!.visibility = View.GONE
                        tvEmptyText!!.text = strMessage
                    }
                }
                progressBar!!.visibility= View.GONE
                // activity is null if the page was detached in the meantime, and the safe calls
                // then skip clearing the window flag.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<GrowthListModel>, t: Throwable) {
                // A failure is only logged, so the list keeps whatever it showed before.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility= View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

        })
    }

    /**
     * The pager calls this when the page's visibility changes. Each time the page becomes visible
     * the list is fetched again, and each time it is hidden a wait toast is shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            if (AppUtils.isOnline(requireActivity())) {
                getGrowthList(strCropId!!)
            } else {
                AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
            }
        }else{
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }
}
