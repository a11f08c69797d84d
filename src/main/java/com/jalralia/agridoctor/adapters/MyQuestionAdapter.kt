/*
 * Binds each question of a MyQuestionModel into a RecyclerView row. Each row shows the poster's
 * picture and crop icon through Glide, the location, date and question text with a read-more
 * toggle, a rejection notice, a pager of attached images, four counters, and the status in its own
 * colour. Row buttons change the visible counters at once, and like taps also store the new state
 * in the model's result. Each change is then reported through countForItems, which never waits for
 * the reply and never rolls anything back. The view-answer button either shows the answer in a
 * dialog or goes straight to dashboardArticle, and sharing runs only when appInstalledOrNot finds
 * the target package.
 */
package com.jalralia.agridoctor.adapters

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import com.jalralia.agridoctor.activities.MyQuestionActivity
import com.jalralia.agridoctor.models.DashboardArticleModel
import com.jalralia.agridoctor.models.DashboardCountModel
import com.jalralia.agridoctor.models.MyQuestionModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.ViewPagerFixed
import com.viewpagerindicator.CirclePageIndicator

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback

/**
 * The activity serves as the Glide lifecycle owner and as the context for dialogs, intents,
 * colours and package lookups; the model's results list fixes how many rows there are and in what
 * order.
 */
class MyQuestionAdapter(private val myQuestionActivity: MyQuestionActivity, private val myQuestionModel: MyQuestionModel) : RecyclerView.Adapter<MyQuestionAdapter.ViewHolder>() {
    /**
     * Rebuilt on every bind, so the field only carries that bind's options into its two Glide
     * calls.
     */
    private lateinit var requestOptions: RequestOptions
    /**
     * Replaced on every bind, so it always holds the builder made for the row bound last.
     */
    private lateinit var readMoreOption: ReadMoreOption
    val tagName = "DashboardAdapter"

