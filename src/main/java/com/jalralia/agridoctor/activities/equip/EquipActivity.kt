/*
 * Shows equipment categories as swipeable tabs. On creation it applies any saved language, sets up
 * the toolbar and, when online, requests the category list. The asynchronous callback adds one tab
 * per returned entry, collects each entry's id in the same order, and gives those ids to a pager
 * adapter that makes one EquipSubFragment per id. A progress bar and a window-wide touch block
 * cover the request and are cleared on both response and failure.
 */
package com.jalralia.agridoctor.activities.equip

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.fragments.EquipSubFragment
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EquipActivity : AppCompatActivity() {
    /**
     * Holds ids, not display names, in the order the tabs were added, so pager position i matches
     * tab i.
     */
    var tabTitle = ArrayList<String?>()
    var toolbar: Toolbar? = null
    val tagName = "EquipActivity"
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        // The language is applied before setContentView so that the inflated layout and the title
        // string use the chosen locale.
        if (sharedPreferences.getBoolean("Language", false)) {
            val lang_code = sharedPreferences.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, lang_code)
        }
        setContentView(R.layout.activity_equip)
        // This must run before setSupportActionBar, because toolbar is null until it is looked up
        // here.
        init()
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.title_equip_menu)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }
        // When offline no request is made, so the tab layout stays empty and the pager gets no
        // adapter.
        if (AppUtils.isOnline(this)) {
            getEquip()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    private fun getEquip() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar!!.visibility = View.VISIBLE
        // Block touches while the tabs are loading
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val call = Api.client.selectCrops("equip", "0", AppConstants.LANGUAGE)
        call.enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(
                call: Call<SelectOptionsModel?>,
                response: Response<SelectOptionsModel?>
            ) {
                // When the body is null, the call is unsuccessful or success is false, no tabs are
                // built, but the progress bar and touch block are still cleared below.
                if (response.body() != null && response.isSuccessful) {
                    val status = response.body()!!.success
                    val message = response.body()!!.message
                    if (status) {
                        // For a response with three entries, three tabs are added and tabTitle
                        // gains three ids, so the adapter count becomes three.
                        for (i in response.body()!!.name.indices) {
                            val tab = findViewById<TabLayout>(R.id.tabLayout)!!
                                .newTab()
                                .setText(response.body()!!.name[i].name)
                            findViewById<TabLayout>(R.id.tabLayout)!!.addTab(tab)
                            tabTitle.add(response.body()!!.name[i].id)
                        }
                        // tabCount is read from the TabLayout after the loop, so it equals the
                        // tabs added here plus any that were already present.
                        val adapter = ViewPagerAdapter(
                            supportFragmentManager,
                            findViewById<TabLayout>(R.id.tabLayout)!!.tabCount,
                            tabTitle
                        )
                        findViewById<ViewPager>(R.id.viewPager)!!.adapter = adapter
                        // The page-change listener moves the tab indicator on a swipe, while the
                        // tab-selected listener below moves the pager on a tap.
                        findViewById<ViewPager>(R.id.viewPager)!!.addOnPageChangeListener(
                            TabLayout.TabLayoutOnPageChangeListener(
                                findViewById(R.id.tabLayout)
                            )
                        )
                        findViewById<TabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(object :
                            TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                findViewById<ViewPager>(R.id.viewPager)!!.currentItem = tab.position
                            }

                            override fun onTabUnselected(tab: TabLayout.Tab) {
                            }

                            override fun onTabReselected(tab: TabLayout.Tab) {
                            }
                        })
                    }
                }
                findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                // Touches blocked in getEquip are re-enabled once any response arrives.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            // On a network or parsing failure the stack trace is logged and the screen is
            // unlocked, with no message to the user.
            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * The page count comes from tabCount, and each fragment's argument comes from tabTitle at the
     * same position.
     */
    class ViewPagerAdapter(
        fm: FragmentManager?,
        var tabCount: Int,
        var tabTitle: ArrayList<String?>
    ) : FragmentStatePagerAdapter(
        fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        private val mFragmentTitleList = ArrayList<String>()
        /**
         * A new fragment is created whenever the state adapter needs this position again after
         * destroying it.
         */
        override fun getItem(position: Int): Fragment {
            return EquipSubFragment.newInstance(tabTitle[position])
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }
}
