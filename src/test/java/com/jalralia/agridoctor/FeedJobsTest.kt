/*
 * Exercises the Home feed of a signed-up farmer: paging and pull-to-refresh, the filter screen,
 * like and share counts, the answer dialog, hashtag links, row images and shared links. Each test
 * drives views the way a finger would, through FarmerTest and AppTest helpers. Results are checked
 * against the Backend fixture, and the expected strings mirror its questions, counts and article
 * paths. Several tests first change server state, by rejecting a question or by liking, viewing or
 * sharing. They then reopen a screen to show that the server kept the change.
 */
package com.jalralia.agridoctor

import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.jalralia.agridoctor.activities.FullImageViewActivity
import com.jalralia.agridoctor.activities.HomeDetailsViewActivity
import com.jalralia.agridoctor.activities.HomeFilterActivity
import com.jalralia.agridoctor.activities.SingleQuestionActivity
import com.jalralia.agridoctor.activities.hashtags.HashTagArticleActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.viewpagerindicator.CirclePageIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Home tab's Q&A feed and the screens its rows lead to. */
class FeedJobsTest : FarmerTest() {

    /**
     * Question text of fixture question 101. It is compared in the feed row, on the question
     * screen and on the screen opened from the shared link.
     */
    private val blast = "Brown spots with grey centres are appearing on my paddy leaves. What should I spray?"

    /** Taps the hashtag [tag] in [view] with a finger, as LinkMovementMethod reads it. */
    private fun tapTag(view: TextView, tag: String) {
        // The offset is one past the '#', so it falls inside the span. If the tag were absent,
        // indexOf would give -1, the offset would be 0 and the tap would land at the start of the
        // text.
        val start = view.text.indexOf(tag) + 1
        // Layout positions exclude padding but touch coordinates include it, so the total padding
        // is added on each axis. The extra 1f puts y just below the top of the line.
        val x = view.layout.getPrimaryHorizontal(start) + view.totalPaddingLeft
        val y = view.layout.getLineTop(view.layout.getLineForOffset(start)) + view.totalPaddingTop + 1f
        val t = SystemClock.uptimeMillis()
        // The events go straight to onTouchEvent: a down, then an up 50 ms later at the same
        // point, which the movement method reads as a click on the span.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        Phone.settle()
    }

    @Test
    fun theFeedShowsPageOneThenMorePagesOnScrollAndReloadsOnPull() {
        val dashboard = dashboard()
        val feed = feed(dashboard)
        // The total is the server count, 5, even though page one holds only three rows.
        assertEquals("5", text(dashboard, R.id.tv_total_count))
        assertEquals(listOf("Srinivas Rao", "Ravi Kumar", "Lakshmi Devi"), rows(feed).map { it[0] })
        val ravi = row(feed, "Ravi Kumar")
        assertEquals(listOf("Ravi Kumar", "Warangal, Telangana", "28 Nov 2024", blast, "5", "24", "3", "View Answer",
            "Related articles:", "#paddy_blast"), Phone.texts(ravi))
        // The fixture gives this question two images, so its row pager has two pages.
        assertEquals(2, ravi.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)

        // layOut gives the list a height of 900 so it can scroll. Dragging up from 800 to 100
        // reaches the end and loads page two, taking the list from 3 to 5 rows.
        layOut(feed, 900)
        drag(feed, 800f, 100f)
        until { feed.adapter!!.itemCount == 5 }
        assertTrue("Padma" in rows(feed).map { it[0] })

        // Question 103 is rejected on the server. The refresh must reload from page one, so the
        // total drops from 5 to 4 and the rows follow the server's new first page.
        Backend.rejectQuestion("103", "Duplicate")
        pullToRefresh(dashboard)
        assertEquals("4", text(dashboard, R.id.tv_total_count))
        assertEquals(listOf("Ravi Kumar", "Lakshmi Devi", "Venkatesh"), rows(feed).map { it[0] })
    }

