/*
 * Shows one growth article in a WebView. The screen is reached in one of two ways: from an in-app
 * screen that passes the article URL in extras, or from a VIEW link whose path carries the article
 * name and language. In the link case, openWebUrl asks the server for the article URL and then
 * hands it to openWebView; in the extras case, openWebView is called directly. webUrl holds the
 * loaded URL and is reused by share(), and strBack decides where Back goes once the WebView has no
 * history left. The footer buttons open social pages and prefer each service's own app.
 */
package com.jalralia.agridoctor.activities.growth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.models.GrowthArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GrowthArticleActivity : AppCompatActivity() {

    /**
     * Null until init() runs; every later use assumes onCreate has already called init().
     */
    var toolbar: Toolbar? = null
    val tagName = "GrowthArticle"
    private var menuItem: MenuItem? = null
    /**
     * Article URL, set from the strArticle extra or, in the link path, from the server response;
     * share() puts it into the shared text.
     */
    private var webUrl = ""
    private var strGrowthName = ""
    /**
     * The value "1" makes Back close only this screen. Any other value, including the link path
     * where it is never set, sends Back through sharedPreferences().
     */
    private var strBack = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Language Settings
        val sharedPreferences =
            getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // Runs before setContentView, so whatever AppUtils.languageSettings changes is already in
        // place when the layout is inflated. The string template turns a missing my_lang into the
        // text "null" rather than a null value.
        if (sharedPreferences.getBoolean("Language", false)) {
            val strLanguageSelection : String = "${sharedPreferences.getString("my_lang", null)}"
            AppUtils.languageSettings(this, strLanguageSelection)
        }

        setContentView(R.layout.activity_growth_article)
        // Must run before setSupportActionBar and the toolbar!! calls below, because toolbar stays
        // null until init() looks it up.
        init()

        setSupportActionBar(toolbar)

        val action: String? = intent.action
        val uri: Uri? = intent.data
        if (Intent.ACTION_VIEW == action && uri != null) {
            // App link: the article name and language are path segments of the link
            val str: String = uri.toString()
            val list: List<String> = str.split("/".toRegex())
            val strArticleName: String = list[5]
            val strLanguage: String = list[6]

            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // Unlike the extras path, the navigation icon here goes through sharedPreferences(),
            // which clears the task and opens the dashboard or the splash screen instead of only
            // finishing.
            toolbar!!.setNavigationOnClickListener {
                sharedPreferences()
            }

            openWebUrl(strArticleName, strLanguage)

        }else{
            // All three extras are required on this path; the !! throws if a caller leaves any of
            // them out.
            webUrl = intent.getStringExtra("strArticle")!!
            strGrowthName = intent.getStringExtra("strGrowthName")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strGrowthName

            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener {
                finish()
            }

            openWebView(webUrl)
        }


        findViewById<ImageButton>(R.id.imgBtnFaceBook).setOnClickListener {
            val uri = Uri.parse("https://www.facebook.com/groups/100000000000000")

            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            // Targets the service's own app. When that app is not installed, startActivity throws
            // ActivityNotFoundException, and the catch reopens the same URL with no package so any
            // handler, such as a browser, can take it.
            likeIng.setPackage("com.facebook.katana")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/groups/100000000000000")
                    )
                )
            }
        }

        findViewById<ImageButton>(R.id.imgBtnYoutube).setOnClickListener {
            // Picks the channel by the global AppConstants.LANGUAGE, compared as the exact text
            // "English"; every other value gets the second URL.
            if (AppConstants.LANGUAGE == "English") {
                openYoutube("https://www.youtube.com/channel/UCexampleChannelEnglish")
            } else {
                openYoutube("https://www.youtube.com/channel/UCexampleChannelLocal/playlists?view_as=subscriber")
            }
        }

        findViewById<ImageButton>(R.id.imgBtnTwitter).setOnClickListener {
            val uri = Uri.parse("https://twitter.com/example_account")

            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            // Same app-first, browser-fallback pattern as the Facebook button.
            likeIng.setPackage("com.twitter.android")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/example_account")
                    )
                )
            }
        }

        findViewById<ImageButton>(R.id.imgBtnInsta).setOnClickListener {


            val uri = Uri.parse("https://instagram.com/example_account")

            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            // Same app-first, browser-fallback pattern as the Facebook button.
            likeIng.setPackage("com.instagram.android")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://instagram.com/example_account")
                    )
                )
            }

        }

        findViewById<ImageButton>(R.id.imgBtnAgriDoctor).setOnClickListener {

            // No package and no catch here, so the system chooses the handler.
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.farm-advice.example/"))
            startActivity(myIntent)

        }


    }

    /**
     * Same app-first pattern as the social buttons, with the fallback reusing strUrl unchanged.
     */
    private fun openYoutube(strUrl: String) {
        val uri = Uri.parse(strUrl)

        val likeIng = Intent(Intent.ACTION_VIEW, uri)

        likeIng.setPackage("com.google.android.youtube")

        try {
            startActivity(likeIng)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(strUrl)
                )
            )
        }

    }

    /**
     * Leaves the screen by clearing the task. A stored userDetails flag means a known user: their
     * userId is copied into AppConstants.USER_ID before the dashboard opens. Otherwise the splash
     * screen starts over.
     */
    private fun sharedPreferences(){
        val sharedPreferences =
            getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (sharedPreferences.getBoolean("userDetails", false)){
            val strUserId = "${sharedPreferences.getString("userId", null)}"
            AppConstants.USER_ID = strUserId
            AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
        } else{
            AppUtils.finishClearStackNewIntent(this, SplashScreenActivity::class.java)
        }
    }

    /**
     * Blocks touches on the whole window while the article lookup runs; each outcome (response,
     * failure, offline) clears the flag again.
     */
    private fun openWebUrl(strAns: String, strLanguage: String) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        if (AppUtils.isOnline(this)) {
            Api.client.getGrowthArticle(strAns, strLanguage)
                .enqueue(object : Callback<GrowthArticleModel> {
                    override fun onResponse(
                        call: Call<GrowthArticleModel>,
                        response: Response<GrowthArticleModel>,
                    ) {
                        val body = response.body()
                        // Cleared before the body check, so an unsuccessful or empty response also
                        // gives touch back to the user.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        if (response.body() != null && response.isSuccessful) {
                            val blnStatus = body?.success
                            val strMessage = body?.message
                            if (blnStatus == true) {
                                // The server returns the article URL in name; it replaces webUrl
                                // so that a later share() sends the page actually loaded.
                                webUrl = body!!.name
                                openWebView(webUrl)
                            } else {
                                // A false or missing success flag shows the server's message
                                // instead of loading anything; the message is expected to be
                                // non-null here.
                                AppUtils.showToast(applicationContext, strMessage!!)
                            }

                        }
                    }

                    // On failure only a log line is written; the WebView stays unloaded, and touch
                    // is restored above.
                    override fun onFailure(call: Call<GrowthArticleModel>, t: Throwable) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    }
                })
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    private fun openWebView(strArticle: String) {
        val webView = findViewById<WebView>(R.id.webView)
        // Each call installs a fresh client, so the progress-bar handling is in place before the
        // first load below.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                if (view != null) {
                    // Loading the link in the same view and returning true keeps navigation inside
                    // this WebView, so Back can walk its history.
                    view.loadUrl(url!!)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            }
        }

        // JavaScript is enabled for the article pages, and the zoom controls are hidden.
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.loadUrl(strArticle)
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                share()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // The shared text is the current article URL followed by the store link.
        val textToCopy =
            "$webUrl , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToCopy)
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Back is handled in three steps: WebView history first, then finish() when strBack is "1",
     * otherwise sharedPreferences() clears the task. Returning true stops the default handling;
     * other keys fall through to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val webView = findViewById<WebView>(R.id.webView)
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else if (strBack == "1"){
                        finish()
                    } else{
                        sharedPreferences()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
