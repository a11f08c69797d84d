/*
 * Binds each dashboard question to a card row in a RecyclerView, with the asker's profile, an
 * image pager, like, share and view counters, and tappable related-article hashtags. Taps update
 * the row's TextViews at once and report the new count to the server through countForItems, whose
 * replies only produce a toast or a log line. Opening an answer either fetches the article
 * straight away or first shows a full-screen answer dialog, and both routes end in
 * dashboardArticle. Each article or hashtag request blocks touches on the host activity's window
 * until the call finishes. Like state is written back into the shared model list, so a recycled
 * row shows the same state when it is bound again.
 */
package com.jalralia.agridoctor.adapters

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.devs.readmoreoption.ReadMoreOption
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.HomeDetailsViewActivity
import com.jalralia.agridoctor.activities.SingleQuestionActivity
import com.jalralia.agridoctor.activities.hashtags.HashTagArticleActivity
import com.jalralia.agridoctor.models.DashboardArticleModel
import com.jalralia.agridoctor.models.DashboardCountModel
import com.jalralia.agridoctor.models.DashboardModel
import com.jalralia.agridoctor.models.HashTagArticleModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants.Companion.LANGUAGE
import com.jalralia.agridoctor.utils.AppConstants.Companion.USER_ID
import com.jalralia.agridoctor.utils.AppUtils.Companion.isOnline
import com.jalralia.agridoctor.utils.AppUtils.Companion.languageSettings
import com.jalralia.agridoctor.utils.AppUtils.Companion.newBundleIntent
import com.jalralia.agridoctor.utils.AppUtils.Companion.showToast
import com.jalralia.agridoctor.utils.ViewPagerFixed
import com.viewpagerindicator.CirclePageIndicator
import com.volokh.danylo.hashtaghelper.HashTagHelper
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Arrays
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The adapter keeps the caller's list by reference and changes its items' like and likes fields in
 * place when the user taps. The context must be an Activity, because the window flags and
 * startActivity calls use it directly. The adapter is also the click listener for the hashtag
 * helper.
 */
