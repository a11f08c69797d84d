/*
 * Shows an agrochemical article in a WebView, opened either from an in-app launch that passes the
 * article URL in extras or from a view link whose path carries an article id and language. For
 * links, the article is fetched through Api.client while the window ignores touches, and the
 * returned name is then loaded as the page URL. Back navigation walks the WebView history first,
 * then either finishes or restarts at the dashboard or splash screen through sharedPreferences(),
 * depending on strBack and stored user details. Footer buttons open social pages, trying the
 * native app first and falling back to any handler of the URL. The share action sends webUrl as
 * plain text.
 */
package com.jalralia.agridoctor.activities.agrochemical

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
import com.jalralia.agridoctor.models.AgroChemicalArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgroChemicalArticleActivity : AppCompatActivity() {

    val tagName = "AgroChemicalArticle"
    var toolbar: Toolbar? = null
    private lateinit var webView: WebView
    private var strAgroChemicalName = ""
    /**
     * URL of the page being shown, set from the extra or from the API reply; share() reads it, so
     * sharing before either has happened sends text that starts with an empty URL.
     */
    private var webUrl = ""
    private var menuItem: MenuItem? = null
    private var progressbar: ProgressBar? = null
    /**
     * A value of "1" makes back finish this screen; link launches never set it, so back from a
     * linked article goes through sharedPreferences() instead.
     */
    private var strBack = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // to get User preferred language from Shared preferences
        val sh = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val isLanguage = sh.getBoolean("Language", false)
        // Language is applied only when the stored flag is true; a missing my_lang value becomes
        // the literal string "null" through toString().
        if (isLanguage) {
            val loc = sh.getString("my_lang", null).toString()
            AppUtils.languageSettings(this, loc)
        }
        setContentView(R.layout.activity_agro_chemical_article)

        // Assigns toolbar, webView and progressbar, so it has to run before setSupportActionBar
        // and before either load path touches these views.
        init()
        setSupportActionBar(toolbar)
        val intent = intent
        val action = intent.action
        val data = intent.data
        //open Agro chemical Article from link
        if (Intent.ACTION_VIEW == action && data != null) {
            val url = data.toString()
            val component = url.split("/").toTypedArray()
            val id = component[5]
            val lang = component[6]
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // Link launches route the toolbar back arrow through sharedPreferences(), unlike
            // in-app launches, which simply finish.
            toolbar!!.setNavigationOnClickListener { sharedPreferences() }
            openWebUrl(id, lang)
        } else {
            // All three extras are required here; the !! throws if any one is absent.
            webUrl = intent.getStringExtra("strArticle")!!
            strAgroChemicalName = intent.getStringExtra("strAgroChemicalName")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strAgroChemicalName
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener { finish() }
            openWebView(webUrl)
        }

        val btnFaceBook = findViewById<ImageButton>(R.id.imgBtnFaceBook)
        btnFaceBook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/groups/example-group")
                )
                // Restricting the intent to the Facebook app package throws
                // ActivityNotFoundException when that app is not installed, and the catch then
                // resends the same URL without a package so any handler can open it.
                intent.setPackage("com.facebook.katana")

                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/groups/example-group")
                        )
                    )
                }

            }
        })

        val btnYouTube = findViewById<ImageButton>(R.id.imgBtnYoutube)
        btnYouTube.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The channel URL is chosen by the global AppConstants.LANGUAGE value: exactly
                // "English" picks one channel, and every other value picks the playlists page of
                // the other.
                if (AppConstants.LANGUAGE == "English") {
                    openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_EN")
                } else {
                    openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_LOCAL/playlists?view_as=subscriber")
                }
            }
        })

        val btnTwitter = findViewById<ImageButton>(R.id.imgBtnTwitter)
        btnTwitter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val twitterIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleHandle?s=09"))
                twitterIntent.setPackage("com.twitter.android")

                try {
                    startActivity(twitterIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/ExampleHandle?s=09")
                        )
                    )
                }
            }
        })

        val btnInstagram = findViewById<ImageButton>(R.id.imgBtnInsta)
        btnInstagram.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val instagramIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_account"))
                instagramIntent.setPackage("com.instagram.android")

                try {
                    startActivity(instagramIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://instagram.com/example_account")
                        )
                    )
                }
            }
        })

        val btnAgriDoctor = findViewById<ImageButton>(R.id.imgBtnAgriDoctor)
        btnAgriDoctor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))
                startActivity(intent)
            }
        })
    }

    /**
     * Same app-first pattern as the Facebook button: the YouTube package is tried first, and on
     * ActivityNotFoundException the plain view intent is sent instead.
     */
    private fun openYoutube(youtubeUrl: String) {
        val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl))
        youtubeIntent.setPackage("com.google.android.youtube")

        try {
            startActivity(youtubeIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(youtubeUrl)
                )
            )
        }
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.web_view)
        progressbar = findViewById(R.id.progressbar)
    }

    /**
     * When stored user details exist, restores AppConstants.USER_ID and clears the task into
     * DashBoardActivity; otherwise clears it into SplashScreenActivity. A missing userId is stored
     * as the string "null".
     */
    private fun sharedPreferences(){
        val sh = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val userDetails = sh.getBoolean("userDetails", false)
        if(userDetails){
            AppConstants.USER_ID = sh.getString("userId", null).toString()
            AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
        }else{
            AppUtils.finishClearStackNewIntent(this, SplashScreenActivity::class.java)
        }
    }

    /**
     * Returning true makes the share menu visible; menuItem is kept as a reference to the share
     * entry.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        menuItem = menu.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    /**
     * Share is started for the share item, yet the result still comes from super, so the selection
     * is not reported as consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            share()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")
        // The text is the current webUrl followed by the store link, so the recipient gets both
        // the article and an install link.
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "$webUrl , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        )
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    // load respected URL from a link
    private fun openWebUrl(strAns: String, strLanguage: String) {
        // The window ignores all touches while the article request is in flight. The flag is
        // cleared when any response arrives and in onFailure.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        if (AppUtils.isOnline(this)) {
            val call = Api.client.getAgroChemicalArticle(strAns, strLanguage)
            call.enqueue(object : Callback<AgroChemicalArticleModel> {
                override fun onResponse(
                    call: Call<AgroChemicalArticleModel>,
                    response: Response<AgroChemicalArticleModel>
                ) {
                    // A null body or an unsuccessful response leaves the page blank with no toast;
                    // only a parsed body is checked further.
                    val model: AgroChemicalArticleModel? = response.body()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (response.body() != null) {
                        if (response.isSuccessful) {
                            val status = model?.success
                            val message = model?.message
                            // On success the model's name field is taken as the article URL and
                            // loaded; otherwise the server message is shown as a toast.
                            if (status == true) {
                                webUrl = model?.name!!
                                openWebView(webUrl)
                            } else {
                                AppUtils.showToast(applicationContext, message!!)
                            }
                        }
                    }

                }

                override fun onFailure(call: Call<AgroChemicalArticleModel>, t: Throwable) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                }
            })
        } else {
            // Offline, no request is made, so the touch block is lifted at once.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
        }
    }

    private fun openWebView(webUrl: String) {
        // A new client is installed on each call; it keeps every clicked link inside this WebView
        // and drives the progress bar.
        webView.setWebViewClient(object : WebViewClient() {
            // Returning true after loading the URL in the same view stops the WebView from handing
            // navigation to an external app; the spinner is shown right away for the new page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                progressbar!!.visibility = View.VISIBLE
                if (view != null) {
                    view.loadUrl(url!!)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the spinner that onPageStarted and shouldOverrideUrlLoading show, so it is
                // visible only while a page loads.
                progressbar!!.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressbar!!.visibility = View.VISIBLE
            }
        })

        // JavaScript is turned on for article pages, and zoom controls are disabled both as
        // gestures and as on-screen buttons.
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.loadUrl(webUrl)
    }

    // back button onClickListener
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only a back key press is handled and consumed here; WebView history is used up first,
        // and every other key goes to super.
        if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // In-app launches pass "1" and simply finish; any other value, including the empty
                // default of link launches, restarts the app flow.
                if (strBack == "1") {
                    finish()
                } else {
                    sharedPreferences()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
