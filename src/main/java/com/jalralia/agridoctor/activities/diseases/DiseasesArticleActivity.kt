/*
 * Shows a disease article in a WebView and offers sharing and links to social pages. The activity
 * can be opened two ways: as a VIEW intent whose URL path holds an id and a language, which
 * openWebUrl sends to the server to get the article address, or as an in-app intent that carries
 * the address in its extras. Both routes end in openWebView, which loads webUrl. share() later
 * reads the same webUrl. How back navigation works depends on the route: app-link entries go
 * through sharedPreferences() to the dashboard or splash screen, and in-app entries finish unless
 * strBack says otherwise.
 */
package com.jalralia.agridoctor.activities.diseases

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
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.models.DiseasesArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiseasesArticleActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    val tagName = "DiseasesArticle"
    /**
     * Holds the loaded article address. It is set from the "strArticle" extra or from the server
     * response, and share() puts it in the shared text.
     */
    private var webUrl = ""
    private var strDiseaseName = ""
    private lateinit var menuItem: MenuItem
    /**
     * Only the value "1" is checked. With it, onKeyDown finishes the activity once WebView history
     * is exhausted instead of routing through sharedPreferences().
     */
    private var strBack = ""
    private var progressbar: ProgressBar? = null
    var toolbar: Toolbar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //LANGUAGE SETTINGS START
        val sharedPreferences = this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        // The saved language is applied before setContentView, so whatever
        // AppUtils.languageSettings changes is already in place when the layout is inflated.
        val isLanguageSelected = sharedPreferences.getBoolean("Language", false)
        if (isLanguageSelected) {
            val language = sharedPreferences.getString("my_lang", null)
            // If "my_lang" is missing, language is null and toString() passes the text "null".
            AppUtils.languageSettings(this, language.toString())
        }
        //LANGUAGE SETTINGS END

        setContentView(R.layout.activity_diseases_article)
        // Must run before setSupportActionBar and the toolbar!! calls below, because toolbar stays
        // null until init assigns it.
        init()

        setSupportActionBar(toolbar)

        val appLinkIntent = intent
        val appLinkAction = appLinkIntent.action
        val appLinkData = appLinkIntent.data
        if (Intent.ACTION_VIEW == appLinkAction && appLinkData != null) {
            val strData = appLinkData.toString()
            val stringArray: List<String> = strData.split("/")

            val strAns = stringArray[5]
            val strLanguage = stringArray[6]

            // On this route the toolbar arrow opens the dashboard or splash screen through
            // sharedPreferences() rather than simply finishing.
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener {
                sharedPreferences()
            }


            openWebUrl(strAns, strLanguage)

        } else {
            // All three extras are required. A missing one makes !! throw a NullPointerException
            // during onCreate.
            webUrl = intent.getStringExtra("strArticle")!!
            strDiseaseName = intent.getStringExtra("strDiseaseName")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strDiseaseName


            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener {
                finish()
            }

            openWebView(webUrl)

        }



        // setPackage restricts the intent to the Facebook app. If that app is absent,
        // startActivity throws ActivityNotFoundException, and the retry without a package lets any
        // VIEW handler, such as a browser, open the page. The fallback has no catch of its own.
        findViewById<ImageButton>(R.id.imgBtnFaceBook).setOnClickListener {
            var facebookUrl = "https://www.facebook.com/groups/example.group";
            val uri: Uri = Uri.parse(facebookUrl)
            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            likeIng.setPackage("com.facebook.katana")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(facebookUrl)
                    )
                )
            }
        }

        findViewById<ImageButton>(R.id.imgBtnYoutube).setOnClickListener {
            // AppConstants.LANGUAGE picks the channel. Any value other than exactly "English" gets
            // the second one.
            if (AppConstants.LANGUAGE == "English") {
                openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_1")
            } else {
                openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_2/playlists?view_as=subscriber")
            }

        }

        findViewById<ImageButton>(R.id.imgBtnTwitter).setOnClickListener {
            var twitterUrl = "https://twitter.com/ExampleAccount?s=09";
            val uri: Uri = Uri.parse(twitterUrl)
            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            likeIng.setPackage("com.twitter.android")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(twitterUrl)
                    )
                )
            }
        }

        findViewById<ImageButton>(R.id.imgBtnInsta).setOnClickListener {
            var instaUrl = "https://instagram.com/example_account";
            val uri: Uri = Uri.parse(instaUrl)
            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            likeIng.setPackage("com.instagram.android")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(instaUrl)
                    )
                )
            }
        }

        // No package is set and there is no catch, so this depends on some app handling the URL.
        findViewById<ImageButton>(R.id.imgBtnAgriDoctor).setOnClickListener {
            var agriDoctorUrl = "https://app.example/";
            val uri: Uri = Uri.parse(agriDoctorUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * Same app-first, any-handler-second pattern as the social buttons, used for both channel
     * URLs.
     */
    private fun openYoutube(youtubeUrl: String) {

        val uri: Uri = Uri.parse(youtubeUrl)
        val likeIng = Intent(Intent.ACTION_VIEW, uri)
        likeIng.setPackage("com.google.android.youtube")
        try {
            startActivity(likeIng)
        } catch (e: ActivityNotFoundException) {
            // not installed
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)))
        }
    }


    /**
     * Chooses the next screen from the stored "userDetails" flag. When it is set, the stored user
     * id is copied into AppConstants.USER_ID first. A missing id becomes the text "null" through
     * toString().
     */
    private fun sharedPreferences() {
        val pref = this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        val isUserDetails = pref.getBoolean("userDetails", false)
        if (isUserDetails) {
            AppConstants.USER_ID = pref.getString("userId", null).toString()
            AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
        } else {
            AppUtils.finishClearStackNewIntent(this, SplashScreenActivity::class.java)
        }
    }


    /**
     * Resolves an app-link id and language to an article address via
     * Api.client.getDiseasesArticle, then loads it.
     */
    private fun openWebUrl(strAns: String, strLanguage: String) {

        // Touches are ignored while the article request is in flight. The flag is cleared when a
        // response arrives or the call fails.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // When offline, the touch block is lifted at once and only a toast is shown. No page is
        // loaded.
        if (AppUtils.isOnline(this)) {
            val call = Api.client.getDiseasesArticle(strAns, strLanguage)
            call.enqueue(object : Callback<DiseasesArticleModel> {
                override fun onResponse(
                    call: Call<DiseasesArticleModel>,
                    response: Response<DiseasesArticleModel>
                ) {
                    val diseasesArticleModel = response.body()
                    // The flag is cleared before any check, so every response, good or bad, makes
                    // the screen touchable again.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // A null body or an unsuccessful HTTP status falls through silently, leaving
                    // the WebView empty.
                    if (response.body() != null && response.isSuccessful) {
                        val success = diseasesArticleModel?.success
                        val message = diseasesArticleModel?.message
                        if (success == true) {

                            // The response's name field is used as the page address and is stored
                            // in webUrl so share() can use it.
                            webUrl = diseasesArticleModel.name
                            openWebView(webUrl)
                        } else {
                            // When success is not true, the server message is shown. A null
                            // message makes !! throw.
                            AppUtils.showToast(applicationContext, message!!)
                        }

                    }
                }

                // Network or parsing failures are only logged. The user sees no message, just a
                // screen that is touchable again.
                override fun onFailure(call: Call<DiseasesArticleModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

            })
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }


    private fun openWebView(webUrl: String) {

        // A new client is installed on each call, replacing any previous one.
        webView.webViewClient = object : WebViewClient() {
            // Loading the URL here and returning true keeps link clicks inside this WebView. That
            // builds the history that onKeyDown walks with canGoBack and goBack.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                progressbar!!.visibility = View.VISIBLE
                view?.loadUrl(url!!)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressbar!!.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar shows while a page loads, until onPageFinished.
                progressbar!!.visibility = View.VISIBLE
            }

        }

        val webSettings: WebSettings = webView.settings
        // JavaScript is on for article pages, and zoom controls are hidden.
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webView.loadUrl(webUrl)
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        webView = this.findViewById(R.id.web_view)
        progressbar = findViewById<ProgressBar>(R.id.progressbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            share()
        }
        // Share is handled, but the call still falls through to super, so toolbar handling
        // elsewhere stays intact.
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // The body is the current webUrl followed by the app's store link, joined by " , ".
        val shareBody = webUrl + " , " + "Click here " + "to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        val shareSub = "Agri Doctor's Article"
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            shareSub
        )
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "Share via"))

    }

    /**
     * Back is handled in this order: WebView history first, then finish when strBack is "1",
     * otherwise sharedPreferences(). For example, after following two article links, the first two
     * presses step back through those pages. The event is consumed in every case.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else if (strBack == "1") {
                finish()
            } else {
                sharedPreferences()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
