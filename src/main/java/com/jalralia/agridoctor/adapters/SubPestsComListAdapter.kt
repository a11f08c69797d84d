/*
 * Shows one row per entry of the model's name list and turns a tap on a row into a network fetch
 * of that pest's article. onBindViewHolder fills each row with an icon loaded through Glide and
 * three text fields, then wires a click listener that hands the row's id and insect name to
 * getArticle. While the Retrofit call runs, getArticle blocks touches on the whole host window and
 * disables the tapped row, and it restores both on every outcome. A reply marked successful opens
 * PestsComArticleActivity with the article bundled, and one marked unsuccessful shows its message
 * as a toast.
 */
package com.jalralia.agridoctor.adapters

import android.annotation.SuppressLint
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
import com.jalralia.agridoctor.activities.pests.PestsComArticleActivity
import com.jalralia.agridoctor.activities.pests.PestsComCropDetailsActivity
import com.jalralia.agridoctor.models.PestsComArticleModel
import com.jalralia.agridoctor.models.SubPestsComListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host activity is Glide's lifecycle owner, the window whose touch flag is toggled, and the
 * context for toasts and for starting the next screen.
 */
class SubPestsComListAdapter(
    private val pestsComCropDetailsActivity: PestsComCropDetailsActivity,
    private val subPestsComListModel: SubPestsComListModel
) :
    RecyclerView.Adapter<SubPestsComListAdapter.ViewHolder>() {
    /**
     * A fresh instance is assigned on every bind, so rows never share one options object.
     */
    var requestOptions: RequestOptions? = null
    val tagName = "SubPestsComListAdapter"
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgViewCrop: ImageView
        var tvInsectName: TextView
        var tvScientificName: TextView
        var tvHashTag: TextView

        init {
            imgViewCrop = itemView.findViewById(R.id.img_view_crop)
            tvInsectName = itemView.findViewById(R.id.tv_insect_name)
            tvScientificName = itemView.findViewById(R.id.tv_scientific_name)
            tvHashTag = itemView.findViewById(R.id.tv_hash_tag)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_com_crop_details, parent, false)
        return ViewHolder(view)
    }

    /**
     * One row per element of name, so a model holding three entries yields three rows and an empty
     * list shows none.
     */
    override fun getItemCount(): Int {
        return subPestsComListModel.name.size
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subPestsComList = subPestsComListModel.name[position]
        val strId = subPestsComList.ids
        val strInsectName = subPestsComList.insect_name
        val strScientificName = subPestsComList.scientfic_name
        val strHashTag = subPestsComList.hashtag
        val strUrl = subPestsComList.icon

        // The square logo shows while the icon downloads and replaces it when the load fails, and
        // the load also requests a half-size thumbnail first.
        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_square_logo)
        requestOptions!!.error(R.drawable.img_square_logo)

        // loading the image
        Glide.with(pestsComCropDetailsActivity)
            .load(strUrl)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.imgViewCrop)

        holder.tvInsectName.text = strInsectName
        holder.tvScientificName.text = strScientificName
        holder.tvHashTag.text = strHashTag

        // Rebinding re-enables a recycled row even if a tap on its previous entry left it
        // disabled.
        holder.itemView.isClickable = true

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Disabling the row before the request keeps a second tap from sending a duplicate
                // request, and getArticle re-enables it on every outcome.
                holder.itemView.isClickable = false
                getArticle(strId, strInsectName, holder.itemView)
            }
        })
    }

    private fun getArticle(strId: String, strInsectName: String, itemView: View) {
        // Passing the same value and mask sets only the not-touchable bit, so the whole activity
        // ignores touches until one of the three exit paths clears it.
        pestsComCropDetailsActivity.window
            .setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

        if (AppUtils.isOnline(pestsComCropDetailsActivity)) {
            val call: Call<PestsComArticleModel> =
                Api.client.getComPestsArticle(strId, AppConstants.LANGUAGE)
            call.enqueue(object : Callback<PestsComArticleModel?> {
                override fun onResponse(
                    call: Call<PestsComArticleModel?>, response: Response<PestsComArticleModel?>
                ) {
                    // Touch and click are restored before the body is checked, so an HTTP error or
                    // empty body still frees the screen, though nothing is shown in those cases.
                    pestsComCropDetailsActivity.window
                        .clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                    if (response.body() != null && response.isSuccessful) {
                        val status: Boolean = response.body()?.success as Boolean
                        val strMessage: String? = response.body()?.message

                        if (status) {
                            // The article screen receives the article payload, the insect name
                            // from the tapped row, and strBack set to "1".
                            val bundle = bundleOf(
                                Pair("strArticle", response.body()?.name),
                                Pair("strInsectName", strInsectName),
                                Pair("strBack", "1")
                            )
                            AppUtils.newBundleIntent(
                                pestsComCropDetailsActivity,
                                PestsComArticleActivity::class.java,
                                bundle
                            )
                        } else {
                            AppUtils.showToast(
                                pestsComCropDetailsActivity.applicationContext,
                                strMessage!!
                            )
                        }
                    }
                }

                // A network or parsing failure is only logged, and the user sees no message.
                override fun onFailure(call: Call<PestsComArticleModel?>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    pestsComCropDetailsActivity.window
                        .clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                }
            })
        } else {
            // Offline, no call is made, so this branch undoes the touch block and row disable
            // itself.
            pestsComCropDetailsActivity.window
                .clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            itemView.isClickable = true
            AppUtils.showToast(
                pestsComCropDetailsActivity.applicationContext,
                "Please Check Your Internet Connection"
            )
        }
    }
}
