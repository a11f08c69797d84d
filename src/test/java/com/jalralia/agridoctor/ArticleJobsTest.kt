/*
 * Drives the article screens that a shared link or a list row opens, and checks what they load,
 * what they share, where their buttons lead and what Back does. Each test opens articles of all
 * five kinds through openLink and the AppTest helpers, then reads the started intents from the
 * Robolectric shadow of the screen. The private follow and back helpers work as a pair: follow
 * records history on the shadow WebView, so a later back has a page to return to before the screen
 * finishes.
 */
package com.jalralia.agridoctor

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.activities.pests.PestsComCropDetailsActivity
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ArticleJobsTest : CropAppTest() {
    /**
     * One article per kind, as kind to key; both go into the path articleUrl builds, so "growth"
     * to "401" gives rootUrl/article/growth/401/English.
     */
    private val articles = listOf("pests" to "701", "diseases" to "301", "growth" to "401", "equip" to "601", "agrochemical" to "801")

    @Test
    fun aSharedLinkOpensTheArticleWhichSharesItsLinkAndLinksOut() {
        for ((kind, key) in articles) {
            // The screen is expected to load the article from Backend.rootUrl, not from this
            // link's host, so only the kind, key and language of the link matter.
            val screen = openLink("https://agridoctor.example/article/$kind/$key/English")
            val url = articleUrl(kind, key)
            assertEquals(kind, url, loadedUrl(screen))
            // The share text is the loaded URL, a " , " separator, then the fixed store
            // invitation; assertLoadsAndShares checks only the prefix, while this checks the whole
            // text.
            assertEquals(kind, "$url , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor",
                shareText(screen))
            // Each tap must start an activity, or the !! fails; the tap order matches the package
            // list asserted below.
            val opened = listOf(R.id.imgBtnAgriDoctor, R.id.imgBtnFaceBook, R.id.imgBtnYoutube, R.id.imgBtnTwitter, R.id.imgBtnInsta).map {
                tap(screen.findViewById(it))
                shadowOf(screen).nextStartedActivity!!
            }
            // Every button opens an https link; only the first leaves the package unset, and each
            // of the other four targets a named app package.
            assertTrue(kind, opened.all { it.action == Intent.ACTION_VIEW && it.data!!.scheme == "https" })
            assertEquals(kind, listOf(null, "com.facebook.katana", "com.google.android.youtube", "com.twitter.android", "com.instagram.android"),
                opened.map { it.`package` })
        }
    }

    @Test
    fun backWalksThePagesThenLeavesToTheListOrTheApp() {
        // Opens the pest list of crop id 11 directly with extras, skipping the dashboard.
        val pests = launch(PestsComCropDetailsActivity::class.java, mapOf("id" to "11", "cropName" to "Kharif Paddy"))
        tapRow(pests.window.decorView, "Brown planthopper")
        val article = Phone.next(pests)!!
        follow(article, articleUrl("pests", "701"))
        // The first back steps the WebView back to the row's article (pests/702, as asserted) and
        // keeps the screen open; the second, with no page behind it, finishes the screen and
        // starts nothing.
        back(article)
        assertEquals(articleUrl("pests", "702"), webView(article).url)
        assertFalse(article.isFinishing)
        back(article)
        assertTrue(article.isFinishing)
        assertNull(shadowOf(article).nextStartedActivity)

        // A screen reached from a link has no list under it, so its final back starts the splash
        // screen instead.
        for ((kind, key) in articles) {
            val linked = openLink(articleUrl(kind, key))
            follow(linked, articleUrl("pests", "701"))
            back(linked)
            assertEquals(kind, articleUrl(kind, key), webView(linked).url)
            back(linked)
            assertEquals(kind, SplashScreenActivity::class.java.name, shadowOf(linked).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun backFromASharedArticleGoesToTheDashboardOfTheSavedUser() {
        signUp()
        val userId = AppConstants.USER_ID
        // signUp leaves the new user's id in USER_ID; clearing it leaves only the saved user, and
        // leaving the article must put that id back and open the dashboard.
        AppConstants.USER_ID = ""
        val linked = openLink(articleUrl("growth", "403", "Telugu"))
        back(linked)
        assertEquals(DashBoardActivity::class.java.name, shadowOf(linked).nextStartedActivity.component!!.className)
        assertEquals(userId, AppConstants.USER_ID)
    }

    /** A tap on a link inside the article page; the shadow WebView keeps no history, so it is noted here. */
    private fun follow(activity: Activity, url: String) {
        // The current URL is pushed before the client call and the target after it, so the history
        // is two entries deep and going back lands on the page the link was tapped on.
        val web = webView(activity)
        shadowOf(web).pushEntryToHistory(web.url)
        web.webViewClient.shouldOverrideUrlLoading(web, url)
        shadowOf(web).pushEntryToHistory(url)
    }

    private fun back(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Settling lets any screen that back starts or finishes run before the assertions.
        Phone.settle()
    }
}
