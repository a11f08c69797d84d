/*
 * Shows sub-diseases as rows with an icon, name, scientific name and hashtag, and opens a
 * disease's article when its row is tapped. onBindViewHolder fills each row from the entry at its
 * position in subDiseasesListModel.name. It also attaches a click listener that disables the row
 * and calls getArticle. getArticle blocks touches on the activity window and enqueues a Retrofit
 * request. Its callback lifts the block, re-enables the row and, on a successful reply, starts
 * DiseasesArticleActivity with the article in a bundle.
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
import com.jalralia.agridoctor.activities.diseases.DiseaseDetailsActivity
import com.jalralia.agridoctor.activities.diseases.DiseasesArticleActivity
import com.jalralia.agridoctor.models.DiseasesArticleModel
import com.jalralia.agridoctor.models.SubDiseasesListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubDiseasesListAdapter(
    private val diseaseDetailsActivity: DiseaseDetailsActivity,
    private val subDiseasesListModel: SubDiseasesListModel
)
    : RecyclerView.Adapter<SubDiseasesListAdapter.ViewHolder>() {

    /**
     * Replaced with a new instance on every bind, so the field only ever holds the options of the
     * row bound most recently.
     */
    var requestOptions: RequestOptions? = null
    val tagName = "SubDiseasesListAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_diseases_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = subDiseasesListModel.name.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The click listener below captures these values, so a tap uses the entry this holder was
        // last bound to. For example, a holder rebound from position 2 to position 7 requests the
        // article of entry 7.
        val strId = subDiseasesListModel.name[position].id
        val strDiseaseName = subDiseasesListModel.name[position].disease_name
        val scientfic_name = subDiseasesListModel.name[position].scientfic_name
        val hashtag = subDiseasesListModel.name[position].hashtag
        val icon = subDiseasesListModel.name[position].icon

        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_square_logo)
        requestOptions!!.error(R.drawable.img_square_logo)

        // thumbnail(0.5f) shows the icon at half size while the full image loads; the square logo
        // fills in while loading and on error.
        Glide.with(diseaseDetailsActivity)
            .load(icon)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.imgViewCrop)

        holder.tvDiseaseName.text = strDiseaseName
        holder.tvScientificName.text = scientfic_name
        holder.tvHashTag.text = hashtag

        // A recycled holder may still be disabled by an earlier tap whose request has not
        // returned, so each bind makes it clickable again.
        holder.itemView.isClickable = true
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Disabled before the request so more taps on this row are ignored until
                // getArticle's callback or offline branch re-enables it.
                holder.itemView.isClickable = false
                getArticle(strId, strDiseaseName, holder.itemView)
            }
        })

    }

    /**
     * Blocks touches on the whole window, then requests the article for strId in
     * AppConstants.LANGUAGE. Touches and the row are released when offline, on failure, and on any
     * response.
     */
    private fun getArticle(strId: String, strDiseaseName: String, itemView: View) {

        // Block touches on the screen while the article is loading
        diseaseDetailsActivity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The window is already blocked when this check runs, so every branch below, including the
        // offline one, must clear the flag itself.
        if(AppUtils.isOnline(diseaseDetailsActivity)) {

            // enqueue runs the call off the main thread; Retrofit on Android delivers the
            // callbacks on the main thread, where the window and views may be changed.
            val call: Call<DiseasesArticleModel> = Api.client.getDiseasesArticle(strId, AppConstants.LANGUAGE)
            call.enqueue(object: Callback<DiseasesArticleModel> {

                override fun onResponse(call: Call<DiseasesArticleModel>, response: Response<DiseasesArticleModel>) {

                    val model = response.body()

                    // Cleared before the body is checked, so an error status or empty body still
                    // unlocks the screen, though the user is shown nothing.
                    diseaseDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                    if (response.body() != null && response.isSuccessful) {

                        val isSuccess = model?.success
                        val strMsg = model?.message

                        if (isSuccess == true) {

                            // The article from model.name goes under "strArticle" with the tapped
                            // row's disease name; this adapter always sends "strBack" as "1".
                            val bundle = bundleOf(
                                "strArticle" to model.name,
                                "strDiseaseName" to strDiseaseName,
                                "strBack" to "1"
                            )

                            AppUtils.newBundleIntent(
                                diseaseDetailsActivity,
                                DiseasesArticleActivity::class.java,
                                bundle
                            )

                        } else {
                            // Reached when the server replies but success is not true; the
                            // server's own message is shown.
                            AppUtils.showToast(diseaseDetailsActivity.applicationContext, strMsg!!)
                        }
                    }
                }

                override fun onFailure(call: Call<DiseasesArticleModel>, t: Throwable) {
                    // A network or conversion failure shows no message; the user only gets touch
                    // and the row back.
                    Log.d(tagName, "Response ==> ${Log.getStackTraceString(t)}")
                    diseaseDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true
                }
            })

        } else {
            diseaseDetailsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            itemView.isClickable = true
            AppUtils.showToast(diseaseDetailsActivity.applicationContext, "Please Check Your Internet Connection")
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var imgViewCrop: ImageView = itemView.findViewById(R.id.img_view_crop)
        var tvDiseaseName: TextView = itemView.findViewById(R.id.tv_disease_name)
        var tvScientificName: TextView = itemView.findViewById(R.id.tv_scientific_name)
        var tvHashTag: TextView = itemView.findViewById(R.id.tv_hash_tag)
    }

}
