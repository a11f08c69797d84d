/*
 * Collects a name, a phone number, an optional email and a message, and posts them with the user
 * id and language from AppConstants. onCreate applies the saved language, sets up a toolbar whose
 * back icon finishes the screen, attaches a watcher that marks the phone field with a check or
 * uncheck icon, and wires the submit button. A tap runs checkValidations, then an online check,
 * then contactUs. contactUs shows a progress bar and blocks touches until a callback restores
 * them; a true status toasts the server message and finishes the screen.
 */
package com.jalralia.agridoctor.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.ContactUsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import kotlinx.android.synthetic.main.activity_contact_us.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsActivity : AppCompatActivity() {
    val tagName = "ContactUsActivity"
    lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs: SharedPreferences =
                getSharedPreferences(packageName, MODE_PRIVATE)
        if (prefs.getBoolean("Language", false)) {
            AppUtils.languageSettings(this, prefs.getString("my_lang", null).toString())
        }
        setContentView(R.layout.activity_contact_us)
        // init must run before setSupportActionBar, because toolbar is lateinit and reading it
        // earlier throws.
        init()

        setSupportActionBar(toolbar)
        title = resources.getString(R.string.contact_us)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val submitBtn = findViewById<Button>(R.id.btnSubmit)
        submitBtn.isClickable = true

        val etPhoneNo = findViewById<TextInputEditText>(R.id.tiePhoneNo)
        // Both callbacks set the icon, and afterTextChanged runs last, so its raw-length test
        // decides what stays. For example, pasting 10 characters into a field that already holds 3
        // gives count 10 and a check in onTextChanged, but afterTextChanged sees length 13 and
        // switches it back to uncheck.
        etPhoneNo.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val phoneNo: String = findViewById<TextInputEditText>(R.id.tiePhoneNo).text.toString()
                if (phoneNo.trim().toString().length == 10 || count == 10) {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_check_circle,
                            0
                    )
                } else {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_uncheck_circle, 0
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length == 10) {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
                } else {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_uncheck_circle, 0)
                }
            }
        })

        val submit: Button = findViewById(R.id.btnSubmit)
        submit.setOnClickListener {
            val strName = findViewById<TextInputEditText>(R.id.tieName).text.toString()
            val strPhoneNo = findViewById<TextInputEditText>(R.id.tiePhoneNo).text.toString()
            val strEmail = findViewById<TextInputEditText>(R.id.tieEmail).text.toString()
            val strMessage = findViewById<TextInputEditText>(R.id.tieMessage).text.toString()

            // Without braces, the else belongs to the online check, so a failed validation does
            // nothing more here because checkValidations has already set the field error. Email is
            // passed on unchecked and may be empty.
            if (checkValidations(strName, strPhoneNo, strMessage))

                if (AppUtils.isOnline(this@ContactUsActivity))
                    contactUs(strName, strPhoneNo, strEmail, strMessage)
                else
                    AppUtils.showToast(
                            applicationContext,
                            "Please Check Your Internet Connection"
                    )
        }
    }

    private fun contactUs(strUserName: String, strPhNo: String, strEmail: String, strMessage: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE makes the window ignore touches, so submit can't fire again while the
        // request is in flight; both callbacks clear it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        Api.client.contactUs(
                AppConstants.USER_ID,
                AppConstants.LANGUAGE,
                strUserName,
                strPhNo,
                strEmail,
                strMessage
        ).enqueue(object : Callback<ContactUsModel?> {
            override fun onResponse(call: Call<ContactUsModel?>, response: Response<ContactUsModel?>) {
                val model: ContactUsModel? = response.body()
                if (response.body() != null && response.isSuccessful) {
                    val status: Boolean? = model?.status
                    val message: String? = model?.message

                    // status is nullable, so a null status takes the else branch and toasts the
                    // message just like false.
                    if (status == true) {
                        AppUtils.showToast(applicationContext, message!!)
                        finish()

                    } else {
                        AppUtils.showToast(applicationContext, message!!)
                    }
                }
                else {
                    // Reached for a null body or a non-success HTTP code.
                    AppUtils.showToast(applicationContext, "Failed")
                }
                // This still runs after finish() on success, because finish only schedules the
                // close and the views are still there to update.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<ContactUsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
            }
        })
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    private fun checkValidations(strUserName: String, strPhNo: String, strMessage: String): Boolean {
        // Fields are checked in the order name, phone, message, and the first failure returns.
        // Errors on later fields keep whatever they showed before, and each passing field clears
        // its own error.
        if (strUserName == "") {
            tilName.error = resources.getString(R.string.hint_user_name)
            return false
        } else if (!TextUtils.isEmpty(strUserName))
            tilName.error = null

        if (strPhNo == "") {
            tilPhoneNo.error = resources.getString(R.string.hint_ph_no)
            return false
        } else if (strPhNo.length != 10) {
            tilPhoneNo.error = resources.getString(R.string.hint_valid_ph_no)
            return false
        } else if (!TextUtils.isEmpty(strPhNo)) {
            tilPhoneNo.error = null
            // A passing number also forces the check icon, matching what the watcher shows for 10
            // characters.
            tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        }

        if (strMessage == "") {
            tilMessage.error = resources.getString(R.string.hint_message)
            return false
        } else if (!TextUtils.isEmpty(strMessage)) {
            tilMessage.error = null
        }

        return true
    }

}
