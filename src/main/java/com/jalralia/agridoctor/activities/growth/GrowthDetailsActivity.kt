/*
 * Lists the sub-growth entries of one crop, identified by the id extra, in a RecyclerView.
 * onCreate applies the stored language, titles the toolbar with the cropName extra and, if the
 * device is online, calls getSubGrowthList; offline, only a toast appears. The request sends the
 * id with AppConstants.LANGUAGE, and while it runs the progress bar shows and the window ignores
 * touches. A success flag hands the whole response to SubGrowthListAdapter; otherwise the server
 * message replaces the list.
 */
package com.jalralia.agridoctor.activities.growth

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
import com.jalralia.agridoctor.adapters.SubGrowthListAdapter
import com.jalralia.agridoctor.models.SubGrowthListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GrowthDetailsActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    val tagName = "GrowthDetailsActivity"
    /**
     * Read from the id extra; getSubGrowthList needs it, since the !! there throws if the extra
     * was missing.
     */
    var strId: String? = ""
    private var strCropName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Language Settings
        val sharedPreferences =
            getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // Runs before setContentView, as in the article screen, so the layout is inflated after
        // the language call.
        if (sharedPreferences.getBoolean("Language", false)) {
            val strLanguageSelection: String = "${sharedPreferences.getString("my_lang", null)}"
            AppUtils.languageSettings(this, strLanguageSelection)
        }

        setContentView(R.layout.activity_growth_details)
        strId = intent.getStringExtra("id")
        strCropName = intent.getStringExtra("cropName")
        init()

        setSupportActionBar(toolbar)
        title = strCropName
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }

        // The layout manager is set up front; the adapter only arrives once the response succeeds.
        findViewById<RecyclerView>(R.id.rvGrowthSubList).layoutManager =
            LinearLayoutManager(this)

        if (AppUtils.isOnline(this)) {
            getSubGrowthList()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }

    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    private fun getSubGrowthList() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Touch blocking and the progress bar are undone in both callbacks, after the views are
        // updated.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        Api.client.getSubGrowthList(strId!!, AppConstants.LANGUAGE)
            .enqueue(object : Callback<SubGrowthListModel> {
                override fun onResponse(
                    call: Call<SubGrowthListModel>,
                    response: Response<SubGrowthListModel>,
                ) {
                    val body = response.body()
                    // A null body or an HTTP error skips both branches, leaving the list and the
                    // empty text as the layout defines them; only the progress bar and touch are
                    // reset.
                    if (response.body() != null && response.isSuccessful) {
                        val blnStatus = body?.success
                        val strMessage = body?.message
                        if (blnStatus == true) {
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rvGrowthSubList).visibility =
                                View.VISIBLE
                            // The adapter receives the whole response model, not just a list taken
                            // from it.
                            val adapter = SubGrowthListAdapter(this@GrowthDetailsActivity, body!!)
                            findViewById<RecyclerView>(R.id.rvGrowthSubList).adapter = adapter
                        } else {
                            findViewById<TextView>(R.id.tvEmptyText).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvGrowthSubList).visibility = View.GONE
                            // The server's message becomes the empty-state text, shown in place of
                            // the hidden list.
                            findViewById<TextView>(R.id.tvEmptyText).text = strMessage
                        }
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                // A network failure only logs and restores the screen; no message is shown to the
                // user.
                override fun onFailure(call: Call<SubGrowthListModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }

}
