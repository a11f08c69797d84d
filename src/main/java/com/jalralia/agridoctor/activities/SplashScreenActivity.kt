/*
 * Shows an animated full-screen splash, stores the screen size in AppConstants, and after a
 * six-second delay routes the user based on a saved-preferences flag. Without the flag the user
 * goes to language choice. With it, a profile request blocks touches, stores the returned id and
 * language in AppConstants and picks a locale, or moves on to the dashboard on an error reply or a
 * failed call. onDestroy cancels the pending delayed route.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.MyProfileModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashScreenActivity : AppCompatActivity() {

    lateinit var fromBottom: Animation
    lateinit var rotateAndZoomIn: Animation
    /**
     * Delay in milliseconds (6000 ms = 6 s) before the routing step runs.
     */
    private val splashScreenTimeOut: Long = 6000
    /**
     * Shared by onCreate, which posts the routing step, and onDestroy, which removes it.
     */
    private val handler = Handler()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView, so the layout is shown without the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash_screen)

        //Get width and height of current devices screen
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Pixel size of the default display, kept in AppConstants fields rather than in this
        // activity.
        AppConstants.DEVICE_WIDTH = displayMetrics.widthPixels
        AppConstants.DEVICE_HEIGHT = displayMetrics.heightPixels

        //Animations
        fromBottom = AnimationUtils.loadAnimation(this, R.anim.from_bottom)
        rotateAndZoomIn = AnimationUtils.loadAnimation(this, R.anim.rotate_and_zoom_in)

        //Hooks
        val imageRotateAndZoomIn: CircleImageView = findViewById(R.id.imgViewLogo)
        val tvFromBottom: TextView = findViewById(R.id.tvAgriDocTxt)

        // Setting these loaded animations on the views lets them play when the views are first
        // drawn, with no explicit start call.
        imageRotateAndZoomIn.animation = rotateAndZoomIn
        tvFromBottom.animation = fromBottom

        // A Handler built with no looper binds to the current thread's looper, which here is the
        // main thread, so the routing runs on the UI thread. onDestroy drops it if the user leaves.
        handler.postDelayed({
            val sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
            // The "userDetails" flag, false when absent, marks a saved user, so a first launch
            // takes the language route.
            if (sharedPreferences.getBoolean("userDetails", false)) {
                AppConstants.USER_ID = sharedPreferences.getString("userId", null).toString()
                // The preference value is stored first and is overwritten by the server's id when
                // the profile call reports success.
                getUserDetails(AppConstants.USER_ID)
            } else {
                AppUtils.finishClearStackNewIntent(this, ChooseLanguageActivity::class.java)
            }
        }, splashScreenTimeOut)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message of this handler, so the delayed
        // route cannot start a new screen after this activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun getUserDetails(userId: String) {
        // Touches stay blocked while the profile loads and are re-enabled once it answers or fails.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        Api.client.getProfileDetails(userId)
            .enqueue(object : Callback<MyProfileModel> {
                override fun onResponse(
                    call: Call<MyProfileModel>,
                    response: Response<MyProfileModel>
                ) {
                    val responseData = response.body()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    // The reply needs both a body and a 2xx status; otherwise the else branch
                    // shows the failure toast and goes to the dashboard.
                    if ((response.body() != null) && (response.isSuccessful)) {

                        if (responseData?.success == true) {
                            // The first entry of the returned name list is taken as the current
                            // user.
                            AppConstants.USER_ID = responseData!!.name[0].id
                            AppConstants.LANGUAGE = responseData.name[0].language

                            // Only the exact string "English" selects "en"; any other value
                            // selects "te".
                            if (AppConstants.LANGUAGE == "English") {
                                AppUtils.setLocale(this@SplashScreenActivity, "en")
                            } else {
                                AppUtils.setLocale(this@SplashScreenActivity, "te")
                            }
                        } else {
                            // A body whose success is not true only shows the failure toast.
                            AppUtils.showToast(
                                applicationContext,
                                resources.getString(R.string.hint_failed)
                            )
                        }
                    } else {
                        // Without the profile the saved user still goes on, in the saved language.
                        AppUtils.showToast(applicationContext, resources.getString(R.string.hint_failed))
                        AppUtils.finishClearStackNewIntent(this@SplashScreenActivity, DashBoardActivity::class.java)
                    }
                }

                override fun onFailure(call: Call<MyProfileModel>, t: Throwable) {
                    Log.d("MyProfileActivity", "Response ==> " + Log.getStackTraceString(t))
                    // Retrofit calls this on network or processing errors; touches are restored
                    // before the no-internet toast and the dashboard route.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
                    AppUtils.finishClearStackNewIntent(this@SplashScreenActivity, DashBoardActivity::class.java)
                }

            })
    }
}
