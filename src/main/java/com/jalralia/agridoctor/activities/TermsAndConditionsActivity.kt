/*
 * Shows one text document from the server in a toolbar screen. The title comes from the intent's
 * "tableType" extra, and the "tableName" extra selects which document to request. onCreate applies
 * any saved language before inflating the layout, makes the back arrow finish the activity, then
 * starts the request. A progress bar shows and touches stay blocked until the reply or failure
 * arrives. On success the first returned description fills the text view.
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
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.TermsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsAndConditionsActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null
    val tagName = "TermsAndConditions"
    /**
     * Both extras are read in onCreate before getTermsAndConditions runs, which needs strTableName
     * to be non-null.
     */
    private var strTitle: String? = ""
    private var strTableName: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // This runs before setContentView, so any locale change made here applies to the inflated
        // layout.
        if (sharedPreferences.getBoolean("Language", false)) {
            val language = sharedPreferences.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, language)
        }

        setContentView(R.layout.activity_terms_and_conditions)

        init()

        // init must have found the toolbar first; once it is the action bar, the title assignment
        // below shows on it.
        setSupportActionBar(toolbar)
        strTitle = intent.getStringExtra("tableType")
        strTableName = intent.getStringExtra("tableName")

        // This sets the Activity title; a missing "tableType" extra leaves it null.
        title = strTitle
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }

        getTermsAndConditions()

    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    private fun getTermsAndConditions() {
        val progressBar:ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The !! throws NullPointerException if the intent had no "tableName" extra.
        Api.client.termsAndConditions(strTableName!!)
            .enqueue(object : Callback<TermsModel> {
                override fun onResponse(
                    call: Call<TermsModel>,
                    response: Response<TermsModel>
                ) {
                    val responseData = response.body()
                    // Only a non-null body with a 2xx status reaches the success check; any other
                    // reply shows a fixed "Failed" toast.
                    if ((response.body() != null) && (response.isSuccessful)) {
                        val success = responseData?.success
                        val message = responseData?.message
                        if (success == true) {
                            val tvTerms: TextView = findViewById(R.id.tvTerms)
                            // Only the first entry's description is shown; an empty list throws
                            // IndexOutOfBoundsException here.
                            tvTerms.text = responseData!!.name[0].description
                        } else {
                            AppUtils.showToast(
                                applicationContext,
                                message!!
                            )
                        }
                    } else {
                        AppUtils.showToast(
                            applicationContext,
                            "Failed"
                        )
                    }
                    // The progress bar is hidden and touches are restored after every response,
                    // whichever branch ran.
                    val progressBar:ProgressBar = findViewById(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                override fun onFailure(call: Call<TermsModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    val progressBar:ProgressBar = findViewById(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    // A failed call also restores touches before showing the no-internet toast;
                    // the screen stays open with an empty text view.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
                }

            })
    }
}
