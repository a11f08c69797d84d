package com.jalralia.agridoctor.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.FragmentCommunication

/**
 * Lists selectable options. strSelectedCatName is passed back unchanged with every selection
 * through fragmentCommunication.
 */
class BottomSheetAdapter(
    private val activity: Activity,
    private val selectOptionsModel: SelectOptionsModel,
    private val fragmentCommunication: FragmentCommunication,
    private val strSelectedCatName: String
) : RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {

    // STEP 1: declare the View to be inflated here
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // views in the list_item_select_options file are declared here
        var tvOption: TextView = itemView.findViewById(R.id.tv_option)
    }

    // the item layout should be inflated in this onCreateViewHolder method only.
    // STEP 2: create a view for the item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_select_options, parent, false)
        return ViewHolder(view)
    }

    // STEP 3: pass the number of the items as the size
    override fun getItemCount(): Int {
        return selectOptionsModel.name.size
    }

    // we populate the data to the 'views' according to their positions returned by this method
    // STEP 4: Populate data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Captured at bind time so the listener reports this row's id and name, even though
        // holders are recycled.
        val strOption = selectOptionsModel.name[position].name
        val strId = selectOptionsModel.name[position].id

        holder.tvOption.text = strOption

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap reports again. The adapter keeps no selected state and does not block
                // repeated taps.
                fragmentCommunication.onItemSelected(strId, strOption, strSelectedCatName)
            }
        })
    }
}
