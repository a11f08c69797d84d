/*
 * Shows agrochemical entries as rows with a cover image, chemical name and insect name, and opens
 * the matching article when a row is tapped. onCreateViewHolder inflates each row,
 * onBindViewHolder fills it from the entry at that position and attaches a click listener that
 * calls getArticle. getArticle blocks touches on the whole window and disables the tapped row,
 * then fetches the article asynchronously with Retrofit. Every outcome (success, error response,
 * failure, offline) clears the window flag and re-enables the row, so both locks are always
 * released together.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.agrochemical.AgroChemicalArticleActivity
import com.jalralia.agridoctor.models.AgroChemicalArticleModel
import com.jalralia.agridoctor.models.AgroChemicalListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgroChemicalListAdapter(
    private val activity: FragmentActivity,
    private val agroChemicalListModel: AgroChemicalListModel
) : RecyclerView.Adapter<AgroChemicalListAdapter.ViewHolder>() {

    var requestOptions: RequestOptions? = null
    /**
     * Log tag used only when the article request fails.
     */
    val tagName = "AgroChemicalList"

    // STEP 1: declare the View to be inflated here
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // views in the list_item_agro_chemicals_list file are declared here
        var imgViewCrop: ImageView = itemView.findViewById(R.id.img_view_crop)
        var tvChemicalName: TextView = itemView.findViewById(R.id.tv_chemical_name)
        var tvInsectName: TextView = itemView.findViewById(R.id.tv_insect_name)
    }

    // the item layout should be inflated in this onCreateViewHolder method only.
    // STEP 2: create a view for the item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_agro_chemicals_list, parent, false)
        return ViewHolder(view)
    }

    // we populate the data to the 'views' according to their positions returned by this method
    // STEP 4: Populate data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // All five values come from the same entry of agroChemicalListModel.name, whose size
        // getItemCount reports, so position is always within range.
        val strId    =  agroChemicalListModel.name[position].id
        val chemicalname   =  agroChemicalListModel.name[position].chemicalname
        val insectname   =  agroChemicalListModel.name[position].insectname
        val cover_image   =  agroChemicalListModel.name[position].cover_image
        val strArticleTitle =  agroChemicalListModel.name[position].article_title

        // The shared field is replaced on every bind; placeholder shows while loading and error
        // shows if loading fails, both using the square logo.
        requestOptions = RequestOptions()
        // request image placeholders
        requestOptions!!.placeholder(R.drawable.img_square_logo)
        requestOptions!!.error(R.drawable.img_square_logo)

        // Glide.with(activity) ties the load to the activity lifecycle, and thumbnail(0.5f) first
        // shows a half-resolution version of the same image.
        Glide.with(activity)
            .load(cover_image)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.imgViewCrop)

        holder.tvChemicalName.text = chemicalname
        holder.tvInsectName.text = insectname

        // navigating to the article of the agro chemical
        holder.itemView.isClickable = true

        // strId and strArticleTitle are captured here, so a recycled holder gets a fresh listener
        // with its new entry's values on each bind.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Disabling the row stops a second tap from starting a duplicate request while the
                // first one is pending.
                holder.itemView.isClickable = false

                getArticle(strId, strArticleTitle, holder.itemView)
            }
        })
    }

    // STEP 3: pass the number of the items as the size
    override fun getItemCount(): Int {
        return agroChemicalListModel.name.size
    }

    /**
     * Must be paired with clearing FLAG_NOT_TOUCHABLE on every path; otherwise the whole screen
     * stays unresponsive.
     */
    private fun getArticle(strId: String, strArticleTitle: String, itemView: View) {
        // set screen non touchable
        activity!!.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // Offline check happens after locking, so the else branch must unlock immediately.
        if (AppUtils.isOnline(activity)) {

            // The article is requested in the language held by AppConstants.LANGUAGE.
            val call = Api.client.getAgroChemicalArticle(strId, AppConstants.LANGUAGE)
            call.enqueue(object : Callback<AgroChemicalArticleModel> {
                override fun onResponse(call: Call<AgroChemicalArticleModel>, response: Response<AgroChemicalArticleModel>) {

                    val data = response.body()

                    // Unlock happens before inspecting the response, so an error status or empty
                    // body still restores touch.
                    activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true

                    // A non-2xx response or null body ends here with no message to the user.
                    if (response.body() != null && response.isSuccessful) {
                        val status = data?.success
                        val message = data?.message

                        // A success value of false or null both take the else branch and show the
                        // server's message.
                        if (status == true) {
                            // "strAgroChemicalName" carries the article title, not the chemical name.
                            val bundle = bundleOf(
                                "strArticle" to data!!.name,
                                "strAgroChemicalName" to strArticleTitle,
                                "strBack" to "1"
                            )
                            // The activity receives the article body under strArticle, the title
                            // under strAgroChemicalName and strBack set to "1".
                            AppUtils.newBundleIntent(activity, AgroChemicalArticleActivity::class.java, bundle)
                        }
                        else {
                            AppUtils.showToast(activity.applicationContext, message!!)
                        }
                    }
                }

                // Network or conversion errors only unlock and log; the user sees no toast.
                override fun onFailure(call: Call<AgroChemicalArticleModel>, t: Throwable) {
                    activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    itemView.isClickable = true

                    Log.d(tagName, "Response ==> ${Log.getStackTraceString(t)}")
                }
            })
        }
        else {
            // Same unlock steps as the callbacks, followed by a connection warning.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            itemView.isClickable = true
            AppUtils.showToast(activity.applicationContext, "Please Check Your Internet Connection")
        }
    }
}
