package com.jalralia.agridoctor

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.start.Phone
import org.robolectric.Shadows.shadowOf

/** A farmer signed up through the app's register and OTP screens; helpers to use the screens after that. */
abstract class FarmerTest : AppTest() {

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

    fun install(vararg packages: String) = packages.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }
}
