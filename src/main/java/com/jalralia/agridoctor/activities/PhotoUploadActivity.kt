/*
 * Lets a user pick a profile photo and send it to the server, or skip straight to the dashboard.
 * The camera button asks for camera and storage permissions, then offers a camera or gallery
 * choice through ImagePickerActivity, which is started for a result with REQUEST_IMAGE.
 * onActivityResult previews the returned Uri with Glide and resolves it to a file path. That path,
 * held in strProfile, is what the upload button validates and what uploadPhoto sends as a
 * multipart part next to the user id. A reply with status true moves on to DashBoardActivity
 * through AppUtils.finishClearStackNewIntent.
 */
package com.jalralia.agridoctor.activities

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.models.UploadPhotoModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.GrantPermissions
import com.jalralia.agridoctor.utils.ImagePickerActivity

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This Is Photo Upload Activity
 */
class PhotoUploadActivity : AppCompatActivity() {
    companion object {
        const val tagName = "PhotoUploadActivity"
        /**
         * This is the request code passed to startActivityForResult and matched in
         * onActivityResult.
         */
        const val REQUEST_IMAGE = 103
    }

    /**
     * Holds the path of the chosen image. An empty string means no photo yet: checkValidations
     * rejects it and uploadPhoto sends no image part.
     */
    private var strProfile = ""
    /**
     * This is the working result of getFileNameByUri. It persists between calls, so a branch that
     * does not assign it returns the value from the previous pick.
     */
    private var filepath: String? = ""

    /**
     * This set is handed to AppUtils.checkPermission each time the camera button is pressed.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Selected Language
         */
        val sp: SharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        if (sp.getBoolean("Language", false)) {
            val mylng: String? = sp.getString("my_lang", null)
            AppUtils.languageSettings(this, mylng.toString())
        }

        setContentView(R.layout.activity_photo_upload)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        /**
         * This Is Skip Button
         */
        findViewById<Button>(R.id.btnSkip).setOnClickListener {

            AppUtils.finishClearStackNewIntent(this, DashBoardActivity::class.java)
        }

        findViewById<ImageButton>(R.id.imgBtnCam).setOnClickListener {
            askPermissions(permissions)
        }

