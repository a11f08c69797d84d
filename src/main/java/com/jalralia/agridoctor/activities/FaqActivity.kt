/*
 * Shows a list of FAQ entries fetched from the server with Retrofit. onCreate applies a saved
 * language choice and inflates the layout. onResume binds the toolbar and then requests the FAQ
 * data when the device is reported online, so the list is requested again each time the screen
 * resumes. getFaq shows a progress bar and blocks touches on the window until the asynchronous
 * callback arrives, then either fills the RecyclerView through FaqAdapter or shows the server's
 * message in the empty-text view.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.FaqAdapter
import com.jalralia.agridoctor.models.FaqModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FaqActivity : AppCompatActivity() {

    /**
     * Set by init on each resume; onResume dereferences it with !!, so the layout must contain a
     * Toolbar with the id toolbar.
     */
    var toolbar: Toolbar? = null

    val tagName = "FaqActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mPrefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The Language flag gates the locale step; when it is false or absent the default
        // resources are used.
        val state = mPrefs.getBoolean("Language", false)
        if (state) {
            val lang = mPrefs.getString("my_lang", null).toString()
            // Runs before setContentView, so any configuration change it makes is in place when
            // the layout is inflated.
            AppUtils.languageSettings(this@FaqActivity, lang)
        }
        setContentView(R.layout.activity_faq)
    }

    override fun onResume() {
        super.onResume()
        init()
        // init must run first, because setSupportActionBar and the navigation setup below read the
        // toolbar field it fills.
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.faq)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }
        // When offline only a toast appears, and the list and empty text keep whatever state the
        // layout or an earlier load gave them.
        if (AppUtils.isOnline(this)) {
            getFaq()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }


    private fun getFaq() {
        val mProgressBar = findViewById<ProgressBar>(R.id.progressBar)
        mProgressBar.visibility = View.VISIBLE
        // Blocks all touches on the window while the request is in flight; both callbacks clear
        // the flag, so input returns after a response or a failure.
        this@FaqActivity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val client = Api.client
        val call: Call<FaqModel> = client.faq("Faq")
        call.enqueue(object : Callback<FaqModel?> {
            override fun onResponse(call: Call<FaqModel?>, response: Response<FaqModel?>) {
                val responseBody: FaqModel? = response.body()
                // A null body or a non-2xx response leaves both views untouched and only hides the
                // progress bar below.
                if (response.body() != null) {
                    if (response.isSuccessful) {
                        val success = responseBody?.success
                        val message = responseBody?.message
                        if (success == true) {
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rvFaq).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvFaq).layoutManager = LinearLayoutManager(
                                this@FaqActivity
                            )
                            findViewById<RecyclerView>(R.id.rvFaq).adapter =
                                FaqAdapter(this@FaqActivity, responseBody!!)
                        } else {
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvFaq).visibility = View.GONE
                            // With success false, the server's message replaces the empty text and
                            // the list stays hidden.
                            findViewById<TextView>(R.id.tvEmptyText).text = message
                        }
                    }
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                this@FaqActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<FaqModel?>, t: Throwable) {
                // On a transport failure the stack trace is logged under tagName and the user sees
                // the no_internet string.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                this@FaqActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
            }
        })
    }
}
