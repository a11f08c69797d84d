package com.jalralia.agridoctor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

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
        val popup = Shadow.extract<ShadowWindowManagerImpl>(dash.getSystemService(WindowManager::class.java)).views.last()
        val list = views(popup).filterIsInstance<ListView>().first()
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(list.getChildAt(position), position, 0)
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

    fun webView(activity: Activity): WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()

    fun loadedUrl(activity: Activity): String? = shadowOf(webView(activity)).lastLoadedUrl

    /** The text the share menu hands to the share sheet. */
    fun shareText(activity: Activity): String? {
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    fun articleUrl(kind: String, key: String, language: String = "English") = "${Backend.rootUrl}/article/$kind/$key/$language"

    /** Opens [url] as a tapped shared link does. */
    fun openLink(url: String): Activity = Phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
