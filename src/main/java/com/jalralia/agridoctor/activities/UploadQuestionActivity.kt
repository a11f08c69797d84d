/*
 * Lets a signed-in user ask a crop question by choosing a crop and sub-crop from server-loaded
 * bottom-sheet lists, typing or dictating the question, attaching up to three images, and
 * submitting it all as one multipart request. Image and voice input go through a permission check
 * first, then an activity result that onActivityResult routes by request code. The selected image
 * paths live in returnValue and selectedUriList. The crop ids are set by the fragmentCommunication
 * callback. Submitting runs checkValidations, checks that the device is online, then calls
 * myQuestion. On creation the profile is loaded, and its id replaces the global
 * AppConstants.USER_ID that later requests send.
 */
package com.jalralia.agridoctor.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.fxn.pix.Options
import com.fxn.pix.Pix
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.ImagesAdapter
import com.jalralia.agridoctor.adapters.BottomSheetAdapter
import com.jalralia.agridoctor.models.MyProfileModel
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.models.UploadQuestionModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.FragmentCommunication
import com.jalralia.agridoctor.utils.GrantPermissions
import com.jalralia.agridoctor.utils.ImagePickerActivity

import kotlinx.android.synthetic.main.activity_upload_question.*

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * State here is shared between click listeners and asynchronous Retrofit and activity-result
 * callbacks, all of which run on the main thread.
 */
class UploadQuestionActivity : AppCompatActivity() {

    private var booleanArrayImageStatus: Boolean = false
    private lateinit var options: Options
    private var selectedUriList: ArrayList<Uri> = ArrayList()
    var cropDialog: BottomSheetDialog? = null
    /**
     * Starts as an empty string until a crop is picked; the sub-crop click handler treats both
     * null and empty as "no crop chosen".
     */
    var selectedCropId: String? = ""
    /**
     * Reset to null whenever a new crop is chosen; validation checks the sub-crop text field,
     * which is cleared at the same moment, not this id.
     */
    var selectedSubCropId: String? = ""
    var toolbar: Toolbar? = null
    private lateinit var myAdapter: ImagesAdapter
    val tagName = "MyQuestionActivity"
    private val permissionsImages: Array<String> =
        arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    private val permissionsVoice: Array<String> = arrayOf(
        android.Manifest.permission.RECORD_AUDIO
    )

    /**
     * These request codes let onActivityResult tell a speech result from an image-picker result.
     */
    companion object {
        const val REQUEST_VOICE_CODE = 11
        const val REQUEST_IMAGE_CODE = 12
    }

    /**
     * Absolute image paths returned by the picker; they are also passed back as preselected URLs
     * so reopening the picker starts from the current choice, and checkValidations refuses to
     * submit while this list is empty.
     */
    private var returnValue = ArrayList<String>()
    private var filepath = ""
    private var strProfile = ""


    /**
     * Handed to BottomSheetAdapter; strCategoryName is the strCrop value given to openCropDialog,
     * so "crops" sets the crop and any other value sets the sub-crop.
     */
    var fragmentCommunication: FragmentCommunication = object : FragmentCommunication {
        override fun onItemSelected(strId: String, strName: String, strCategoryName: String) {
            if (strCategoryName == "crops") {
                tieCrop.setText(strName)
                selectedCropId = strId
                // Clearing the sub-crop on a new crop keeps the sub-crop tied to the current
                // parent crop, because the sub-crop list is fetched by that crop's id.
                tieSubCrop.setText("")
                selectedSubCropId = null
                // cropDialog is assigned in openCropDialog before its adapter exists, so it is set
                // whenever an item can be tapped.
                cropDialog!!.dismiss()
            } else {
                tieSubCrop.setText(strName)
                selectedSubCropId = strId
                cropDialog!!.dismiss()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved language is applied before setContentView, so the layout is inflated after it
        // takes effect; if "my_lang" is missing, the template produces the text "null".
        val pref = getSharedPreferences(packageName, MODE_PRIVATE)
        if (pref.getBoolean("Language", false)) {
            val current_language = ("${pref.getString("my_lang", null)}")
            AppUtils.languageSettings(this, current_language)
        }

        setContentView(R.layout.activity_upload_question)
        ImagePickerActivity.clearCache(this)
        // init must run before setSupportActionBar because it assigns toolbar; without it the
        // toolbar!! calls below would throw.
        init()
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.ask_your_question)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }

        // Selected images are shown in three vertical columns.
        rvPhotos.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)

        tieCrop.setOnClickListener {
            // The crop list is requested with "0" as its parent id.
            openCropDialog("crops", "0")
        }

