package com.jalralia.agridoctor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chaos.view.PinView
import com.google.android.material.textfield.TextInputLayout
import com.jalralia.agridoctor.activities.RegisterActivity
import com.jalralia.agridoctor.activities.VerifyOtpActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The app in a fresh process on the phone, against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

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

    /** False while the screen ignores every touch (a request in flight blocks them). */
    fun touchable(screen: Activity) = screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

    /**
     * Starts a screen with [open] and closes it while its request to [endpoint] waits on the
     * server, then lets the server answer: normally, or when [failing] as a lost network does.
     */
    fun leaveWhileWaiting(endpoint: String, failing: Boolean = false, open: () -> ActivityController<*>) {
        val hold = Backend.hold(endpoint)
        if (failing) Backend.fail(endpoint, 0)
        val screen = open()
        val deadline = System.currentTimeMillis() + 10000
        while (!hold.waiting) {
            check(System.currentTimeMillis() < deadline) { "No request to $endpoint" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        screen.pause().stop().destroy()
        hold.release()
        Phone.settle()
    }

    /** Taps the row showing [text] in the list [root] holds (a sheet, a dialog, a screen). */
    fun tapRow(root: View, text: String) {
        val list = views(root).filterIsInstance<RecyclerView>().first { it.adapter != null && it.adapter!!.itemCount > 0 }
        tap(row(list, text))
    }

    /** Taps the picker [field] and the sheet's row [text]. */
    fun pick(field: View, text: String) {
        tap(field)
        tapRow(Phone.dialog()!!.window!!.decorView, text)
    }

    /** Taps the item showing [text] of the popup menu open over [activity]. */
    fun tapPopupItem(activity: Activity, text: String) {
        val popup = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last()
        val list = views(popup).filterIsInstance<ListView>().first()
        val item = (0 until list.childCount).map { list.getChildAt(it) }.first { text in Phone.texts(it) }
        list.performItemClick(item, list.getPositionForView(item), 0)
        Phone.settle()
    }

    /** Opens [url] as a tapped shared link does. */
    fun openLink(url: String): Activity = Phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun webView(activity: Activity): WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()

    fun loadedUrl(activity: Activity): String? = shadowOf(webView(activity)).lastLoadedUrl

    /** The text the share menu hands to the share sheet. */
    fun shareText(activity: Activity): String? {
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    /** Checks that the article screen loaded [url] and that its share menu sends that link. */
    fun assertLoadsAndShares(article: Activity, url: String) {
        assertEquals(url, loadedUrl(article))
        assertTrue(shareText(article)!!.startsWith("$url , "))
    }

    /** Fills the register screen for Ravi, a farmer of Hanamkonda, with [phone] and taps Next; the OTP screen it opens. */
    fun register(phone: String = PHONE): VerifyOtpActivity {
        val register = launch(RegisterActivity::class.java)
        type(register.findViewById(R.id.tieUserName), "Ravi")
        type(register.findViewById(R.id.tiePhoneNo), phone)
        type(register.findViewById(R.id.tiePassword), "secret")
        type(register.findViewById(R.id.tieConfirmPassword), "secret")
        pick(register.findViewById(R.id.tieState), "Telangana")
        pick(register.findViewById(R.id.tieDistrict), "Warangal")
        pick(register.findViewById(R.id.tieMandal), "Hanamkonda")
        pick(register.findViewById(R.id.tieOccupation), "Farmer")
        register.findViewById<CheckBox>(R.id.cbTermsAndConditions).isChecked = true
        tap(register.findViewById(R.id.btnNext))
        return Phone.next(register) as VerifyOtpActivity
    }

    /** Types the OTP the backend sent to [phone] into the OTP screen [verify] and submits it; the screen that opens, if any. */
    fun submitOtp(verify: Activity, phone: String = PHONE): Activity? {
        type(verify.findViewById<PinView>(R.id.pinviewOtp), Backend.latestOtp(phone)!!)
        tap(verify.findViewById(R.id.btnSubmit))
        return Phone.next(verify)
    }

    /** Registers a farmer as the app does and returns the screen the OTP leads to (photo upload). */
    fun signUp(phone: String = PHONE): Activity = submitOtp(register(phone), phone)!!

    /** Lets the phone run until [done]: the feed's pages and Glide's pictures load on threads of their own. */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            Phone.settle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /** Lays out [view] on a 1080 px wide screen [height] px high, as the phone would draw it. */
    fun layOut(view: View, height: Int = 20000) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /** The texts of every row of [list]. */
    fun rows(list: RecyclerView): List<List<String>> {
        layOut(list)
        return (0 until list.childCount).map { Phone.texts(list.getChildAt(it)) }
    }

    /** The row of [list] that shows [text]. */
    fun row(list: RecyclerView, text: String): View {
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in Phone.texts(it) }
    }

    /** [view] and every view inside it. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()
    fun text(screen: Activity, id: Int): String = text(screen.window.decorView, id)

    fun error(screen: Activity, id: Int) = screen.findViewById<TextInputLayout>(id).error?.toString()

    /** Hands [callee]'s result back to [caller], which started it for a result, as Android does when it finishes. */
    fun returnResult(caller: Activity, callee: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)
        Phone.settle()
    }

    /** The system screen [from] started for a result (recogniser, picker, camera) answers with [result] and [code]. */
    fun answer(from: Activity, result: Intent?, code: Int = Activity.RESULT_OK) {
        val request = shadowOf(from).nextStartedActivityForResult
        shadowOf(from).receiveResult(request.intent, code, result)
        Phone.settle()
    }

    /** A small real PNG photo on the phone's storage. */
    fun photo(name: String): Uri {
        val file = File(app.cacheDir, "$name.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    companion object {
        const val PHONE = "9876543210"
    }
}
