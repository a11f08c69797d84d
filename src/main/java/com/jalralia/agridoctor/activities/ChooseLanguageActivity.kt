/*
 * Lets the user pick English or Telugu, but only after the server's published version code matches
 * the installed build. onCreate re-applies any saved language, goes full screen, records the
 * screen size in AppConstants and starts a version check; onResume starts another and wires the
 * two language cards to start checks as well. When a check finds matching versions, getVersionCode
 * swaps the card listeners for ones that call setLocale, which saves the choice and moves on. A
 * mismatch instead opens a blocking update dialog, at most once per activity instance, guarded by
 * updateAppDialogShown.
 */
package com.jalralia.agridoctor.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.VersionCodeModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import kotlinx.android.synthetic.main.activity_choose_language.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class ChooseLanguageActivity : AppCompatActivity() {
    val tagName = "ChooseLanguage"
    /**
     * Set before the first dialog is shown, so the overlapping checks from onCreate, onResume and
     * card taps open at most one update dialog per activity instance.
     */
    var updateAppDialogShown = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs: SharedPreferences =
            getSharedPreferences(packageName, MODE_PRIVATE)
        // setLocale writes this flag and my_lang together, so once the flag is set the saved code
        // is applied through AppUtils.languageSettings before setContentView inflates the layout.
        if (prefs.getBoolean("Language", false)) {
            AppUtils.languageSettings(this, prefs.getString("my_lang", null).toString())
        }
        setContentView(R.layout.activity_choose_language)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val displayMetrics: DisplayMetrics = DisplayMetrics()
        // Sizes are read once, in pixels, from the default display at creation time; nothing here
        // updates them later.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        AppConstants.DEVICE_WIDTH = displayMetrics.widthPixels
        AppConstants.DEVICE_HEIGHT = displayMetrics.heightPixels

        getVersionCode("")
    }

    override fun onResume() {
        super.onResume()

        getVersionCode("en")

        cvEnglish.isClickable = true;
        cvTelugu.isClickable = true;

        // Until a check succeeds with matching versions, a tap only records the language name in
        // AppConstants.LANGUAGE, disables that card and asks for the version again. The successful
        // callback then re-enables both cards and installs setLocale listeners, so the user taps a
        // second time to proceed.
        cvEnglish.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                AppConstants.LANGUAGE = "English"
                cvEnglish.isClickable = false;
                getVersionCode("en")
            }
        })

        cvTelugu.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                AppConstants.LANGUAGE = "Telugu"
                cvTelugu.isClickable = false;
                getVersionCode("te")
            }
        })

    }

    private fun getVersionCode(strLanguage: String) {
        // The request always sends "0". Retrofit delivers Android callbacks on the main thread, so
        // the card views are touched directly.
        Api.client.getVersionCode("0")
            .enqueue(object : Callback<VersionCodeModel> {
                override fun onResponse(
                    call: Call<VersionCodeModel>,
                    response: Response<VersionCodeModel>
                ) {
                    val model = response.body()
                    // A null body or a non-success HTTP code is dropped without feedback, and a
                    // body whose status is false is only logged.
                    if (response.body() != null && response.isSuccessful) {
                        if (model!!.status) {
                            val apkVersionCode: Int
                            // If the package lookup fails, the installed version is taken as 0,
                            // which differs from any nonzero server version and so leads to the
                            // update dialog.
                            apkVersionCode = try {
                                packageManager
                                    .getPackageInfo(
                                        packageName,
                                        PackageManager.GET_META_DATA
                                    ).versionCode
                            } catch (e: PackageManager.NameNotFoundException) {
                                Log.d("Dashboard", "VersionCode $e")
                                0
                            }
                            val version = model!!.version
                            Log.d("versioncode", "" + version)
                            // Example: server 12 and installed 11 show the dialog on the first
                            // mismatching response and ignore later ones; server 12 and installed
                            // 12 enable the cards for setLocale.
                            if (version != apkVersionCode) {
                                if (!updateAppDialogShown) {
                                    updateAppDialogShown = true
                                    showAppUpdateDialog(
                                        this@ChooseLanguageActivity,
                                        version,
                                        apkVersionCode
                                    )
                                }
                            }
                            else {
                               cvEnglish.isClickable = true;
                                cvTelugu.isClickable = true;

                                // These replace the onResume listeners and pass the same version
                                // pair on, so setLocale can choose where to go next.
                                cvEnglish.setOnClickListener(object :View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        AppConstants.LANGUAGE = "English"
                                        cvEnglish.isClickable = false;
                                        setLocale("en", version, apkVersionCode)
                                    }
                                })

                                cvTelugu.setOnClickListener(object :View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        AppConstants.LANGUAGE = "Telugu"
                                        cvTelugu.isClickable = false;
                                        setLocale("te", version, apkVersionCode)
                                    }
                                })
                            }
                        } else {
                            Log.e(tagName, "Version Code Mismatch")
                        }
                    }
                }

                // A failure re-enables a card disabled by its tap, so the user can try again.
                override fun onFailure(call: Call<VersionCodeModel>, t: Throwable) {
                    Log.d(
                        tagName,
                        "Response ==> " + Log.getStackTraceString(t)
                    )
                    cvEnglish.isClickable = true
                    cvTelugu.isClickable = true
                    AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
                }
            })
    }

    internal fun setLocale(language: String, versionCode: Int, apkVersionCode: Int) {
        var myLocale: Locale = Locale(language)
        // Both the JVM default locale and the base context's resource configuration are switched,
        // then the code is saved so onCreate here and in ContactUsActivity re-applies it.
        Locale.setDefault(myLocale)
        var config: Configuration = Configuration()
        config.locale = myLocale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        val prefs: SharedPreferences =
            getSharedPreferences(packageName, MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putBoolean("Language", true)
        editor.putString("my_lang", language)
        editor.apply()

        // An outdated installed build returns to language selection instead of registration
        if (versionCode != apkVersionCode) {
            AppUtils.finishClearStackNewIntent(
                    this@ChooseLanguageActivity,
                    ChooseLanguageActivity::class.java
            )
        } else {
            AppUtils.finishClearStackNewIntent(
                    this@ChooseLanguageActivity,
                    RegisterActivity::class.java
            )
        }
    }

    internal fun showAppUpdateDialog(context: Context, versionCode: Int, apkVersionCode: Int) {
        // Theme_Light makes the dialog fill the screen, and setCancelable(false) keeps a back
        // press from closing it, so the update button's listener is the only handler set here.
        val dialog = Dialog(context, android.R.style.Theme_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.app_update_dialog)
        val appUpdateBtn = dialog.findViewById<View>(R.id.update_btn) as Button
        appUpdateBtn.setOnClickListener {
            dialog.dismiss()
            // The dialog only appears on a mismatch, so this call saves English and takes the
            // ChooseLanguageActivity branch before the store opens.
            setLocale("en", versionCode, apkVersionCode)
            val appPackageName = context.packageName // getPackageName() from Context or Activity object
            // The market: scheme opens the store app; if no activity handles it,
            // ActivityNotFoundException falls back to the web listing for the same package name.
            try {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$appPackageName")
                        )
                )
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                )
            }
        }
        dialog.show()
    }
}
