/*
 * Builds one pager page per image path by inflating the question-image layout and loading the path
 * into its ImageView with Glide. The secondary constructor maps a dashboard result's images to
 * their filenames. Every page's tap starts FullImageViewActivity with only the question id, so the
 * full view never learns which page was tapped.
 */
package com.jalralia.agridoctor.adapters

import android.app.Activity
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.FullImageViewActivity
import com.jalralia.agridoctor.models.DashboardModel
import com.jalralia.agridoctor.utils.AppUtils

/**
 * The image pager of one dashboard question, one page per image. A tap on a page opens
 * FullImageViewActivity, which loads the question's images again by strQuestionId. The pagers of
 * SingleQuestionActivity and MyQuestionActivity are this one over their own models.
 */
open class ImagesArrayListAdapter(
    private val context: Activity,
    private val images: List<String>,
    private val strQuestionId: String
) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    constructor(context: Activity, result: DashboardModel.Result, strQuestionId: String) :
        this(context, result.images.map { it.filename }, strQuestionId)

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The key object is the page view itself, because instantiateItem returns itemView, so
        // this cast holds for every page.
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {

        val itemView = inflater.inflate(R.layout.list_item_question_image, view, false)!!

        val imgQuestion = itemView.findViewById<ImageView>(R.id.img_question)

        Glide.with(context).load(images[position]).into(imgQuestion)

        itemView.setOnClickListener {
            val bundle = bundleOf("strQuestionId" to strQuestionId)
            AppUtils.newBundleIntent(context, FullImageViewActivity::class.java, bundle)
        }

        // The page goes in at index 0, so the container's child order does not follow page
        // positions; isViewFromObject matches pages by the returned view instead.
        view.addView(itemView, 0)

        return itemView
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // The key object is the view itself, so identity decides which child belongs to which
        // position.
        return view == any
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    /**
     * Nothing is saved here, and restoreState ignores what it is given.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
