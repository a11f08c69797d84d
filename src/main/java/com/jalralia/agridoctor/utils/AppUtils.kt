/*
 * Groups stateless helpers in a companion object, so callers use them without an instance. They
 * start activities with optional extras, finish the caller or clear the task, set up the toolbar
 * and toasts, run a permission request that reports back through GrantPermissions, check
 * connectivity, switch language and show an exit dialog. The language helpers change the default
 * locale and the base context's resources, then save the choice in a preferences file named after
 * the package. Only setLocale goes on to restart DashBoardActivity in a fresh task.
 */
package com.jalralia.agridoctor.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.DashBoardActivity
import java.util.Locale

class AppUtils {

    companion object {

        /**
         * Starts the target from the given activity, and the caller stays on the back stack.
         */
        fun newIntent(activity: Activity, activityName: Class<*>) {
            activity.startActivity(Intent(activity, activityName))
        }

        /**
         * The bundle's extras are copied onto the intent, so the target reads them from its own
         * intent extras. The caller is not finished.
         */
        fun newBundleIntent(context: Activity,activityName: Class<*>,bundle: Bundle) {
            val intent = Intent(context, activityName)
            intent.putExtras(bundle)
            context.startActivity(intent)

        }

        fun finishNewIntent(activity: Activity, activityName: Class<*>) {
            activity.startActivity(Intent(activity, activityName))
            // finish() runs after startActivity, so pressing back on the new screen does not
            // return to the caller.
            activity.finish()
        }

        fun finishNewBundleIntent(context: Activity,activityName: Class<*>,bundle: Bundle) {
            val intent = Intent(context, activityName)
            intent.putExtras(bundle)
            context.startActivity(intent)
            context.finish()


        }

        /**
         * The request code is sent twice: as the "requestCode" extra, so the target can tell which
         * request opened it, and as the result code, so the reply reaches the caller's
         * onActivityResult. A null id is stored as a null extra.
         */
        fun startActivityResult(context: Activity, activityName: Class<*>,requestCode : Int, id : String?) {
            val intent = Intent(context, activityName)
            intent.putExtra("requestCode", requestCode)
            intent.putExtra("id", id)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as startActivityResult, but sends no "id" extra.
         */
        fun startActivityResultCrops(context: Activity, activityName: Class<*>,requestCode : Int) {
            val intent = Intent(context, activityName)
            intent.putExtra("requestCode", requestCode)
            context.startActivityForResult(intent, requestCode)
        }

        fun clearStackNewIntent(context: Activity, activityName: Class<*>) {
            val intent = Intent(context, activityName)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            // Together they remove every activity in the task before the target starts, so back
            // leaves the app.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)

        }

        fun finishClearStackNewIntent(context: Activity, activityName: Class<*>) {
            val intent = Intent(context, activityName)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            context.finish()
        }

        /**
         * Clears the task like clearStackNewIntent, but also carries the bundle's extras to the
         * target.
         */
        fun clearStackBundleNewIntent(context: Activity,activityName: Class<*>,bundle: Bundle) {
            val intent = Intent(context, activityName)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtras(bundle)
            context.startActivity(intent)

        }

        /**
         * Shows the up arrow with the app's own back icon and sets the title. The host activity
         * still has to handle the up click.
         */
        fun showToolbar(supportActionBar: ActionBar, title: String) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar.title = title
        }


        fun showToast(applicationContext: Context, msg: String) {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }

        /**
         * Passing null for the rationale and the options leaves both to the library's defaults.
         * The caller always gets exactly one boolean through GrantPermissions: true on grant,
         * false on denial.
         */
        fun checkPermission(activity: Activity, permissionsArray: Array<String>, permissions: GrantPermissions) {

            Permissions.check(activity, permissionsArray, null /*rationale*/, null /*options*/, object : PermissionHandler() {
                    override fun onGranted() {
                        permissions.onGranted(true)
                    }

                    override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                        // The denial toast uses the activity as context, not the Context the
                        // library passes in.
                        Toast.makeText(activity, "Permission Denied", Toast.LENGTH_LONG).show()
                        permissions.onGranted(false)
                    }

            })
        }

        fun isOnline(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            // activeNetworkInfo is null when there is no active network, so the check gives false
            // both when offline and when a network exists but is not yet connected.
            return networkInfo != null && networkInfo.isConnected
        }



        /**
         * Applies and saves the language, then restarts DashBoardActivity in a new task, so every
         * screen is rebuilt with the new strings.
         */
        fun setLocale(
            activity: Activity,
            language: String
        ) {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            activity.baseContext.resources.updateConfiguration(
                config,
                activity.baseContext.resources.displayMetrics
            )
            // Saves "Language"=true and "my_lang" set to the code. apply() writes asynchronously,
            // and the restart does not wait for it.
            val editor =
                activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit()
            editor.putBoolean("Language", true)
            editor.putString("my_lang", language)
            editor.apply()

            finishClearStackNewIntent(
                activity,
                DashBoardActivity::class.java
            )
        }

        /**
         * Does the same locale work and saving as setLocale, but with no restart. Screens that are
         * already open keep their old strings until they are recreated.
         */
        fun setLanguageLocale(
            activity: Activity,
            language: String
        ) {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            activity.baseContext.resources.updateConfiguration(
                config,
                activity.baseContext.resources.displayMetrics
            )
            val editor =
                activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit()
            editor.putBoolean("Language", true)
            editor.putString("my_lang", language)
            editor.apply()

        }

        /**
         * Only the exact value "en" chooses English. Any other code, such as "hi", sets Telugu and
         * applies "te".
         */
        fun languageSettings(activity: Activity, language: String) {
            if (language == "en") {
                AppConstants.LANGUAGE = "English"
                setLanguageLocale(activity, "en")
            } else {
                AppConstants.LANGUAGE = "Telugu"
                setLanguageLocale(activity, "te")
            }
        }

        /**
         * Asks for confirmation before closing. Html.fromHtml font tags colour the title, the
         * message and each button label.
         */
        fun exitFromApp(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(Html.fromHtml("<font color='#32a852'>" + activity.resources.getString(
                R.string.exit_app) + "</font>"))
                .setMessage(Html.fromHtml("<font color='#000000'>" + activity.resources.getString(
                    R.string.exit_msg) + "</font>"))
                .setPositiveButton(Html.fromHtml("<font color='#32a852'>" + activity.resources.getString(
                    R.string.yes) + "</font>"), DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // finish() closes this screen, and System.exit(0) then ends the whole process,
                    // including any other activities.
                    activity.finish()
                    System.exit(0)
                })
            builder.setNegativeButton(Html.fromHtml("<font color='#CC1100'>" + activity.resources.getString(
                R.string.no) + "</font>"), DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            val alert = builder.create()
            alert.show()
        }


    }



}
