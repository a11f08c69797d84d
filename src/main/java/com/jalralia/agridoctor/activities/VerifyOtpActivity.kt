/*
 * Verifies a one-time code for the phone number passed in the "phoneNumber" intent extra, then
 * sends the user on to the next screen. Submit checks the entered code and the connection, then
 * verifyOtp posts the number, code and AppConstants.LANGUAGE through Api.client. When the reply's
 * status is true, it copies the first user record into AppConstants fields, saves a flag and the
 * user id in shared preferences, and opens the next screen. Resend clears the entry and asks for a
 * new code. Both requests share one progressBar view, and verify also blocks touches until its
 * callback runs.
 */
package com.jalralia.agridoctor.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.chaos.view.PinView
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.ResendOtpModel
import com.jalralia.agridoctor.models.VerifyOtpModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyOtpActivity : AppCompatActivity() {
    /**
     * Read from the intent in onCreate and used by both the submit and resend handlers.
     */
    private var strPhoneNumber: String? = ""
    /**
     * Only the exact value "login" leads to DashBoardActivity; any other value, including null,
     * leads to PhotoUploadActivity.
     */
    private var strPhotoUpdate: String? = ""
    val tagName = "VerifyOtpActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved language is applied before setContentView so the layout inflates with that
        // locale's strings. The preferences file is the same one verifyOtp later writes the user
        // details into.
        val getPrefs = getSharedPreferences(packageName, MODE_PRIVATE)
        if (getPrefs.getBoolean("Language", false)) {
            val languageToLoad = getPrefs.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, languageToLoad)
        }
        setContentView(R.layout.activity_verify_otp)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Gives the pin entry focus when the screen opens.
        init()
        strPhoneNumber = intent.getStringExtra("phoneNumber")
        strPhotoUpdate = intent.getStringExtra("photoUpdate")
        var tvPhNo: TextView = findViewById(R.id.tvPhNo)
        tvPhNo.text = strPhoneNumber
        var btnSubmit: Button = findViewById(R.id.btnSubmit)
        btnSubmit.setOnClickListener(View.OnClickListener {
            val pinviewOtp: PinView = findViewById(R.id.pinviewOtp)
            val strOtp = pinviewOtp.text.toString()
            // Whitespace-only input counts as empty, so "   " trims to "" and only shows the
            // prompt toast.
            if (TextUtils.isEmpty(strOtp.trim())) {
                AppUtils.showToast(this@VerifyOtpActivity, this@VerifyOtpActivity.resources.getString(R.string.please_enter_otp))
            } else {
                if (AppUtils.isOnline(this@VerifyOtpActivity)) {
                    // The code is read again and trimmed before sending, so " 1234 " goes out as
                    // "1234".
                    verifyOtp(strPhoneNumber!!, (findViewById<View>(R.id.pinviewOtp) as PinView).text.toString().trim(), findViewById(R.id.pinviewOtp), strPhotoUpdate)
                } else {
                    AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
                }
            }
        })
        var btnResend: Button = findViewById(R.id.btnResend)
        btnResend.setOnClickListener(View.OnClickListener {
            if (AppUtils.isOnline(this@VerifyOtpActivity)) {
                (findViewById<View>(R.id.pinviewOtp) as PinView).setText("")
                resendOtp(strPhoneNumber!!)
            } else {
                AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
            }
        })
        var btnBack: Button = findViewById(R.id.btnBack)
        btnBack.setOnClickListener(View.OnClickListener { finish() })
    }

    private fun init() {
        val pinviewOtp: PinView = findViewById(R.id.pinviewOtp)
        pinviewOtp.requestFocus()
    }

    /**
     * Shows the progress bar and disables touch input. Both onResponse and onFailure hide the bar
     * and re-enable touch, so every request outcome unlocks the screen.
     */
    private fun verifyOtp(phNo: String, otp: String, pinviewOtp: PinView, strPhotoUpdate: String?) {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // Block touches while the request is running
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Retrofit's enqueue runs the call in the background and, on Android, delivers the
        // callbacks on the main thread, so the view updates inside them are allowed.
        Api.client.verifyOtp(phNo, otp, AppConstants.LANGUAGE).enqueue(object : Callback<VerifyOtpModel> {
            override fun onResponse(call: Call<VerifyOtpModel>, response: Response<VerifyOtpModel>) {
                var verifyOtpModel: VerifyOtpModel? = response.body()
                // Touches are restored and the progress bar hidden for every response.
                if (response.body() != null && response.isSuccessful) {
                    val status: Boolean? = verifyOtpModel?.status
                    val message: String? = verifyOtpModel?.message
                    AppUtils.showToast(applicationContext, message!!)
                    if (status == true) {
                        var progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.visibility = View.GONE
                        Log.e("Response", "==>" + response.body().toString())
                        // Only the first entry of the data list is read. These values go into
                        // shared AppConstants fields that the rest of the app reads.
                        AppConstants.USER_ID = verifyOtpModel!!.data[0].id
                        AppConstants.USER_NAME = verifyOtpModel!!.data[0].username
                        AppConstants.PH_NO = verifyOtpModel.data[0].mobile
                        AppConstants.STATE = verifyOtpModel.data[0].state
                        AppConstants.DISTRICT = verifyOtpModel.data[0].district
                        AppConstants.MANDAL = verifyOtpModel.data[0].mandal
                        // The user's stored language replaces the current one, so later calls such
                        // as resendOtp send that language.
                        AppConstants.LANGUAGE = verifyOtpModel.data[0].language
                        Log.e("#id", "==> " + verifyOtpModel.data[0].id)
                        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        // apply() writes to disk in the background. The "userDetails" flag and
                        // "userId" sit in the same preferences file as the language settings.
                        editor.putBoolean("userDetails", true)
                        editor.putString("userId", AppConstants.USER_ID)
                        editor.apply()
                        if (strPhotoUpdate.equals("login")) {
                            AppUtils.finishClearStackNewIntent(this@VerifyOtpActivity, DashBoardActivity::class.java)
                        } else {
                            AppUtils.finishClearStackNewIntent(this@VerifyOtpActivity, PhotoUploadActivity::class.java)
                        }
                    } else {
                        // A false status clears the entry so the user can retype the code.
                        pinviewOtp.setText("")
                        AppUtils.showToast(applicationContext, message)
                    }
                }
                progressBar.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<VerifyOtpModel>, t: Throwable) {
                // On a network or parse failure there is no toast; the stack trace is only logged.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                var progressBar: ProgressBar = findViewById(R.id.progressBar)
                progressBar.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Unlike verifyOtp, this does not set FLAG_NOT_TOUCHABLE, so the screen's buttons stay usable
     * while the request runs.
     */
    private fun resendOtp(strPhoneNumber: String) {
        var progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        Api.client.resendOtp(strPhoneNumber, AppConstants.LANGUAGE).enqueue(object : Callback<ResendOtpModel> {
            override fun onResponse(call: Call<ResendOtpModel>, response: Response<ResendOtpModel>) {
                val resendOtpModel: ResendOtpModel? = response.body()
                // The status does not change the handling: true and false both just show the
                // server's message.
                if (response.body() != null && response.isSuccessful) {
                    val status: Boolean? = resendOtpModel?.status
                    val message: String? = resendOtpModel?.message
                    if (status == true) {
                        var progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.visibility = View.GONE
                        AppUtils.showToast(applicationContext, message!!)
                    } else {
                        AppUtils.showToast(applicationContext, message!!)
                    }
                }
                // Hides the progress bar after any reply, including non-2xx replies and replies
                // with no body.
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<ResendOtpModel>, t: Throwable) {
                // A transport failure only logs the error and hides the progress bar, with no
                // message to the user.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                var progressBar: ProgressBar = findViewById(R.id.progressBar)
                progressBar.visibility = View.GONE
            }
        })
    }

}
