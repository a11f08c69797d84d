/*
 * Runs the app's main screen: a bottom navigation bar swaps section fragments into the
 * R.id.fragment container, and the top buttons open question upload, settings and a language
 * bottom sheet. The saved language sits in package-named shared preferences under "Language" and
 * "my_lang". It is reapplied before the layout and the equip popup menu inflate. On create and on
 * every resume the class asks the server for a version number, and on a mismatch it shows a
 * blocking dialog that leads to the store listing. Shared state passes through AppConstants
 * (CURRENT_FRAGMENT, LANGUAGE, USER_ID) and the companion's dashBoardActivity reference.
 */
package com.jalralia.agridoctor.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.agrochemical.AgroChemicalsActivity
import com.jalralia.agridoctor.activities.equip.EquipActivity
import com.jalralia.agridoctor.fragments.DiseasesFragment
import com.jalralia.agridoctor.fragments.GrowthFragment
import com.jalralia.agridoctor.fragments.HomeFragment
import com.jalralia.agridoctor.fragments.PestsFragment
import com.jalralia.agridoctor.models.SendLanguageModel
import com.jalralia.agridoctor.models.VersionCodeModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Covers the deprecated platform calls used below, such as PackageInfo.versionCode,
 * Configuration.locale, Resources.updateConfiguration, setOnNavigationItemSelectedListener,
 * onBackPressed and onActivityResult.
 */
@Suppress("DEPRECATION")
class DashBoardActivity : AppCompatActivity() {

    val tagName = "DashBoardActivity"
    /**
     * Keeps the update dialog to one showing per activity instance, even though getVersionCode
     * runs in both onCreate and onResume. It is never reset, so a newly created dashboard can show
     * the dialog again.
     */
    var updateAppDialogShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new instance overwrites this reference so other code can reach the current
        // dashboard; this class never clears it.
        dashBoardActivity = this
        val mSettings =
            getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        // The saved locale has to be applied before setContentView so that the inflated layout
        // resolves its strings in that language.
        if (mSettings.getBoolean("Language", false)) {
            val strLanguage = java.lang.String.valueOf(mSettings.getString("my_lang", null))
            AppUtils.languageSettings(this@DashBoardActivity, strLanguage)
        }
        setContentView(R.layout.activity_dash_board)

