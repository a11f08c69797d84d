/*
 * Shows one article in a WebView, reached either from an in-app intent whose extras carry the
 * article URL or from a VIEW link whose path names the article and its language. For a link,
 * openWebUrl asks the server for the article through Retrofit, blocking touches and showing the
 * progress bar until a callback arrives, then passes the returned name to openWebView. openWebView
 * keeps http and https navigation inside the view. The saved locale is applied before the layout
 * is inflated. The back key walks WebView history first, then either finishes or restarts the app
 * flow depending on strBack and the stored user details.
 */
package com.jalralia.agridoctor.activities

import android.content.ActivityNotFoundException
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
import com.jalralia.agridoctor.models.DashboardArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeDetailsViewActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null
    private lateinit var webView: WebView
    private var progressbar: ProgressBar? = null
    val tagName = "HomeDetailsView"
    private var menuItem: MenuItem? = null
    /**
     * Either the URL from the extras or the one resolved by openWebUrl; share() reads it, so it
     * stays empty until a link request succeeds.
     */
    private var webUrl = ""
    private var strArticleName = ""
    private var strLanguage = ""
    /**
     * Only "1" makes the back key simply finish; the link path never sets it, so there it stays
     * empty and routes through sharedPreferences().
     */
    private var strBack = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)

        // If the "Language" flag is unset, the system locale stays and AppConstants.LANGUAGE is
        // left as it was.
        if (sharedPreferences.getBoolean("Language", false)) {
            val lang_code: String =
                sharedPreferences.getString("my_lang", null).toString() //Default is 'null'
            if (lang_code == "en") {
                AppConstants.LANGUAGE = "English"
                AppUtils.setLanguageLocale(this, lang_code)
            } else {
                AppConstants.LANGUAGE = "Telugu"
                AppUtils.setLanguageLocale(this, lang_code)
            }
        }
        // The locale has to be set before inflation, or the layout's strings resolve in the old
        // language.
        setContentView(R.layout.activity_home_details_view)

        // toolbar, webView and progressbar are only found here, so this must run before
        // setSupportActionBar and any use of the views.
        init()
        setSupportActionBar(toolbar)
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            // App link: the article and its language are path segments of the link
            val split: List<String> = data.toString().split("/")
            val strArticle = split[5]
            val strArticleLanguage = split[6]
            title = strArticle
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // A link-launched instance may have no activity beneath it, so the navigation icon
            // rebuilds the app flow instead of finishing.
            toolbar!!.setNavigationOnClickListener { v: View? -> sharedPreferences() }
            openWebUrl(strArticle, strArticleLanguage)
        } else {
            // Each of the four extras is required; the !! throws if a caller leaves one out.
            webUrl = intent.getStringExtra("strArticle")!!
            strArticleName = intent.getStringExtra("strArticleName")!!
            strLanguage = intent.getStringExtra("language")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strArticleName
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener { v: View? -> finish() }
            openWebView(webUrl)
        }

        val imgBtnFacebook = findViewById<ImageButton>(R.id.imgBtnFaceBook)
        imgBtnFacebook.setOnClickListener {
            val fb_id = "100000000000000"
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/groups/$fb_id"))
            intent.setPackage("com.facebook.katana")
            // Targets the installed app's package first; if no such app exists, the catch reopens
            // the same address with any handler. The Twitter and Instagram buttons follow the same
            // pattern.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/groups/100000000000000")))
            }
        }
        val imgBtnYouTube = findViewById<ImageButton>(R.id.imgBtnYoutube)
        imgBtnYouTube.setOnClickListener {
            // The channel depends on AppConstants.LANGUAGE, which the locale block in onCreate may
            // have set.
            if (AppConstants.LANGUAGE == "English") {
                openYoutube("https://www.youtube.com/channel/UCexampleChannelEnglish")
            } else {
                openYoutube("https://www.youtube.com/channel/UCexampleChannelOther/playlists?view_as=subscriber")
            }
        }
        val imgBtnTwitter = findViewById<ImageButton>(R.id.imgBtnTwitter)
        imgBtnTwitter.setOnClickListener {
            val twitter_id = "ExampleHandle?s=09"
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/$twitter_id"))
            intent.setPackage("com.twitter.android")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/ExampleHandle?s=09")))
            }
        }
        val imgBtnInsta = findViewById<ImageButton>(R.id.imgBtnInsta)
        imgBtnInsta.setOnClickListener {
            val insta_id = "example_profile"
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://instagram.com/$insta_id"))
            intent.setPackage("com.instagram.android")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://instagram.com/example_profile")))
            }
        }
        val imgBtnAgriDoctor = findViewById<ImageButton>(R.id.imgBtnAgriDoctor)
        imgBtnAgriDoctor.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://www.app.example/")
            startActivity(i)
        }
    }

    private fun openYoutube(youtube_url: String) {
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse(youtube_url))
        intent.setPackage("com.google.android.youtube")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(youtube_url)))
        }
    }

    private fun openWebView(webUrl: String) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // Returns true in every case, so links with any other scheme are neither loaded
                // here nor passed to another app.
                if (isWebUrl(url)) {
                    progressbar!!.visibility = View.VISIBLE
                    view?.loadUrl(url!!)
                }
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
                progressbar!!.visibility = View.VISIBLE
            }
        }
        webView.settings.javaScriptEnabled = true
        // Zoom controls are turned off and file and content access are closed; JavaScript is the
        // only capability enabled.
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false

        // A value without an http or https scheme loads nothing, which leaves the view blank.
        if (isWebUrl(webUrl)) {
            webView.loadUrl(webUrl)
        }
    }

    private fun isWebUrl(url: String?): Boolean {
        // A null or relative URL gives a null scheme, and the nullable equals call then returns
        // false for both schemes, so isWebUrl returns false.
        val scheme = url?.let { Uri.parse(it).scheme }
        return scheme.equals("http", true) || scheme.equals("https", true)
    }

    private fun openWebUrl(strAns: String, strLanguage: String) {
        progressbar!!.visibility = View.VISIBLE
        // Blocks all touches while the article is fetched; onFailure and onResponse clear it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // enqueue runs the request off the main thread, and on Android Retrofit delivers both
        // callbacks on the main thread, so they can touch views.
        val call = Api.client.getDashboardArticle(strAns, strLanguage)
        call.enqueue(object : Callback<DashboardArticleModel?> {
            override fun onResponse(
                call: Call<DashboardArticleModel?>,
                response: Response<DashboardArticleModel?>
            ) {
                val result = response.body()
                progressbar!!.visibility = View.GONE
                // Touches are restored before the body is checked, so a failed or empty response
                // cannot leave the window frozen.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // A non-2xx status or a null body is dropped without any message; only a body with
                // success false shows its message.
                if (response.body() != null && response.isSuccessful) {
                    val success = result!!.success
                    val message = result.message
                    if (success) {
                        // The server's name field is treated as the page URL and also becomes the
                        // text that share() sends.
                        webUrl = result.name
                        openWebView(webUrl)
                    } else {
                        AppUtils.showToast(applicationContext, message)
                    }
                }
            }

            override fun onFailure(call: Call<DashboardArticleModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressbar!!.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.web_view)
        progressbar = findViewById(R.id.progress_bar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_share, menu)
        // This depends on R.menu.menu_share defining action_share; otherwise findItem returns
        // null.
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_share -> share()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")
        // Sends whichever URL is held in webUrl, followed by the store link.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            "$webUrl" + " , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor")
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }


    /**
     * A logged-in user, marked by the "userDetails" flag, gets AppConstants.USER_ID restored and
     * goes to DashBoardActivity; anyone else goes to SplashScreenActivity. Both go through
     * finishClearStackNewIntent.
     */
    private fun sharedPreferences() {
        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        if (sharedPreferences.getBoolean("userDetails", false)) {
            AppConstants.USER_ID = sharedPreferences.getString("userId", null).toString()
            AppUtils.finishClearStackNewIntent(this@HomeDetailsViewActivity, DashBoardActivity::class.java)
        } else {
            AppUtils.finishClearStackNewIntent(this@HomeDetailsViewActivity, SplashScreenActivity::class.java)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true for the back key stops the default handler from also finishing the
        // activity.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Intent-launched pages with strBack "1" return to their caller; every other
                    // value, including the empty default, restarts the flow through
                    // sharedPreferences().
                    if (strBack == "1") {
                        finish()
                    } else {
                        sharedPreferences()
                    }
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