        tieSubCrop.setOnClickListener {
            // Kotlin's equals on a nullable String works on null, and `or` evaluates both sides;
            // the chosen crop id becomes the parent id for the sub-crop request.
            if (selectedCropId.equals(null) or selectedCropId.equals("")) {
                tilCrop.setError(resources.getString(R.string.hint_select_your_crop))
                return@setOnClickListener
            }
            tilCrop.setError(null)
            openCropDialog("sub_crops", selectedCropId!!)

        }

        // The gallery icon starts gray and turns the primary colour once tapped. The gallery,
        // camera and tvCamera controls all open the same picker.
        imgBtnGallery.setColorFilter(resources.getColor(R.color.colorDarkGray))
        imgBtnGallery.setOnClickListener {
            booleanArrayImageStatus = true
            imgBtnGallery.setColorFilter(resources.getColor(R.color.colorPrimaryDark))
            askPermissions(permissionsImages, "IMAGES")
        }

        imgBtnCam.setOnClickListener {
            booleanArrayImageStatus = true
            askPermissions(permissionsImages, "IMAGES")
        }

        imgBtnVoice.setOnClickListener {
            askPermissions(permissionsVoice, "VOICE")
        }

        // Validation runs before the connectivity check, so field errors show even when offline.
        btnSubmit.setOnClickListener {
            val strCrop = tieCrop.text.toString() + ""
            val strSubCrop = tieSubCrop.text.toString() + ""
            val strQuestion = etMyQuestion.text.toString()
            if (checkValidations(strCrop, strSubCrop, strQuestion)) {
                if (AppUtils.isOnline(this@UploadQuestionActivity)) {
                    myQuestion(strQuestion)
                } else {
                    val message = "Please Check Your Internet Connection"
                    AppUtils.showToast(applicationContext, message)
                }
            }

        }



        tvCamera.setTextColor(resources.getColor(R.color.colorDarkGray))
        tvCamera.setOnClickListener {
            tvCamera.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            booleanArrayImageStatus = true
            askPermissions(permissionsImages, "IMAGES")
        }

