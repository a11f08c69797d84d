/*
 * Covers asking a question and the My Questions screen, which is reached through the settings hub.
 * The ask flow is checked field by field: crop, sub-crop, question text, then at least one photo.
 * Each missing field stops the submit with its own error or toast. The top-level helpers
 * myQuestions, ask and fill repeat these steps for other tests; photos come back from the Pix
 * picker through answer and returnResult. After the uploads, Backend.answerQuestion and
 * Backend.rejectQuestion set each question's status, so the list's colours, reasons, counts and
 * answer links can be checked.
 */
package com.jalralia.agridoctor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalralia.agridoctor.activities.HomeDetailsViewActivity
import com.jalralia.agridoctor.activities.MyQuestionActivity
import com.jalralia.agridoctor.activities.UploadQuestionActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Asking a question and the farmer's own questions. */
class QuestionJobsTest : FarmerTest() {

    @Test
    fun askingAQuestionChecksEachFieldThenUploadsItForMyQuestions() {
        val dashboard = dashboard()
        tap(dashboard.findViewById(R.id.img_btn_question))
        val ask = Phone.next(dashboard) as UploadQuestionActivity
        // The ask screen shows the signed-up farmer's name.
        assertEquals("Ravi", text(ask, R.id.tvUserName))
        tap(ask.findViewById(R.id.btnSubmit))
        // Errors appear in field order. Each submit stops at the first empty field, and the error
        // of a field that is now filled is cleared.
        assertEquals("Please select your crop", error(ask, R.id.tilCrop))
        pick(ask.findViewById(R.id.tieCrop), "Cotton")
        tap(ask.findViewById(R.id.btnSubmit))
        assertEquals(null, error(ask, R.id.tilCrop))
        assertEquals("Please select your sub category", error(ask, R.id.tilSubCrop))
        pick(ask.findViewById(R.id.tieSubCrop), "Bt Cotton")
        tap(ask.findViewById(R.id.btnSubmit))
        assertEquals("Ask your question", ask.findViewById<TextView>(R.id.etMyQuestion).error.toString())

        // Permissions are granted before the voice and gallery buttons are used. The first match
        // in the speech result fills the question field.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(ask.findViewById(R.id.imgBtnVoice))
        answer(ask, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("My cotton leaves curl up", "My cotton leaves")))
        assertEquals("My cotton leaves curl up", text(ask, R.id.etMyQuestion))
        tap(ask.findViewById(R.id.btnSubmit))
        // Without a photo, the submit only shows a toast and the screen stays open.
        assertEquals("Please upload at least one image", toast())
        assertFalse(ask.isFinishing)

