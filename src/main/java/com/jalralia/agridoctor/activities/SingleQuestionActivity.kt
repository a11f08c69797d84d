/*
 * Shows one question fetched from the server by id and language, taken either from the last two
 * path segments of a deep link or from intent extras. getQuestion fills the author, address, crop
 * icon, image pager and counters from the first result, then arms the view-answer button. That
 * button bumps the view count, reports it, and either opens the article at once or first shows the
 * answer dialog. Back navigation, both the system key and the deep-link toolbar arrow, goes
 * through sharedPreferences(strBack), which picks between finishing, the dashboard and the splash
 * screen.
 */
package com.jalralia.agridoctor.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.SingleImagesArrayListAdapter
import com.jalralia.agridoctor.models.DashboardArticleModel
import com.jalralia.agridoctor.models.DashboardCountModel
import com.jalralia.agridoctor.models.SingleQuestionModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.ViewPagerFixed
import com.viewpagerindicator.CirclePageIndicator
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SingleQuestionActivity : AppCompatActivity() {


    /**
     * Index of the image page last selected, updated by the page indicator's listener.
     */
    private var currentItem = 0
    private var NUM_PAGES = 0

    var strQuestionId: String? = ""
    var strLanguage: String? = ""
    /**
     * Stays "" on a deep link because extras are not read there, so back then never takes the
     * plain finish route.
     */
    var strBack: String? = ""
    var toolbar: Toolbar? = null

    /**
     * Rebuilt on each successful question response; placeholder and error both fall back to the
     * default profile drawable.
     */
    private var requestOptions: RequestOptions? = null

    /**
     * Log tag for the view-count and article callbacks.
     */
    val tagName = "SingleQuestion"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_question)
        init()
        // Runs after init, so the toolbar has already been looked up; the later toolbar!! calls
        // need the layout to contain R.id.toolbar.
        setSupportActionBar(toolbar)

        //Checking deep link request
        val appLinkIntent: Intent = intent
        val appLinkAction: String? = appLinkIntent.action
        val appLinkData: Uri? = appLinkIntent.data
        // A VIEW action carrying a URI is treated as a deep link; any other launch must supply
        // questionId and language extras.
        if (Intent.ACTION_VIEW == appLinkAction && appLinkData != null) {
            //If it is a deep link request.

            //get words from url
            val strUrl = appLinkData.toString()
            // Splitting on "/" keeps the empty piece between the scheme's two slashes: the scheme
            // is index 0 and the host index 2. Indices 5 and 6 are therefore the third and fourth
            // path segments. The URL needs at least seven pieces or the indexing fails.
            val words = strUrl.split("/".toRegex()).toTypedArray()
            val strFirst = words[5]
            val strSecond = words[6]

            toolbar!!.setNavigationIcon(R.drawable.ic_back)

            // On a deep link the arrow routes like the back key, so a logged-in user lands on the
            // dashboard instead of leaving the app.
            toolbar!!.setNavigationOnClickListener(object: View.OnClickListener {
                 override fun onClick(v: View?) {
                    sharedPreferences(strBack)
                }
            })
            getQuestion(strFirst, strSecond)
        } else {
            //If it is not a deep link request

            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // Normal launches return to the caller with a plain finish.
            toolbar!!.setNavigationOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })
            // getQuestion applies !! to both id and language, so a missing extra stops the load
            // before any request is sent.
            strQuestionId = intent.getStringExtra("questionId")
            strLanguage = intent.getStringExtra("language")
            strBack = intent.getStringExtra("strBack")
            getQuestion(strQuestionId, strLanguage)
        }
    }

    /**
     * Decides where back leads. If the "userDetails" flag is unset, the splash screen opens on a
     * cleared stack. If it is set and strBack is "1", the activity just finishes. Any other
     * strBack, including null or "", restores USER_ID from preferences and restarts the dashboard
     * on a cleared stack.
     */
    private fun sharedPreferences(strBack: String?) {
        val sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        if (sharedPreferences.getBoolean("userDetails", false)) {
            if(strBack != "1") {
                val userId: String? = sharedPreferences.getString("userId", null)
                AppConstants.USER_ID = userId.toString()
                AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
            }
            else
                finish()
        } else {
            AppUtils.finishClearStackNewIntent(this, SplashScreenActivity::class.java)
        }
    }


    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }


    /**
     * Shows the spinner and enqueues the request; the callback fills every view from results[0]
     * and hides the spinner on both reply and failure.
     */
    private fun getQuestion(strQuestionId: String?, strLanguage: String?) {
        findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
        val apiInterface = Api.client
        apiInterface.getSingleQuestion(strQuestionId!!, strLanguage!!)
            .enqueue(object : Callback<SingleQuestionModel> {
                override fun onResponse(
                    call: Call<SingleQuestionModel>,
                    response: Response<SingleQuestionModel>
                ) {
                    val questionModel = response.body()
                    // Views are filled only when the body is non-null, the call succeeded and
                    // status is true. A false status shows a toast, and every other case just
                    // hides the spinner.
                    if (response.body() != null) {
                        if (response.isSuccessful) {
                            if (questionModel?.status == true) {

                                requestOptions = RequestOptions()
                                requestOptions!!.placeholder(R.drawable.img_profile)
                                requestOptions!!.error(R.drawable.img_profile)

                                // Only the first result is used, so the list must hold at least
                                // one entry.
                                val profilePic = questionModel.results[0].profile_pic

                                // An empty URL loads the bundled profile drawable instead of
                                // asking Glide for "".
                                if (profilePic == "") {
                                    Glide.with(this@SingleQuestionActivity)
                                        .load(R.drawable.img_profile)
                                        .thumbnail(0.5f)
                                        .apply(requestOptions!!).into(findViewById<CircleImageView>(R.id.cir_img_profile)!!)
                                } else {
                                    Glide.with(this@SingleQuestionActivity)
                                        .load(profilePic)
                                        .thumbnail(0.5f)
                                        .apply(requestOptions!!).into(findViewById<CircleImageView>(R.id.cir_img_profile)!!)
                                }
                                findViewById<TextView>(R.id.tv_name)!!.text = questionModel.results[0].name

                                // With an empty district the address is the state alone; with
                                // state "A" and district "B" it reads "A,B".
                                if (questionModel.results[0].district == "") {
                                    findViewById<TextView>(R.id.tv_address)!!.text = questionModel.results[0].state
                                } else {
                                    findViewById<TextView>(R.id.tv_address)!!.text = questionModel.results[0].state + "," + questionModel.results[0].district
                                }

                                findViewById<TextView>(R.id.tv_posted_ago)!!.text = questionModel.results[0].date

                                val imgLogo = questionModel.results[0].icon

                                // An empty icon URL falls back to the bundled logo.
                                if (imgLogo == "") {
                                    Glide.with(this@SingleQuestionActivity)
                                        .load(R.drawable.img_logo).into(findViewById<ImageView>(R.id.img_crop_icon)!!)
                                } else {
                                    Glide.with(this@SingleQuestionActivity)
                                        .load(imgLogo).into(findViewById<ImageView>(R.id.img_crop_icon)!!)
                                }

                                // With zero images the "no results" label is shown and the pager
                                // gets no adapter.
                                if(questionModel.results[0].images.size == 0) {
                                    findViewById<TextView>(R.id.no_results_found)!!.visibility = View.VISIBLE
                                }
                                    else {
                                    findViewById<TextView>(R.id.no_results_found)!!.visibility = View.GONE
                                    val circlePageIndicator: CirclePageIndicator = findViewById(R.id.circle_page_indicator)!!
                                        // The listener goes on the indicator because setViewPager
                                        // makes the indicator the pager's listener, and it passes
                                        // page events on.
                                        circlePageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                                override fun onPageScrollStateChanged(pos: Int) {}
                                                override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {}
                                                override fun onPageSelected(pos: Int) {
                                                    currentItem = pos
                                                }
                                            })
                                findViewById<ViewPagerFixed>(R.id.viewPager)!!.adapter = SingleImagesArrayListAdapter(
                                    this@SingleQuestionActivity,
                                    questionModel.results[0], questionModel.results[0].id
                                )
                                // Called after the adapter is set, because the indicator reads the
                                // pager's adapter when it is attached.
                                findViewById<CirclePageIndicator>(R.id.circle_page_indicator)?.setViewPager(findViewById<ViewPagerFixed>(R.id.viewPager))
                                val density: Float = resources.displayMetrics.density
                                // Converts 4 dp to pixels: at density 2.0 the dot radius is 8 px.
                                findViewById<CirclePageIndicator>(R.id.circle_page_indicator)?.setRadius(4 * density)
                                NUM_PAGES = questionModel.results[0].images.size
                                Log.e("#pagesCount", "==>$NUM_PAGES")
                                }
                                findViewById<TextView>(R.id.tv_question)!!.text = questionModel.results[0].question
                                findViewById<TextView>(R.id.tv_likes_count)!!.text = questionModel.results[0].likes
                                findViewById<TextView>(R.id.tv_views_count)!!.text = questionModel.results[0].views
                                findViewById<TextView>(R.id.tv_total_shares_count)!!.text = questionModel.results[0].total_share_count.toString()

                                // These values are captured now for the click handler below, which
                                // runs after this callback returns.
                                val strArticle = questionModel.results[0].answer_desc
                                val strAns = questionModel.results[0].answer
                                val strSelectedLanguage = questionModel.results[0].language

                                findViewById<Button>(R.id.btn_view_ans).setOnClickListener {
                                    // The views text must parse as an Int. The view is
                                    // counted on screen and reported to the server, as the feed
                                    // and My Questions do.
                                    var plus: Int = findViewById<TextView>(R.id.tv_views_count)!!.text.toString().toInt()
                                    // The screen count rises at once and does not wait for the
                                    // server.
                                    plus += 1
                                    findViewById<TextView>(R.id.tv_views_count)!!.text = plus.toString()
                                    var strPlus = plus.toString()
                                    // The report's reply is only logged, and a failed call does
                                    // not undo the increment shown on screen.
                                    Api.client.getDashboardCount(questionModel.results[0].id, AppConstants.USER_ID, "views", AppConstants.LANGUAGE)
                                        .enqueue(object : Callback<DashboardCountModel> {
                                            override fun onResponse(call: Call<DashboardCountModel>, response: Response<DashboardCountModel>) {
                                                Log.e(tagName, response.body()?.message ?: response.message())
                                            }

                                            override fun onFailure(call: Call<DashboardCountModel>, t: Throwable) {
                                                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                                            }
                                        })
                                    // With no answer description there is nothing for the dialog
                                    // to show, so the article request starts directly.
                                    if (strArticle == "")
                                        dashboardArticle(strAns, strSelectedLanguage)
                                    else
                                        openAnsDialog(strArticle, strAns, strSelectedLanguage)
                                }
                            } else {
                                AppUtils.showToast(applicationContext, resources.getString(R.string.hint_upload_photo))
                            }
                        }
                    }
                    // Runs for every reply, including null or failed bodies, so the spinner never
                    // stays up after a response.
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                }

                // On failure the views keep their layout defaults and the button stays unarmed.
                override fun onFailure(call: Call<SingleQuestionModel>, t: Throwable) {
                    Log.d("MyProfileActivity", "Response ==> " + Log.getStackTraceString(t))
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                }
            })
    }

    /**
     * Touches on the whole window are blocked while the article request is pending. The flag is
     * cleared when any reply arrives and in onFailure.
     */
    fun dashboardArticle(strAns: String, strSelectedLanguage: String) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        Api.client.getDashboardArticle(strAns, strSelectedLanguage).enqueue(object : Callback<DashboardArticleModel> {
                override fun onResponse(
                    call: Call<DashboardArticleModel>,
                    response: Response<DashboardArticleModel>
                ) {
                    val dashboardArticleModel = response.body()
                    // Cleared before any body check, so a null or unsuccessful reply still
                    // restores touch.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (response.body() != null) {
                        if (response.isSuccessful) {
                            val success: Boolean = dashboardArticleModel!!.success
                            val message: String = dashboardArticleModel.message
                            if (success) {
                                // "strBack" "1" is the value that, in this activity, makes back
                                // finish instead of restarting the dashboard.
                                val bundle = bundleOf(
                                    "strArticle" to dashboardArticleModel.name,
                                    "strArticleName" to strAns,
                                    "language" to AppConstants.LANGUAGE,
                                    "strBack" to "1")
                                AppUtils.newBundleIntent(this@SingleQuestionActivity, HomeDetailsViewActivity::class.java, bundle)
                            } else {
                                // A reply with success false shows the server's message and opens
                                // nothing.
                                AppUtils.showToast(applicationContext, message)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<DashboardArticleModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }

    fun openAnsDialog(strAnsDesc: String, strAns: String, strSelectedLanguage: String) {
        // Uses a full-screen light theme with the title bar removed.
        val dialog: Dialog = Dialog(this, android.R.style.Theme_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The saved language is applied only when the "Language" flag is set, and before the
        // dialog layout is inflated.
        if (sharedPreferences.getBoolean("Language", false)) {
            val strMyLanguage = sharedPreferences.getString("my_lang", null).toString()
            Log.e("Language", strMyLanguage)
            AppUtils.languageSettings(this@SingleQuestionActivity, strMyLanguage)
        }

        dialog.setContentView(R.layout.dialog_ans)

        val dialogWindow = dialog.window
        // The transparent window background leaves only the layout's own background visible.
        dialogWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<TextView>(R.id.tv_your_ans).text = strAnsDesc

        dialog.findViewById<Button>(R.id.btn_view_article).setOnClickListener(View.OnClickListener {
            // The request starts before dismissal; touch blocking applies to the activity window,
            // not to this dialog.
            dashboardArticle(strAns, strSelectedLanguage)
            dialog.dismiss()
        })
        dialog.findViewById<Button>(R.id.btn_cancel).setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })

        dialog.show()
    }

    /**
     * Back always goes through the routing above. In a normal launch without a "strBack" extra,
     * strBack is null, so a logged-in user is sent to the dashboard rather than back to the
     * caller.
     */
    override fun onBackPressed() {
        sharedPreferences(strBack)
    }
}
