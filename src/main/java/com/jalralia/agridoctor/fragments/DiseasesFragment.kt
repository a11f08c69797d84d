/*
 * Shows crop-specific disease pages in tabs. On view creation it applies a saved language choice,
 * inflates the layout and, when online, asks the API for the crop list. A successful reply adds
 * one tab per crop name, stores each crop id in tabTitle in the same order, and installs a
 * ViewPagerAdapter that builds a DiseasesSubFragment per id. The pager and tab strip sit in the
 * companion object so the nested adapter can reach them, so onCreateView must set them before
 * getCrops runs. While a request is pending the spinner shows and window touches are blocked, and
 * both callbacks undo this.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiseasesFragment : Fragment() {

    var progressBar : ProgressBar? = null
    var root : ViewGroup? = null
    val tagName = "DiseasesFragment"
    var tabTitle = arrayListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Preferences are keyed by the package name. When the "Language" flag is true, the
        // language stored under "my_lang" is handed to AppUtils before the layout is inflated.
        val prefs = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        if (prefs.getBoolean("Language", false)) {
            // If "my_lang" is absent, toString turns the null into the text "null".
            val languageName = prefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), languageName)
        }

        root = inflater.inflate(R.layout.fragment_diseases, container, false) as ViewGroup

        progressBar = root!!.findViewById(R.id.progressBarDiseases)

        // These are the shared companion fields, which the adapter also reads.
        viewPager = root!!.findViewById<ViewPager?>(R.id.tabsPagerDiseases)
        tabLayout = root!!.findViewById(R.id.tabsDiseases)

        if (AppUtils.isOnline(requireActivity())) {
            getCrops()
        }else{
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }


        return root
    }

    override fun onResume() {
        super.onResume()
        // toString on a resource id gives the id's decimal text, not the string's contents.
        AppConstants.CURRENT_FRAGMENT = R.string.title_diseases.toString()
    }


    private fun getCrops(){
        progressBar!!.visibility = View.VISIBLE
        // block touch input while the crops are loading
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // Retrofit runs the call asynchronously and delivers the callbacks on the main thread.
        val call = Api.client.selectCrops("crops", "0", AppConstants.LANGUAGE)
        call.enqueue(object : Callback<SelectOptionsModel> {
            override fun onResponse(call: Call<SelectOptionsModel>, response: Response<SelectOptionsModel>) {

                val selectOptionsModel = response.body()

                // The body must be non-null and the status 2xx. Otherwise no tabs are added, but
                // the spinner and touch block are still cleared below.
                if (response.body() != null && response.isSuccessful) {

                    val success = selectOptionsModel!!.success
                    val message = selectOptionsModel!!.message

                    if (success){
                        // With 3 crops, lastTabIndex is 2 and the loop adds tabs 0 to 2. With an
                        // empty list it is -1, and 0..-1 runs no iterations.
                        val lastTabIndex = selectOptionsModel.name.size - 1
                        for (i in 0..lastTabIndex){
                            tabLayout!!.addTab(tabLayout!!.newTab().setText(selectOptionsModel!!.name[i].name))
                            // Index i in tabTitle holds the id for tab i, which the adapter uses
                            // to pick the page.
                            tabTitle.add(selectOptionsModel.name[i].id)
                        }

                        // childFragmentManager throws if the fragment is no longer attached when
                        // the reply arrives.
                        if (isAdded) {
                            viewPager!!.adapter = ViewPagerAdapter(childFragmentManager,
                                tabLayout!!.tabCount, tabTitle)
                        }
                    }

                }
                progressBar!!.visibility = View.GONE
                // The activity may already be gone when the callback fires, so the safe-call skips
                // clearing in that case.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<SelectOptionsModel>, t: Throwable) {
                // The full stack trace goes to the debug log.
                Log.d(tagName,"Response ==> ${Log.getStackTraceString(t)}")
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Becoming visible starts a fresh load. Becoming hidden only shows a "Please Wait" toast.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser){
            if (AppUtils.isOnline(requireActivity())) {
                getCrops()
            }else{
                AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
            }
        }else{
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }

    /**
     * The page count is fixed at construction by tabCount. fm must be non-null because of the !!
     * on it.
     */
    class ViewPagerAdapter(fm: FragmentManager?,
    var tabCount: Int,
    var tabTitle: ArrayList<String>
    ) : FragmentStatePagerAdapter(fm!!,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        /**
         * Holds one slot per crop id, filled by instantiateItem as pages are created.
         */
        public var fragments: Array<Fragment?> = Array(tabTitle.size) { null }
        private val mFragmentTitleList: ArrayList<String> = ArrayList<String>()
        override fun getItem(position: Int): Fragment {

            // This links pager and tabs both ways: swiping selects the matching tab, and tapping a
            // tab moves the pager.
            viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager!!.setCurrentItem(tab.position)
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
            // The page receives the crop id at its position.
            return DiseasesSubFragment.newInstance(tabTitle[position])
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super may return an existing or restored fragment. It is recorded so callers can
            // reach a page by index.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList.get(position)
        }
    }

    companion object {
        /**
         * These are shared by every instance of this fragment and by the nested adapter.
         */
        var viewPager: ViewPager? = null
        var tabLayout: TabLayout? = null
    }
}