    /**
     * Shared by every adapter instance and every row. currentItem takes the page last selected in
     * any row's pager, and NUM_PAGES takes the image count of whichever row with images was bound
     * most recently.
     */
    companion object {
        internal var currentItem = 0
        private var NUM_PAGES = 0
    }
    /**
     * attachToRoot is false because RecyclerView adds the row view itself; passing parent still
     * lets the layout's own layout params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_my_question, parent,false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // position indexes results directly; getItemCount reports the size of the same list, so
        // the two stay in step.
        val result = myQuestionModel.results[position]
        requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.img_profile)
        requestOptions.error(R.drawable.img_profile)
        val strUserProfile = result.profile_pic
        val strUserCropIcon = result.icon

        // Profile Details
        Glide.with(myQuestionActivity)
            .load(strUserProfile)
            .thumbnail(0.5f)
            .apply(requestOptions)
            .into(holder.cirImgProfile)
        Glide.with(myQuestionActivity)
            .load(strUserCropIcon)
            .thumbnail(0.5f)
            .apply(requestOptions)
            .into(holder.imgCropIcon)
        holder.tvName.text = result.name
        // Only an exactly empty district drops the comma. For example, district X with state Y
        // gives "X, Y", while an empty district gives just "Y".
        if(result.district == "") {
            holder.tvAddress.text = result.state
        } else {
            holder.tvAddress.text = result.district + ", " + result.state
        }
        holder.tvPostedAgo.text = result.date
        holder.tvQuestion.text = result.question
        readMoreOption = ReadMoreOption.Builder(myQuestionActivity)
            .textLength(1, 1)
            .moreLabel("More")
            .lessLabel("..Less")
            .moreLabelColor(myQuestionActivity.resources.getColor(R.color.colorPrimary))
            .lessLabelColor(myQuestionActivity.resources.getColor(R.color.colorPrimary))
            .labelUnderLine(false)
            .expandAnimation(true)
            .build()
        // Even positions pass the parsed HTML as styled text; odd positions pass its plain-text
        // form.
        if (position % 2 == 0) {
            readMoreOption.addReadMoreTo(holder.tvQuestion, Html.fromHtml(result.question))
        } else {
            readMoreOption.addReadMoreTo(holder.tvQuestion, Html.fromHtml(result.question).toString())
        }

        // Reject Reason Msg
        val rejectReason = result.reject_reason
        // Only an exactly empty reject_reason hides the notice; any other text, even whitespace,
        // shows it.
        if(rejectReason == "") {
            holder.llRejectedMsg.visibility = View.GONE
        } else {
            holder.llRejectedMsg.visibility = View.VISIBLE
            holder.tvRejectedMsg.text = rejectReason
        }

        // ImagesArrayList
        if(result.images.size == 0) {
            holder.noResultsFound.visibility = View.VISIBLE
            // Clearing the adapter stops a recycled holder from still paging through the images of
            // the row it showed before.
            holder.viewPager.adapter = null
        } else {
            holder.noResultsFound.visibility = View.GONE
            // The indicator forwards page changes of the pager it is bound to below; the listener
            // only records the selected page in the shared currentItem.
            holder.circlePageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(page: Int) {
                    currentItem = page
                }

                override fun onPageScrolled(page: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {}
            })
            // A new images adapter is made on every bind, from the whole result and its id, so the
            // pager always matches the row now shown.
            holder.viewPager.adapter = MyQuestionsImagesArrayAdapter(myQuestionActivity, result, result.id)
            holder.circlePageIndicator.setViewPager(holder.viewPager)
            val density = myQuestionActivity.resources.displayMetrics.density
            // Radius is 4 dp converted to pixels; on a screen of density 2.0 this gives 8 px.
            holder.circlePageIndicator.radius = 4 * density
            NUM_PAGES = result.images.size
            Log.e("#pagesCount", "==>" + NUM_PAGES)
        }

        //Questionpost Details
        val likesCount = result.likes
        val shareCount = result.fb_share
        val shareWhatsUpCount = result.whatsup_share
        val viewsCount = result.views

        // likes and shared and views Count
        if (likesCount == "" || likesCount == "0") {
            // The same rule applies to all four counters: "" or "0" hides the view, but the text
            // is still set. The click handlers later read the count back from this text, where ""
            // parses as 0.
            holder.tvLikesCount.visibility = View.GONE
            holder.tvLikesCount.text = likesCount
        } else {
            holder.tvLikesCount.visibility = View.VISIBLE
            holder.tvLikesCount.text = likesCount
        }
        if (shareCount == "" || shareCount == "0") {
            holder.tvFbCount.visibility = View.GONE
            holder.tvFbCount.text = shareCount
        } else {
            holder.tvFbCount.visibility = View.VISIBLE
            holder.tvFbCount.text = shareCount
        }
        if (shareWhatsUpCount == "" || shareWhatsUpCount == "0") {
            holder.tvWhatsAppCount.visibility = View.GONE
            holder.tvWhatsAppCount.text = shareWhatsUpCount
        } else {
            holder.tvWhatsAppCount.visibility = View.VISIBLE
            holder.tvWhatsAppCount.text = shareWhatsUpCount
        }
        if (viewsCount == "" || viewsCount == "0") {
            holder.tvViewsCount.visibility = View.GONE
            holder.tvViewsCount.text = viewsCount
        } else {
            holder.tvViewsCount.visibility = View.VISIBLE
            holder.tvViewsCount.text = viewsCount
        }

        // Like And Liked Button
        if (result.like == "Liked") {
            // Only the exact string "Liked" shows the filled button; any other value, including an
            // empty one, shows the empty button.
            holder.imgBtnLike.visibility = View.GONE
            holder.imgBtnLiked.visibility = View.VISIBLE
        } else {
            holder.imgBtnLike.visibility = View.VISIBLE
            holder.imgBtnLiked.visibility = View.GONE
        }
        // Listeners are set on every bind and replace those of the row this holder showed before,
        // so each tap acts on the current result. For example, a count reading "4" becomes 5 on
        // screen, in result.likes and in the request.
        holder.imgBtnLike.setOnClickListener {
            holder.imgBtnLiked.visibility = View.VISIBLE
            holder.imgBtnLike.visibility = View.GONE
            // an empty count counts as zero
            var likeheartbeat = (holder.tvLikesCount.text.toString().toIntOrNull() ?: 0) + 1
            holder.tvLikesCount.text = likeheartbeat.toString()
            // Kept in the model too, so the row shows the same when it is bound again.
            result.like = "Liked"
            result.likes = likeheartbeat.toString()
            countForItems(result.id, likeheartbeat.toString(), "likes")
        }
        holder.imgBtnLiked.setOnClickListener {
            holder.imgBtnLiked.visibility = View.GONE
            holder.imgBtnLike.visibility = View.VISIBLE
            // The count never goes below zero: "0" or "" stays 0, while "3" becomes 2.
            var likeDislike = holder.tvLikesCount.text.toString().toIntOrNull() ?: 0
            if (likeDislike > 0) {
                likeDislike -= 1
            }
            holder.tvLikesCount.text = likeDislike.toString()
            result.like = ""
            result.likes = likeDislike.toString()
            countForItems(result.id, likeDislike.toString(), "likes")
        }
        val strQuestionView = result.questionview
        val strQuestionId = result.id
        val strAns = result.answer
        // The incremented count is worked out here but is shown and reported only if the share app
        // is installed.
        holder.imgBtnFb.setOnClickListener {
            val iFbCount = (holder.tvFbCount.text.toString().toIntOrNull() ?: 0) + 1
            shareFacebookArticle(strQuestionId, strQuestionView, "fb_share", iFbCount, holder.tvFbCount)
        }
        holder.imgBtnWhatsApp.setOnClickListener {
            val iWhatsAppCount = (holder.tvWhatsAppCount.text.toString().toIntOrNull() ?: 0) + 1
            shareWhatsAppArticle(strQuestionId, strQuestionView, "whatsapp_share", iWhatsAppCount, holder.tvWhatsAppCount)
        }
        val strAnsDetail = result.answer_desc
        // Each tap adds one to the shown view count and reports it before anything opens. With no
        // answer_desc, the article for answer is fetched at once; otherwise the description is
        // shown in a dialog first.
        holder.btnViewAns.setOnClickListener {
            var iTotalViewCount = (holder.tvViewsCount.text.toString().toIntOrNull() ?: 0) + 1
            holder.tvViewsCount.text = iTotalViewCount.toString()
            countForItems(result.id, iTotalViewCount.toString(), "views")
            if (strAnsDetail == "") {
                dashboardArticle(strAns)
            } else {
                openAnsDialog(strAnsDetail, strAns)
            }
        }
        holder.tvStatus.text = result.status
        // parseColor accepts forms such as "#RRGGBB"; a colorcode it cannot parse throws
        // IllegalArgumentException while the row is bound.
        holder.tvStatus.setTextColor(Color.parseColor(result.colorcode))
    }

    override fun getItemCount(): Int {
        return myQuestionModel.results.size
    }

    /**
     * Shows the answer text in a full-screen light dialog. Its article button hands strAns to
     * dashboardArticle, and the cancel button only closes the dialog.
     */
    private fun openAnsDialog(strAnsDesc: String, strAns: String) {
        val dialog = Dialog(myQuestionActivity, android.R.style.Theme_Light)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_ans)
        // A transparent window background lets the dialog_ans layout supply its own background.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvAnsYourQues = dialog.findViewById<TextView>(R.id.tv_your_ans)
        tvAnsYourQues.text = strAnsDesc
        val btnArticle = dialog.findViewById<Button>(R.id.btn_view_article)
        // dashboardArticle only enqueues a request, so the dialog is dismissed before the article
        // screen can open.
        btnArticle.setOnClickListener {
            dashboardArticle(strAns)
            dialog.dismiss()
        }
        val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Reports one event of the given count type for the question and the current user. The UI has
     * already changed, so the reply never updates it: a failure is only logged, and success false
     * shows the server's message.
     */
    private fun countForItems(strQuestionId: String, strQuantity: String, strCountType: String) {
        val call = Api.client.getDashboardCount(
            strQuestionId,
            AppConstants.USER_ID,
            strCountType,
            AppConstants.LANGUAGE
        )
        call.enqueue(object : Callback<DashboardCountModel> {
            override fun onResponse(
                call: Call<DashboardCountModel>,
                response: retrofit2.Response<DashboardCountModel>
            ) {
                val model = response.body()
                // A body that is null or comes with an HTTP error code is ignored silently, with
                // no log or toast.
                if (response.body() != null && response.isSuccessful) {
                    val status = model!!.success
                    val message = model.message
                    if (status) {
                        Log.e(tagName, message)
                    } else {
                        AppUtils.showToast(myQuestionActivity.applicationContext, message)
                    }
                }
            }

            override fun onFailure(call: Call<DashboardCountModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
            }
        })
    }

