/*
 * Checks how the crop screens behave at the edges: tabs switched back and forth, empty lists,
 * unknown articles, no network, server errors, screens closed mid-request, and the language of
 * links. The tests set failures on Backend before the screens act, or drop the network through the
 * ConnectivityManager shadow. Each case then asserts a toast or message, checks that nothing was
 * started or loaded, and checks that touchable still holds, since a screen that kept a request's
 * touch block would stay frozen. lists launches its screens while the network and server still
 * answer, so their rows exist before offline or the failures take effect.
 */
package com.jalralia.agridoctor

import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.agrochemical.AgroChemicalsActivity
import com.jalralia.agridoctor.activities.diseases.DiseaseDetailsActivity
import com.jalralia.agridoctor.activities.equip.EquipActivity
import com.jalralia.agridoctor.activities.growth.GrowthDetailsActivity
import com.jalralia.agridoctor.activities.pests.PestsComCropDetailsActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CropRulesTest : CropAppTest() {
    /**
     * The same one article per kind that the link tests use.
     */
    private val articles = listOf("pests" to "701", "diseases" to "301", "growth" to "401", "equip" to "601", "agrochemical" to "801")

    @Test
    fun eachCropTabKeepsItsOwnItemsAfterTheUserMovesAround() {
        // In each of the three sections, a visit to Maize and the switches back must not leave one
        // tab's items on another tab's page.
        for (nav in listOf(R.id.navigation_pests, R.id.navigation_diseases, R.id.navigation_growth)) {
            val dash = section(nav)
            selectTab(dash, "Maize")
            selectTab(dash, "Paddy")
            assertEquals(listOf("Kharif Paddy", "Rabi Paddy"), Phone.texts(page(dash)))
            selectTab(dash, "Cotton")
            assertEquals(listOf("Bt Cotton", "Desi Cotton"), Phone.texts(page(dash)))
        }
    }

    @Test
    fun emptyListsShowTheServersMessageInPlaceOfTheList() {
        // The crop with id 22 has no items in any section; the title comes from the cropName
        // extra, and each section shows its own message from the server.
        val desiCotton = mapOf("id" to "22", "cropName" to "Desi Cotton")
        assertEquals(listOf("Desi Cotton", "No pests found for this crop."),
            Phone.texts(launch(PestsComCropDetailsActivity::class.java, desiCotton).window.decorView))
        assertEquals(listOf("Desi Cotton", "No diseases found for this crop."),
            Phone.texts(launch(DiseaseDetailsActivity::class.java, desiCotton).window.decorView))
        assertEquals(listOf("Desi Cotton", "No articles found for this crop."),
            Phone.texts(launch(GrowthDetailsActivity::class.java, desiCotton).window.decorView))
        // Equipment and agro chemicals have no crop, so their empty case is a category tab.
        val equip = launch(EquipActivity::class.java)
        selectTab(equip, "Harvesters")
        assertEquals(listOf("No equipment found in this category."), Phone.texts(page(equip)))
        val agro = launch(AgroChemicalsActivity::class.java)
        selectTab(agro, "Herbicides")
        assertEquals(listOf("No products found in this category."), Phone.texts(page(agro)))
    }

    @Test
    fun anArticleTheServerDoesNotKnowIsToldAndNothingLoads() {
        for ((kind, _) in articles) {
            // Reset so that a toast from the previous kind cannot satisfy this kind's assertion.
            ShadowToast.reset()
            // The Backend has no article under key 999 for any kind.
            val screen = openLink(articleUrl(kind, "999"))
            assertEquals(kind, "Article not found.", toast())
            assertNull(kind, loadedUrl(screen))
            assertTrue(kind, touchable(screen))
        }
    }

    /** A list screen of each crop section with one of its rows. */
    private fun lists() = listOf(
        launch(PestsComCropDetailsActivity::class.java, mapOf("id" to "11")) to "Yellow stem borer",
        launch(DiseaseDetailsActivity::class.java, mapOf("id" to "11")) to "Blast",
        launch(GrowthDetailsActivity::class.java, mapOf("id" to "11")) to "Raising a healthy paddy nursery",
        launch(EquipActivity::class.java) to "Rotavator",
        launch(AgroChemicalsActivity::class.java) to "Pymetrozine 50% WG")

    @Test
    fun offlineTheArticleAndItsListsAskNothingAndStayUsable() {
        val rows = lists()
        // The screens were launched and their rows loaded before this, so only the row taps run
        // offline.
        offline()
        for ((screen, row) in rows) {
            ShadowToast.reset()
            tapRow(screen.window.decorView, row)
            // The row text is passed as the assertion message, so a failure names the screen.
            assertEquals(row, "Please Check Your Internet Connection", toast())
            assertNull(row, shadowOf(screen).nextStartedActivity)
            assertTrue(row, touchable(screen))
        }

        // The hashtag link goes through the same offline check as the five article kinds.
        for ((kind, key) in articles + ("hashtag" to "paddy_blast")) {
            ShadowToast.reset()
            val screen = openLink(articleUrl(kind, key))
            assertEquals(kind, "Please Check Your Internet Connection", toast())
            assertNull(kind, loadedUrl(screen))
            assertTrue(kind, touchable(screen))
        }
    }

    @Test
    fun anArticleTheServerFailsOnLeavesItsScreenAndRowUsable() {
        val rows = lists()
        // Every single-article endpoint fails with 500, while relatedsinglearticle answers 204, a
        // success status with no body, so the empty-answer path is covered too.
        for (endpoint in listOf("sublistarticle", "sublistdiseasearticle", "sublistgrowthsinglearticle", "sublistequiparticle",
                "agrochemicalsinglearticle", "answerview")) Backend.fail(endpoint, 500)
        Backend.fail("relatedsinglearticle", 204)
        for ((screen, text) in rows) {
            // The first list with an adapter is the one holding the row that lists() named.
            val list = views(screen.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter != null }
            tap(row(list, text))
            assertNull(text, shadowOf(screen).nextStartedActivity)
            // After the failed request, both the screen and the tapped row must still take input.
            assertTrue(text, touchable(screen) && row(list, text).isClickable)
        }
        for ((kind, key) in articles + ("answer" to "paddy_blast_control") + ("hashtag" to "paddy_blast")) {
            val screen = openLink(articleUrl(kind, key))
            assertNull(kind, loadedUrl(screen))
            assertTrue(kind, touchable(screen))
        }
        // On the shared question screen, the view-answer dialog's article button goes to one of
        // the failing endpoints.
        val question = openLink("${Backend.rootUrl}/share/question/101/English")
        tap(question.findViewById(R.id.btn_view_ans))
        tap(Phone.dialog()!!.findViewById(R.id.btn_view_article))
        assertNull(shadowOf(question).nextStartedActivity)
        assertTrue(touchable(question))
    }

    @Test
    fun aCropListTheServerFailsOnLeavesItsScreenUsable() {
        // The crop-table endpoint fails for every section screen checked below.
        Backend.fail("dynamictable", 500)
        val screens = listOf(R.id.navigation_pests, R.id.navigation_diseases, R.id.navigation_growth).map { section(it) } +
            launch(EquipActivity::class.java)
        for (screen in screens) {
            assertTrue(touchable(screen))
            // No progress spinner may stay shown after the failure.
            assertEquals(emptyList<View>(), views(screen.window.decorView).filter { it is ProgressBar && it.isShown })
        }
    }

    @Test
    fun leavingAScreenBeforeItsListArrivesIsSafe() {
        // buildActivity returns an ActivityController, which leaveWhileWaiting needs in order to
        // close the screen while the request is held.
        val dashboard = { Robolectric.buildActivity(DashBoardActivity::class.java).setup() }
        // section returns a lambda, so the dashboard is built only inside leaveWhileWaiting, after
        // its endpoint is already held.
        fun section(nav: Int) = { dashboard().also { it.get().findViewById<View>(nav).performClick() } }
        // Each call holds the opened screen's request to the named endpoint, destroys the screen,
        // then lets the answer reach the dead screen; the test passes if nothing throws.
        leaveWhileWaiting("dashboard", open = dashboard)
        leaveWhileWaiting("dynamictable", open = section(R.id.navigation_growth))
        leaveWhileWaiting("sublist", open = section(R.id.navigation_pests))
        leaveWhileWaiting("sublistdise", open = section(R.id.navigation_diseases))
        leaveWhileWaiting("sublistgrowth", open = section(R.id.navigation_growth))
        leaveWhileWaiting("equipsublist") { Robolectric.buildActivity(EquipActivity::class.java).setup() }
        leaveWhileWaiting("agrochemicalarticleslist") { Robolectric.buildActivity(AgroChemicalsActivity::class.java).setup() }
        // With failing, the held request answers with status 0, as a lost network does, for the
        // pest and disease tables.
        leaveWhileWaiting("dynamictable", failing = true, open = section(R.id.navigation_pests))
        leaveWhileWaiting("dynamictable", failing = true, open = section(R.id.navigation_diseases))
    }

    @Test
    fun theLinksLanguagePicksTheArticleAndTheAppsLanguageTheChannel() {
        // The link always asks for Telugu, and only the app's LANGUAGE changes, so the loaded page
        // must follow the link while the channel follows the app.
        for (language in listOf("English", "Telugu")) {
            AppConstants.LANGUAGE = language
            for ((kind, key) in articles) {
                val screen = openLink(articleUrl(kind, key, "Telugu"))
                assertEquals(kind, articleUrl(kind, key, "Telugu"), loadedUrl(screen))
                tap(screen.findViewById<View>(R.id.imgBtnYoutube))
                val channel = shadowOf(screen).nextStartedActivity.data.toString()
                // With Telugu as the app language the channel link ends with the playlists path;
                // with English it must not.
                assertEquals(kind, language == "Telugu", channel.endsWith("/playlists?view_as=subscriber"))
            }
        }
    }

    private fun offline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network info, the app finds no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }
}
