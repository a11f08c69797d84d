/*
 * Runs phone-number sign-in. As the user types, a tick or cross icon on the number field shows
 * whether ten characters are present. Pressing continue validates the number, checks connectivity
 * and sends it to the login endpoint. While the request runs, a progress bar shows and the window
 * ignores touches, and both callbacks undo this. On a true status the number returned by the
 * server is stored in AppConstants.PH_NO and passed on to VerifyOtpActivity. onCreate and onResume
 * install the same listeners, so this setup runs again on every resume.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.LoginModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    val tagName = "LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved language is applied before setContentView, so any locale change
        // AppUtils.languageSettings makes is already in place when the layout inflates.
        val langPref: SharedPreferences = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (langPref.getBoolean("Language", false)) {
            AppUtils.languageSettings(this, langPref.getString("my_lang", null).toString())
        }

        setContentView(R.layout.activity_login)

        tiePhNo.requestFocus()

        // Re-enabled here and in onResume because the sign-up click turns it off, which stops a
        // second tap while the register screen opens.
        btnSignUp.isClickable = true

        // Both onTextChanged and afterTextChanged set the icon; afterTextChanged runs last for
        // each edit, so its plain length test decides the icon that stays.
        tiePhNo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Raw length, spaces included: "98765 4321" has length 10 and gets the tick.
                if (s.length == 10) {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_circle,
                        0
                    )
                } else {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_uncheck_circle,
                        0
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = tiePhNo.text.toString()

                // Shows the tick if the trimmed text has ten characters or if this edit inserted
                // ten at once, for example pasting "9876543210" gives count 10.
                if (str.trim { it <= ' ' }.length
                    != 10 && count != 10
                ) {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_uncheck_circle,
                        0
                    )
                } else {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_circle,
                        0
                    )
                }
            }
        })

        btnContinue.setOnClickListener {

            val strPhNo: String = tiePhNo.text.toString()

            if (checkValidations(strPhNo)) {
                if (AppUtils.isOnline(this@LoginActivity)) {
                    // The typed number is stored before the request; a successful response
                    // overwrites it with the number the server returns.
                    AppConstants.PH_NO = strPhNo
                    login(strPhNo)
                } else {
                    AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
                }
            }
        }

        btnSignUp.setOnClickListener {
            btnSignUp.isClickable = false
            AppUtils.finishClearStackNewIntent(
                this@LoginActivity,
                RegisterActivity::class.java
            )
        }
    }

    override fun onResume() {
        super.onResume()
        tiePhNo.requestFocus()

        btnSignUp.isClickable = true

        // TextView keeps every watcher added to it, so each resume registers one more watcher, and
        // all of them set the same icon.
        tiePhNo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.length == 10) {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_circle,
                        0
                    )
                } else {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_uncheck_circle,
                        0
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = tiePhNo.text.toString()

                if (str.trim { it <= ' ' }.length
                    != 10 && count != 10
                ) {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_uncheck_circle,
                        0
                    )
                } else {
                    tiePhNo.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_circle,
                        0
                    )
                }
            }
        })

        // setOnClickListener replaces the earlier handler, so after this assignment the button
        // still has exactly one click handler.
        btnContinue.setOnClickListener {

            val strPhNo: String = tiePhNo.text.toString()

            if (checkValidations(strPhNo)) {

                if (AppUtils.isOnline(this@LoginActivity)) {
                    AppConstants.PH_NO = strPhNo
                    login(strPhNo)
                } else {
                    AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
                }
            }
        }

        btnSignUp.setOnClickListener {
            btnSignUp.isClickable = false
            AppUtils.finishClearStackNewIntent(
                this@LoginActivity,
                RegisterActivity::class.java
            )
        }
    }

    /**
     * Checks are made in order and the first failure sets its message on the input layout: "" gets
     * hint_ph_no, and "12345" gets hint_valid_ph_no because its length is 5; only a ten-character
     * string returns true.
     */
    private fun checkValidations(strPhNo: String): Boolean {

        if (strPhNo == "") {
            tilPhNo.error = resources.getString(R.string.hint_ph_no)
            return false
        }

        if (strPhNo.length != 10) {
            tilPhNo.error = resources.getString(R.string.hint_valid_ph_no)
            return false
        }

        if (!TextUtils.isEmpty(strPhNo)) {
            // Clears any error message left from an earlier failed attempt.
            tilPhNo.error = null
            tiePhNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        }
        return true
    }

    private fun login(strPhNo: String) {
        progressBar.visibility = View.VISIBLE
        // Blocking touches stops continue from being pressed again while the request is pending;
        // every callback path must clear this flag or the screen stays frozen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The request is sent asynchronously with the current AppConstants.LANGUAGE, and its
        // result arrives in one of the two callbacks below.
        Api.client.login(strPhNo, AppConstants.LANGUAGE)
            .enqueue(object : Callback<LoginModel> {
                override fun onResponse(
                    call: Call<LoginModel>,
                    response: Response<LoginModel>
                ) {
                    val data: LoginModel? = response.body()
                    // A missing body or a non-2xx response falls through to the generic toast.
                    if (response.body() != null && response.isSuccessful) {

                        val status: Boolean? = data?.status
                        val message: String? = data?.message

                        if (status == true) {
                            AppUtils.showToast(applicationContext, message!!)
                            AppConstants.PH_NO = data!!.data

                            // The destination screen receives the server's number together with
                            // the "login" value under photoUpdate.
                            val bundle = bundleOf(
                                "phoneNumber" to data.data,
                                "photoUpdate" to "login"
                            )
                            AppUtils.newBundleIntent(
                                this@LoginActivity,
                                VerifyOtpActivity::class.java,
                                bundle
                            )

                        } else {
                            AppUtils.showToast(applicationContext, message!!)
                        }
                    } else {
                        AppUtils.showToast(applicationContext, "Registration Failed")

                    }
                    // This reset runs after every branch of onResponse, both the success paths and
                    // the failure toast.
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                override fun onFailure(call: Call<LoginModel>, t: Throwable) {
                    // A network or parsing failure is only logged; the user sees the progress bar
                    // disappear but gets no message.
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }

    override fun onBackPressed() {
        // Back does not simply finish this screen; it hands off to AppUtils.exitFromApp.
        AppUtils.exitFromApp(this@LoginActivity)
    }
}
