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
import com.jalralia.agridoctor.activities.diseases.DiseaseDetailsActivity
import com.jalralia.agridoctor.models.DiseasesListModel
import com.jalralia.agridoctor.utils.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Shows each disease's icon and name, and opens its details screen on tap.
 */
class DiseasesListAdapter(
    private val activity: FragmentActivity,
    private val diseasesListModel: DiseasesListModel
) : RecyclerView.Adapter<DiseasesListAdapter.ViewHolder>() {

    var requestOptions: RequestOptions? = null

    // STEP 1: declare the View to be inflated here
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // views in the list_item_diseases file are declared here
        var civCropIcon: CircleImageView = itemView.findViewById(R.id.civ_crop_icon)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
    }

    // the item layout should be inflated in this onCreateViewHolder method only.
    // STEP 2: create a view for the item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_diseases, parent, false)
        return ViewHolder(view)
    }

    // STEP 3: pass the number of the items as the size
    override fun getItemCount(): Int {
        return diseasesListModel.name.size
    }

    // we populate the data to the 'views' according to their positions returned by this method
    // STEP 4: Populate data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Captured per position so the click opens the row shown, not a row the holder showed
        // before recycling.
        val strId   =  diseasesListModel.name[position].id
        val strName =  diseasesListModel.name[position].name
        val icon    =  diseasesListModel.name[position].icon

        // New options are built on each bind. The logo is used both while loading and when the
        // icon fails to load.
        requestOptions = RequestOptions()
        // request image placeholders
        requestOptions!!.placeholder(R.drawable.img_logo)
        requestOptions!!.error(R.drawable.img_logo)

        // The load is tied to the activity, so it follows that activity's lifecycle.
        // thumbnail(0.5f) shows a half-size copy first.
        Glide.with(activity)
            .load(icon)
            .thumbnail(0.5f)
            .apply(requestOptions!!)
            .into(holder.civCropIcon)

        holder.tvName.text = strName

        // navigating to disease details
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The keys "id" and "cropName" are passed as-is to the new screen. Renaming them
                // changes what that screen receives.
                val bundle = bundleOf("id" to strId, "cropName" to strName)
                AppUtils.newBundleIntent(activity, DiseaseDetailsActivity::class.java, bundle)
            }
        })
    }
}