        tap(ask.findViewById(R.id.imgBtnGallery))
        // The gallery button opens the Pix picker. Its result carries the photo URI, and
        // returnResult delivers it, giving the photo list one item.
        val pix = Phone.next(ask)!!
        answer(pix, Intent().setData(photo("leaf")))
        returnResult(ask, pix)
        assertEquals(1, ask.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        tap(ask.findViewById(R.id.btnSubmit))
        assertEquals("Your question has been submitted. Our experts will answer it soon.", toast())
        assertTrue(ask.isFinishing)

        val list = myQuestions(dashboard).findViewById<RecyclerView>(R.id.rvMyQuestionsList)
        val row = row(list, "My cotton leaves curl up")
        // The new question shows as Pending, dated "Just now", in amber, with its one photo in the
        // pager.
        assertEquals(listOf("Ravi", "Warangal, Telangana", "Just now", "Pending", "My cotton leaves curl up", "View Answer"), Phone.texts(row))
        assertEquals(Color.parseColor("#FFA000"), row.findViewById<TextView>(R.id.tv_status).currentTextColor)
        assertEquals(1, row.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
    }

    @Test
    fun myQuestionsShowStatusReasonCountsLikesSharesAndAnswers() {
        val dashboard = dashboard()
        // This empty text shows before any question is asked.
        assertEquals("You have not asked any questions yet.", text(myQuestions(dashboard), R.id.tvEmptyText))
        ask(dashboard, "Why are my cotton bolls falling?")
        ask(dashboard, "Is this whitefly?")
        // Ids 1001 and 1002 belong to the first and second questions asked. The first is answered
        // with an article slug and the second is rejected with a reason.
        Backend.answerQuestion("1001", "pink_bollworm_control")
        Backend.rejectQuestion("1002", "The photo is not clear.")

        var mine = myQuestions(dashboard)
        var list = mine.findViewById<RecyclerView>(R.id.rvMyQuestionsList)
        layOut(list)
        // The list is newest first. layOut places the rows so that getChildAt follows list order.
        assertEquals(listOf("Is this whitefly?", "Why are my cotton bolls falling?"), (0..1).map { text(list.getChildAt(it), R.id.tv_question) })
        val rejected = row(list, "Is this whitefly?")
        assertEquals("Rejected", text(rejected, R.id.tv_status))
        // A rejected row is red, shows its reason, and its answer button only shows a toast. An
        // answered row is green and its reason area is gone.
        assertEquals(Color.parseColor("#D32F2F"), rejected.findViewById<TextView>(R.id.tv_status).currentTextColor)
        assertEquals("The photo is not clear.", text(rejected, R.id.tv_rejected_msg))
        tap(rejected.findViewById(R.id.btn_view_ans))
        assertEquals("The answer is not available yet.", toast())

        val answered = row(list, "Why are my cotton bolls falling?")
        assertEquals(Color.parseColor("#388E3C"), answered.findViewById<TextView>(R.id.tv_status).currentTextColor)
        assertEquals(View.GONE, answered.findViewById<View>(R.id.ll_rejected_msg).visibility)
        // One like, one share to each app and one opened answer: reopening My Questions must show
        // each of these counted once by the server.
        tap(answered.findViewById(R.id.img_btn_like))
        install("com.facebook.katana", "com.whatsapp")
        tap(answered.findViewById(R.id.img_btn_fb))
        assertEquals("com.facebook.katana", shadowOf(mine).nextStartedActivity.`package`)
        tap(answered.findViewById(R.id.img_btn_whats_app))
        assertEquals("com.whatsapp", shadowOf(mine).nextStartedActivity.`package`)
        tap(answered.findViewById(R.id.btn_view_ans))
        tap(Phone.dialog()!!.findViewById(R.id.btn_view_article))
        val article = Phone.next(mine) as HomeDetailsViewActivity
        assertEquals("${Backend.rootUrl}/article/answer/pink_bollworm_control/English", loadedUrl(article))

        // The server counted the like, the shares and the view.
        mine = myQuestions(dashboard)
        list = mine.findViewById(R.id.rvMyQuestionsList)
        val counted = row(list, "Why are my cotton bolls falling?")
        assertEquals(View.VISIBLE, counted.findViewById<View>(R.id.img_btn_liked).visibility)
        assertEquals(listOf("1", "1", "1", "1"), listOf(R.id.tv_likes_count, R.id.tv_views_count, R.id.tv_fb_count,
            R.id.tv_whats_app_count).map { text(counted, it) })
        // An unlike stays when the row is bound again.
        tap(counted.findViewById(R.id.img_btn_liked))
        // After the unlike, a rebind must show the like button, so the liked state the row was
        // loaded with does not return.
        list.adapter!!.notifyDataSetChanged()
        assertEquals(View.VISIBLE, row(list, "Why are my cotton bolls falling?").findViewById<View>(R.id.img_btn_like).visibility)
    }
}

/** Opens My Questions from the dashboard's settings hub. */
fun FarmerTest.myQuestions(dashboard: Activity): MyQuestionActivity {
    // The dashboard's more button opens the settings hub, and its My Questions card starts the
    // list screen.
    tap(dashboard.findViewById(R.id.img_btn_more))
    val settings = Phone.next(dashboard)!!
    tap(settings.findViewById(R.id.cvMyQuestion))
    return Phone.next(settings) as MyQuestionActivity
}

/** Asks [question] about Bt Cotton with one photo, through the ask-question screen. */
fun FarmerTest.ask(dashboard: Activity, question: String) = tap(fill(dashboard, question, photo("leaf")).findViewById(R.id.btnSubmit))

/** Fills the ask-question screen with Bt Cotton, [question] and [photos], each picked through Pix. */
fun FarmerTest.fill(dashboard: Activity, question: String, vararg photos: Uri): UploadQuestionActivity {
    // Only camera and storage are granted, because photos come from the gallery and no voice input
    // is used.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    tap(dashboard.findViewById(R.id.img_btn_question))
    val ask = Phone.next(dashboard) as UploadQuestionActivity
    pick(ask.findViewById(R.id.tieCrop), "Cotton")
    pick(ask.findViewById(R.id.tieSubCrop), "Bt Cotton")
    type(ask.findViewById(R.id.etMyQuestion), question)
    // Each photo gets its own gallery tap and Pix result, so the vararg order is the photo order.
    for (photo in photos) {
        tap(ask.findViewById(R.id.imgBtnGallery))
        val pix = Phone.next(ask)!!
        answer(pix, Intent().setData(photo))
        returnResult(ask, pix)
    }
    return ask
}
