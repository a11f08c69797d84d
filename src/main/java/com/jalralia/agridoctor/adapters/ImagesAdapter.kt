package com.jalralia.agridoctor.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.jalralia.agridoctor.R
import java.io.File

/**
 * Shows local files from a list of paths. Video files get a play overlay and a frame thumbnail;
 * other files are decoded as images.
 */
class ImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private val context: Context
    private val list = ArrayList<String>()

    constructor(context: Context) {
        this.context = context
    }

    /**
     * Replaces the whole list instead of appending, so an empty list clears every row.
     * notifyDataSetChanged redraws all rows.
     */
    fun addImage(list: List<String>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_array_photos, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val uri: Uri = Uri.fromFile(File(list[position]))
        val file = File(list[position])
        val bitmap: Bitmap?
        val path = file.absolutePath
        // Paths ending in "mp4", in any case, count as video. Everything else goes to the image
        // branch.
        if (path.endsWith("mp4", ignoreCase = true)) {
            (holder as Holder).play.visibility = View.VISIBLE
            bitmap = ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        } else {
            (holder as Holder).play.visibility = View.GONE
            bitmap = BitmapDrawable(context.resources, file.absolutePath).bitmap
        }
        val img = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
        // The corner radius is 6% of the bitmap width in bitmap pixels. For example, a 500 px wide
        // bitmap gets a 30 px radius. A file that can't be decoded has no bitmap and shows empty.
        img.cornerRadius = (bitmap?.width ?: 0) * 0.06f

        holder.imgViewPhotos.setImageDrawable(img)

    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgViewPhotos: ImageView
        var play: ImageView

        init {
            imgViewPhotos = itemView.findViewById(R.id.img_view_photos)
            play = itemView.findViewById(R.id.play)
        }
    }

}
