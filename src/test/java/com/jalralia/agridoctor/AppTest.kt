package com.jalralia.agridoctor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The app in a fresh process on the phone, against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshApp() {
        Phone.connect()
        Backend.reset()
        AppConstants.LANGUAGE = ""
        AppConstants.USER_ID = ""
        AppConstants.CURRENT_FRAGMENT = ""
    }

    fun <T : Activity> launch(type: Class<T>, extras: Map<String, String> = emptyMap()): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        @Suppress("UNCHECKED_CAST")
        return Phone.launch(intent) as T
    }

    /** Taps [view] and lets the app answer. */
    fun tap(view: View) {
        check(view.performClick()) { "Nothing happens on a tap of $view" }
        Phone.settle()
    }

    fun type(view: TextView, text: String) = view.setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps the row showing [text] in the list [root] holds (a sheet, a dialog, a screen). */
    fun tapRow(root: View, text: String) {
        val list = lists(root).first { it.adapter != null && it.adapter!!.itemCount > 0 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { text in Phone.texts(it) }
        tap(row)
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the picker [field] and the sheet's row [text]. */
    fun pick(field: View, text: String) {
        tap(field)
        tapRow(Phone.dialog()!!.window!!.decorView, text)
    }
}
