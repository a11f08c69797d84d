/*
 * Pages through full-size images in a ViewPager, one page for each entry of the model's name list,
 * each shown in a zoomable PhotoView that Glide loads from the entry's filename. instantiateItem
 * inflates a page, adds it to the container and returns the page view itself as its key. That is
 * why isViewFromObject compares the two by equality and destroyItem casts the key back to a View
 * to remove it. saveState returns null and restoreState ignores its input, so no pager state is
 * kept across recreation.
 */
package com.jalralia.agridoctor.adapters

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.FullImageViewActivity
import com.jalralia.agridoctor.models.FullImagesModel

class FullImageViewAdapter : PagerAdapter {

    private val context: FullImageViewActivity
    private val fullImagesModel: FullImagesModel
    private val inflater: LayoutInflater

    constructor(context: FullImageViewActivity, fullImagesModel: FullImagesModel) {
        this.context = context
        this.fullImagesModel = fullImagesModel
        inflater = LayoutInflater.from(context)
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return fullImagesModel.name.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {

        val itemView = inflater.inflate(R.layout.list_item_full_image, view, false)!!

        val imgVideo = itemView.findViewById<View>(R.id.img_banner) as PhotoView

        Glide.with(context).load(fullImagesModel.name[position].filename).into(imgVideo)

        // The page is added to the container here because the pager expects instantiateItem to
        // attach the view it returns.
        view.addView(itemView, 0)

        return itemView
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    override fun saveState(): Parcelable? {
        return null
    }
}