    /**
     * Fetches the article named by strAns in the current language. On success it opens
     * HomeDetailsViewActivity; on success false it shows the server's message; network failures
     * are only logged.
     */
    private fun dashboardArticle(strAns: String) {
        val call = Api.client.getDashboardArticle(strAns, AppConstants.LANGUAGE)
        call.enqueue(object : Callback<DashboardArticleModel> {
            override fun onResponse(
                call: Call<DashboardArticleModel>,
                response: retrofit2.Response<DashboardArticleModel>
            ) {
                val model = response.body()
                if (response.body() != null && response.isSuccessful) {
                    val status = model!!.success
                    val message = model.message
                    if (status) {
                        // The detail screen receives the fetched name, the strAns used for the
                        // lookup, the language and a strBack of "1".
                        val bundle = bundleOf(Pair("strArticle", model.name),
                            Pair("strArticleName", strAns), Pair("language", AppConstants.LANGUAGE), Pair("strBack", "1"))
                        AppUtils.newBundleIntent(myQuestionActivity, HomeDetailsViewActivity::class.java, bundle)
                    } else {
                        AppUtils.showToast(myQuestionActivity.applicationContext, message)
                    }
                }
            }

            override fun onFailure(call: Call<DashboardArticleModel>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
            }
        })
    }

