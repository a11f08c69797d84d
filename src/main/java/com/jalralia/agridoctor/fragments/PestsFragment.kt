/*
 * Fetches the crop list from the API and builds one tab and one pager page per crop, with each
 * page showing that crop's pests. getCrops adds a tab for each returned crop and stores the crop's
 * id in tabTitle at the same index. It then installs ViewPagerAdapter, which creates a
 * PestsSubFragment for each id by position. The TabLayout and ViewPager live in the companion
 * object so that the nested adapter class, which has no reference to the fragment, can reach them.
 * Touches on the window are blocked while the request is in flight and unblocked in both
 * callbacks.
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
import com.google.android.material.tabs.TabLayout.TabLayoutOnPageChangeListener
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PestsFragment : Fragment() {
    val tagName = "PestsFragment"
    var progressBar: ProgressBar? = null
    var root: ViewGroup? = null
    /**
     * Despite its name, this holds crop ids, not titles. Entry i belongs to tab i, and the list is
     * handed to the adapter as the per-page ids.
     */
    var tabTitle = ArrayList<String>()

    companion object {
        // Companion fields are static, so they are shared by every PestsFragment instance.
        // onCreateView reassigns them each time, and ViewPagerAdapter reads them.
        var tabLayout: TabLayout? = null
        var viewPager: ViewPager? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the saved "Language" switch is on, the stored "my_lang" value is passed to
        // AppUtils.languageSettings before the layout is inflated.
        val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        val getSwitch = sharedPref.getBoolean("Language", false)
        if (getSwitch) {
            val lang = sharedPref.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }

        root = inflater.inflate(R.layout.fragment_pests, container, false) as ViewGroup
        progressBar = root!!.findViewById(R.id.idLoadingPB)
        viewPager = root!!.findViewById(R.id.viewPager)
        tabLayout = root!!.findViewById(R.id.tab_layout)

        // When offline, no request is made, so the tab layout and pager stay empty.
        if (AppUtils.isOnline(requireActivity())) {
            getCrops()
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }
        return root
    }

    private fun getCrops() {
        progressBar!!.visibility = View.VISIBLE

        // Block touches while the crops are loading
        requireActivity().window
            .setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

        // The request runs asynchronously, and its callbacks fill the tabs and then the pager.
        val call: Call<SelectOptionsModel> = Api.client.selectCrops("crops", "0", AppConstants.LANGUAGE)
        call.enqueue(object : Callback<SelectOptionsModel> {
            override fun onResponse(call: Call<SelectOptionsModel>, response: Response<SelectOptionsModel>) {
                val apiResponse: SelectOptionsModel? = response.body()
                // A null body or an unsuccessful response skips the tab building but still falls
                // through to hide the progress bar and restore touches.
                if (response.body() != null) {
                    if (response.isSuccessful) {
                        val success: Boolean = apiResponse!!.success
                        @Suppress("UNUSED_VARIABLE")
                        val message: String? = apiResponse.message
                        if (success) {
                            // The range 0..size-1 covers every returned crop, and it is empty when
                            // size is 0. For example, 3 crops give positions 0, 1 and 2, adding
                            // three tabs and three ids in matching order.
                            for (position in 0..apiResponse.name.size -1) {
                                tabLayout!!.addTab(tabLayout!!.newTab().setText(apiResponse.name.get(position).name))
                                tabTitle.add(apiResponse.name.get(position).id)
                            }
                            // childFragmentManager throws IllegalStateException on a fragment that
                            // is not attached, so the adapter is only set while the fragment is
                            // added.
                            if (isAdded()) {
                                viewPager!!.adapter = ViewPagerAdapter(
                                    childFragmentManager,
                                    tabLayout!!.tabCount,
                                    tabTitle
                                )
                            }
                        }
                    }
                }
                progressBar!!.visibility = View.GONE
                // activity may be null if the fragment was detached before the response arrived,
                // hence the safe calls.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            override fun onFailure(call: Call<SelectOptionsModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * tabCount comes from tabLayout.tabCount after the loop, so it equals tabTitle.size. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state.
     */
    class ViewPagerAdapter(fm : FragmentManager?, var tabCount: Int, var tabTitle: ArrayList<String>) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentTitleList = ArrayList<String>()
        /**
         * One slot per crop id, indexed by page position and filled in instantiateItem.
         */
        var fragments: Array<Fragment?> =  arrayOfNulls(tabTitle.size)
        override fun getItem(position: Int): Fragment {
            // Keep the tabs and the pager in sync both ways
            viewPager!!.addOnPageChangeListener(TabLayoutOnPageChangeListener(tabLayout))
            tabLayout!!.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        viewPager!!.currentItem = tab.position
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {}
                },
            )
            // The page at position p gets the crop id stored at index p of tabTitle.
            return PestsSubFragment.newInstance(tabTitle[position])
        }

        override fun getCount(): Int = tabCount

        /**
         * The superclass returns either a restored fragment or a newly created one from getItem;
         * either way it is recorded under its position.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment: Fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    override fun onResume() {
        super.onResume()
        // Records this screen's title id as the current one each time it resumes.
        AppConstants.CURRENT_FRAGMENT = R.string.title_pests.toString()
    }

    /**
     * The parent pager calls this with the page's visibility. When the page becomes visible, it
     * fetches the crops again, or shows a connection toast when offline. When the page becomes
     * hidden, it shows "Please Wait".
     */
    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if ( AppUtils.isOnline(requireActivity())) {
                getCrops()
            } else {
                AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
            }
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }
}
