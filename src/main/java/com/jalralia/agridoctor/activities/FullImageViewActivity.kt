/*
 * Shows a swipeable set of full-size images for one question in a pager with a circle indicator.
 * onCreate applies a saved language, reads the question id from the launching intent and starts
 * getFullImages. It then registers a page-change listener that records the selected page in
 * currentPage. getFullImages checks connectivity, shows a progress bar and blocks touches. On a
 * successful response it installs FullImageViewAdapter on the pager, binds and sizes the indicator
 * and stores the image count in NUM_PAGES, and both Retrofit callbacks undo the loading state.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.FullImageViewAdapter
import com.jalralia.agridoctor.models.FullImagesModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.ViewPagerFixed
import com.viewpagerindicator.CirclePageIndicator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullImageViewActivity : AppCompatActivity() {

    val tagName = "FullImageView"
    /**
     * Filled from the strQuestionId intent extra in onCreate and sent to the server as the
     * question whose images are loaded.
     */
    private var strQuestionId: String? = ""
    /**
     * Index of the page the user last selected, updated by the indicator's listener; it starts at
     * 0 for the first image.
     */
    private var currentPage = 0
    /**
     * Number of images from the last successful response; it stays 0 until one arrives.
     */
    private var NUM_PAGES = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mPrefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val state = mPrefs.getBoolean("Language", false)
        if (state) {
            val lang = mPrefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(this@FullImageViewActivity, lang)
        }
        setContentView(R.layout.activity_full_image_view)
        strQuestionId = intent.getStringExtra("strQuestionId")
        // The request is asynchronous, so the listener below is registered before any response can
        // be delivered.
        getFullImages(strQuestionId)


        // Keep track of the currently selected page
        findViewById<CirclePageIndicator>(R.id.circlePageIndicator).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            // Receives page changes relayed by the indicator once setViewPager has bound it to the
            // pager.
            override fun onPageSelected(position: Int) {
                currentPage = position
            }
            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun getFullImages(questionId: String?) {
        if (AppUtils.isOnline(this)) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            this@FullImageViewActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            val client = Api.client
            val call: Call<FullImagesModel> = client.getFullImages(questionId!!)
            call.enqueue(object : Callback<FullImagesModel?> {
                override fun onResponse(
                    call: Call<FullImagesModel?>,
                    response: Response<FullImagesModel?>
                ) {
                    val responseBody: FullImagesModel? = response.body()
                    // Nothing is shown for a null body or a non-2xx response; only the loading
                    // state is cleared below.
                    if (response.body() != null) {
                        if (response.isSuccessful) {
                            val success = responseBody!!.success
                            val message = responseBody.message
                            if (success == true) {

                                findViewById<ViewPagerFixed>(R.id.viewPager).adapter = FullImageViewAdapter(
                                    this@FullImageViewActivity,
                                    responseBody
                                )

                                // The indicator is looked up as nullable and bound only if
                                // present, so the pager still gets its adapter in a layout without
                                // it.
                                val circlePageIndicator = findViewById<CirclePageIndicator?>(R.id.circlePageIndicator)
                                if (circlePageIndicator != null)
                                    circlePageIndicator.setViewPager(findViewById<ViewPagerFixed>(R.id.viewPager))
                                val density =
                                    resources.displayMetrics.density
                                val indicator = findViewById<CirclePageIndicator?>(R.id.circlePageIndicator)
                                if (indicator != null)
                                    // The radius is in pixels: 4 dp times the screen density, so a
                                    // density of 2.0 yields 8 px dots.
                                    indicator.radius = 4 * density
                                // The page count equals the number of entries in the response's
                                // name list; three names give NUM_PAGES = 3.
                                NUM_PAGES = responseBody.name.size
                                Log.e("#pagesCount", "==>" + NUM_PAGES)
                            } else {
                                AppUtils.showToast(applicationContext, message!!)
                            }
                        }
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Runs after every response, successful or not, so the window accepts touches
                    // again.
                    this@FullImageViewActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                override fun onFailure(call: Call<FullImagesModel?>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    this@FullImageViewActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
                }
            })


        } else {
            // When offline no request is made and the pager stays without an adapter.
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
