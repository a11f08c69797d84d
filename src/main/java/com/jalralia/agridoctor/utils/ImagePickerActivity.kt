package com.jalralia.agridoctor.utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import com.jalralia.agridoctor.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Takes a photo with the camera ("image_picker_option" 0) or picks one from the gallery (1), copies
 * it into cacheDir/image_picker and returns RESULT_OK with the copy's file Uri in the "path"
 * extra. Anything else, including a cancel in the camera or gallery, returns RESULT_CANCELED.
 *
 * The camera is asked for its small in-memory picture (the "data" extra), because a full-size
 * picture would need a FileProvider Uri in EXTRA_OUTPUT.
 */
class ImagePickerActivity : AppCompatActivity() {

    interface PickerOptionListener {
        fun onTakeCameraSelected()
        fun onChooseGallerySelected()
    }

    val tagName = "ImagePickerActivity"
    private var setBitmapMaxWidthHeight = false
    private var bitmapMaxWidth = 1000
    private var bitmapMaxHeight = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val option = intent.getIntExtra(INTENT_IMAGE_PICKER_OPTION, -1)
        setBitmapMaxWidthHeight = intent.getBooleanExtra(INTENT_SET_BITMAP_MAX_WIDTH_HEIGHT, false)
        bitmapMaxWidth = intent.getIntExtra(INTENT_BITMAP_MAX_WIDTH, bitmapMaxWidth)
        bitmapMaxHeight = intent.getIntExtra(INTENT_BITMAP_MAX_HEIGHT, bitmapMaxHeight)

        // After a recreation the camera or gallery is already open, and its result still arrives
        // in onActivityResult.
        if (savedInstanceState != null) return

        val pickIntent = when (option) {
            REQUEST_IMAGE_CAPTURE -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            REQUEST_GALLERY_IMAGE -> Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            else -> null
        }
        if (pickIntent == null) {
            setResultCancelled()
            return
        }
        try {
            startActivityForResult(pickIntent, option)
        } catch (e: ActivityNotFoundException) {
            Log.d(tagName, "No app for $pickIntent")
            setResultCancelled()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            setResultCancelled()
            return
        }
        try {
            val file = when (requestCode) {
                REQUEST_IMAGE_CAPTURE -> data?.getParcelableExtra<Bitmap>("data")?.let { saveBitmap(it) }
                REQUEST_GALLERY_IMAGE -> data?.data?.let { copyToCache(it) }
                else -> null
            }
            if (file == null) setResultCancelled() else setResultOk(Uri.fromFile(file))
        } catch (e: IOException) {
            e.printStackTrace()
            setResultCancelled()
        } catch (e: SecurityException) {
            // A provider may refuse to open the picked Uri.
            e.printStackTrace()
            setResultCancelled()
        }
    }

    /**
     * Writes the camera picture as a JPEG, first scaled down to fit max_width x max_height when
     * the caller asked for that.
     */
    private fun saveBitmap(bitmap: Bitmap): File {
        var image = bitmap
        if (setBitmapMaxWidthHeight && (image.width > bitmapMaxWidth || image.height > bitmapMaxHeight)) {
            val scale = minOf(bitmapMaxWidth.toFloat() / image.width, bitmapMaxHeight.toFloat() / image.height)
            image = Bitmap.createScaledBitmap(
                image, (image.width * scale).toInt().coerceAtLeast(1),
                (image.height * scale).toInt().coerceAtLeast(1), true
            )
        }
        val file = newCacheFile(this, "jpg")
        FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Copies the picked image byte for byte, keeping its type's extension for the upload's file
     * name. A provider that cannot tell the type gets "jpg".
     */
    private fun copyToCache(uri: Uri): File {
        val type = try { contentResolver.getType(uri) } catch (e: RuntimeException) { null }
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "jpg"
        val file = newCacheFile(this, extension)
        val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        return file
    }

    private fun setResultOk(uri: Uri) {
        val intent = Intent()
        intent.putExtra("path", uri)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun setResultCancelled() {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    companion object {
        private const val INTENT_IMAGE_PICKER_OPTION = "image_picker_option"
        private const val INTENT_SET_BITMAP_MAX_WIDTH_HEIGHT = "set_bitmap_max_width_height"
        private const val INTENT_BITMAP_MAX_WIDTH = "max_width"
        private const val INTENT_BITMAP_MAX_HEIGHT = "max_height"
        private const val REQUEST_IMAGE_CAPTURE = 0
        private const val REQUEST_GALLERY_IMAGE = 1
        private const val CACHE_DIR = "image_picker"

        fun showImagePickerOptions(context: Context, listener: PickerOptionListener) {
            val options = arrayOf(
                context.getString(R.string.picker_take_camera),
                context.getString(R.string.picker_choose_gallery)
            )
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.picker_title))
                .setItems(options) { _, which ->
                    if (which == 0) listener.onTakeCameraSelected() else listener.onChooseGallerySelected()
                }
                .create()
                .show()
        }

        /**
         * Deletes every image this activity has cached.
         */
        fun clearCache(context: Context) {
            File(context.cacheDir, CACHE_DIR).listFiles()?.forEach { it.delete() }
        }

        /**
         * A new name for every pick, so Glide never shows an older picture cached under the same
         * path.
         */
        private fun newCacheFile(context: Context, extension: String): File {
            val dir = File(context.cacheDir, CACHE_DIR)
            dir.mkdirs()
            return File(dir, "IMG_" + System.currentTimeMillis() + "." + extension)
        }
    }
}
