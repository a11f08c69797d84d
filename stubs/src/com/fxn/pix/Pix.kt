// Stand-in for com.fxn.pix.Pix (not served by any registry): an activity that lets the user pick
// up to Options.count images through the system picker, copies each into the app's files
// directory under Options.path and returns the copies' absolute paths, after the still existing
// pre-selected ones, as a string list under IMAGE_RESULTS.
package com.fxn.pix

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

class Pix : Activity() {
    private lateinit var options: Options

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        options = intent.getSerializableExtra(EXTRA_OPTIONS) as? Options ?: Options.init()
        if (savedInstanceState != null) {
            // Re-created while the picker is open: its answer still comes here.
            return
        }
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.count > 1)
        if (options.excludeVideos) {
            pick.type = "image/*"
        } else {
            pick.type = "*/*"
            pick.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        }
        try {
            startActivityForResult(pick, PICK_REQUEST)
        } catch (e: ActivityNotFoundException) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_REQUEST) {
            return
        }
        val picked = if (resultCode == RESULT_OK && data != null) pickedUris(data) else emptyList()
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val folder = File(filesDir, options.path)
        folder.mkdirs()
        val copies = picked.take(options.count).mapNotNull { copy(it, folder) }
        // The result is the whole selection: earlier picks first, and when there are more than
        // count the oldest make way for the new ones.
        val kept = options.preSelectedUrls.distinct().filter { File(it).exists() }
        val results = ArrayList((kept + copies).takeLast(options.count))
        if (results.isEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putStringArrayListExtra(IMAGE_RESULTS, results))
        }
        finish()
    }

    private fun pickedUris(data: Intent): List<Uri> {
        val clip = data.clipData
        if (clip != null && clip.itemCount > 0) {
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
        return listOfNotNull(data.data)
    }

    /** Copies the content at [uri] into a new file in [folder]; null when it cannot be read. */
    private fun copy(uri: Uri, folder: File): String? {
        val extension = try {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        } catch (e: Exception) {
            null
        } ?: "jpg"
        val file = try {
            File.createTempFile("IMG_", ".$extension", folder)
        } catch (e: IOException) {
            return null
        }
        return try {
            val input = contentResolver.openInputStream(uri) ?: throw IOException("No content at $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            // Unreadable content (gone, no permission) is left out of the result.
            file.delete()
            null
        }
    }

    companion object {
        const val IMAGE_RESULTS = "image_results"
        private const val EXTRA_OPTIONS = "options"
        private const val PICK_REQUEST = 1

        /** Opens the picker for [activity]; the paths come back to its onActivityResult. */
        @JvmStatic
        fun start(activity: Activity, options: Options) {
            val intent = Intent(activity, Pix::class.java).putExtra(EXTRA_OPTIONS, options)
            activity.startActivityForResult(intent, options.requestCode)
        }
    }
}