class DashboardAdapter(private val dashboardModel: ArrayList<DashboardModel.Result>, private val context: Activity) : RecyclerView.Adapter<DashboardAdapter.ViewHolder>(), HashTagHelper.OnHashTagClickListener {
    /**
     * Rebuilt on every bind and shared by both Glide loads of that bind.
     */
    private var requestOptions: RequestOptions? = null
    val tagName = "DashboardAdapter"
    /**
     * Holds only the helper made by the latest bind. Each helper stays attached to the TextView it
     * was given.
     */
    private var mTextHashTagHelper: HashTagHelper? = null
    private var readMoreOption: ReadMoreOption? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_home, parent, false))
    }

    /**
     * Fills every widget from the model item at this position. It then replaces all click and page
     * listeners on the recycled holder, so no listener from an earlier item stays active.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = dashboardModel[position]

        // Both calls set the profile image as the placeholder and the error image, so a row with a
        // missing or failing URL still shows a picture.
        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_profile)
        requestOptions!!.error(R.drawable.img_profile)

        val url = result.profile_pic
        val cropIcon = result.icon
        // thumbnail(0.5f) first shows a half-resolution version of the same image while the full
        // one loads.
        Glide.with(context)
            .load(url)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.cirImgProfile!!)

        Glide.with(context)
            .load(cropIcon)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.imgCropIcon!!)

        holder.tvName!!.text = result.name

        // An empty district shows the state alone. Otherwise the row shows "district, state".
        if (result.district == "") {
            holder.tvAddress!!.setText(result.state)
        } else {
            holder.tvAddress!!.setText(result.district + ", " + result.state)
        }

        holder.tvPostedAgo!!.setText(result.date)
        holder.tvQuestion!!.setText(result.question)
        // Opens the single-question screen with this item's id, the current language, and "1" as
        // the strBack value.
        holder.tvQuestion!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val b = bundleOf(
                    "questionId" to result.id,
                    "language" to LANGUAGE,
                    "strBack" to "1"
                )
                newBundleIntent(context, SingleQuestionActivity::class.java, b)
            }

        })

        // Rows without images show the empty-state text and an empty pager, also when recycled.
        if (result.images.size == 0) {
            holder.noResultsFound!!.visibility = View.VISIBLE
            holder.viewPager!!.adapter = null
        } else {
            holder.noResultsFound!!.visibility = View.GONE

            //Set View PageIndicator
            holder.circlePageIndicator!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    currentItem = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            // Each row gets a fresh pager adapter built from the whole result and its id.
            holder.viewPager!!.adapter = ImagesArrayListAdapter(context, result, result.id)

            // This runs after the pager adapter is set, because the indicator reads the pager's
            // adapter when it is attached.
            holder.circlePageIndicator?.setViewPager(holder.viewPager)
            val density = context.resources.displayMetrics.density
            // The radius is 4dp converted to pixels. For example, a density of 2.0 gives an 8px
            // radius.
            holder.circlePageIndicator?.setRadius(4 * density)

            // This is a single companion value, so each bind that has images overwrites it with
            // that row's image count.
            NUM_PAGES = result.images.size
            Log.e("#pagesCount", "==>" + NUM_PAGES)
        }

        var LikeCount = result.likes
        val total_share = result.total_share_count
        val total_share_str = total_share.toString()
        val view_count = result.views
        holder.tvLikesCount!!.text = LikeCount
        holder.tvTotalSharesCount!!.text = total_share_str
        holder.tvViewsCount!!.text = view_count
        // Exactly one of the two like buttons is visible. The filled one shows only when the
        // model's like field equals "Liked".
        if(result.like=="Liked"){
            holder.imgBtnLike!!.visibility = View.GONE
            holder.imgBtnLiked!!.visibility = View.VISIBLE
        }else{
            holder.imgBtnLike!!.visibility = View.VISIBLE
            holder.imgBtnLiked!!.visibility = View.GONE
        }
        // The new count comes from the TextView, not the model. For example, "12" becomes "13",
        // the model is set to like="Liked" and likes="13", and "13" is sent with type "likes". The
        // TextView text must be a plain integer, or toInt throws.
        holder.imgBtnLike!!.setOnClickListener {
            holder.imgBtnLiked!!.visibility = View.VISIBLE
            holder.imgBtnLike!!.visibility = View.GONE
            var LikeCountForImgLike = holder.tvLikesCount!!.text.toString().toInt()
            holder.tvLikesCount!!.text = (LikeCountForImgLike + 1).toString()
            val items_count = (LikeCountForImgLike + 1).toString()
            // Kept in the model too, so the row shows the same when it is bound again.
            result.like = "Liked"
            result.likes = items_count
            countForItems(result.id, items_count, "likes")
        }
        // Unliking lowers the count but never goes below zero. For example, "5" becomes "4", while
        // "0" stays "0". Either way the model's like is cleared and the shown count is reported to
        // the server.
        holder.imgBtnLiked!!.setOnClickListener {
            holder.imgBtnLiked!!.visibility = View.GONE
            holder.imgBtnLike!!.visibility = View.VISIBLE
            var LikeCountForImgLiked = holder.tvLikesCount!!.text.toString().toInt()
            if (LikeCountForImgLiked > 0) {
                LikeCountForImgLiked = LikeCountForImgLiked - 1
                holder.tvLikesCount!!.text = (LikeCountForImgLiked).toString()

            } else {
                holder.tvLikesCount!!.text = (LikeCountForImgLiked).toString()
            }
            val items_count = (LikeCountForImgLiked).toString()
            result.like = ""
            result.likes = items_count
            countForItems(result.id, items_count, "likes")
        }

        // questionview is the text placed in every share intent. answer is the key used to fetch
        // the article.
        val strQuestionView = result.questionview
        val strAns = result.answer
        // Each share button passes the shown total plus one. The share method writes that value to
        // the TextView only if the share actually starts.
        holder.imgBtnFb!!.setOnClickListener {
            var totalSharesCountForFb = holder.tvTotalSharesCount!!.text.toString().toInt()
            val share_type = "fb_share"
            shareFacebookArticle(result.id, strQuestionView, share_type, totalSharesCountForFb + 1, holder.tvTotalSharesCount!!)

        }
        holder.imgBtnWhatsApp!!.setOnClickListener {
            var totalSharesCountForWhatsApp = holder.tvTotalSharesCount!!.text.toString().toInt()
            val share_type = "whatsapp_share"
            shareWhatsAppArticle(result.id, strQuestionView, share_type, totalSharesCountForWhatsApp + 1, holder.tvTotalSharesCount!!)
        }
        holder.imgBtnShare!!.setOnClickListener {
            var totalSharesCountForCommon = holder.tvTotalSharesCount!!.text.toString().toInt()
            val share_type = "common_share"
            shareCommonArticle(result.id, strQuestionView, share_type, totalSharesCountForCommon + 1, holder.tvTotalSharesCount!!)
        }
        val answer_desc = result.answer_desc

        // Each tap adds one to the shown view count and reports it, for example "40" becomes "41".
        // The model's views field is not changed.
        holder.btnViewAns!!.setOnClickListener {
            val viewCount = 1
            val view_count = (holder.tvViewsCount!!.text.toString().toInt() + viewCount).toString()
            holder.tvViewsCount!!.text = view_count
            countForItems(result.id, view_count, "views")
            // With no answer description, the tap goes straight to the article fetch. Otherwise
            // the dialog shows the description first and offers the article from there.
            if (answer_desc == "") {
                dashboardArticle(strAns)
            } else {
                openAnsDialog(answer_desc, strAns)
            }
        }

        // The LinearLayout is hidden when the list is empty and shown again otherwise, so recycled
        // rows never keep another item's tags.
        if (result.related_articles.size == 0) {
            holder.llRelatedArticles!!.visibility = View.GONE
        } else {
            val relatedArticles = result.related_articles
            holder.llRelatedArticles!!.visibility = View.VISIBLE
            // The list's string form is wrapped in one more array and printed. Then every bracket
            // is removed, for example [a, b] becomes "[[a, b]]" and then "a, b". Brackets inside
            // article names are removed as well.
            holder.tvRelatedArticles!!.text = Arrays.toString(arrayOf(relatedArticles.toString())).replace("[", "").replace("]", "")
            // The helper colours tags in colorPrimary, lets '_' and '$' count as part of a tag,
            // and sends taps to onHashTagClicked.
            mTextHashTagHelper = HashTagHelper.Creator.create(context.resources.getColor(R.color.colorPrimary), this, '_', '$')
            mTextHashTagHelper!!.handle(holder.tvRelatedArticles)
        }
    }

    /**
     * Shares the question text plus a store link through the system chooser, then bumps and
     * reports the common share count.
     */
    private fun shareCommonArticle(
        strQuestionId: String,
        strQuestionView: String,
        strShareType: String,
        count: Int,
        tvTotalSharesCount: TextView
    ) {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, "Agri Doctor's Article")
        i.putExtra(
            Intent.EXTRA_TEXT,
            strQuestionView + " , " + "Click here to download our App " + "https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"
        )
        context.startActivity(Intent.createChooser(i, "Share via"))

        // The count goes up as soon as the chooser starts, whether or not the user finishes
        // sharing.
        tvTotalSharesCount.text = count.toString()
        val count_str = count.toString()
        countForItems(strQuestionId, count_str, strShareType)

    }

    /**
     * Sends the question text straight to the WhatsApp package. The count is raised and reported
     * only when that package is installed; otherwise a toast appears and nothing else changes.
     */
    private fun shareWhatsAppArticle(
        strQuestionId: String,
        strQuestionView: String,
        strShareType: String,
        count: Int,
        tvWhatsAppCount: TextView
    ) {
        // Any share type other than "whatsapp_share" makes this method do nothing.
        if (strShareType == "whatsapp_share") {
            val b = appInstalledOrNot("com.whatsapp")
            if (b) {
                tvWhatsAppCount.text = count.toString()
                val count_str = count.toString()
                val whatsAppIntent = Intent(Intent.ACTION_SEND)
                whatsAppIntent.putExtra(
                    Intent.EXTRA_TEXT, strQuestionView
                )
                whatsAppIntent.type = "text/plain"
                whatsAppIntent.setPackage("com.whatsapp")
                context.startActivity(whatsAppIntent)

                countForItems(strQuestionId, count_str, strShareType)
            } else {
                showToast(context.applicationContext, "App is not currently installed on your phone")
            }
        }

    }

    /**
     * Works like the WhatsApp path but targets the Facebook package, with the same rules for when
     * the count is raised.
     */
    private fun shareFacebookArticle(
        strQuestionId: String,
        strQuestionView: String,
        strShareType: String,
        totalShareCountForFb: Int,
        tvFbCount: TextView
    ) {
        val b = appInstalledOrNot("com.facebook.katana")
        if (b) {
            tvFbCount.text = totalShareCountForFb.toString()
            val totalShareCountForFb_str = totalShareCountForFb.toString()
            val facebookIntent = Intent(Intent.ACTION_SEND)
            facebookIntent.putExtra(
                Intent.EXTRA_TEXT, strQuestionView
            )
            facebookIntent.type = "text/plain"
            facebookIntent.setPackage("com.facebook.katana")
            context.startActivity(facebookIntent)
            countForItems(strQuestionId, totalShareCountForFb_str, strShareType)
        } else {
            showToast(context.applicationContext, "App is not currently installed on your phone")
        }

    }

    /**
     * Returns true when the package manager can resolve the given package name.
     * NameNotFoundException is the only outcome treated as not installed.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = context.packageManager
        var app_installed: Boolean
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }

        return app_installed
    }

    /**
     * Fetches the article for an answer key and, when the server reports success, passes its name,
     * the key, the language and the back flag to HomeDetailsViewActivity. Any other reply shows
     * the server message or does nothing.
     */
    private fun dashboardArticle(strAns: String) {
        // Blocks touches on the whole activity window until the request returns. Every callback
        // branch clears the flag again.
        context.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        Api.client.getDashboardArticle(strAns, LANGUAGE)
            .enqueue(object : Callback<DashboardArticleModel> {
                override fun onFailure(call: Call<DashboardArticleModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    context.window.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )

                }

                override fun onResponse(call: Call<DashboardArticleModel>, response: Response<DashboardArticleModel>) {
                    val resp = response.body()
                    // A null body or a non-2xx status only clears the touch block, without a
                    // message.
                    if (response.body() != null && response.isSuccessful) {

                        context.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )

                        val receivedSuccess = resp!!.success
                        val receivedMessage = resp.message

                        // Any value other than true, including null, counts as failure and shows
                        // the server's message.
                        if (receivedSuccess == true) {

                            val b = bundleOf(
                                "strArticle" to resp.name,
                                "strArticleName" to strAns,
                                "language" to LANGUAGE,
                                "strBack" to "1"
                            )
                            newBundleIntent(context, HomeDetailsViewActivity::class.java, b)

                        } else {
                            showToast(context.applicationContext, receivedMessage)
                        }

                    } else {
                        context.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                    }
                }

            })
    }


    /**
     * One row for each item in the shared list. Items are never added or removed here.
     */
    override fun getItemCount(): Int {
        return dashboardModel.size
    }

    /**
     * Looks up every row view once per holder. The bind code assumes each id exists in
     * list_item_home, because every use goes through !!.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var noResultsFound = itemView.findViewById<TextView>(R.id.noResultsFound)
        var cirImgProfile = itemView.findViewById<CircleImageView>(R.id.cir_img_profile)
        var tvName = itemView.findViewById<TextView>(R.id.tv_name)
        var tvAddress = itemView.findViewById<TextView>(R.id.tv_address)
        var tvPostedAgo = itemView.findViewById<TextView>(R.id.tv_posted_ago)
        var imgCropIcon = itemView.findViewById<ImageView>(R.id.img_crop_icon)
        var tvQuestion = itemView.findViewById<TextView>(R.id.tv_question)
        var viewPager = itemView.findViewById<ViewPagerFixed>(R.id.view_pager)
        var circlePageIndicator = itemView.findViewById<CirclePageIndicator>(R.id.CirclePageIndicator)

        var tvLikesCount = itemView.findViewById<TextView>(R.id.tv_likes_count)
        var tvFbCount = itemView.findViewById<TextView>(R.id.tv_fb_count)
        var tvWhatsAppCount = itemView.findViewById<TextView>(R.id.tv_whats_app_count)
        var tvViewsCount = itemView.findViewById<TextView>(R.id.tv_views_count)

        var tvTotalSharesCount = itemView.findViewById<TextView>(R.id.tv_total_shares_count)


        var imgBtnLike = itemView.findViewById<ImageButton>(R.id.img_btn_like)
        var imgBtnLiked = itemView.findViewById<ImageButton>(R.id.img_btn_liked)
        var imgBtnFb = itemView.findViewById<ImageButton>(R.id.img_btn_fb)
        var imgBtnWhatsApp = itemView.findViewById<ImageButton>(R.id.img_btn_whats_app)
        var imgBtnView = itemView.findViewById<ImageButton>(R.id.img_btn_view)
        var imgBtnShare = itemView.findViewById<ImageButton>(R.id.img_btn_share)

        var btnViewAns = itemView.findViewById<Button>(R.id.btn_view_ans)
        var tvRelatedArticles = itemView.findViewById<TextView>(R.id.tv_related_articles)
        var llRelatedArticles = itemView.findViewById<LinearLayout>(R.id.ll_related_articles)


    }

    /**
     * Shows the answer description in a full-screen, title-less dialog that has a transparent
     * window background. From there the user can open the article or cancel.
     */
    private fun openAnsDialog(strAnsDesc: String, strAns: String) {
        val dialog = Dialog(context, android.R.style.Theme_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // The saved language is applied only when the "Language" flag is true. This runs before
        // setContentView inflates the dialog layout.
        val isChanged = prefs.getBoolean("Language", false)
        if (isChanged) {
            val languagePrefs = prefs.getString("my_lang", null)
            Log.e("Language", languagePrefs.toString())
            languageSettings(context, languagePrefs.toString())
        }
        dialog.setContentView(R.layout.dialog_ans)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tv_your_ans = dialog.findViewById(R.id.tv_your_ans) as TextView
        tv_your_ans.text = strAnsDesc

        val btn_view_article = dialog.findViewById(R.id.btn_view_article) as Button
        // Starts the article fetch and closes the dialog, so the touch block then covers only the
        // activity.
        btn_view_article.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dashboardArticle(strAns)
                dialog.dismiss()

            }

        })
        val btn_cancel = dialog.findViewById(R.id.btn_cancel) as Button
        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Reports one counter event for a question, using the global USER_ID and LANGUAGE. strQuantity
     * is not part of the request. A network failure is only logged, and the count already shown
     * stays as it is.
     */
    private fun countForItems(strQuestionId: String, strQuantity: String, strCountType: String) {
        Api.client.getDashboardCount(strQuestionId, USER_ID, strCountType, LANGUAGE)
            .enqueue(object : Callback<DashboardCountModel> {
                override fun onFailure(call: Call<DashboardCountModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))

                }

                override fun onResponse(call: Call<DashboardCountModel>, response: Response<DashboardCountModel>) {
                    val resp = response.body()
                    if (response.body() != null && response.isSuccessful) {

                        val receivedSuccess = resp!!.success
                        val receivedMessage = resp.message
                        val receivedCountName = resp.count_name
                        if (receivedSuccess == true) {
                            // A successful "likes" reply is shown as a toast. Other successful
                            // counters are only logged, and any unsuccessful reply is toasted.
                            if (receivedCountName != "likes") {
                                Log.e(tagName, receivedMessage)
                            } else {
                                showToast(context.applicationContext, receivedMessage)
                            }
                        } else {
                            showToast(context.applicationContext, receivedMessage)
                        }

                    }
                }

            })
    }

    /**
     * Called by the hashtag helper with the tapped tag, which is then looked up as an article in
     * the current language.
     */
    override fun onHashTagClicked(hashTag: String?) {
        Log.v(tagName, "onHashTagClicked [$hashTag]");
        getArticle(hashTag, LANGUAGE)

    }

    /**
     * Looks up an article by hashtag and, on success, passes its name and the tag to
     * HashTagArticleActivity. The window stays untouchable from the start of the call until a
     * callback or the offline branch clears it.
     */
    private fun getArticle(strArticle: String?, strLanguage: String) {
        context.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // When offline, no request is made. The touch block is lifted at once and a connection
        // toast is shown.
        if (isOnline(context)) {
            Api.client.getHashTagArticle(strArticle!!, strLanguage)
                .enqueue(object : Callback<HashTagArticleModel> {
                    override fun onFailure(call: Call<HashTagArticleModel>, t: Throwable) {
                        context.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))

                    }

                    override fun onResponse(call: Call<HashTagArticleModel>, response: Response<HashTagArticleModel>) {
                        val resp = response.body()
                        if (response.body() != null && response.isSuccessful) {
                            context.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            val receivedSuccess = resp?.success
                            val receivedMessage = resp?.message

                            // Any value other than true shows the server's message. A null message
                            // would throw at the !!.
                            if (receivedSuccess == true) {
                                val b = bundleOf(
                                    "strArticle" to resp?.name,
                                    "strHashTagName" to strArticle,
                                    "strBack" to "1"
                                )
                                newBundleIntent(context, HashTagArticleActivity::class.java, b)
                            } else {
                                showToast(context.applicationContext, receivedMessage!!)
                            }

                        } else {
                            context.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                        }
                    }

                })
        } else {
            context.window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            showToast(context.applicationContext, "Please Check Your Internet Connection")
        }
    }


    /**
     * Shared by all adapter instances and rows, so the last bind or page change wins.
     */
    companion object {
        private var NUM_PAGES = 0
        var currentItem = 0
    }

}
