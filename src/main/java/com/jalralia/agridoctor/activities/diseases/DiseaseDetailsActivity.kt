/*
 * Shows the sub-disease list for one crop, chosen elsewhere and passed in through the "id" and
 * "cropName" intent extras. onCreate applies the saved language, inflates the layout, reads the
 * extras, titles the toolbar with the crop name, and requests the list only when online. When the
 * server reports success, the RecyclerView gets a SubDiseasesListAdapter over the whole response
 * and the empty text is hidden. When success is false, the list is hidden and the server's message
 * is shown in its place. As elsewhere, a spinner and a touch block cover the request.
 */
package com.jalralia.agridoctor.activities.diseases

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
import com.jalralia.agridoctor.adapters.SubDiseasesListAdapter
import com.jalralia.agridoctor.models.SubDiseasesListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiseaseDetailsActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    /**
     * Comes from the "id" extra. getSubDiseasesList dereferences it with !!, so starting this
     * screen without that extra while online throws there.
     */
    var strId: String? = ""
    private var strCropName: String? = ""
    val tagName = "DiseaseDetailsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (pref.getBoolean("Language", false)) {
            val name =
                pref.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, name)
        }

        setContentView(R.layout.activity_disease_details)

        strId = intent.getStringExtra("id")
        strCropName = intent.getStringExtra("cropName")
        // Must run before setSupportActionBar and the toolbar!! calls, because it is what assigns
        // toolbar.
        init()
        setSupportActionBar(toolbar)
        title = strCropName
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }
        // Set up front so the list can lay out as soon as an adapter arrives.
        findViewById<RecyclerView>(R.id.rvDiseasesSubList).layoutManager = LinearLayoutManager(this)
        if (AppUtils.isOnline(this)) {
            getSubDiseasesList()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }


    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }


    private fun getSubDiseasesList() {

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Touches are blocked until one of the two callbacks clears this flag.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val call =
            Api.client.getSubDiseasesList(strId!!, AppConstants.LANGUAGE)

        call.enqueue(object : Callback<SubDiseasesListModel?> {
            override fun onResponse(
                call: Call<SubDiseasesListModel?>,
                response: Response<SubDiseasesListModel?>
            ) {
                val apiResponse = response.body()

                // A null body or a non-2xx status leaves both the list and the empty text as they
                // are, and only the spinner is hidden.
                if (response.body() != null && response.isSuccessful()) {
                    val success = apiResponse?.success
                    val message = apiResponse?.message
                    // success comes through a safe call as Boolean?, so a null value is treated
                    // like false.
                    if (success == true) {
                        findViewById<TextView>(R.id.tvEmptyText).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvDiseasesSubList).visibility =
                            View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvDiseasesSubList).adapter =
                            SubDiseasesListAdapter(this@DiseaseDetailsActivity, apiResponse)
                    } else {
                        findViewById<TextView>(R.id.tvEmptyText).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvDiseasesSubList).visibility = View.GONE
                        // Shows the server's message as it is. If message is null, the TextView
                        // shows empty text.
                        findViewById<TextView>(R.id.tvEmptyText).text = message
                    }
                }
                // Hides the spinner and restores touch for every response, whatever it contained.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            // On failure the stack trace is logged and the screen is unlocked, but the user gets
            // no message.
            override fun onFailure(call: Call<SubDiseasesListModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            }
        })
    }

}