        // CURRENT_FRAGMENT holds the string resource id of the last shown section. A recreated
        // dashboard (after a rotation, say) keeps the section its fragment manager restored.
        if (savedInstanceState == null && AppConstants.CURRENT_FRAGMENT != null) {
            // toString on a resource id gives the id's decimal digits, not the translated title,
            // so the match does not depend on the current language. The equip case only opens the
            // popup and adds no fragment, so the container stays empty beneath it. Any other
            // value, including the "" stored by onBackPressed, falls through to showHome.
            when (AppConstants.CURRENT_FRAGMENT) {
                R.string.title_home.toString() -> showHome()
                R.string.title_diseases.toString() -> supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment, DiseasesFragment()).commit()
                R.string.title_growth.toString() -> supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment, GrowthFragment()).commit()
                R.string.title_pests.toString() -> supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment, PestsFragment()).commit()
                R.string.title_equip.toString() -> openPopUpMenu()
                else -> showHome()
            }
        } else if (savedInstanceState == null) {
            // On a fresh start with no remembered section, the dashboard opens on home.
            showHome()
        }

        val imgBtnQuestion = findViewById<ImageButton>(R.id.img_btn_question)
        imgBtnQuestion.setOnClickListener {
            AppUtils.newIntent(
                this@DashBoardActivity,
                UploadQuestionActivity::class.java
            )
        }
        val imgBtnMore = findViewById<ImageButton>(R.id.img_btn_more)
        imgBtnMore.setOnClickListener {
            AppUtils.newIntent(
                this@DashBoardActivity,
                MoreSettingsActivity::class.java
            )
        }
        val imgBtnLanguage = findViewById<ImageButton>(R.id.img_btn_language)
        imgBtnLanguage.setOnClickListener {
            openLanguageDialog()
        }
        // On a fresh launch this request and the one in onResume both go out, and
        // updateAppDialogShown keeps the dialog to a single showing.
        getVersionCode()
    }

    override fun onResume() {
        super.onResume()
        getVersionCode()
        // The listener is set again on every resume and replaces the previous one. A null tint
        // list keeps each menu icon's own colours instead of the selection tint.
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.itemIconTintList = null
        navView.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Each section tab replaces the container's content with a new fragment instance,
                // and returning true marks the tab as selected. Equip also returns true, so its
                // tab shows as selected although only a popup opens.
                when (item.itemId) {
                    R.id.navigation_home -> {
                        val homeFragment = HomeFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.fragment, homeFragment)
                        transaction.commit()
                        return true
                    }
                    R.id.navigation_diseases -> {
                        val diseasesFragment = DiseasesFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.fragment, diseasesFragment)
                        transaction.commit()
                        return true
                    }
                    R.id.navigation_growth -> {
                        val growthFragment = GrowthFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.fragment, growthFragment)
                        transaction.commit()
                        return true
                    }
                    R.id.navigation_pests -> {
                        val pestsFragment = PestsFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.fragment, pestsFragment)
                        transaction.commit()
                        return true
                    }
                    R.id.navigation_equip -> {
                        openPopUpMenu()
                        return true
                    }
                }
                // An unknown item id still shows home but returns false, so the bar keeps its
                // previous selection highlighted.
                val homeFragment = HomeFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment, homeFragment)
                transaction.commit()
                return false
            }
        })
    }

    private fun getVersionCode() {
        // Retrofit's enqueue runs the request off the main thread and delivers the callbacks on
        // the main thread on Android, so the callbacks can touch views and dialogs directly.
        val getVersionCode = Api.client.getVersionCode("0")
        getVersionCode.enqueue(object : Callback<VersionCodeModel> {
            override fun onResponse(
                call: Call<VersionCodeModel>,
                response: Response<VersionCodeModel>
            ) {
                val versionCodeModel = response.body()
                // A non-2xx response or an empty body is ignored without logging.
                if (versionCodeModel != null && response.isSuccessful) {
                    if (versionCodeModel.status) {
                        var versionCode = 0
                        // If the package lookup fails, versionCode stays 0, so any nonzero server
                        // version counts as a mismatch.
                        try {
                            val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                            versionCode =
                                pInfo.versionCode // Since Build.VERSION_CODES.P then it should be getLongVersionCode() instead of versionCode.
                        } catch (e: PackageManager.NameNotFoundException) {
                            Log.d("Dashboard", "VersionCode $e")
                        }
                        val apkVersionCode = versionCodeModel.version
                        Log.d("versioncode", "" + apkVersionCode)
                        // Any difference in either direction triggers the dialog. For example,
                        // server 12 against installed 11 shows it, and so does server 11 against
                        // installed 12.
                        if (apkVersionCode != versionCode) {
                            if (!updateAppDialogShown) {
                                updateAppDialogShown = true
                                // The server value goes into the parameter named versionCode and
                                // the installed value into apkVersionCode. setLocale only compares
                                // the two for inequality, so the order does not change its result.
                                showAppUpdateDialog(
                                    this@DashBoardActivity,
                                    apkVersionCode,
                                    versionCode,
                                    AppConstants.LANGUAGE
                                )
                            }
                        }
                    } else {
                        Log.e(tagName, "Version Code Mismatch")
                    }
                }
            }

            override fun onFailure(
                call: Call<VersionCodeModel>,
                t: Throwable
            ) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
            }
        })
    }

    private fun showAppUpdateDialog(
        context: Context,
        versionCode: Int,
        apkVersionCode: Int,
        language: String?
    ) {
        // A full-screen light-themed dialog with no title. Because it is not cancelable, back
        // presses and outside touches leave it open, and only the update button closes it.
        val dialog = Dialog(context, android.R.style.Theme_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.app_update_dialog)
        val updateBtn = dialog.findViewById<View>(R.id.update_btn) as Button
        updateBtn.setOnClickListener {
            dialog.dismiss()
            // "English" maps to "en". Any other value, including a null LANGUAGE, maps to "te".
            if (language == "English") {
                setLocale(
                    "en",
                    versionCode,
                    apkVersionCode
                )
            } else {
                setLocale(
                    "te",
                    versionCode,
                    apkVersionCode
                )
            }
            val appPackageName = context.packageName
            // The market: URI opens the store app. If no activity handles it, the same listing
            // opens through the web URL instead.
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

    /**
     * Applies the locale to the base context's resources and saves it under the same preference
     * keys that onCreate and openPopUpMenu read, so the choice survives a restart.
     */
    private fun setLocale(
        language: String,
        versionCode: Int,
        apkVersionCode: Int
    ) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        val editor = getSharedPreferences(
            packageName,
            Context.MODE_PRIVATE
        ).edit()
        editor.putBoolean("Language", true)
        editor.putString("my_lang", language)
        editor.apply()
        // The comparison only picks which message is logged; it changes no state.
        if (versionCode != apkVersionCode) {
            Log.e(tagName, "App Updated")
        } else {
            Log.e(tagName, "App Not Updated")
        }
    }

    private fun openPopUpMenu() {
        val mSettings =
            getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        // The saved language is reapplied here so that the inflated menu titles appear in that
        // language.
        if (mSettings.getBoolean("Language", false)) {
            val strLanguage = java.lang.String.valueOf(mSettings.getString("my_lang", null))
            AppUtils.languageSettings(this@DashBoardActivity, strLanguage)
        }

        val menuBuilder = MenuBuilder(this)
        MenuInflater(this).inflate(R.menu.menu_items, menuBuilder)
        // The popup is anchored to the equip item's view in the bottom bar. setForceShowIcon makes
        // the menu icons visible, which popup menus hide by default.
        val popupHelper = MenuPopupHelper(this, menuBuilder, findViewById<View>(R.id.navigation_equip))
        popupHelper.setForceShowIcon(true)
        menuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                // Returning true reports the item as handled. Ids other than the two actions are
                // left unhandled.
                return when (item.itemId) {
                    R.id.action_equip -> {
                        AppUtils.newIntent(
                            this@DashBoardActivity,
                            EquipActivity::class.java
                        )
                        true
                    }
                    R.id.action_agro_chemicals -> {
                        AppUtils.newIntent(
                            this@DashBoardActivity,
                            AgroChemicalsActivity::class.java
                        )
                        true
                    }
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
        popupHelper.show()
    }

    private fun openLanguageDialog() {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.change_language_dialog)
        // Touches outside the sheet do nothing, so the sheet closes through a language choice or
        // the close button.
        dialog.setCanceledOnTouchOutside(false)

        val tvEnglish = dialog.findViewById<TextView>(R.id.tv_english)
        val tvTelugu = dialog.findViewById<TextView>(R.id.tv_telugu)
        val imgClose = dialog.findViewById<ImageButton>(R.id.img_close)

        // The !! operators require the sheet layout to contain these three ids; otherwise opening
        // the dialog throws a NullPointerException.
        tvEnglish!!.setOnClickListener {
            // LANGUAGE is the value showAppUpdateDialog later uses to choose "en" or "te". The
            // choice is applied locally first and then reported to the server.
            AppConstants.LANGUAGE = "English"
            AppUtils.setLocale(this@DashBoardActivity, "en")
            sendLanguage("English")
            dialog.dismiss()
        }
        tvTelugu!!.setOnClickListener {
            AppConstants.LANGUAGE = "Telugu"
            AppUtils.setLocale(this@DashBoardActivity, "te")
            sendLanguage("Telugu")
            dialog.dismiss()
        }
        imgClose!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun sendLanguage(strLanguage: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        // The progress bar appears and the window ignores touches until the request finishes. Both
        // callbacks below undo this, so success, error responses and network failure all restore
        // input.
        progressBar.visibility = View.VISIBLE
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The chosen language is sent with the user id held in AppConstants.USER_ID.
        val sendLanguage = Api.client.sendLanguage(AppConstants.USER_ID, strLanguage)
        sendLanguage.enqueue(object : Callback<SendLanguageModel> {
            override fun onResponse(
                call: Call<SendLanguageModel>,
                response: Response<SendLanguageModel>
            ) {
                val sendLanguageModel = response.body()
                // The server's message is shown as a toast whatever the status is. If the body has
                // no message, the !! throws a NullPointerException.
                if (sendLanguageModel != null && response.isSuccessful) {
                    val status = sendLanguageModel?.status
                    val message = sendLanguageModel?.message
                    if (status == true) {
                        AppUtils.showToast(applicationContext, message!!)
                    } else {
                        AppUtils.showToast(applicationContext, message!!)
                    }
                }
                // This runs even when the body is empty or the response is unsuccessful, so the UI
                // is never left blocked after a reply.
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility = View.GONE
                this@DashBoardActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<SendLanguageModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility = View.GONE
                this@DashBoardActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Uses add rather than replace because callers reach it only when savedInstanceState is null,
     * when the freshly inflated container holds no fragment.
     */
    private fun showHome() {
        val homeFragment = HomeFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment, homeFragment)
        transaction.commit()
    }

    override fun onBackPressed() {
        // Only the home section offers to exit; any other section goes back to home.
        if (AppConstants.CURRENT_FRAGMENT == R.string.title_home.toString()) {
            AppUtils.exitFromApp(this@DashBoardActivity)
        } else {
            // Clearing the section makes the next dashboard's onCreate take the else branch of its
            // when, so that dashboard opens on home.
            AppConstants.CURRENT_FRAGMENT = ""
            AppUtils.finishNewIntent(
                this@DashBoardActivity,
                DashBoardActivity::class.java
            )
        }
    }

    /**
     * After the default dispatch, the same request code, result code and data go to every fragment
     * attached to the manager. Each fragment must therefore check requestCode itself.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentList = supportFragmentManager.fragments
        for (fragment in fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Set in onCreate to the most recently created dashboard; null until the first one is
         * created.
         */
        var dashBoardActivity: DashBoardActivity? = null
    }
}
