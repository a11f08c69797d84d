package com.jalralia.agridoctor.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.utils.Api
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import java.time.Duration

/**
 * Drives the app in Robolectric (the phone) the way Android would: launches activities from their
 * intents, follows the screens they start, and lets network answers and the clock run. Used by
 * the start and by the tests.
 */
object Phone {

    /** Starts the backend stand-in and points the app at it, before the app's first request. */
    fun connect(): Backend {
        // Retrofit calls back on the main thread only on "Dalvik".
        System.setProperty("java.vm.name", "Dalvik")
        val backend = Backend.start()
        System.setProperty("agridoctor.baseUrl", backend.baseUrl)
        return backend
    }

    /** Launches the activity that the intent resolves to, as Android would. */
    fun launch(intent: Intent): Activity {
        if (intent.component == null) {
            val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
                ?: error("No activity for $intent")
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Launches the screen [from] started last, or null when it started none. */
    fun next(from: Activity): Activity? = shadowOf(from).nextStartedActivity?.let { launch(it) }

    /** Lets the main thread's clock run [seconds] ahead. */
    fun pass(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    /** Runs the main thread until the app has no request left in flight and nothing to do. */
    fun settle() {
        val dispatcher = (retrofit()?.callFactory() as OkHttpClient?)?.dispatcher()
        val deadline = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (dispatcher == null || dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            check(System.currentTimeMillis() < deadline) { "The app's requests did not finish" }
            Thread.sleep(10)
        }
    }

    private fun retrofit(): Retrofit? {
        Api.client
        val field = Api::class.java.getDeclaredField("retrofit")
        field.isAccessible = true
        return field.get(null) as Retrofit?
    }

    /** The dialog shown last, if it is still showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a user sees in [view]: each shown text view's text, or its hint when empty. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            return if (text.isBlank()) emptyList() else listOf(text.trim())
        }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    /** The screen as a user sees it: the activity, its visible texts and any dialog over it. */
    fun describe(activity: Activity): String {
        val lines = mutableListOf("Screen: ${activity.javaClass.simpleName}")
        lines += texts(activity.window.decorView).map { "  $it" }
        dialog()?.window?.decorView?.let { view -> lines += "Dialog:"; lines += texts(view).map { "  $it" } }
        return lines.joinToString("\n")
    }
}
