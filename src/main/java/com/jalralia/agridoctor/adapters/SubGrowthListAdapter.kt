/*
 * Shows growth articles as rows with a cover image, title and hashtag, and opens the full article
 * when a row is tapped. onBindViewHolder fills each row from the entry at its position in
 * subGrowthListModel.name. It also hooks a click listener that disables that row and calls
 * getArticle. getArticle blocks touches on the whole activity window, then reports a missing
 * connection or enqueues a request. The request's callback unblocks the window and row, then
 * either starts GrowthArticleActivity or shows the server's message.
 */
package com.jalralia.agridoctor.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.growth.GrowthArticleActivity
import com.jalralia.agridoctor.activities.growth.GrowthDetailsActivity
import com.jalralia.agridoctor.models.GrowthArticleModel
import com.jalralia.agridoctor.models.SubGrowthListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubGrowthListAdapter(
    private val growthDetailsActivity: GrowthDetailsActivity,
    private val subGrowthListModel: SubGrowthListModel
)
    : RecyclerView.Adapter<SubGrowthListAdapter.ViewHolder>() {

    /**
     * Each bind overwrites this with fresh options, so it keeps only those of the last row bound.
     */
    var requestOptions: RequestOptions? = null
    val tagName = "SubDiseasesListAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_growth_details, parent, false)
        return ViewHolder(view)
    }

    /**
     * One row per entry in the name list; an empty list shows no rows.
     */
    override fun getItemCount(): Int = subGrowthListModel.name.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The listener below captures the id and title, so a tap requests the entry this holder
        // was last bound to, not its first position.
        val strId = subGrowthListModel.name[position].id
        val strGrowthArticleName = subGrowthListModel.name[position].article_title
        val hashtag = subGrowthListModel.name[position].hashtag
        val cover_image = subGrowthListModel.name[position].cover_image

        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_square_logo)
        requestOptions!!.error(R.drawable.img_square_logo)

        // Glide tied to the activity shows a half-size thumbnail first, with the square logo as
        // placeholder and on error.
        Glide.with(growthDetailsActivity)
            .load(cover_image)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.imgViewCrop)

        holder.tvGrowthArticleName.text = strGrowthArticleName
        holder.tvHashTag.text = hashtag

        // Set again on bind because a recycled holder may still be disabled from an unfinished
        // earlier request.
        holder.itemView.isClickable = true
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Stops repeated taps on this row from queuing more requests before the callback
                // runs.
                holder.itemView.isClickable = false
                getArticle(strId, strGrowthArticleName, holder.itemView)
            }
        })
    }

    /**
     * The article title is passed on as "strGrowthName". Touches and
     * the row are released when offline, on failure, and on any response.
     */
    private fun getArticle(strId: String, strGrowthArticleName: String, itemView: View) {

        // Block touches on the screen while the article is loading
        growthDetailsActivity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The block is applied before this check, so the offline branch has to undo it as well.
        if (AppUtils.isOnline(growthDetailsActivity)) {

            // The request is keyed by the row id plus the language in AppConstants.LANGUAGE.
            val call: Call<GrowthArticleModel> = Api.client.getGrowthArticle(strId, AppConstants.LANGUAGE)
            call.enqueue(object: Callback<GrowthArticleModel> {

                override fun onResponse(call: Call<GrowthArticleModel>, response: Response<GrowthArticleModel>
                ) {
                    val model = response.body()
                    // Unblocking comes before any status check, so error codes and empty bodies
                    // also release the screen, with no message shown.
                    growthDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                    if (response.body() != null && response.isSuccessful) {

                        val isSuccess = model?.success
                        val strMsg = model?.message

                        if (isSuccess == true) {

                            // The article goes under "strArticle" and the row's title under
                            // "strGrowthName", next to a fixed "strBack" of "1".
                            val bundle = bundleOf(
                                "strArticle" to model.name,
                                "strGrowthName" to strGrowthArticleName,
                                "strBack" to "1"
                            )

                            AppUtils.newBundleIntent(
                                growthDetailsActivity,
                                GrowthArticleActivity::class.java,
                                bundle
                            )

                        } else {
                            // Only a reply with a body whose success is not true reaches here.
                            AppUtils.showToast(growthDetailsActivity.applicationContext, strMsg!!)
                        }
                    }
                }

                override fun onFailure(call: Call<GrowthArticleModel>, t: Throwable) {
                    // On a transport or parsing failure the screen and row are released silently;
                    // the stack trace is only logged.
                    growthDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                    Log.d(tagName, "Response ==> ${Log.getStackTraceString(t)}")
                }
            })

        } else {
            growthDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            itemView.isClickable = true
            AppUtils.showToast(growthDetailsActivity.applicationContext, "Please Check Your Internet Connection")
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var imgViewCrop: ImageView = itemView.findViewById(R.id.img_view_crop)
        var tvGrowthArticleName: TextView = itemView.findViewById(R.id.tv_growth_article_name)
        var tvScientificName: TextView = itemView.findViewById(R.id.tv_scientific_name)
        var tvHashTag: TextView = itemView.findViewById(R.id.tv_hash_tag)
    }

}