    @Test
    fun theFilterReloadsTheFeedWithItsCropSubCropAndLanguage() {
        val dashboard = dashboard()
        tap(dashboard.findViewById(R.id.img_btn_filter))
        val filter = Phone.next(dashboard) as HomeFilterActivity
        // The sub-crop list depends on the crop picked before it, so the crop must be picked
        // first.
        pick(filter.findViewById(R.id.tieCrop), "Paddy")
        pick(filter.findViewById(R.id.tieSubCrop), "Rabi Paddy")
        tap(filter.findViewById(R.id.tieLanguage))
        tap(Phone.dialog()!!.findViewById(R.id.tv_english))
        assertEquals(listOf("Filter", "Paddy", "Rabi Paddy", "English", "Submit"), Phone.texts(filter.window.decorView))
        tap(filter.findViewById(R.id.btnSubmit))
        // Submit finishes the filter with a result. returnResult hands that result to the
        // dashboard, which reloads until the total reads 1.
        assertTrue(filter.isFinishing)
        returnResult(dashboard, filter)
        until { text(dashboard, R.id.tv_total_count) == "1" }
        assertEquals(listOf("Srinivas Rao"), rows(feed(dashboard)).map { it[0] })
    }

    @Test
    fun likesViewsAndSharesAreCounted() {
        val dashboard = dashboard()
        val ravi = row(feed(dashboard), "Ravi Kumar")
        // The like and liked buttons swap. A like takes the count from 5 to 6, and the liked
        // button then takes the tap that unlikes, back to 5.
        tap(ravi.findViewById(R.id.img_btn_like))
        assertEquals("Liked", toast())
        assertEquals("6", text(ravi, R.id.tv_likes_count))
        tap(ravi.findViewById(R.id.img_btn_liked))
        assertEquals("Unliked", toast())
        assertEquals("5", text(ravi, R.id.tv_likes_count))

        tap(ravi.findViewById(R.id.img_btn_fb))
        // With neither share app installed, sharing only shows a toast. After install registers
        // both packages, the next taps start activities aimed at them.
        assertEquals("App is not currently installed on your phone", toast())
        install("com.facebook.katana", "com.whatsapp")
        // The share link is built from the backend root, the question id and the language.
        val link = "${Backend.rootUrl}/share/question/101/English"
        tap(ravi.findViewById(R.id.img_btn_fb))
        val facebook = shadowOf(dashboard).nextStartedActivity
        assertEquals("com.facebook.katana" to link, facebook.`package` to facebook.getStringExtra(Intent.EXTRA_TEXT))
        tap(ravi.findViewById(R.id.img_btn_whats_app))
        assertEquals("com.whatsapp", shadowOf(dashboard).nextStartedActivity.`package`)
        tap(ravi.findViewById(R.id.img_btn_share))
        val sheet = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        val shared = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("$link , Click here to download our App"))
        // The three share buttons take the share count from 3 to 6, and opening the answer takes
        // the views from 24 to 25.
        assertEquals("6", text(ravi, R.id.tv_total_shares_count))
        tap(ravi.findViewById(R.id.btn_view_ans))
        assertEquals("25", text(ravi, R.id.tv_views_count))

