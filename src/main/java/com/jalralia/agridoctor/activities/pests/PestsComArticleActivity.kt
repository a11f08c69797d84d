/*
 * Shows one pest article in a WebView and supports two ways in: an in-app launch, whose extras
 * carry the article URL, title and back flag, or an ACTION_VIEW app link, whose path names an
 * article and language that openWebUrl sends to the API to get the URL openWebView then loads.
 * webUrl is shared state, set on either path and read later by share(). While the API request
 * runs, the window ignores touches, and every outcome of that request clears the block. Back steps
 * through WebView history first, then either finishes or goes through sharedPreferences() to the
 * dashboard or splash screen. Footer buttons open social pages, preferring each service's own app.
 */
package com.jalralia.agridoctor.activities.pests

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
import com.jalralia.agridoctor.models.PestsComArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PestsComArticleActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    var toolbar: Toolbar? = null

    private var progressbar: ProgressBar? = null
    private lateinit var menuItem: MenuItem
    /**
     * Filled from the "strBack" extra on the in-app path only; "1" makes Back finish this screen,
     * while any other value, including this empty default on the app-link path, sends Back to the
     * dashboard or splash screen.
     */
    private var strBack: String = ""

    val tagName = "PestsComArticle"
    private var webUrl: String = ""
    private var strInsectName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = this.getSharedPreferences(
            packageName,
            Context.MODE_PRIVATE
        )

        // Runs before setContentView, so any locale change it makes is in place when the layout
        // inflates; a missing "my_lang" reaches it as the text "null", because toString() on a
        // null String? gives that.
        if(pref.getBoolean("Language",false)) {
            val myLang = pref.getString("my_lang",null).toString()
            AppUtils.languageSettings(this,myLang)
        }
        setContentView(R.layout.activity_pests_com_article)

        // Must come before setSupportActionBar and the toolbar!! calls below, because it assigns
        // toolbar, webView and progressbar.
        init()
        setSupportActionBar(toolbar)


        val intent = intent
        val action = intent.action
        val data = intent.data
        // An ACTION_VIEW intent with data is treated as an app link; any other launch must carry
        // all three string extras, since each is read with !!.
        if (Intent.ACTION_VIEW == action && data != null) {

            // Path segments 5 and 6 of the app link are the article key and the language
            val string: String = data.toString()
            val parts: List<String> = string.split("/")

            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // On this path the up arrow goes to the dashboard or splash screen instead of
            // finishing.
            toolbar!!.setNavigationOnClickListener { sharedPreferences() }
            if (parts.size > 6) {
                val strArticle: String = parts[5]
                val strArticleLanguage: String = parts[6]
                openWebUrl(strArticle, strArticleLanguage)
            }
        } else {
            // Stored in the field as well as loaded, because share() sends this same value.
            webUrl = intent.getStringExtra("strArticle")!!
            strInsectName = intent.getStringExtra("strInsectName")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strInsectName

            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener { finish() }

            openWebView(webUrl)
        }

        val imgFB: ImageButton = findViewById(R.id.imgBtnFaceBook)
        imgFB.setOnClickListener {
            // The intent is limited to the Facebook app; if that app is absent, startActivity
            // throws ActivityNotFoundException and the same link opens in any viewer, such as a
            // browser.
            val uri = Uri.parse("https://www.facebook.com/groups/000000000000000")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.facebook.katana")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/groups/000000000000000")
                    )
                )
            }
        }

        val imgYouTube: ImageButton = findViewById(R.id.imgBtnYoutube)
        imgYouTube.setOnClickListener {
            // Only the exact value "English" picks the first channel; any other language gets the
            // second.
            if(AppConstants.LANGUAGE == "English") {
                val youtubeUrl = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_1"
                openYoutube(youtubeUrl)
            }else{
                val youtubeUrl = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_2/playlists?view_as=subscriber"
                openYoutube(youtubeUrl)
            }
        }

        val imgTwitter: ImageButton = findViewById(R.id.imgBtnTwitter)
        imgTwitter.setOnClickListener {
            // Same pattern as the Facebook button: try the Twitter app first, then fall back to
            // any handler.
            val uri = Uri.parse("https://twitter.com/example_account?s=09")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.twitter.android")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/example_account?s=09")
                    )
                )
            }
        }

        val imgInsta: ImageButton = findViewById(R.id.imgBtnInsta)
        imgInsta.setOnClickListener {
            // Same app-first, then any-handler fallback, for Instagram.
            val uri = Uri.parse("https://instagram.com/example_account")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.instagram.android")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://instagram.com/example_account")
                    )
                )
            }
        }

        val imgAgri: ImageButton = findViewById(R.id.imgBtnAgriDoctor)
        imgAgri.setOnClickListener {
            // No package is set here, so the system chooses whichever app handles the link.
            val uri = Uri.parse("https://site.example/")

            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * Tries the YouTube app first and, if that package is missing, reopens the same URL with any
     * ACTION_VIEW handler.
     */
    private fun openYoutube(youtubeUrl: String) {
        val uri = Uri.parse(youtubeUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.youtube")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(youtubeUrl)
                )
            )
        }
    }

    /**
     * Picks where the user lands when leaving an app-link visit: with the "userDetails" flag set,
     * USER_ID is restored from prefs and the dashboard opens, otherwise the splash screen;
     * AppUtils.finishClearStackNewIntent does the navigation.
     */
    private fun sharedPreferences() {
        val pref = this.getSharedPreferences(
            packageName,
            Context.MODE_PRIVATE
        )
        val isUserDetails = pref.getBoolean("userDetails", false)

        if (isUserDetails) {
            // A missing "userId" becomes the text "null" here, not a null value.
            AppConstants.USER_ID = (pref.getString("userId", null)).toString()
            AppUtils.finishClearStackNewIntent(
                this@PestsComArticleActivity,
                DashBoardActivity::class.java
            )
        } else {
            AppUtils.finishClearStackNewIntent(
                this@PestsComArticleActivity,
                SplashScreenActivity::class.java
            )
        }
    }

    /**
     * Blocks touches, checks connectivity, then asks the API for the article's web address by key
     * and language; openWebView runs only when the body is present, the HTTP status is successful
     * and success is true.
     */
    private fun openWebUrl(strAns: String, strLanguage: String) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        if (AppUtils.isOnline(this)) {

            val call = Api
                .client
                .getComPestsArticle(strAns, strLanguage)

            call.enqueue(object : Callback<PestsComArticleModel> {
                override fun onResponse(
                    call: Call<PestsComArticleModel>,
                    response: Response<PestsComArticleModel>
                ) {
                    val model = response.body()
                    // A non-2xx status or an empty body only unblocks touches and shows no
                    // message.
                    if (response.body() != null && response.isSuccessful) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        val success = model?.success
                        val message = model?.message

                        if (success == true) {
                            // Kept in the field, so the share menu sends the loaded link.
                            webUrl = model!!.name
                            openWebView(webUrl)

                        } else {
                            // A false success shows the server's own message.
                            AppUtils.showToast(applicationContext,message!!)
                        }
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    }
                }

                override fun onFailure(call: Call<PestsComArticleModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // Transport failures, such as a timeout or no route, end here and show the
                    // no_internet string.
                    AppUtils.showToast(applicationContext, resources.getString(R.string.no_internet))
                }
            })
        } else {
            // With no connection, no request is made and touches are unblocked at once.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext,"Please Check Your Internet Connection")
        }
    }

    /**
     * Installs a client that keeps every link inside this WebView and shows the progress bar, then
     * turns on JavaScript, hides zoom controls and loads the URL.
     */
    private fun openWebView(webUrl : String) {
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // Returning true after loading the URL in this view keeps the navigation here,
                // instead of passing it to another app.
                progressbar!!.visibility = View.VISIBLE
                view?.loadUrl(url!!)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressbar!!.visibility = View.GONE
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                // The bar shows while the page loads, until onPageFinished hides it.
                progressbar!!.visibility = View.VISIBLE
            }
        })

        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.loadUrl(webUrl)
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.web_view)
        progressbar = findViewById(R.id.progressbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        // Keeps a handle to the share action; returning true lets the menu show.
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_share) {
            share()
        }

        // Falls through to super even after share(), so other items keep their default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends webUrl plus the store link as plain text through a chooser; if the app-link request
     * has not succeeded yet, webUrl is still empty.
     */
    private fun share() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")

        // On the in-app path webUrl holds the "strArticle" extra; on the app-link path it holds the
        // URL the article request returned.
        i.putExtra(
            Intent.EXTRA_TEXT,
            "$webUrl , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        )

        startActivity(Intent.createChooser(i, "Share via"))
    }

    /**
     * Back steps through WebView history; with no history left it finishes when strBack is "1" and
     * otherwise goes through sharedPreferences(). Returning true stops the default Back, and other
     * keys go to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {

                android.view.KeyEvent.KEYCODE_BACK -> {
                    if (webView.canGoBack())
                        webView.goBack()
                    else {
                        if(strBack == "1"){
                            this.finish()
                        }else {
                            sharedPreferences()
                        }
                    }
                    return true
                }
            }

        }

        return super.onKeyDown(keyCode, event)
    }
}