        /**
         * This Is Upload Button
         */
        findViewById<Button>(R.id.btnUpload).setOnClickListener {

            // Validation runs first, so an empty strProfile shows the please-upload message even
            // when offline.
            if (checkValidations(strProfile)) {
                if (AppUtils.isOnline(this)) {
                    uploadPhoto()
                } else {
                    AppUtils.showToast(applicationContext, "Please Check Your Internet Connection")
                }
            }
        }
    }

    /**
     * This Is Upload Photo Api Method
     */
    private fun uploadPhoto() {

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The user id goes as a text/plain part beside the optional image part.
        val userIdReq: RequestBody =
            RequestBody.create(MediaType.parse("text/plain"), AppConstants.USER_ID)

        var imagePart: MultipartBody.Part? = null
        // An empty path leaves imagePart null. Through the button this cannot happen, because
        // checkValidations has already rejected the empty string.
        if (strProfile != "") {
            val file = File(strProfile)
            val reqFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            val fileName: String = file.name
            // The form field is named "pimage", and the part's file name is the last segment of
            // the local path.
            imagePart = MultipartBody.Part.createFormData("pimage", fileName, reqFile)
        }

        Api.client.uploadPhoto(userIdReq, imagePart)
            .enqueue(object : Callback<UploadPhotoModel> {
                override fun onResponse(
                    call: Call<UploadPhotoModel>,
                    response: Response<UploadPhotoModel>
                ) {
                    val data = response.body()
                    // An unsuccessful status code or a missing body skips the toasts; the progress
                    // bar and touch lock are still cleared below.
                    if (data != null && response.isSuccessful) {
                        val status = data?.status
                        val message = data?.message

                        if (status == true) {
                            AppUtils.showToast(applicationContext, message!!)
                            // On success, the user goes on to DashBoardActivity; on failure, the
                            // user stays here and can retry.
                            AppUtils.finishClearStackNewIntent(this@PhotoUploadActivity, DashBoardActivity::class.java)
                        } else {
                            AppUtils.showToast(applicationContext, message!!)
                        }

                    }
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                // Failures are only logged, and the screen is unlocked so the user can press
                // Upload again.
                override fun onFailure(call: Call<UploadPhotoModel>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }

    /**
     * Check Validations
     */
    private fun checkValidations(strProfile: String): Boolean {

        // An empty string is the only invalid value; any non-empty path passes.
        if (strProfile == "") {
            AppUtils.showToast(applicationContext, resources.getString(R.string.please_upload_your_photo))
            return false
        }
        return true
    }


    /**
     * Normal Permissions Methods
     */
    private fun askPermissions(permissions: Array<String>) {
        AppUtils.checkPermission(
            this@PhotoUploadActivity,
            permissions,
            object : GrantPermissions {
                public override fun onGranted(status: Boolean?) {
                    // A false status requests the same permissions again, so the picker opens only
                    // after the callback reports true.
                    if (status!!) {
                        showImagePickerOptions()
                    } else askPermissions(permissions)
                }
            })
    }

    private fun showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(
            this@PhotoUploadActivity,
            object : ImagePickerActivity.PickerOptionListener {
                override fun onTakeCameraSelected() {
                    launchCameraIntent()
                }

                override fun onChooseGallerySelected() {
                    launchGalleryIntent()
                }
            })
    }

    private fun launchCameraIntent() {
        val intent = Intent(this@PhotoUploadActivity, ImagePickerActivity::class.java)
        // Option 0 selects the camera and launchGalleryIntent uses 1. Both ask for a locked 1:1
        // crop through the extras below.
        intent.putExtra("image_picker_option", 0)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true)
        // Only the camera path caps the bitmap at 1000 by 1000; the gallery intent sets no maximum
        // size.
        intent.putExtra("max_width", 1000)
        intent.putExtra("max_height", 1000)

        startActivityForResult(intent, REQUEST_IMAGE)
    }

    private fun launchGalleryIntent() {
        val intent = Intent(this@PhotoUploadActivity, ImagePickerActivity::class.java)
        intent.putExtra("image_picker_option", 1)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    private fun loadProfile(url: String) {
        Log.d(tagName, "!Loaded Image, Image cache path: $url")
        // Glide loads the image straight from the Uri string for the preview. The transparent
        // colour filter then shows the photo untinted.
        Glide.with(this).load(url)
            .into(findViewById<CircleImageView>(R.id.cirImgPhoto))
        findViewById<CircleImageView>(R.id.cirImgPhoto).setColorFilter(
            ContextCompat.getColor(this, android.R.color.transparent)
        )
    }

    private fun getFileNameByUri(context: Context, uri: Uri): String? {
        val scheme: String? = uri.scheme

        // content: URIs are resolved by querying MediaStore's DATA column and reading the first
        // row.
        if (scheme!! == ContentResolver.SCHEME_CONTENT) {
            val cursor: Cursor? = context.contentResolver.query(
                uri, arrayOf(
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.Media.ORIENTATION
                ), null, null, null
            )
            val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            filepath = cursor.getString(columnIndex)
            cursor.close()
        } else if (uri.scheme!! == ContentResolver.SCHEME_FILE) {
            try {
                // file: URIs are turned into a File through java.net.URI, and the path is used
                // only if that file exists.
                val myFile =
                    File(URI(uri.toString()))
                if (myFile.exists()) filepath = myFile.absolutePath
                // This branch copies the resolved path into strProfile, which checkValidations and
                // uploadPhoto read.
                strProfile = filepath!!
                Log.d("IMAGE", filepath!!)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        } else {
            // For any other scheme, the Uri's path component is used as it is.
            filepath = uri.path
        }
        return filepath
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests, or a cancelled picker, are ignored and leave strProfile
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE) {
            // ImagePickerActivity returns the picked image's Uri under the "path" extra.
            val uri: Uri? = data!!.getParcelableExtra<Uri>("path")
            try {
                Log.e(tagName, "!In Activity Result" + uri)
                // The decoded bitmap is not kept. If decoding throws IOException, the catch skips
                // both the preview and the path lookup.
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
                loadProfile(uri.toString())

                // The return value is ignored, because getFileNameByUri updates filepath and, for
                // file: URIs, strProfile.
                getFileNameByUri(this, uri!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
