/*
 * Checks the feed's rules at its edges: paging that stops after the last page, a filter that
 * restarts from page one, a failed load, row recycling, the filter's crop and sub-crop dependence,
 * and likes kept by the server. Each test starts from FarmerTest.dashboard and moves the list with
 * layOut and drag. It waits with until for the adapter count, then calls Phone.pass so that any
 * late load would show up before the assertions. Backend.fail and AppConstants.USER_ID set the
 * conditions for the failure and refusal cases.
 */
package com.jalralia.agridoctor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import com.jalralia.agridoctor.activities.HomeFilterActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The feed's paging, filter result and like toggle. */
class FeedRulesTest : FarmerTest() {

    @Test
    fun pagingStopsAtTheLastPageAndAFilterStartsAgainFromPageOne() {
        val dashboard = dashboard()
        val feed = feed(dashboard)
        layOut(feed, 900)
        drag(feed, 800f, 100f)
        until { feed.adapter!!.itemCount == 5 }
        // This second drag comes after all five rows are in. The count must stay 5, no author may
        // repeat, and the load-more view must stay hidden.
        layOut(feed, 900)
        drag(feed, 800f, 100f)
        Phone.pass(1)
        assertEquals(5, feed.adapter!!.itemCount)
        assertEquals(5, rows(feed).map { it[0] }.distinct().size)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.lin_lay_load_more).visibility)

        tap(dashboard.findViewById(R.id.img_btn_filter))
        val filter = Phone.next(dashboard)!!
        // Cotton in all languages gives three rows, one of them in Telugu. Their order is not
        // checked, so sets are compared.
        pick(filter.findViewById(R.id.tieCrop), "Cotton")
        tap(filter.findViewById(R.id.tieLanguage))
        tap(Phone.dialog()!!.findViewById(R.id.tv_all))
        tap(filter.findViewById(R.id.btnSubmit))
        returnResult(dashboard, filter)
        until { text(dashboard, R.id.tv_total_count) == "3" }
        assertEquals(setOf("Venkatesh", "Padma", "అనిత"), rows(feed).map { it[0] }.toSet())
    }

    @Test
    fun eachDragAtTheEndLoadsOnePageNoneAfterTheLastAndAFailedLoadEmptiesTheFeed() {
        val dashboard = dashboard()
        tap(dashboard.findViewById(R.id.img_btn_filter))
        val filter = Phone.next(dashboard)!!
        tap(filter.findViewById(R.id.tieLanguage))
        tap(Phone.dialog()!!.findViewById(R.id.tv_all))
        tap(filter.findViewById(R.id.btnSubmit))
        returnResult(dashboard, filter)
        until { text(dashboard, R.id.tv_total_count) == "8" }
        val feed = feed(dashboard)
        // In all languages the total is 8. Each drag from near the end loads the next page, giving
        // 6 and then 8, and a third drag leaves the count at 8.
        for (count in listOf(6, 8, 8)) {
            // One drag from just above the last row to the end.
            feed.scrollToPosition(feed.adapter!!.itemCount - 2)
            layOut(feed, 900)
            drag(feed, 800f, 100f)
            until { feed.adapter!!.itemCount == count }
            Phone.pass(1)
            assertEquals(count, feed.adapter!!.itemCount)
            // Once the last page is in, a request for a page past it would fail.
            if (count == 8) Backend.fail("dashboard", 0)
        }

        // With the dashboard request set to fail, the refresh shows the error text and leaves the
        // list empty.
        pullToRefresh(dashboard)
        assertEquals("Something is wrong.\nTry again!", text(dashboard, R.id.tv_nothing_to_show))
        assertEquals(emptyList<List<String>>(), rows(feed))
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnImages() {
        val feed = feed(dashboard())
        @Suppress("UNCHECKED_CAST")
        val adapter = feed.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // This one holder is rebound to every position, twice round, like a recycled row. A new
        // holder bound to the same position gives the page count it must match, so images from an
        // earlier binding cannot stay.
        val recycled = adapter.createViewHolder(feed, 0)
        for (position in (0 until adapter.itemCount) + (0 until adapter.itemCount)) {
            val fresh = adapter.createViewHolder(feed, 0)
            adapter.bindViewHolder(fresh, position)
            adapter.bindViewHolder(recycled, position)
            // The count is null when a row's pager has no adapter; two nulls also match.
            val pages = listOf(fresh, recycled).map { it.itemView.findViewById<ViewPager>(R.id.view_pager).adapter?.count }
            assertEquals(pages[0], pages[1])
        }
    }

    @Test
    fun subCropsNeedACropAndANewCropClearsTheSubCrop() {
        val dashboard = dashboard()
        tap(dashboard.findViewById(R.id.img_btn_filter))
        val filter = Phone.next(dashboard) as HomeFilterActivity
        // Tapping sub-crop before any crop sets the crop field's error and opens no dialog.
        tap(filter.findViewById(R.id.tieSubCrop))
        assertEquals("Please select your crop", filter.findViewById<TextInputLayout>(R.id.tilCrop).error)
        assertNull(Phone.dialog())
        pick(filter.findViewById(R.id.tieCrop), "Paddy")
        pick(filter.findViewById(R.id.tieSubCrop), "Kharif Paddy")
        assertNull(filter.findViewById<TextInputLayout>(R.id.tilCrop).error)
        pick(filter.findViewById(R.id.tieCrop), "Maize")
        // Picking another crop empties the sub-crop field, so the result carries a null subCropId.
        assertEquals("", text(filter, R.id.tieSubCrop))
        tap(filter.findViewById(R.id.btnSubmit))
        val result = shadowOf(filter).resultIntent
        // Maize gives cropId "3". With no language picked, the language extra is an empty string
        // rather than null.
        assertEquals(listOf("3", null, ""), listOf("cropId", "subCropId", "language").map { result.getStringExtra(it) })

        returnResult(dashboard, filter)
        // No question matches this filter, so the empty message shows and the total card is gone.
        until { dashboard.findViewById<View>(R.id.tv_nothing_to_show).isShown }
        assertEquals("Nothing to show :(", text(dashboard, R.id.tv_nothing_to_show))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.cv_total_count).visibility)
        assertEquals(0, feed(dashboard).adapter!!.itemCount)
    }

    @Test
    fun aLikeIsKeptByTheServerAndARefusedLikeShowsWhy() {
        val dashboard = dashboard()
        tap(row(feed(dashboard), "Ravi Kumar").findViewById(R.id.img_btn_like))
        // notifyDataSetChanged rebinds the row, showing that the like survives a rebind and is not
        // just a change to the tapped view.
        feed(dashboard).adapter!!.notifyDataSetChanged()
        assertEquals(listOf(View.VISIBLE, "6"), row(feed(dashboard), "Ravi Kumar").let {
            listOf(it.findViewById<View>(R.id.img_btn_liked).visibility, text(it, R.id.tv_likes_count)) })
        // After a refresh the rows are rebuilt from server data, so the liked state and the 6 come
        // from the server.
        pullToRefresh(dashboard)
        var ravi = row(feed(dashboard), "Ravi Kumar")
        assertEquals(View.VISIBLE, ravi.findViewById<View>(R.id.img_btn_liked).visibility)
        assertEquals(View.GONE, ravi.findViewById<View>(R.id.img_btn_like).visibility)
        assertEquals("6", text(ravi, R.id.tv_likes_count))
        tap(ravi.findViewById(R.id.img_btn_liked))
        assertEquals("Unliked", toast())
        pullToRefresh(dashboard)
        ravi = row(feed(dashboard), "Ravi Kumar")
        assertEquals(View.VISIBLE, ravi.findViewById<View>(R.id.img_btn_like).visibility)
        assertEquals("5", text(ravi, R.id.tv_likes_count))

        // With USER_ID set to "99", a like is refused with a login prompt instead of being sent.
        AppConstants.USER_ID = "99"
        tap(ravi.findViewById(R.id.img_btn_like))
        assertEquals("Please login to like questions.", toast())
    }
}
