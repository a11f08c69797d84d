/*
 * Tests the rules for asking a question. After two photos are attached, changing the crop must
 * clear the sub-crop, and submitting without one must show an error and keep the screen open. Once
 * a sub-crop is chosen, the question must be accepted and must appear once in My Questions with
 * both photos.
 */
package com.jalralia.agridoctor

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The checks and the photo selection of asking a question. */
class QuestionRulesTest : FarmerTest() {

    @Test
    fun aNewCropClearsTheSubCropAndTwoPicksUploadTheSelectionOnce() {
        val dashboard = dashboard()
        val ask = fill(dashboard, "Why are my cotton bolls falling?", photo("boll"), photo("leaf"))
        // Both picked photos must show in the photo list before any submit.
        assertEquals(2, ask.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        pick(ask.findViewById(R.id.tieCrop), "Paddy")
        // Choosing a new crop must empty the sub-crop, so a sub-crop from the old crop cannot be
        // sent.
        assertEquals("", text(ask, R.id.tieSubCrop))
        tap(ask.findViewById(R.id.btnSubmit))
        assertEquals("Please select your sub category", ask.findViewById<TextInputLayout>(R.id.tilSubCrop).error)
        assertFalse(ask.isFinishing)
        pick(ask.findViewById(R.id.tieSubCrop), "Kharif Paddy")
        tap(ask.findViewById(R.id.btnSubmit))
        assertEquals("Your question has been submitted. Our experts will answer it soon.", toast())

        val list = myQuestions(dashboard).findViewById<RecyclerView>(R.id.rvMyQuestionsList)
        val row = row(list, "Why are my cotton bolls falling?")
        // Two pager pages on the row show that both photos were stored with the question.
        assertEquals(2, row.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        // A single row shows that the rejected first submit added nothing and the accepted one
        // added exactly one question.
        assertEquals(1, list.adapter!!.itemCount)
    }
}