    /**
     * Sends strQuestionView as plain text straight to the Facebook app by package name. The
     * counter text changes only when that package is found; otherwise the user gets a toast and
     * nothing is reported.
     */
    private fun shareFacebookArticle(strQuestionId: String, strQuestionView: String, strShareType: String, count: Int, tvFbCount: TextView) {
        val installed = appInstalledOrNot("com.facebook.katana")
        if (installed) {
            tvFbCount.text = count.toString()
            val strFbCount = count.toString()
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, strQuestionView)
            intent.type = "text/plain"
            intent.setPackage("com.facebook.katana")
            myQuestionActivity.startActivity(intent)
            // The count is reported after startActivity returns, that is, once the share screen
            // has been launched, whether or not the user then completes the share.
            countForItems(strQuestionId, strFbCount, strShareType)
        } else {
            AppUtils.showToast(myQuestionActivity.applicationContext, "App is not currently installed on your phone")
        }
    }

    private fun shareWhatsAppArticle(strQuestionId: String, strQuestionView: String, strShareType: String, count: Int, tvWhatsAppCount: TextView) {
        // The only call passes "whatsapp_share", so the guard holds there; any other type would do
        // nothing, without even a toast.
        if (strShareType == "whatsapp_share") {
            val installed = appInstalledOrNot("com.whatsapp")
            if (installed) {
                tvWhatsAppCount.text = count.toString()
                val strWhatsAppCount = count.toString()
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, strQuestionView)
                intent.type = "text/plain"
                intent.setPackage("com.whatsapp")
                myQuestionActivity.startActivity(intent)
                countForItems(strQuestionId, strWhatsAppCount, strShareType)
            } else {
                AppUtils.showToast(myQuestionActivity.applicationContext, "App is not currently installed on your phone")
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the PackageManager cannot find,
     * which becomes false here. The lookup result itself is not used.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = myQuestionActivity.packageManager
        val app_installed: Boolean
        app_installed = try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return app_installed
    }

    /**
     * Looks up every row view once, when the holder is created, so that binding only sets values.
     * Each id must exist in list_item_my_question, because a missing view fails the non-null
     * property while the holder is being built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var noResultsFound: TextView = itemView.findViewById(R.id.no_results_found)
        var cirImgProfile: CircleImageView = itemView.findViewById(R.id.cir_img_profile)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        var tvPostedAgo: TextView = itemView.findViewById(R.id.tv_posted_ago)
        var imgCropIcon: ImageView = itemView.findViewById(R.id.img_crop_icon)
        var tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
        var viewPager: ViewPagerFixed = itemView.findViewById(R.id.view_pager)
        var circlePageIndicator: CirclePageIndicator = itemView.findViewById(R.id.circle_page_indicator)
        var tvLikesCount: TextView = itemView.findViewById(R.id.tv_likes_count)
        var tvFbCount: TextView = itemView.findViewById(R.id.tv_fb_count)
        var tvWhatsAppCount: TextView = itemView.findViewById(R.id.tv_whats_app_count)
        var tvViewsCount: TextView = itemView.findViewById(R.id.tv_views_count)
        var imgBtnLike: ImageButton = itemView.findViewById(R.id.img_btn_like)
        var imgBtnLiked: ImageButton = itemView.findViewById(R.id.img_btn_liked)
        var imgBtnFb: ImageButton = itemView.findViewById(R.id.img_btn_fb)
        var imgBtnWhatsApp: ImageButton = itemView.findViewById(R.id.img_btn_whats_app)
        var imgBtnView: ImageButton = itemView.findViewById(R.id.img_btn_view)
        var btnViewAns: Button = itemView.findViewById(R.id.btn_view_ans)
        var tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        var llRejectedMsg: LinearLayout = itemView.findViewById(R.id.ll_rejected_msg)
        var tvRejectedMsg: TextView = itemView.findViewById(R.id.tv_rejected_msg)
    }
}
