/*
 * Builds an equipment screen of tabs and swipeable pages, one per category returned by the server.
 * onCreateView applies any saved language, finds the progress bar, pager and tab strip, and calls
 * getEquip when online. getEquip requests the "equip" options, adds a tab for each returned name
 * while storing its id in tabTitle at the same index, then gives the pager an adapter that builds
 * an EquipSubFragment for each id. Two listeners keep tab and page selection in step both ways,
 * and onResume records this screen's title in AppConstants.CURRENT_FRAGMENT.
 */
package com.jalralia.agridoctor.fragments

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.os.Bundle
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

class EquipFragment : Fragment() {

    var root: ViewGroup? = null
    var progressBar: ProgressBar?=null
    val tagName = "EquipFragment"
    var tabLayout: TabLayout?=null
    var viewPager: ViewPager?=null

    /**
     * Holds category ids, not display text; entry i is the id for tab i and page i.
     */
    var tabTitle: ArrayList<String> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val pref = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        if (pref.getBoolean("Language",  false)){
            val lang = pref.getString("my_lang", null).toString()
            AppUtils.languageSettings(requireActivity(), lang)
        }
        root = inflater.inflate(R.layout.fragment_equip, container, false) as ViewGroup

        progressBar = root!!.findViewById(R.id.progressBar)
        viewPager = root!!.findViewById(R.id.vp_equip)
        tabLayout = root!!.findViewById(R.id.tb_equip)

        if (AppUtils.isOnline(requireActivity())) {
            getEquip()
        }else{
            AppUtils.showToast(requireActivity().applicationContext, "Please Check Your Internet Connection")
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // Records this screen's title id in a global so other code can tell which fragment is
        // showing.
        AppConstants.CURRENT_FRAGMENT = R.string.title_equip.toString()
    }

    private fun getEquip() {
        progressBar!!.visibility = View.VISIBLE
        // Block touches while the request is running
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // Asks for the "equip" option set with "0" as the second argument, in the current app
        // language.
        val call = Api.client.selectCrops("equip", "0", AppConstants.LANGUAGE)
        call.enqueue(object : Callback<SelectOptionsModel> {
            override fun onResponse(
                call: Call<SelectOptionsModel>, response: Response<SelectOptionsModel>
            ) {
                val data = response.body()
                // On an error status or empty body no tabs are added, but the progress bar and
                // touch block are still cleared below.
                if (response.body() != null && response.isSuccessful) {
                    val success = data!!.success
                    val message = data.message
                    if (success) {
                        // For example, three returned entries add tabs 0, 1 and 2 and append their
                        // three ids to tabTitle in that order.
                        for (i in 0 until data.name.size){
                            tabLayout!!.addTab(tabLayout!!.newTab().setText(data.name[i].name))
                            tabTitle.add(data.name[i].id)
                        }

                        // The page count comes from the tab count after the loop, so pages and
                        // tabs match one to one.
                        // The response can arrive after the fragment is detached, when
                        // childFragmentManager would throw.
                        if (isAdded) {
                            viewPager!!.adapter = ViewPagerAdapter(childFragmentManager,
                                tabLayout!!.tabCount, tabTitle)
                        }
                        // Swiping the pager moves the selected tab to match.
                        viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
                        // Tapping a tab moves the pager to that page, closing the loop with the
                        // listener above.
                        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                viewPager!!.currentItem = tab.position
                            }
                            override fun onTabUnselected(tab: TabLayout.Tab) {}
                            override fun onTabReselected(tab: TabLayout.Tab) {}
                        })
                    }
                }
                progressBar!!.visibility = View.GONE
                // activity?. because the callback can run after the fragment has left its
                // activity.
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
     * fm is forced non-null with !!, so a null manager throws here. The behavior flag lets only
     * the shown page reach RESUMED; neighbouring pages stop at STARTED.
     */
    class ViewPagerAdapter(fm: FragmentManager?, var tabCount: Int, var tabTitle: ArrayList<String>):
        FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val mFragmentTitleList: ArrayList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            // Each page gets a new sub-fragment for the id at the same position as its tab.
            return EquipSubFragment.newInstance(tabTitle[position])
        }

        override fun getCount(): Int {
            // Fixed when the adapter is built; tabs added later do not add pages.
            return tabCount
        }

        override fun getPageTitle(position: Int):CharSequence {
            return mFragmentTitleList[position]
        }
    }

}
