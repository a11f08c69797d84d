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
import com.jalralia.agridoctor.activities.pests.PestsComCropDetailsActivity
import com.jalralia.agridoctor.models.PestsListModel
import com.jalralia.agridoctor.utils.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Shows each pest group's icon and name, and opens its sub-pests screen on tap.
 */
class PestsListAdapter(
    private val activity: FragmentActivity,
    private val pestsListModel: PestsListModel
) : RecyclerView.Adapter<PestsListAdapter.ViewHolder>() {

    var requestOptions: RequestOptions? = null

    // The rows share the diseases grid's item layout.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var civCropIcon: CircleImageView = itemView.findViewById(R.id.civ_crop_icon)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_diseases, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return pestsListModel.name.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Captured per position so the click opens the row shown, not one the holder showed
        // before recycling.
        val strId   =  pestsListModel.name[position].id
        val strName =  pestsListModel.name[position].name
        val icon    =  pestsListModel.name[position].icon

        // The logo is used both while loading and when the icon fails to load.
        requestOptions = RequestOptions()
        requestOptions!!.placeholder(R.drawable.img_logo)
        requestOptions!!.error(R.drawable.img_logo)

        Glide.with(activity)
            .load(icon)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.civCropIcon)

        holder.tvName.text = strName

        // PestsComCropDetailsActivity reads "id" for its request and "cropName" for its title.
        holder.itemView.setOnClickListener {
            val bundle = bundleOf("id" to strId, "cropName" to strName)
            AppUtils.newBundleIntent(activity, PestsComCropDetailsActivity::class.java, bundle)
        }
    }
}
