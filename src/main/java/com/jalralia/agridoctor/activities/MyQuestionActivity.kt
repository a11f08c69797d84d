/*
 * Shows the current user's questions. After applying any stored language choice and setting up the
 * toolbar, it requests the questions for AppConstants.USER_ID and AppConstants.LANGUAGE, but only
 * when AppUtils.isOnline reports a connection. While the request runs, a progress bar is shown and
 * the window ignores touches, and both callbacks undo that. A successful reply with status true
 * hands the whole model to MyQuestionAdapter; otherwise the list is hidden and the server's
 * message appears in the empty-text view.
 */
package com.jalralia.agridoctor.activities

import android.content.SharedPreferences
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
import com.jalralia.agridoctor.adapters.MyQuestionAdapter
import com.jalralia.agridoctor.models.MyQuestionModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This Is My Questions Activity
 */
class MyQuestionActivity : AppCompatActivity() {

    private val tagName = "MyQuestionActivity"
    /**
     * Set by init(). onCreate dereferences it with !!, so init must run after setContentView and
     * before the toolbar is configured.
     */
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Selected Language
         */
        val sp: SharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        // This runs before setContentView, so whatever AppUtils.languageSettings changes is in
        // place before the layout is inflated.
        if (sp.getBoolean("Language", false)) {
            val mylng: String? = sp.getString("my_lang", null)
            AppUtils.languageSettings(this, mylng.toString())
        }

        setContentView(R.layout.activity_my_question)

        init()
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.my_question)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }

        val rvMyQuestions = findViewById<RecyclerView>(R.id.rvMyQuestionsList)
        // Only the layout manager is set here; the adapter is attached later, from the network
        // callback.
        rvMyQuestions.layoutManager = LinearLayoutManager(this)

        if (AppUtils.isOnline(this)) {
            myQuestions()
        } else {
            // When offline, only a toast is shown, and the list and empty-text views keep their
            // layout defaults.
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }


    /**
     * This Is Questions Api Method
     */
    private fun myQuestions() {

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE blocks input while the request is pending; onResponse and onFailure
        // both clear it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        Api.client.getMyQuestions(AppConstants.USER_ID, AppConstants.LANGUAGE)
            .enqueue(object : Callback<MyQuestionModel> {
                override fun onResponse(
                    call: Call<MyQuestionModel>,
                    response: Response<MyQuestionModel>
                ) {
                    val data = response.body()
                    // A non-2xx response or a null body skips both branches and leaves the views
                    // as they were, but the progress bar is still hidden below.
                    if (data != null && response.isSuccessful) {
                        val status = data?.status
                        val message = data?.message

                        // status is nullable, so comparing it with true treats null the same as
                        // false.
                        if (status == true) {

                            findViewById<RecyclerView>(R.id.rvMyQuestionsList).visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.GONE

                            findViewById<RecyclerView>(R.id.rvMyQuestionsList).adapter =
                                MyQuestionAdapter(this@MyQuestionActivity, data)
                        } else {
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvMyQuestionsList).visibility =
                                View.GONE
                            // If message is null, TextView shows empty text.
                            findViewById<TextView>(R.id.tvEmptyText).text = message
                        }
                    }
                    // This runs for every response, successful or not, so the screen never stays
                    // locked after a reply.
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                // Network or conversion errors are only logged; the user sees no message, and the
                // views keep their earlier state.
                override fun onFailure(call: Call<MyQuestionModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }
}
