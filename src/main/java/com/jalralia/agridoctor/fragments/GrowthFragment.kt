/*
 * Builds a tabbed pager of crops, with one tab and one GrowthSubFragment page for each crop the
 * server returns. onCreateView applies any stored language, inflates the layout, stores the pager
 * and the tab strip in the companion object, and then calls getCrops when online. getCrops blocks
 * touches while it loads, adds a tab for each crop, and collects the crop ids in tabTitle in the
 * same order before handing both to ViewPagerAdapter. The adapter is a nested class with no
 * reference to the fragment, so it reaches the pager and the tabs through the companion fields.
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

class GrowthFragment : Fragment() {

    val tagName = "GrowthFragment"
    var root: ViewGroup? = null
    var progressBar: ProgressBar? = null
    /**
     * Holds crop ids in tab order, so element i is the id passed to the GrowthSubFragment on page
     * i.
     */
    var tabTitle: ArrayList<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val prefs =
            requireActivity().getSharedPreferences(requireActivity().packageName, MODE_PRIVATE)
        val refresh = prefs.getBoolean("Language", false)
        if (refresh) {
            val lang = prefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }
        root = inflater.inflate(R.layout.fragment_growth, container, false) as ViewGroup

        progressBar = root!!.findViewById(R.id.pb)
        // These assign the companion fields, so they are shared by every GrowthFragment and read
        // by ViewPagerAdapter.
        viewPager = root!!.findViewById(R.id.view_pager)
        tabLayout = root!!.findViewById(R.id.tab_layout)

        if (AppUtils.isOnline(requireActivity())) {
            getCrops()
        } else {
            AppUtils.showToast(
                requireActivity().applicationContext,
                "Please Check Your Internet Connection"
            )
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // toString on a resource id gives the id's number as text, not the string that the id
        // names.
        AppConstants.CURRENT_FRAGMENT = R.string.title_growth.toString()
    }

    private fun getCrops() {
        progressBar!!.visibility = View.VISIBLE
        // Block touches while the crops are loading
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val call =
            Api.client.selectCrops("crops", "0", AppConstants.LANGUAGE)

        call.enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(
                call: Call<SelectOptionsModel?>,
                response: Response<SelectOptionsModel?>
            ) {
                val selectOptionsModel = response.body()

                if (response.body() != null) {
                    if (response.isSuccessful) {
                        val success = selectOptionsModel!!.success
                        val message = selectOptionsModel.message

                        if (success == true) {
                            // For example, two returned crops add two tabs labelled with their
                            // names and put their two ids into tabTitle, so tabCount and
                            // tabTitle.size are both 2.
                            selectOptionsModel.name.indices.forEach {
                                tabLayout!!.addTab(tabLayout!!.newTab().setText(selectOptionsModel.name[it].name))
                                tabTitle.add(selectOptionsModel.name[it].id)
                            }

                            // The adapter needs this fragment's child fragment manager, so it is
                            // only built while this fragment is attached.
                            if (isAdded) {
                                val adapter = ViewPagerAdapter(
                                    childFragmentManager,
                                    tabLayout!!.tabCount,
                                    tabTitle
                                )
                                viewPager!!.adapter = adapter
                            }
                        }
                    }
                }

                // This runs for null bodies, failed statuses and success false alike, so the
                // spinner and the touch block are cleared after every reply.
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }

            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                // A failed request is only logged, and no tabs or adapter are added.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar!!.visibility = View.GONE
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }
        })
    }

    /**
     * Runs on each visibility change. Becoming visible reloads the crops when online, and becoming
     * hidden shows a "Please Wait" toast. Both paths call requireActivity, which throws if the
     * fragment is not attached.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible) {
            if (AppUtils.isOnline(requireActivity())) {
                getCrops()
            } else {
                AppUtils.showToast(
                    requireActivity().applicationContext,
                    "Please Check Your Internet Connection"
                )
            }
        } else {
            AppUtils.showToast(requireActivity().applicationContext, "Please Wait")
        }
    }

    /**
     * Serves one GrowthSubFragment per crop id. fm!! throws when no manager is given, and
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
     */
    class ViewPagerAdapter(
        fm: FragmentManager?,
        var tabCount: Int,
        var tabTitle: ArrayList<String>
    ) :
        FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Sized once from tabTitle, and filled by instantiateItem with the fragment at each
         * position.
         */
        var fragments = arrayOfNulls<Fragment?>(tabTitle.size)
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            // Each call registers another pair of listeners that keep the pager page and the
            // selected tab in step, using the companion viewPager and tabLayout.
            viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager!!.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

            // The position selects the crop id, so page i shows the crop of tab i.
            return GrowthSubFragment.newInstance(tabTitle[position])
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super returns a fragment the pager already holds for this position, or else one from
            // getItem, and storing it keeps fragments matched to the pager's pages.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    companion object {
        var viewPager: ViewPager? = null
        var tabLayout: TabLayout? = null
    }
}