        // What the server counted shows when the question is opened again.
        tap(Phone.dialog()!!.findViewById(R.id.btn_cancel))
        // The question screen shows the server's counts. The like was undone, so likes read 5,
        // while views and shares keep their new values.
        tap(ravi.findViewById(R.id.tv_question))
        val question = Phone.next(dashboard)!!
        assertEquals(listOf("5", "25", "6"), listOf(R.id.tv_likes_count, R.id.tv_views_count, R.id.tv_total_shares_count).map { text(question, it) })
    }

    @Test
    fun viewAnswerShowsTheAnswerThenItsArticle() {
        val dashboard = dashboard()
        tap(row(feed(dashboard), "Ravi Kumar").findViewById(R.id.btn_view_ans))
        val answer = Phone.dialog()!!
        // The fixture answer for question 101. Its article button opens the answer article named
        // by its slug and language.
        assertEquals("These are blast spots. Spray tricyclazole 75% WP at 0.6 g per litre of water.",
            answer.findViewById<TextView>(R.id.tv_your_ans).text.toString())
        tap(answer.findViewById(R.id.btn_view_article))
        val article = Phone.next(dashboard) as HomeDetailsViewActivity
        val url = "${Backend.rootUrl}/article/answer/paddy_blast_control/English"
        // assertLoadsAndShares receives the URL this screen is expected to load and share.
        assertLoadsAndShares(article, url)
        tap(article.findViewById(R.id.imgBtnFaceBook))
        // Only the host in the data of each started intent is checked.
        assertEquals("www.facebook.com", shadowOf(article).nextStartedActivity.data!!.host)
        tap(article.findViewById(R.id.imgBtnYoutube))
        assertEquals("www.youtube.com", shadowOf(article).nextStartedActivity.data!!.host)
    }

    @Test
    fun aHashtagOfARowOpensItsArticle() {
        val dashboard = dashboard()
        val tags = row(feed(dashboard), "Srinivas Rao").findViewById<TextView>(R.id.tv_related_articles)
        assertEquals("#urea_dose, #brown_planthopper", tags.text.toString())
        // There is one clickable span per hashtag; the ", " between them is plain text.
        assertEquals(2, (tags.text as Spanned).getSpans(0, tags.text.length, ClickableSpan::class.java).size)
        tapTag(tags, "#brown_planthopper")
        val article = Phone.next(dashboard) as HashTagArticleActivity
        // The hashtag screen's title is the tag without '#', and the screen loads the English
        // hashtag article URL.
        assertEquals("brown_planthopper", article.title)
        assertEquals("${Backend.rootUrl}/article/hashtag/brown_planthopper/English", loadedUrl(article))
    }

    @Test
    fun aRowOpensItsQuestionWithImagesCountsAndAnswer() {
        val dashboard = dashboard()
        tap(row(feed(dashboard), "Ravi Kumar").findViewById(R.id.tv_question))
        val question = Phone.next(dashboard) as SingleQuestionActivity
        // This screen shows the state before the district, while the feed row shows the district
        // first.
        assertEquals(listOf("Agri Doctor", "Ravi Kumar", "Telangana,Warangal", "28 Nov 2024", blast, "5", "24", "3", "View Answer"),
            Phone.texts(question.window.decorView))
        assertEquals(2, question.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        tap(question.findViewById(R.id.btn_view_ans))
        // Opening the answer on the question screen also counts a view, 24 to 25.
        assertEquals("25", text(question, R.id.tv_views_count))
        tap(Phone.dialog()!!.findViewById(R.id.btn_view_article))
        val article = Phone.next(question) as HomeDetailsViewActivity
        assertEquals("${Backend.rootUrl}/article/answer/paddy_blast_control/English", loadedUrl(article))
        // The server counted the view: the question opened again shows it.
        assertEquals("25", text(openLink("${Backend.rootUrl}/share/question/101/English"), R.id.tv_views_count))
    }

    @Test
    fun aQuestionsImageOpensItsPhotosFullScreen() {
        val dashboard = dashboard()
        val pager = row(feed(dashboard), "Ravi Kumar").findViewById<ViewPager>(R.id.view_pager)
        // The pager's first child is the first image page; tapping it opens the photos full
        // screen.
        tap(pager.getChildAt(0))
        val photos = Phone.next(dashboard) as FullImageViewActivity
        val fullPager = photos.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(2, fullPager.adapter!!.count)
        // After layout at a height of 1920, both of the two pages are expected to be children of
        // the pager.
        layOut(fullPager, 1920)
        assertEquals(2, fullPager.childCount)
        // The indicator draws one dot per photo: 2 dots are 5 radii wide.
        val indicator = photos.findViewById<CirclePageIndicator>(R.id.circlePageIndicator)
        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        assertEquals(Math.ceil(5.0 * indicator.radius).toInt(), indicator.measuredWidth)
    }

    @Test
    fun sharedLinksOpenTheirScreensThroughTheirEndpoints() {
        // Only signUp is needed, because each link opens its screen directly without going through
        // the dashboard.
        signUp()
        val question = openLink("${Backend.rootUrl}/share/question/101/English")
        assertTrue(question is SingleQuestionActivity)
        assertEquals(blast, text(question, R.id.tv_question))

        // The answer link is in Telugu and the hashtag link in English. Each screen must load and
        // share exactly the URL it was opened with.
        val answerUrl = "${Backend.rootUrl}/article/answer/paddy_blast_control/Telugu"
        val answer = openLink(answerUrl)
        assertTrue(answer is HomeDetailsViewActivity)
        assertLoadsAndShares(answer, answerUrl)

        val tagUrl = "${Backend.rootUrl}/article/hashtag/paddy_blast/English"
        val tag = openLink(tagUrl)
        assertTrue(tag is HashTagArticleActivity)
        assertLoadsAndShares(tag, tagUrl)
    }
}
