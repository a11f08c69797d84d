/*
 * Shows an equipment article in a WebView. It can be reached in two ways: an in-app intent that
 * carries the page URL, title and back flag as extras, or an ACTION_VIEW app link whose path names
 * the article and language. For an app link, those two values are sent to the API, which returns
 * the URL. Both paths end in openWebView, and the URL is kept in webUrl so share() can send it.
 * Back navigation first steps back through WebView history. After that it either finishes or
 * routes through sharedPreferences() to the dashboard or splash screen. Toolbar and footer buttons
 * also open social pages in their apps, falling back to the browser.
 */
package com.jalralia.agridoctor.activities.equip

import android.annotation.SuppressLint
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
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.models.EquipArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EquipArticleActivity : AppCompatActivity(){

    /**
     * Log tag used when the article request fails in openWebUrl.
     */
    val tagName = "EquipArticle"

    private var strEquipName = ""
    /**
     * A value of "1" makes the back key finish the activity once WebView history is used up; it
     * stays empty on the app-link path, so back routes through sharedPreferences() there.
     */
    private var strBack  = ""
    /**
     * Set either from the "strArticle" extra or from the API response, and read by share(); until
     * the API answers on the app-link path it is still empty.
     */
    private var webUrl = ""
    private var progressbar : ProgressBar? = null
    private var menuItem: MenuItem? = null
    /**
     * Assigned in init(), so init() must run before openWebView() or onKeyDown() touch it.
     */
    private lateinit var webView: WebView
    var toolbar: Toolbar? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored language is applied before setContentView, so whatever
        // AppUtils.languageSettings sets is in place when the layout is inflated.
        val sharedPreferences =
            getSharedPreferences(packageName, MODE_PRIVATE) // 0 - for private mode
        if (sharedPreferences.getBoolean("Language", false)) {
            // If "my_lang" is missing, getString returns null and toString() turns it into the
            // text "null", which is what gets passed on.
            val lang = (sharedPreferences.getString("my_lang", null)).toString()
            AppUtils.languageSettings(this, lang)
        }
        setContentView(R.layout.activity_equip_article)
        // init() assigns toolbar, so it has to come before setSupportActionBar; otherwise a null
        // toolbar would be installed.
        init()
        setSupportActionBar(toolbar)

        val action = intent.action
        val data = intent.data

        if (Intent.ACTION_VIEW == action && data != null) {

            // App link: path segments 5 and 6 carry the article id and language
            val parts = data.toString().split("/".toRegex()).toTypedArray()
            val idArticle = parts[5]
            val idLanguage = parts[6]

            toolbar!!.setNavigationIcon(R.drawable.ic_back)

            // On the app-link path, the up button hands off to the dashboard or splash screen via
            // sharedPreferences() instead of just finishing.
            toolbar!!.setNavigationOnClickListener {
                sharedPreferences()
            }
            openWebUrl(idArticle,idLanguage)

        } else {
            // All three extras are required; the !! throws NullPointerException if any one is
            // absent.
            webUrl = intent.getStringExtra("strArticle")!!
            strEquipName = intent.getStringExtra("strEquipName")!!
            strBack = intent.getStringExtra("strBack")!!
            title = strEquipName

            toolbar!!.setNavigationIcon(R.drawable.ic_back)

            toolbar!!.setNavigationOnClickListener {
                finish()
            }
            openWebView(webUrl)
        }

        val imgBtnFacebook = findViewById<View>(R.id.imgBtnFaceBook) as ImageButton

        imgBtnFacebook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val uri = Uri.parse("https://www.facebook.com/groups/000000000000000")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage("com.facebook.katana")
                        // Checks if facebook app to exists to handle intent if not, ope up web page
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/000000000000000")
                                )
                            )
                        }
            }
        })

        val imgBtnYoutube = findViewById<View>(R.id.imgBtnYoutube) as ImageButton
        imgBtnYoutube.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The exact text "English" selects the first channel; any other language value
                // gets the playlist URL.
                if (AppConstants.LANGUAGE.equals("English")) {
                    openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_EN")
                } else {
                    openYoutube("https://www.youtube.com/channel/EXAMPLE_CHANNEL_LOCAL/playlists?view_as=subscriber")
                }
            }
        })
        val imgBtnTwitter = findViewById<View>(R.id.imgBtnTwitter) as ImageButton
        imgBtnTwitter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val uri = Uri.parse("https://twitter.com/ExampleFarmApp?s=09")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.twitter.android")
                // Checks if Twitter app to exists to handle intent if not, ope up web page
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleFarmApp?s=09")
                        )
                    )
                }
            }
        })
        val imgBtnInsta = findViewById<View>(R.id.imgBtnInsta) as ImageButton
        imgBtnInsta.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val uri = Uri.parse("https://instagram.com/example_farm_app")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.instagram.android")
                // Checks if Instagram app to exists to handle intent if not, ope up web page
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_farm_app")
                        )
                    )
                }
            }
        })
        val imgBtnVisitAgriDoctor = findViewById<View>(R.id.imgBtnAgriDoctor) as ImageButton
        imgBtnVisitAgriDoctor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val uri = Uri.parse("https://farm-app.example/")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent);
            }
        })
    }
    /**
     * Tries the YouTube app first by pinning the package; if it is not installed, the same URL is
     * opened with whatever handles ACTION_VIEW.
     */
    private fun openYoutube(youtubeUrl: String) {
        val uri = Uri.parse(youtubeUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.youtube")
        // Checks if YouTube app to exists to handle intent if not, ope up web page
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse(youtubeUrl)
                )
            )
        }
    }
    /**
     * Routes the user out of the activity. A true "userDetails" flag restores USER_ID into
     * AppConstants and goes to DashBoardActivity; otherwise it goes to SplashScreenActivity. A
     * missing "userId" is stored as the text "null".
     */
    private fun sharedPreferences(){
        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        if (sharedPreferences.getBoolean("userDetails", false)) {
            AppConstants.USER_ID = (sharedPreferences.getString("userId", null)).toString()
            AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
        } else {
            AppUtils.finishClearStackNewIntent(this, SplashScreenActivity::class.java)
        }
    }

    private fun openWebUrl(strAns: String,strLanguage : String) {

        // Blocks touches while the request is in flight. The flag is cleared on every outcome:
        // response, network failure, or no connection.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        if (AppUtils.isOnline(this)) {

            Api.client.getEquipArticle(strAns,strLanguage)
                .enqueue(object : Callback<EquipArticleModel?> {
                    override fun onResponse(call: Call<EquipArticleModel?>, response: Response<EquipArticleModel?>) {
                        val articleModel: EquipArticleModel? = response.body()
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        // A null body or non-2xx status leaves the screen blank with no message.
                        if (response.body() != null && response.isSuccessful) {

                            val sucess: Boolean? = articleModel?.success
                            val message: String? = articleModel?.message

                            // Comparing with true also handles a null success field, which falls
                            // to the toast branch.
                            if (sucess == true) {
                                // The article URL arrives in the model's name field; the !! throws
                                // if it is null.
                                webUrl = articleModel?.name!!
                                openWebView(webUrl)
                            } else {
                                AppUtils.showToast(applicationContext, message!!)
                            }
                        }
                    }

                    override fun onFailure(call: Call<EquipArticleModel?>, t: Throwable) {
                        Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    }
                })

        }else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(applicationContext,"Please Check Your Internet Connection")
        }
    }
    private fun openWebView (webUrl : String){
        // Returning true from shouldOverrideUrlLoading keeps every tapped link inside this WebView
        // instead of handing it to a browser. The progress bar is shown when loading starts and
        // hidden in onPageFinished.
        webView.setWebViewClient (object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                progressbar!!.visibility = View.VISIBLE
                if (view != null) {
                    view.loadUrl(url!!)
                }
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressbar!!.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressbar!!.visibility = View.VISIBLE
            }
        })

        // JavaScript is turned on for the article pages, which is why onCreate suppresses the
        // SetJavaScriptEnabled lint warning.
        webView.settings.javaScriptEnabled = true;
        webView.settings.builtInZoomControls = false;
        webView.settings.displayZoomControls = false;
        webView.loadUrl(webUrl)
    }
    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.web_view)
        progressbar = findViewById(R.id.progress_bar)
    }

    /**
     * Inflates the share menu and keeps a reference to its item. Returning true makes the menu
     * visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_share, menu)
        menuItem = menu!!.findItem(R.id.action_share)
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        // Only the share item gets extra handling; every selection still goes to super afterwards.
        if (id == R.id.action_share) {
            share()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareBody = webUrl + " , Click here to download our App https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        val shareSubject = "Agri Doctor's Article"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    /**
     * The back key works in order: WebView history first, then finish when strBack is "1", and
     * otherwise the same routing as the app-link up button. Returning true consumes the key so the
     * default back handling does not also run. Other keys go to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else if(strBack == "1"){ finish() }
            else {
                sharedPreferences()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
