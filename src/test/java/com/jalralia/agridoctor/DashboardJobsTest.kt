/*
 * Drives the dashboard of a signed-up farmer through its bottom navigation, top buttons, language
 * sheet, back key, recreation and home tabs. Most tests start from the FarmerTest dashboard()
 * helper. Assertions check three things: which fragment sits in the R.id.fragment container, which
 * activity Phone.next reports as started from a screen, and which dialog Phone.dialog returns. The
 * language test expects a change of language to set both AppConstants.LANGUAGE and the "my_lang"
 * preference. It also expects the dashboard to finish and restart on the same section.
 */
package com.jalralia.agridoctor

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.MoreSettingsActivity
import com.jalralia.agridoctor.activities.UploadQuestionActivity
import com.jalralia.agridoctor.activities.agrochemical.AgroChemicalsActivity
import com.jalralia.agridoctor.activities.equip.EquipActivity
import com.jalralia.agridoctor.fragments.DiseasesFragment
import com.jalralia.agridoctor.fragments.GrowthFragment
import com.jalralia.agridoctor.fragments.HomeFragment
import com.jalralia.agridoctor.fragments.PestsFragment
import com.jalralia.agridoctor.fragments.home.fragments.HomeAgriTikTokFragment
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DashboardJobsTest : FarmerTest() {

    /**
     * The result is non-null asserted, so a container with no fragment fails here with a
     * NullPointerException rather than at the type check.
     */
    private fun section(dashboard: AppCompatActivity) = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!

    /**
     * The item view is looked up inside the BottomNavigationView, so the tap lands on the menu
     * item's own view.
     */
    private fun tapTab(dashboard: Activity, id: Int) = tap(dashboard.findViewById<BottomNavigationView>(R.id.navigation).findViewById(id))

    @Test
    fun bottomNavigationTopButtonsAndTheEquipPopupOpenTheirScreens() {
        val dashboard = dashboard()
        val menu = dashboard.findViewById<BottomNavigationView>(R.id.navigation).menu
        // The five titles are checked in menu order. The last item, Equipment, is then expected to
        // open a popup rather than a section.
        assertEquals(listOf("Home", "Diseases", "Growth", "Pests", "Equipment"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertTrue(section(dashboard) is HomeFragment)
        tapTab(dashboard, R.id.navigation_diseases)
        assertTrue(section(dashboard) is DiseasesFragment)
        tapTab(dashboard, R.id.navigation_growth)
        assertTrue(section(dashboard) is GrowthFragment)
        tapTab(dashboard, R.id.navigation_pests)
        assertTrue(section(dashboard) is PestsFragment)
        tapTab(dashboard, R.id.navigation_home)
        assertTrue(section(dashboard) is HomeFragment)

        // Each item of the equipment popup is expected to start its own activity.
        tapTab(dashboard, R.id.navigation_equip)
        tapPopupItem(dashboard, "Farm Equipment")
        assertTrue(Phone.next(dashboard) is EquipActivity)
        // Home is selected before the equipment item is tapped again, so the second popup opens
        // from another tab, as the first one did.
        tapTab(dashboard, R.id.navigation_home)
        tapTab(dashboard, R.id.navigation_equip)
        tapPopupItem(dashboard, "Agro Chemicals")
        assertTrue(Phone.next(dashboard) is AgroChemicalsActivity)

        tap(dashboard.findViewById(R.id.img_btn_question))
        assertTrue(Phone.next(dashboard) is UploadQuestionActivity)
        tap(dashboard.findViewById(R.id.img_btn_more))
        assertTrue(Phone.next(dashboard) is MoreSettingsActivity)
    }

    @Test
    fun theLanguageSheetSwitchesToTeluguAndBackOnTheSameSection() {
        val dashboard = dashboard()
        // A section other than Home is picked first, so the test can show that the restarted
        // dashboard keeps that section.
        tapTab(dashboard, R.id.navigation_diseases)
        tap(dashboard.findViewById(R.id.img_btn_language))
        tap(Phone.dialog()!!.findViewById(R.id.tv_telugu))
        assertEquals("భాష తెలుగుకు మార్చబడింది.", toast())
        // The choice is stored under "my_lang" as the code "te", in the preferences file named
        // after the package, while AppConstants.LANGUAGE holds the full name.
        assertEquals("te", dashboard.getSharedPreferences(dashboard.packageName, Context.MODE_PRIVATE).getString("my_lang", null))
        assertEquals("Telugu", AppConstants.LANGUAGE)
        // A language change finishes this dashboard and starts a new one, which Phone.next reads
        // back below.
        assertTrue(dashboard.isFinishing)

        val telugu = Phone.next(dashboard) as DashBoardActivity
        assertTrue(section(telugu) is DiseasesFragment)
        // Phone.texts gathers the texts under the decor view; the Telugu section title must be
        // among them.
        assertTrue("వ్యాధులు" in Phone.texts(telugu.window.decorView))

        tap(telugu.findViewById(R.id.img_btn_language))
        tap(Phone.dialog()!!.findViewById(R.id.tv_english))
        assertEquals("Language changed to English.", toast())
        val english = Phone.next(telugu) as DashBoardActivity
        assertTrue(section(english) is DiseasesFragment)
        assertTrue("Diseases" in Phone.texts(english.window.decorView))
        assertEquals("English", AppConstants.LANGUAGE)
    }

    @Test
    fun backFromASectionGoesHomeAndBackAtHomeAsksToExit() {
        val dashboard = dashboard()
        tapTab(dashboard, R.id.navigation_pests)
        // Back from a section other than Home is expected to finish this dashboard and start a new
        // one that shows Home.
        dashboard.onBackPressed()
        val home = Phone.next(dashboard) as DashBoardActivity
        assertTrue(dashboard.isFinishing)
        assertTrue(section(home) is HomeFragment)

        home.onBackPressed()
        // Back at Home starts no activity. It only shows an exit AlertDialog, whose negative
        // button reads "No".
        assertEquals(null, shadowOf(home).nextStartedActivity)
        val exit = Phone.dialog() as android.app.AlertDialog
        assertEquals("No", exit.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).text.toString())
        tap(exit.getButton(android.app.AlertDialog.BUTTON_NEGATIVE))
        assertFalse(home.isFinishing)
    }

    @Test
    fun aRecreatedDashboardShowsItsSectionOnce() {
        // The activity is built directly with Robolectric, so recreate() can be called on its
        // controller. Phone.settle runs the queued work after each step.
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup()
        Phone.settle()
        dashboard.recreate()
        Phone.settle()
        // If recreation restored the saved fragment and also added a new one, this count would be
        // 2.
        assertEquals(1, dashboard.get().supportFragmentManager.fragments.count { it is HomeFragment })
        tapTab(dashboard.get(), R.id.navigation_diseases)
        dashboard.recreate()
        Phone.settle()
        // After recreation on Diseases, each crop tab must appear once and in this order; tabs
        // added again on restore would repeat.
        assertEquals(listOf("Paddy", "Cotton", "Maize"), dashboard.get().findViewById<TabLayout>(R.id.tabsDiseases).let { tabs ->
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } })
    }

    @Test
    fun theAgriTikTokTabShows() {
        val dashboard = dashboard()
        val tabs = dashboard.findViewById<TabLayout>(R.id.tabs)
        // Index 1 of the home TabLayout is the video tab, and tapping it must move the ViewPager
        // to page 1.
        assertEquals("Agri TikTok", tabs.getTabAt(1)!!.text)
        tap(tabs.getTabAt(1)!!.view)
        val pager = dashboard.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        // The adapter is asked for the fragment at the current position, and its view must hold
        // only the placeholder text.
        val page = (pager.adapter as FragmentStatePagerAdapter).getItem(pager.currentItem)
        assertTrue(page is HomeAgriTikTokFragment)
        assertEquals(listOf("Agri TikTok videos are coming soon."), Phone.texts(page.requireView()))
    }
}
