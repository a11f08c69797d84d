package com.jalralia.agridoctor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chaos.view.PinView
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.RegisterActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A farmer signed up through the app's register and OTP screens; helpers to use the screens after that. */
abstract class FarmerTest : AppTest() {

    /** Registers a farmer as the app does and returns the screen the OTP leads to (photo upload). */
    fun signUp(phone: String = "9876543210"): Activity {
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
        val verify = Phone.next(register)!!
        type(verify.findViewById<PinView>(R.id.pinviewOtp), Backend.latestOtp(phone)!!)
        tap(verify.findViewById(R.id.btnSubmit))
        return Phone.next(verify)!!
    }

    /** Signs up, skips the photo and waits for the dashboard's feed. */
    fun dashboard(): DashBoardActivity {
        val photo = signUp()
        tap(photo.findViewById(R.id.btnSkip))
        val dashboard = Phone.next(photo) as DashBoardActivity
        until { dashboard.findViewById<View>(R.id.cv_total_count).isShown }
        return dashboard
    }

    fun feed(dashboard: Activity): RecyclerView = dashboard.findViewById(R.id.rv_dashboard_list)

    /** Pulls the feed down until the spinner lets go; the spinner's end of animation starts the refresh. */
    fun pullToRefresh(dashboard: Activity) {
        val swipe = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        feed(dashboard).scrollToPosition(0)
        layOut(swipe, 900)
        drag(swipe, 100f, 800f)
        Phone.pass(1)
        // Android ends the spinner's view animation on a drawn frame; Robolectric draws none.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it !is RecyclerView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        until { !swipe.isRefreshing }
    }

    /** The feed loads its pages on a background thread: lets the phone run until [done]. */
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
    fun row(list: RecyclerView, text: String): ViewGroup {
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.first { text in Phone.texts(it) }
    }

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()
    fun text(screen: Activity, id: Int): String = text(screen.window.decorView, id)

    /** Drags a finger over [view] from [fromY] to [toY], one move a frame. */
    fun drag(view: View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, fromY, 0))
        for (i in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 500f, fromY + (toY - fromY) * i / 10, 0))
            Thread.sleep(16)
            Phone.settle()
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 500f, toY, 0))
    }

    /** Hands [callee]'s result back to [caller], which started it for a result, as Android does when it finishes. */
    fun returnResult(caller: Activity, callee: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)
        Phone.settle()
    }

    /** The system screen [from] started for a result (recogniser, picker) answers with [result]. */
    fun answer(from: Activity, result: Intent) {
        val request = shadowOf(from).nextStartedActivityForResult
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, result)
        Phone.settle()
    }

    fun install(vararg packages: String) = packages.forEach {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    /** A small real PNG photo on the phone's storage. */
    fun photo(name: String): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }
}
