/*
 * Shows one article in a WebView, reached either from an in-app screen that passes the article URL
 * and tag name as extras, or from an ACTION_VIEW link whose path holds an article key and language
 * that must first be resolved to a URL over the network. onCreate picks one of these two paths,
 * and both end in openWebView. The URL that was passed in or resolved is kept in webUrl so that
 * share() can send it later. For link entries, the back arrow and the back key go through
 * sharedPreferences(), which restarts the app with a cleared task; otherwise they finish or step
 * back through page history. The social buttons try each service's native app first and fall back
 * to a generic view intent.
 */
package com.jalralia.agridoctor.activities.hashtags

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
import com.jalralia.agridoctor.models.HashTagArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HashTagArticleActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    private var menuItem: MenuItem? = null
    /**
     * Log tag used by the network failure handler and by the unsupported-URL check.
     */
    val tagName = "HashTagArticle"
    /**
     * Starts empty; it is set from the "strArticle" extra or from the API's name field, and
     * share() reads it.
     */
    private var webUrl = ""
    private var strHashTagName = ""
    /**
     * Only read when the WebView has no back history: "1" finishes the activity, and any other
     * value restarts via sharedPreferences(). That includes the empty default that the link path
     * never overwrites.
     */
    private var strBack = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved language is applied before setContentView, so the layout is inflated after the
        // locale change; when the flag is false, nothing is changed.
        var sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val check = sharedPreferences.getBoolean("Language", false)
        if (check) {
            val lang = sharedPreferences.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, lang)
        }
        setContentView(R.layout.activity_hash_tag_article)
        // Must run before setSupportActionBar, because init() is what assigns toolbar.
        init()
        setSupportActionBar(toolbar)

        val intent = getIntent()
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            // App link: the article key and language are taken from the URL path segments
            val array = data.toString().split("/".toRegex()).toTypedArray()
            val strArticle = array[5]
            val strArticleLanguage = array[6]
            // A link entry has no in-app caller to return to, so the back arrow restarts into the
            // dashboard or splash screen instead of just finishing.
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    sharedPreferences()
                }
            })
            openWebUrl(strArticle, strArticleLanguage)
        } else {
            // In-app entries must supply all three extras; the tag name becomes the screen title,
            // and the URL is loaded directly without a network call.
            webUrl = getIntent().getStringExtra("strArticle")!!
            strHashTagName = getIntent().getStringExtra("strHashTagName")!!
            strBack = getIntent().getStringExtra("strBack")!!
            setTitle(strHashTagName)
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    finish()
                }
            })
            openWebView(webUrl)
        }

        // Each social button sets an explicit package so the native app handles the link;
        // ActivityNotFoundException means that app is absent, and the same URL is then reopened
        // with no package so any handler can take it.
        findViewById<ImageButton>(R.id.imgBtnFaceBook).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val FACEBOOK_PAGE_ID = "https://www.facebook.com/groups/000000000000000"
                val facebookUri = Uri.parse(FACEBOOK_PAGE_ID)
                val facebookIntent = Intent(Intent.ACTION_VIEW, facebookUri)
                facebookIntent.setPackage("com.facebook.katana")
                try {
                    startActivity(facebookIntent)
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/groups/000000000000000")
                        )
                    )
                }
            }
        })

        findViewById<ImageButton>(R.id.imgBtnYoutube).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // AppConstants.LANGUAGE chooses between two channel URLs; any value other than
                // exactly "English" gets the second one.
                if (AppConstants.LANGUAGE == "English") {
                    openYoutube("https://www.youtube.com/channel/UC0000000000000000000000")
                } else {
                    openYoutube("https://www.youtube.com/channel/UC1111111111111111111111/playlists?view_as=subscriber")
                }
            }
        })

        findViewById<ImageButton>(R.id.imgBtnTwitter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val twitterUri = Uri.parse("https://twitter.com/example_farm_app?s=09")
                val twitterIntent = Intent(Intent.ACTION_VIEW, twitterUri)
                twitterIntent.setPackage("com.twitter.android")
                try {
                    startActivity(twitterIntent)
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/example_farm_app?s=09")
                        )
                    )
                }
            }
        })

        findViewById<ImageButton>(R.id.imgBtnInsta).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val InstaUri =
                    Uri.parse("https://instagram.com/example_farm_app?igshid=000000000000")
                val instaIntent = Intent(Intent.ACTION_VIEW, InstaUri)
                instaIntent.setPackage("com.instagram.android")
                try {
                    startActivity(instaIntent)
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://instagram.com/example_farm_app?igshid=000000000000")
                        )
                    )
                }
            }
        })

        // A plain view intent with no package and no fallback branch.
        findViewById<ImageButton>(R.id.imgBtnAgriDoctor).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val agriIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://farm-advice.example/"))
                startActivity(agriIntent)
            }
        })
    }

    /**
     * Uses the same native-app-then-fallback pattern as the inline button handlers, for the two
     * channel URLs chosen above.
     */
    private fun openYoutube(youtubeUrl: String?) {
        val youtubeUri = Uri.parse(youtubeUrl)
        val youtubeIntent = Intent(Intent.ACTION_VIEW, youtubeUri)
        youtubeIntent.setPackage("com.google.android.youtube")
        try {
            startActivity(youtubeIntent)
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)))
        }
    }

    /**
     * Chooses where a link-entered session goes on exit. If the "userDetails" flag is set, the
     * stored user id is copied into AppConstants.USER_ID before the dashboard opens; otherwise the
     * splash screen opens. Both go through finishClearStackNewIntent.
     */
    private fun sharedPreferences() {
        val mainPref = getSharedPreferences(this@HashTagArticleActivity.packageName, Context.MODE_PRIVATE)
        val check = mainPref.getBoolean("userDetails", false)
        if (check) {
            val userId = mainPref.getString("userId", null)
            AppConstants.USER_ID = userId.toString()
            AppUtils.finishClearStackNewIntent(this@HashTagArticleActivity, DashBoardActivity::class.java)
        } else {
            AppUtils.finishClearStackNewIntent(this@HashTagArticleActivity, SplashScreenActivity::class.java)
        }
    }

    /**
     * Resolves a link's article key and language into a page URL through the API, then loads it.
     * While a request is in flight the window ignores touches, and every exit path clears that
     * flag again.
     */
    private fun openWebUrl(strAns: String, strLanguage: String) {
        // Block touches until the request completes
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // When offline, the flag is cleared at once and a toast is shown, so the screen never
        // stays untouchable without a request pending.
        if (AppUtils.isOnline(this)) {
            val call: Call<HashTagArticleModel> = Api.client.getHashTagArticle(strAns, strLanguage)
            call.enqueue(object: Callback<HashTagArticleModel?> {
                override fun onResponse(
                    call: Call<HashTagArticleModel?>,
                    response: Response<HashTagArticleModel?>
                ) {
                    val example = response.body()
                    // The flag is cleared before the body is inspected, so every response,
                    // including an empty or unsuccessful one, unblocks the screen.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // A null body or an unsuccessful status leaves the page blank with no toast;
                    // only a parsed body with success false shows the server's message.
                    if (response.body() != null) {
                        if (response.isSuccessful) {
                            val status = example?.success
                            val message = example?.message
                            if (status!!) {
                                // On success, the model's name field carries the page URL; storing
                                // it in webUrl makes share() send the resolved address.
                                webUrl = example?.name!!
                                openWebView(webUrl)
                            } else {
                                AppUtils.showToast(applicationContext, message!!)
                            }
                        }
                    }
                }

                // Transport failures are only logged, and the page stays blank.
                override fun onFailure(call: Call<HashTagArticleModel?>, t: Throwable) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                }
            })
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    /**
     * Installs a fresh client on every call and then loads the URL. Links tapped inside the page
     * stay in this WebView, which builds the history that onKeyDown walks back through.
     */
    private fun openWebView(webUrl: String) {
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Returning true after loading the URL here keeps navigation inside this view instead
            // of handing it to another app, and the progress bar is shown for the new load.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                view?.loadUrl(url!!)
                return true
            }

            // The bar is hidden once any page finishes, balancing the show in onPageStarted.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            }
        }

        // Settings are applied before the scheme check, so they are in place even when nothing
        // gets loaded.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.displayZoomControls = false
        // Only http and https addresses are loaded; anything else is logged and the view stays
        // empty.
        if (!isWebUrl(webUrl)) {
            Log.d(tagName, "Unsupported article URL")
            return
        }
        findViewById<WebView>(R.id.webView).loadUrl(webUrl)
    }

    /**
     * A string with no scheme, such as "article/12", parses to a null scheme and returns false.
     * The comparison ignores case, so "HTTPS" also passes.
     */
    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.menu_share, menu)
        // Kept in menuItem; returning true makes the inflated share menu visible.
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            share()
        }
        // After sharing, the item still falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends plain text made of webUrl followed by the store link, through a chooser so the user
     * picks the target app.
     */
    private fun share() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "$webUrl , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        )
        startActivity(Intent.createChooser(sendIntent, "Share via"))
    }

    /**
     * Back first steps through the WebView's page history. Only when none is left does strBack
     * decide between finishing and restarting via sharedPreferences(). Returning true consumes the
     * key, so the default back handling never runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<WebView>(R.id.webView).canGoBack()) {
                findViewById<WebView>(R.id.webView).goBack()
            }else {
                if (strBack == "1") {
                    finish()
                }else{
                    sharedPreferences()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
