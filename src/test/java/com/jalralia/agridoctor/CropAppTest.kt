package com.jalralia.agridoctor

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone

/** The crop sections' screens as a user reaches them: the dashboard, its tabs, grids and articles. */
abstract class CropAppTest : AppTest() {

    /** The dashboard with the bottom-navigation section [navId] tapped. */
    fun section(navId: Int): DashBoardActivity {
        val dash = launch(DashBoardActivity::class.java)
        tap(dash.findViewById(navId))
        return dash
    }

    /** Taps the dashboard's Equipment item and the popup's row [title]; the screen it opens. */
    fun equipMenu(dash: Activity, title: String): Activity {
        tap(dash.findViewById(R.id.navigation_equip))
        tapPopupItem(dash, title)
        return Phone.next(dash)!!
    }

    /** Selects the tab [text] of the screen's tab bar, as a tap on it does. */
    fun selectTab(activity: Activity, text: String) {
        val tabs = views(activity.window.decorView).filterIsInstance<TabLayout>().first { it.isShown }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == text }.select()
        Phone.settle()
    }

    /** The view of the page the screen's pager shows. */
    fun page(activity: Activity): View {
        val pager = views(activity.window.decorView).filterIsInstance<ViewPager>().first { it.isShown && it.adapter != null }
        val adapter = pager.adapter as FragmentStatePagerAdapter
        return (adapter.instantiateItem(pager, pager.currentItem) as Fragment).requireView()
    }

    fun articleUrl(kind: String, key: String, language: String = "English") = "${Backend.rootUrl}/article/$kind/$key/$language"
}
