/*
 * Shows a list of equipment entries, each with a Glide-loaded icon and a name, and turns a tap on
 * a row into a network request for that entry's article. Rows are read straight from the name list
 * of the model passed to the constructor, so the item count and every bind index into that same
 * list. A tap blocks touches on the activity window, checks connectivity, then enqueues a Retrofit
 * call. The success callback, the failure callback and the offline branch all lift that touch
 * block. When the response body reports success, the article screen opens with a bundle; when it
 * doesn't, the body's message is shown as a toast.
 */
package com.jalralia.agridoctor.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.equip.EquipArticleActivity
import com.jalralia.agridoctor.models.EquipArticleModel
import com.jalralia.agridoctor.models.EquipListModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EquipListAdapter : RecyclerView.Adapter<EquipListAdapter.ViewHolder> {

    /**
     * Used as the log tag when the article request fails.
     */
    val tagName = "EquipListAdapter"
    private val activity : FragmentActivity
    var requestOptions: RequestOptions? = null
    private val equipListModel: EquipListModel

    constructor(activity: FragmentActivity, equipListModel: EquipListModel) {
        this.activity = activity;
        this.equipListModel = equipListModel
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_equip, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The row count follows the model's list, so every position passed to onBindViewHolder is
        // a valid index into it.
        return equipListModel.name.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val strId = equipListModel.name[position].id
        val strEquipName = equipListModel.name[position].name
        val icon = equipListModel.name[position].icon

        // New options are built on every bind and stored in the shared field, so the field only
        // ever holds the options from the most recent bind.
        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_square_logo)
        requestOptions!!.error(R.drawable.img_square_logo)

        // The half-size thumbnail of the same image can show before the full one, and the logo
        // stands in while loading and when the load fails.
        Glide.with(activity).load(icon).thumbnail(0.5f).apply(requestOptions!!).into(holder.civCropIcon)
        holder.tvName.text = strEquipName

        // Id and name are captured for this bind, so a recycled holder's listener always refers to
        // the row last bound into it.
        holder.itemView.setOnClickListener {
            getArticle(strId, strEquipName)
        }
    }

    /**
     * The touch block is set before any check, so every branch below has to clear it or the window
     * would stay untouchable.
     */
    private fun getArticle(strId: String, strEquipName: String) {

        // Block touches while the article is loading
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        if (AppUtils.isOnline(activity)){
            Api.client.getEquipArticle(strId, AppConstants.LANGUAGE).enqueue(object :
                Callback<EquipArticleModel> {
                override fun onResponse(call: Call<EquipArticleModel>, response: Response<EquipArticleModel>) {

                    // Cleared before looking at the body, so the screen accepts touches again
                    // whichever branch follows.
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    val model = response.body()
                    // A null body or an unsuccessful HTTP code falls through without a toast or
                    // navigation.
                    if (response.body() != null && response.isSuccessful) {

                        if (model?.success == true) {
                            // The article text, the tapped entry's name and the fixed value "1"
                            // under "strBack" go to the article screen.
                            val bundle = bundleOf("strArticle" to model.name, "strEquipName" to strEquipName, "strBack" to "1")
                            AppUtils.newBundleIntent(activity, EquipArticleActivity::class.java, bundle)
                        } else {
                            AppUtils.showToast(activity.applicationContext, model?.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<EquipArticleModel>, t: Throwable) {
                    // The full stack trace is logged, while the user only sees the generic
                    // no-internet string.
                    Log.d(tagName, "Response ==> "+Log.getStackTraceString(t))
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    AppUtils.showToast(activity.applicationContext, activity.getString(R.string.no_internet))
                }
            })
        } else {
            // No request is made when offline, so the touch block is lifted here directly.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            AppUtils.showToast(activity.applicationContext, "Please Check Your Internet Connection")
        }
    }

    class ViewHolder : RecyclerView.ViewHolder {

        var civCropIcon: CircleImageView
        var tvName: TextView

        constructor(itemView: View) : super(itemView) {

            // Both views are looked up once per holder, so binds reuse them instead of searching
            // the layout again.
            civCropIcon = itemView.findViewById(R.id.civ_crop_icon)
            tvName = itemView.findViewById(R.id.tv_name)
        }
    }
}
