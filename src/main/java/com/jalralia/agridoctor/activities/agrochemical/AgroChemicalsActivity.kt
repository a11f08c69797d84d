/*
 * Fetches the agrochemical categories from the server and turns each returned entry into a tab
 * with its own page. onCreate applies the saved language, sets up the toolbar, and sends the
 * request only when AppUtils.isOnline reports a connection. The callback fills tabTitle with the
 * entry ids in the same order as the tabs are added. It then builds ViewPagerAdapter from that
 * list, so page i shows AgroChemicalSubFragment for tabTitle[i]. While the request runs, a
 * progress bar is shown and the window ignores touches, and both the response and failure paths
 * undo this.
 */
package com.jalralia.agridoctor.activities.agrochemical

import android.content.Context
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
import com.jalralia.agridoctor.fragments.AgroChemicalSubFragment
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgroChemicalsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, and the later !! calls rely on the layout containing R.id.toolbar.
     */
    var toolbar: Toolbar? = null
    /**
     * Holds category ids in the same order as the tabs; the adapter keeps this same list, so index
     * i means the same category in both.
     */
    var tabTitle: ArrayList<String> = ArrayList()
    private val tagName = "AgroChemicals"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Runs before setContentView, so any locale change AppUtils.languageSettings makes is
        // already in place when the layout is inflated.
        val pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (pref.getBoolean("Language", false)) {
            val name =
                pref.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, name)
        }
        setContentView(R.layout.activity_agro_chemicals)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.title_agro_chemicals)

        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }
        // When offline, only a toast is shown: no tabs are built and nothing retries the request.
        if (AppUtils.isOnline(this)) {
            agroChemicalsList()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }


    private fun agroChemicalsList() {

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE blocks all touch input until the callback clears it, which keeps the
        // user from acting on a half-built screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // Asks the selectCrops endpoint for the "agrochemical" type with "0" as its second
        // argument, in the current AppConstants.LANGUAGE.
        val call =
            Api.client.selectCrops("agrochemical", "0", AppConstants.LANGUAGE)

        call.enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(
                call: Call<SelectOptionsModel?>,
                response: Response<SelectOptionsModel?>
            ) {
                val apiResponse = response.body()

                // A null body or a non-2xx status skips building the tabs, but the code below
                // still hides the spinner and restores touch.
                if (response.body() != null && response.isSuccessful()) {
                    val success = apiResponse!!.success
                    val message = apiResponse.message
                    if (success) {
                        var i = 0
                        // Walks indexes 0 to size-1. For example, 3 entries give tabs 0, 1 and 2
                        // and put 3 ids into tabTitle.
                        while (i <= apiResponse.name.size - 1) {

                            findViewById<TabLayout>(R.id.tabLayout).addTab(
                                findViewById<TabLayout>(R.id.tabLayout).newTab()
                                    .setText(apiResponse.name[i].name)
                            )
                            tabTitle.add(apiResponse.name.get(i).id)
                            i++
                        }
                        val fragmentManager = supportFragmentManager
                        // tabCount is read after the loop, so it equals the number of entries; an
                        // empty list gives an adapter with zero pages.
                        findViewById<ViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(
                            fragmentManager,
                            findViewById<TabLayout>(R.id.tabLayout).tabCount,
                            tabTitle
                        )
                        // Swiping a page selects the matching tab, and the tab listener below
                        // moves the pager when a tab is tapped, so the two stay in step.
                        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
                            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout))
                        )
                        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
                            TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                findViewById<ViewPager>(R.id.viewPager).currentItem = tab.position
                            }

                            override fun onTabUnselected(tab: TabLayout.Tab) {}
                            override fun onTabReselected(tab: TabLayout.Tab) {}
                        })
                    }
                }
                // Runs for every response outcome, including an unsuccessful status or success ==
                // false.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            }
        })
    }


    /**
     * The page count is fixed when the adapter is built. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
     * lets only the visible page's fragment reach the resumed state.
     */
    class ViewPagerAdapter(
        fm: FragmentManager?,
        var tabCount: Int,
        var tabTitle: ArrayList<String>
    ) :
        FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {

            // Builds a new fragment for the category id at this position; the position must be
            // less than tabTitle.size.
            return AgroChemicalSubFragment.newInstance(tabTitle.get(position))
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }


}
