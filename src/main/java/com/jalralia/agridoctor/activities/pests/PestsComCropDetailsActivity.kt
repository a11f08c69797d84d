/*
 * Lists the pests for one crop: the "id" and "cropName" extras choose the crop and the title, and
 * getSubPestsList fetches that crop's list in AppConstants.LANGUAGE and hands the whole model to
 * SubPestsComListAdapter. While the request runs, a progress bar shows and the window ignores
 * touches; both onResponse and onFailure hide the bar and clear the block. A false success
 * replaces the list with an empty-state text that shows the server's message.
 */
package com.jalralia.agridoctor.activities.pests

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
import com.jalralia.agridoctor.adapters.SubPestsComListAdapter
import com.jalralia.agridoctor.models.SubPestsComListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PestsComCropDetailsActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    val tagName = "PestsComCropDetails"
    /**
     * Nullable because getStringExtra can return null; getSubPestsList reads it with !!, so the
     * "id" extra must be present.
     */
    var strId : String ? = ""
    var strCropName : String ? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = this.getSharedPreferences(
            packageName,
            Context.MODE_PRIVATE
        )

        if(pref.getBoolean("Language",false)) {
            val myLang = pref.getString("my_lang",null).toString()
            AppUtils.languageSettings(this,myLang)
        }
        setContentView(R.layout.activity_pests_com_crop_details)

        strId = intent.getStringExtra("id")
        strCropName = intent.getStringExtra("cropName")

        init()
        setSupportActionBar(toolbar)
        // Title comes from the "cropName" extra, which may be null.
        title = strCropName

        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }

        val rvPestsSubList: RecyclerView = findViewById(R.id.rvPestsSubList)
        // The layout manager is set up front; an adapter is attached only after a successful
        // response.
        rvPestsSubList.layoutManager = LinearLayoutManager(this)
        // Offline, the toast is all that happens: no request, no progress bar and an empty list.
        if (AppUtils.isOnline(this)) {
            getSubPestsList()
        } else {
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    private fun getSubPestsList() {
        val progressBar : ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        Api.client.
        getSubPestsList(strId!!,AppConstants.LANGUAGE).enqueue(object : Callback<SubPestsComListModel> {
            override fun onResponse(
                call: Call<SubPestsComListModel>,
                response: Response<SubPestsComListModel>
            ) {

                val model = response.body()
                // With a null body or a non-2xx status, neither the list nor the empty text
                // changes; only the bar and the touch block are cleared below.
                if (response.body() != null && response.isSuccessful) {
                    val success = model?.success
                    val message = model?.message

                    if(success == true){
                        val tvEmptyText : TextView = findViewById(R.id.tvEmptyText)
                        tvEmptyText.visibility = View.GONE

                        val rvPestsSubList: RecyclerView = findViewById(R.id.rvPestsSubList)
                        rvPestsSubList.visibility = View.VISIBLE
                        rvPestsSubList.adapter =
                            SubPestsComListAdapter(this@PestsComCropDetailsActivity, model)
                    }else{
                        val tvEmptyText : TextView = findViewById(R.id.tvEmptyText)
                        tvEmptyText.visibility = View.VISIBLE

                        val rvPestsSubList: RecyclerView = findViewById(R.id.rvPestsSubList)
                        rvPestsSubList.visibility = View.GONE

                        // This finds the same tvEmptyText view again, which then shows the server
                        // message.
                        val tvEmptyTextMessage : TextView = findViewById(R.id.tvEmptyText)
                        tvEmptyTextMessage.text = message
                    }
                }
                // Runs for every response outcome, so touches are never left blocked after a
                // reply.
                progressBar.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<SubPestsComListModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // Any transport failure ends here: the stack trace is logged and the no_internet
                // string is shown.
                AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
            }
        })
    }
}
