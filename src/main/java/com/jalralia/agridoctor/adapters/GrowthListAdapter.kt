/*
 * Lists growth entries, each with a circular icon that Glide loads and a name, reading rows from
 * the name list of the model passed to the constructor. Tapping a row opens the growth details
 * screen at once and passes the entry's id and name in a bundle. Nothing here makes a network call
 * or blocks touches.
 */
package com.jalralia.agridoctor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.growth.GrowthDetailsActivity
import com.jalralia.agridoctor.models.GrowthListModel
import com.jalralia.agridoctor.utils.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

class GrowthListAdapter : RecyclerView.Adapter<GrowthListAdapter.ViewHolder> {

    private val activity : FragmentActivity
    var requestOptions: RequestOptions? = null
    private val growthListModel: GrowthListModel

    constructor(activity: FragmentActivity, growthListModel: GrowthListModel) {
        this.activity = activity;
        this.growthListModel = growthListModel
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_growth, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The row count follows the model's list, so positions given to onBindViewHolder always
        // index into it.
        return growthListModel.name.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val strId = growthListModel.name[position].id
        val strGrowthName = growthListModel.name[position].name
        val icon = growthListModel.name[position].icon

        // Options are rebuilt on every bind, and the placeholder and error image are both the app
        // logo.
        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_logo)
        requestOptions!!.error(R.drawable.img_logo)

        // The half-size thumbnail can appear before the full image, and the logo shows while
        // loading and when the load fails.
        Glide.with(activity).load(icon).thumbnail(0.5f).apply(requestOptions!!).into(holder.civCropIcon)
        holder.tvName.text = strGrowthName

        holder.itemView.setOnClickListener {
            // The id and name were captured for this bind, so the bundle always carries the row
            // last bound into this holder.
            val bundle = bundleOf("id" to strId, "cropName" to strGrowthName)
            AppUtils.newBundleIntent(activity, GrowthDetailsActivity::class.java, bundle)
        }
    }

    class ViewHolder : RecyclerView.ViewHolder {

        var civCropIcon: CircleImageView
        var tvName: TextView

        constructor(itemView: View) : super(itemView) {

            // The views are found once per holder and reused on each bind.
            civCropIcon = itemView.findViewById(R.id.civ_crop_icon)
            tvName = itemView.findViewById(R.id.tv_name)
        }
    }
}
