/*
 * Shows a filter screen where the user picks a crop, a sub-crop and a language, then hands the
 * choices back to the calling activity as a result intent. Crop and sub-crop lists are fetched
 * through Api.client.selectCrops and shown in a bottom sheet. A tapped row comes back through
 * fragmentCommunication, which stores its id and fills the matching field. The sub-crop sheet
 * opens only after a crop id is set, and picking a new crop clears the sub-crop. The language
 * comes from a separate sheet and is read back from its text field on submit.
 */
package com.jalralia.agridoctor.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.BottomSheetAdapter
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.FragmentCommunication

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFilterActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null

    val tagName = "HomeFilterActivity"

    /**
     * Starts empty; the sub-crop click handler treats both empty and null as "no crop chosen yet".
     */
    var selectedCropId: String? = ""
    var selectedSubScropId: String? = ""
    /**
     * Holds the most recently opened list sheet so the selection callback can dismiss it; each
     * openCropDialog call replaces it.
     */
    var cropDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The stored my_lang value is passed to AppUtils.languageSettings only when the Language
        // flag is set, and this runs before setContentView.
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (prefs.getBoolean("Language", false)) {
            val lang = prefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, lang)
        }
        setContentView(R.layout.activity_home_filter)
        // Must run before setSupportActionBar, because toolbar stays null until init assigns it
        // and the toolbar!! calls below would throw.
        init()

        setSupportActionBar(toolbar)
        title = resources?.getString(R.string.filter)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }


        findViewById<TextInputEditText>(R.id.tieCrop).setOnClickListener {
            // The category string "crops" also goes to the adapter and returns as strCategoryName,
            // which decides which field the selection fills.
            openCropDialog("crops", "0") // Params
        }

        findViewById<TextInputEditText>(R.id.tieSubCrop).setOnClickListener {
            // With selectedCropId at "" (nothing picked yet), the crop layout shows an error
            // instead of opening the sub-crop sheet.
            if (selectedCropId.equals(null, false) or selectedCropId.equals("", false)) {
                findViewById<TextInputLayout>(R.id.tilCrop).error =
                    getResources().getString(R.string.hint_select_your_crop);
            } else {
                findViewById<TextInputLayout>(R.id.tilCrop).error = null;
                openCropDialog("sub_crops", selectedCropId!!) // Params
            }
        }

        findViewById<TextInputEditText>(R.id.tieLanguage).setOnClickListener {
            openLanguageDialog()
        }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            val strLanguage = findViewById<TextInputEditText>(R.id.tieLanguage).text.toString()
            // Builds a fresh Intent for the result. subCropId may be null if a crop was changed
            // after a sub-crop was picked, and language is an empty string if none was chosen.
            intent = Intent()
            intent.putExtra("cropId", selectedCropId)
            intent.putExtra("subCropId", selectedSubScropId)
            intent.putExtra("language", strLanguage)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    /**
     * The bottom sheet adapter calls this for the tapped row. It assumes cropDialog is set, which
     * openCropDialog does before any adapter exists.
     */
    var fragmentCommunication = object : FragmentCommunication {
        override fun onItemSelected(strId: String, strName: String, strCategoryName: String) {
            // Any category other than "crops" is treated as a sub-crop selection.
            if (strCategoryName == "crops") {
                findViewById<TextInputEditText>(R.id.tieCrop).setText(strName)
                selectedCropId = strId
                findViewById<TextInputEditText>(R.id.tieSubCrop).setText("")
                // Clearing the sub-crop keeps a sub-crop from the previous crop from being
                // submitted with the new crop id.
                selectedSubScropId = null
                cropDialog!!.dismiss()
            } else {
                findViewById<TextInputEditText>(R.id.tieSubCrop).setText(strName)
                selectedSubScropId = strId
                cropDialog!!.dismiss()
            }
        }
    }

    /**
     * Loads the list for the given category and id into a new bottom sheet. The sheet is shown at
     * once with a spinner while the request is still running.
     */
    private fun openCropDialog(strCrop: String, strId: String) {
        val context: Context = this
        cropDialog = BottomSheetDialog(context)
        cropDialog!!.setContentView(R.layout.bottom_sheet_view)
        cropDialog!!.setCanceledOnTouchOutside(false)

        val cancel_action = cropDialog!!.findViewById<ImageButton>(R.id.button_close)
        val rvList = cropDialog!!.findViewById<RecyclerView>(R.id.rv_list)
        val tvEmptyText = cropDialog!!.findViewById<TextView>(R.id.tv_empty_text)
        val progressBar = cropDialog!!.findViewById<ProgressBar>(R.id.progressBar)
        rvList!!.layoutManager = LinearLayoutManager(context)

        // Blocks touches on the activity window. Both onResponse and onFailure clear the flag, so
        // a request that finishes either way unblocks the screen.
        progressBar!!.visibility = View.VISIBLE
        // Block touches on the screen while the list is loading
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        Log.e("params :", "= $strCrop , $strId")
        val call = Api.client.selectCrops(strCrop, strId, AppConstants.LANGUAGE)
        call.enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(
                call: Call<SelectOptionsModel?>,
                response: Response<SelectOptionsModel?>
            ) {
                val selectOptionsModel = response.body()
                // A null body or an unsuccessful status changes neither the list nor the empty
                // text; only the spinner is hidden below.
                if (selectOptionsModel != null && response.isSuccessful) {
                    val success = selectOptionsModel.success
                    val msg = selectOptionsModel.message
                    if (success) {
                        tvEmptyText!!.visibility = View.GONE
                        rvList?.visibility = View.VISIBLE
                        rvList?.adapter =
                            BottomSheetAdapter(
                                this@HomeFilterActivity,
                                selectOptionsModel,
                                fragmentCommunication,
                                strCrop
                            )
                    } else {
                        tvEmptyText!!.visibility = View.VISIBLE
                        rvList?.visibility = View.GONE
                        tvEmptyText?.text = msg
                    }
                }
                // Runs for every response path, including a null body or an error status.
                progressBar?.visibility = View.GONE
                window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar?.visibility = View.GONE
                window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // Every transport failure is reported as no internet, whatever the throwable was.
                AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
            }
        })
        cancel_action!!.setOnClickListener { cropDialog!!.dismiss() }
        cropDialog!!.show()
    }

    /**
     * The text of the tapped row becomes the language value, so the value is exactly what the
     * dialog layout displays.
     */
    private fun openLanguageDialog() {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.dialog_select_language)
        dialog.setCanceledOnTouchOutside(false)

        val tvAll = dialog.findViewById<TextView>(R.id.tv_all)
        val tvEnglish = dialog.findViewById<TextView>(R.id.tv_english)
        val tvTelugu = dialog.findViewById<TextView>(R.id.tv_telugu)
        val ibClose = dialog.findViewById<ImageButton>(R.id.img_close)

        tvAll!!.setOnClickListener {
            sendLanguage(dialog, tvAll.text.toString())
        }
        tvEnglish!!.setOnClickListener {
            sendLanguage(dialog, tvEnglish.text.toString())
        }
        tvTelugu!!.setOnClickListener {
            sendLanguage(dialog, tvTelugu.text.toString())
        }
        ibClose!!.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Fills the language field and closes the sheet; btnSubmit reads the value back from that
     * field.
     */
    private fun sendLanguage(dialog: Dialog, strLanguage: String) {
        findViewById<TextInputEditText>(R.id.tieLanguage).setText(strLanguage)
        dialog.dismiss()
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

}