        // Profile details are fetched once, at creation, and only when a connection is available.
        val isNetworkAvailable = AppUtils.isOnline(this)
        if (isNetworkAvailable) {
            getProfileDetails()
        } else {
            val string = "Please Check Your Internet Connection"
            AppUtils.showToast(applicationContext, string)
        }
    }

    /**
     * Shared by image and voice input. If the callback reports the permission as not granted, the
     * same request is made again, so the user is prompted again until it is granted.
     */
    private fun askPermissions(permissions: Array<String>, strImgOrVoice: String) {
        AppUtils.checkPermission(this@UploadQuestionActivity, permissions, object : GrantPermissions {
            override fun onGranted(status: Boolean?) {
                if (status!!) {
                    if (strImgOrVoice == "IMAGES") {
                        openMultipleImagePicker()
                    } else {
                        openVoiceRecorder()
                    }
                } else askPermissions(permissions, strImgOrVoice)
            }
        })
    }


    /**
     * A new adapter is created on every open, and it must exist before the image result arrives
     * because onActivityResult uses the lateinit myAdapter. setCount(3) caps the selection at
     * three images.
     */
    private fun openMultipleImagePicker() {
        myAdapter = ImagesAdapter(this@UploadQuestionActivity)
        options = Options.init().setRequestCode(REQUEST_IMAGE_CODE).setCount(3)
            .setFrontfacing(false).setPreSelectedUrls(returnValue)
            .setExcludeVideos(true).setVideoDurationLimitinSeconds(30)
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .setPath("pix/images")
        rvPhotos.adapter = myAdapter
        options.setPreSelectedUrls(returnValue)
        Pix.start(this@UploadQuestionActivity, options)
    }


    /**
     * If no app handles speech recognition, the exception is caught and nothing happens.
     */
    private fun openVoiceRecorder() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        try {
            startActivityForResult(intent, REQUEST_VOICE_CODE)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker or recognizer leaves the earlier text and
     * images as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_VOICE_CODE) {
                // The first entry of the recognizer results replaces the whole question text.
                val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                etMyQuestion.setText(result!![0]) // set text on EditText
            } else if (requestCode == REQUEST_IMAGE_CODE) {
                // The picker result replaces returnValue instead of appending to it, and the
                // adapter receives that whole list.
                returnValue =
                    data?.getStringArrayListExtra(Pix.IMAGE_RESULTS)!!
                Log.e("Images", returnValue.toString())
                myAdapter.addImage(returnValue)
                // Each path becomes a file Uri whose path is read back in myQuestion to build the
                // upload parts. The list is rebuilt from the whole selection, like returnValue.
                selectedUriList.clear()
                for (i in 0..returnValue.size - 1) {
                    selectedUriList.add(Uri.fromFile(File(returnValue[i]))) // Convert path to Uri
                }
                Log.e("Images Array", selectedUriList.toString())
            }
        }
    }

    /**
     * Blocks all touches with FLAG_NOT_TOUCHABLE while the upload runs; both callbacks clear it
     * and hide the progress bar. The user id, crop id, sub-crop id, question and language are sent
     * as plain-text parts. For example, two selected images give an array of two parts, both named
     * "files[]" and each carrying its own file name.
     */
    private fun myQuestion(strQuestion: String) {
        progressBar.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // This may be the id written by getProfileDetails, if that response arrived first.
        val userId = AppConstants.USER_ID
        val requestBodyUserId =
            RequestBody.create(MediaType.parse("text/plain"), userId)

        val databodySelectMainCategory = "text/plain"  // like "text/plain"
        val requestBodySelectMainCategory: RequestBody =
            RequestBody.create(MediaType.parse(databodySelectMainCategory), selectedCropId!!)

        val databodysubCat = "text/plain"
        val requestBodySubCategory =
            RequestBody.create(MediaType.parse(databodysubCat), selectedSubCropId!!)

        val databodyQuestion = "text/plain"
        val requestBodyQuestion =
            RequestBody.create(MediaType.parse(databodyQuestion), strQuestion)

        val dataBodyLanguage = "text/plain"
        val requestBodyLanguage =
            RequestBody.create(MediaType.parse(dataBodyLanguage), AppConstants.LANGUAGE)

        val multipartBody: Array<MultipartBody.Part> =
            if (selectedUriList.isNullOrEmpty()) {
                // With no images an empty array is sent, although checkValidations already rejects
                // that case before this is reached.
                arrayOf()
            } else {
                Array(selectedUriList.size) { index ->
                    val file =
                        File(selectedUriList[index].path!!)
                    val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
                    MultipartBody.Part
                        .createFormData("files[]", file.name, requestBody)
                }
            }

        Api.client
            .myQuestion(
                requestBodyUserId, requestBodySelectMainCategory, requestBodySubCategory,
                requestBodyQuestion, requestBodyLanguage, multipartBody
            )
            .enqueue(object : Callback<UploadQuestionModel> {

                override fun onResponse(
                    call: Call<UploadQuestionModel>,
                    response: Response<UploadQuestionModel>
                ) {
                    val model: UploadQuestionModel? = response.body()
                    // A null body or an unsuccessful HTTP code shows no toast; the code below
                    // still unblocks the screen.
                    if (response.body() != null && response.isSuccessful) {
                        val message = model?.message

                        // Only a true status closes the screen; otherwise the server message is
                        // shown and the form stays filled for another try.
                        if (model?.status == true) {
                            AppUtils.showToast(applicationContext, message!!)
                            finish()
                        } else {
                            AppUtils.showToast(applicationContext, message!!)
                        }
                    }
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                override fun onFailure(call: Call<UploadQuestionModel>, t: Throwable) {
                    val message = Log.getStackTraceString(t)
                    Log.d(tagName, "Response ==> $message")
                    progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
    }


    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }


    /**
     * Shows the progress bar but does not block touches. On success, the first profile entry fills
     * the header and its id is written into AppConstants.USER_ID, which later requests such as
     * myQuestion read.
     */
    private fun getProfileDetails() {
        progressBar.visibility = View.VISIBLE
        Api.client
            .getProfileDetails(AppConstants.USER_ID)
            .enqueue(object : Callback<MyProfileModel> {

                override fun onResponse(
                    call: Call<MyProfileModel>,
                    response: Response<MyProfileModel>
                ) {
                    val model: MyProfileModel? = response.body()
                    if (response.body() != null && response.isSuccessful) {

                        if (model?.success == true) {
                            AppConstants.USER_ID = model.name[0].id
                            tvUserName.text = model.name[0].username
                            tvStateDistrict.text = (model.name[0].district + ", "
                                    + model.name[0].state)
                            val profilePic = model.name[0].profile_pic
                            // An empty picture URL falls back to the bundled placeholder image.
                            if (profilePic == "") {
                                Glide.with(this@UploadQuestionActivity).load(R.drawable.img_profile)
                                    .into(cirImgProfile)
                            } else {
                                Glide.with(this@UploadQuestionActivity).load(profilePic)
                                    .into(cirImgProfile)
                            }


                        } else {
                            AppUtils.showToast(applicationContext, "Failed To Load User Details")
                        }
                    }

                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<MyProfileModel>, t: Throwable) {
                    val message = Log.getStackTraceString(t)
                    Log.d(tagName, "Response ==> $message")
                    progressBar.visibility = View.GONE
                }
            })
    }


    /**
     * Checks crop, then sub-crop, then question, then images, and stops at the first failure. For
     * example, with a crop set and the sub-crop empty, the crop error is cleared, the sub-crop
     * error is shown, false is returned and the question is never checked. Each isEmpty branch is
     * reached only after its field has passed, so it just clears an earlier error.
     */
    private fun checkValidations(
        strCrop: String,
        strSubCrop: String,
        strQuestion: String
    ): Boolean {
        if (strCrop == "") {
            tilCrop.error = resources.getString(R.string.hint_select_your_crop)
            return false
        }
        if (!TextUtils.isEmpty(strCrop)) {
            tilCrop.error = null
        }
        if (strSubCrop == "") {
            tilSubCrop.error = resources.getString(R.string.hint_select_your_sub_category)
            return false
        }
        if (!TextUtils.isEmpty(strSubCrop)) {
            tilSubCrop.error = null
        }
        if (strQuestion == "") {
            etMyQuestion.error = resources.getString(R.string.ask_your_question)
            return false
        }
        if (!(TextUtils.isEmpty(strQuestion))) {
            etMyQuestion.error = null
        }
        // This is the only check that shows a toast, because images have no input field to carry
        // an error.
        if (returnValue.isNullOrEmpty()) {
            AppUtils.showToast(applicationContext, resources.getString(R.string.upload_images))
            return false
        }
        return true
    }


    /**
     * Builds a new dialog on each call and replaces cropDialog. strCrop is both the list type sent
     * to selectCrops and the category name the adapter reports back through fragmentCommunication.
     * The request is enqueued before the dialog is shown, and the dialog's spinner stays visible
     * until a callback hides it.
     */
    private fun openCropDialog(strCrop: String, strId: String) {
        //Initialize the variables
        cropDialog = BottomSheetDialog(this)
        cropDialog!!.setContentView(R.layout.bottom_sheet_view)
        // Taps outside the sheet do not close it; it is closed by the close button or by choosing
        // an item.
        cropDialog!!.setCanceledOnTouchOutside(false)

        //Set the elements
        val closeBtn: ImageButton? = cropDialog!!.findViewById(R.id.button_close)
        val rvList: RecyclerView? = cropDialog!!.findViewById(R.id.rv_list)
        val tvEmptyText: TextView? = cropDialog!!.findViewById(R.id.tv_empty_text)
        // This local progressBar belongs to the dialog and shadows the activity's own, so the
        // callbacks below only affect the spinner inside the sheet.
        val progressBar: ProgressBar? = cropDialog!!.findViewById(R.id.progressBar)
        rvList!!.layoutManager = LinearLayoutManager(this)

        //open bottom sheet dialog and show the list
        progressBar!!.visibility = View.VISIBLE
        Log.e("params :", "= $strCrop , $strId")
        Api.client.selectCrops(strCrop, strId, AppConstants.LANGUAGE)
            .enqueue(object : Callback<SelectOptionsModel> {
                override fun onResponse(
                    call: Call<SelectOptionsModel>,
                    response: Response<SelectOptionsModel>
                ) {
                    val model: SelectOptionsModel? = response.body()
                    if (response.body() != null && response.isSuccessful) {
                        val success = model!!.success
                        val message = model.message
                        // When success is false, the server's message replaces the list inside the
                        // sheet.
                        if (success) {
                            tvEmptyText!!.visibility = View.GONE
                            rvList.visibility = View.VISIBLE
                            rvList.adapter = BottomSheetAdapter(
                                this@UploadQuestionActivity,
                                model,
                                fragmentCommunication,
                                strCrop
                            )
                        } else {
                            tvEmptyText!!.visibility = View.VISIBLE
                            rvList.visibility = View.GONE
                            tvEmptyText.text = message
                        }
                    }
                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<SelectOptionsModel>, t: Throwable) {
                    val message = Log.getStackTraceString(t)
                    Log.d(tagName, "Response ==> $message")
                    progressBar.visibility = View.GONE
                }
            })

        //adding method to the close bottom sheet dialog
        closeBtn!!.setOnClickListener { cropDialog!!.dismiss() }
        //Showing the dialog
        cropDialog!!.show()

    }

}
