/*
 * Shows the settings menu. It applies the saved language, inflates the layout, installs a toolbar
 * whose back arrow finishes the screen, and makes each card open another screen. The About,
 * Policies and Terms cards all open TermsAndConditionsActivity; each passes a localized tableType
 * title and a fixed English tableName, so one screen serves all three. The other cards open their
 * screens with no extras.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.utils.AppUtils
import kotlinx.android.synthetic.main.activity_more_settings.*

class MoreSettingsActivity : AppCompatActivity() {
    // Stays null until init() runs; setSupportActionBar and the toolbar!! calls depend on it being
    // set first.
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val langPref: SharedPreferences = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (langPref.getBoolean("Language", false)) {
            AppUtils.languageSettings(this, langPref.getString("my_lang", null).toString())
        }

        setContentView(R.layout.activity_more_settings)

        // Must come before the toolbar is used, or the toolbar!! calls below throw a
        // NullPointerException.
        init()

        setSupportActionBar(toolbar)
        // The title is set after the toolbar becomes the action bar, so the toolbar shows the
        // localized settings title.
        title = resources.getString(R.string.title_settings)

        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }

        cvMyProfile.setOnClickListener {
            AppUtils.newIntent(this@MoreSettingsActivity, MyProfileActivity::class.java)
        }

        cvAbout.setOnClickListener {
            // tableType carries the text for the chosen language, while tableName stays "About"
            // whatever the locale.
            val bundle = bundleOf(
                "tableType" to resources.getString(R.string.about),
                "tableName" to "About"
            )
            AppUtils.newBundleIntent(
                this@MoreSettingsActivity,
                TermsAndConditionsActivity::class.java,
                bundle
            )
        }

        cvFaq.setOnClickListener {
            AppUtils.newIntent(this@MoreSettingsActivity, FaqActivity::class.java)
        }

        cvPolicies.setOnClickListener {
            val bundle = bundleOf(
                "tableType" to resources.getString(R.string.policies),
                "tableName" to "Policy"
            )
            AppUtils.newBundleIntent(
                this@MoreSettingsActivity,
                TermsAndConditionsActivity::class.java,
                bundle
            )
        }

        cvtAndc.setOnClickListener {
            val bundle = bundleOf(
                "tableType" to resources.getString(R.string.hint_terms),
                "tableName" to "Terms"
            )
            AppUtils.newBundleIntent(
                this@MoreSettingsActivity,
                TermsAndConditionsActivity::class.java,
                bundle
            )
        }

        cvMyQuestion.setOnClickListener {
            AppUtils.newIntent(this@MoreSettingsActivity, MyQuestionActivity::class.java)
        }

        cvContactUs.setOnClickListener {
            AppUtils.newIntent(this@MoreSettingsActivity, ContactUsActivity::class.java)
        }
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }
}
