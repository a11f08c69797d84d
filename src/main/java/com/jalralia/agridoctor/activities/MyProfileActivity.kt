/*
 * Shows and edits the signed-in user's profile. On start it fetches the record for
 * AppConstants.USER_ID and fills the form; the upload button validates the five text fields and
 * posts them, with an optional photo, as one multipart request. State, district and mandal are
 * picked in cascade from bottom sheets loaded from the server, and each pick flows through the
 * shared fragmentCommunication callback, which feeds its id to the next list and clears the fields
 * below. A photo goes from the permission check to ImagePickerActivity, back through
 * onActivityResult, and into strProfile, which the upload reads. The options menu switches
 * language or logs out.
 */
package com.jalralia.agridoctor.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.BottomSheetAdapter
import com.jalralia.agridoctor.models.MyProfileModel
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.models.SendLanguageModel
import com.jalralia.agridoctor.models.UpdateProfileModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.FragmentCommunication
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
 * The selection ids and str* fields are shared between click listeners, network callbacks and the
 * upload. All of them are written on the main thread, since Retrofit on Android delivers enqueue
 * callbacks there.
 */
class MyProfileActivity : AppCompatActivity() {
    var toolbar: Toolbar? =null
    private var menuItem: MenuItem? = null
    private var menuItem1: MenuItem? = null

    /**
     * Requested together each time the photo button or the avatar is tapped; the picker opens only
     * once the checker reports status true.
     */
    private val permissions = arrayOf<String>(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Local file path of the picked photo. Empty means no new photo, and updateProfileDetails then
     * builds no image part.
     */
    private var strProfile = ""
    /**
     * Last path resolved by getFileNameByUri; it keeps its earlier value when a file-scheme URI
     * points at a file that does not exist.
     */
    private var filepath: String? = ""
    /**
     * Ids of the chosen state, district and mandal. An empty or null state id blocks opening the
     * district list, and an empty or null district id blocks the mandal list. Picking a higher
     * level resets the lower ids to null.
     */
    var selectedStateId: String? = ""
    var selectedDistrictId: String? = ""
    var selectedMandalId: String? = ""

    /**
     * Filled from the form only when the upload button is pressed, and then sent as the text parts
     * of the update request.
     */
    private var strUserName = ""
    private var strState = ""
    private var strDistrict = ""
    private var strMandal = ""
    private var strOccupation = ""
    /**
     * The bottom sheet currently open. It is replaced on each openBottomSheet call and dismissed
     * by fragmentCommunication after a pick.
     */
    var dialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The language flag and code are read before setContentView, so anything
        // AppUtils.languageSettings changes is already in effect when the layout is inflated. If
        // the flag is true but no code is stored, getString returns null and toString turns it
        // into the text "null".
        val sharedPreferences: SharedPreferences =
            getSharedPreferences(packageName, MODE_PRIVATE)
        val langPref = sharedPreferences.getBoolean("Language", false)
        if (langPref) {
            val language: String = sharedPreferences.getString("my_lang",null).toString()
            AppUtils.languageSettings(this,language)
        }
        setContentView(R.layout.activity_my_profile)
        // Kept in the companion so openBottomSheet can build its LayoutManager; the application
        // context outlives this activity.
        context = applicationContext!!
        init()
        // init has to run first, because it assigns toolbar and the next calls dereference it with
        // !!.
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.my_profile)
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        toolbar!!.setNavigationOnClickListener { finish() }
        val imgBtnPhotoUpload = findViewById<ImageButton>(R.id.imgBtnPhotoUpload)
        imgBtnPhotoUpload.setOnClickListener { askPermissions(permissions) }
        val cirImgProfile = findViewById<CircleImageView>(R.id.cirImgProfile)
        cirImgProfile.setOnClickListener { askPermissions(permissions) }
        val tieState = findViewById<TextInputEditText>(R.id.tieState)
        tieState.setOnClickListener(View.OnClickListener {
            val strTitle = resources.getString(R.string.tv_select_state)
            // States are the top level, so their list is requested with parent id "0".
            openBottomSheet("state", "0", strTitle)
        })
        val tieDistrict = findViewById<TextInputEditText>(R.id.tieDistrict)
        tieDistrict.setOnClickListener(View.OnClickListener {
            // Districts depend on a state. With none chosen, the state field shows an error and no
            // sheet opens; a later tap made after a state is chosen clears that error before
            // opening the sheet.
            if (selectedStateId == null || selectedStateId == "") {
                val tilState = findViewById<TextInputLayout>(R.id.tilState)
                tilState.error = resources.getString(R.string.hint_enter_state)
                return@OnClickListener
            }
            val tilState = findViewById<TextInputLayout>(R.id.tilState)
            tilState.error = null
            val strTitle = resources.getString(R.string.tv_select_district)
            openBottomSheet("district", selectedStateId!!, strTitle)
        })
        val tieMandal = findViewById<TextInputEditText>(R.id.tieMandal)
        tieMandal.setOnClickListener(View.OnClickListener {
            // Same rule one level down: the mandal list needs a district id, and that id is null
            // again after any new state pick.
            if (selectedDistrictId == null || selectedDistrictId == "") {
                val tilDistrict = findViewById<TextInputLayout>(R.id.tilDistrict)
                tilDistrict.error = resources.getString(R.string.hint_enter_district)
                return@OnClickListener
            }
            val tilDistrict = findViewById<TextInputLayout>(R.id.tilDistrict)
            tilDistrict.error = null
            val strTitle = resources.getString(R.string.tv_select_mandal)
            openBottomSheet("mandal", selectedDistrictId!!, strTitle)
        })
        val tieOccupation = findViewById<TextInputEditText>(R.id.tieOccupation)
        tieOccupation.setOnClickListener(View.OnClickListener {
            val strTitle = resources.getString(R.string.tv_select_occupation)
            // Occupations are not nested under anything, so the parent id is empty.
            openBottomSheet("occupation", "", strTitle)
        })

        val btnUpload = findViewById<Button>(R.id.btnUpload)
        // Reads all five fields fresh from the views, validates them in order, and posts only when
        // online. The phone number field is not read and is not sent.
        btnUpload.setOnClickListener {
            val tieUserName = findViewById<TextInputEditText>(R.id.tieUserName)
            strUserName = tieUserName.text.toString()
            val tieState = findViewById<TextInputEditText>(R.id.tieState)
            strState = tieState.text.toString()
            val tieDistrict = findViewById<TextInputEditText>(R.id.tieDistrict)
            strDistrict = tieDistrict.text.toString()
            val tieMandal = findViewById<TextInputEditText>(R.id.tieMandal)
            strMandal = tieMandal.text.toString()
            val tieOccupation = findViewById<TextInputEditText>(R.id.tieOccupation)
            strOccupation = tieOccupation.text.toString()
            if (checkValidations(strUserName, strState, strDistrict,
                    strMandal, strOccupation)
            ) {
                if (AppUtils.isOnline(this@MyProfileActivity)) {
                    updateProfileDetails()
                } else {
                    AppUtils.showToast(
                        applicationContext,
                        "Please Check Your Internet Connection"
                    )
                }
            }
        }
        // The form is filled once per onCreate. An offline start leaves the fields as the layout
        // defines them until a later successful upload triggers a reload.
        if (AppUtils.isOnline(this@MyProfileActivity)) {
            getProfileDetails()
        } else {
            AppUtils.showToast(
                applicationContext,
                "Please Check Your Internet Connection"
            )
        }
    }

    /**
     * Passed to each BottomSheetAdapter with the category string, and receives the chosen row's
     * id, its label and that category. Picking a state empties district and mandal and nulls their
     * ids, and picking a district does the same for mandal, so no stale child stays under a new
     * parent. For example, choosing state id 7 after district 12 leaves selectedDistrictId null,
     * and the next district tap requests ("district", "7").
     */
    var fragmentCommunication: FragmentCommunication = object : FragmentCommunication {
        override fun onItemSelected(strId: String, strName: String, strCategoryName: String) {
            when (strCategoryName) {
                "state" -> {
                    val textView = findViewById<TextInputEditText>(R.id.tieState)
                    textView.setText(strName)
                    selectedStateId = strId
                    val textViewDistrict = findViewById<TextInputEditText>(R.id.tieDistrict)
                    textViewDistrict.setText("")
                    selectedDistrictId = null
                    val textViewMandal = findViewById<TextInputEditText>(R.id.tieMandal)
                    textViewMandal.setText("")
                    selectedMandalId = null
                    // dialog is assigned in openBottomSheet before the adapter is created, so it
                    // is non-null by the time a row can be picked.
                    dialog!!.dismiss()
                }
                "district" -> {
                    val textView = findViewById<TextInputEditText>(R.id.tieDistrict)
                    textView.setText(strName)
                    selectedDistrictId = strId
                    val textViewMandal = findViewById<TextInputEditText>(R.id.tieMandal)
                    textViewMandal.setText("")
                    selectedMandalId = null
                    dialog!!.dismiss()
                }

                "mandal" -> {
                    val textView = findViewById<TextInputEditText>(R.id.tieMandal)
                    textView.setText(strName)
                    selectedMandalId = strId
                    dialog!!.dismiss()
                }
                else -> {
                    val textView = findViewById<TextInputEditText>(R.id.tieOccupation)
                    textView.setText(strName)
                    selectedMandalId = strId
                    dialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Builds a fresh sheet, shows it with a spinner at once, and fills its list when selectOptions
     * answers for the given category and parent id. A successful answer shows the list; an
     * unsuccessful one hides the list and shows the server's message in the empty-state text.
     */
    private fun openBottomSheet(
        selectedCatName: String,
        strId: String,
        strDialogTitle: String
    ) {
        dialog = BottomSheetDialog(this@MyProfileActivity)
        (dialog!!).setContentView(R.layout.bottom_sheet_view)
        (dialog!!).setCanceledOnTouchOutside(false)
        val tvTitle = (dialog!!).findViewById<TextView>(R.id.tv_select_option)
        val btnClose = (dialog!!).findViewById<ImageButton>(R.id.button_close)
        val recyclerView = (dialog!!).findViewById<RecyclerView>(R.id.rv_list)
        val tvEmptyText = (dialog!!).findViewById<TextView>(R.id.tv_empty_text)
        val progressBar = (dialog!!).findViewById<ProgressBar>(R.id.progressBar)
        tvTitle!!.text = strDialogTitle
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        progressBar!!.visibility = View.VISIBLE
        Log.e("params :", "= $selectedCatName , $strId")
        Api.client.selectOptions(selectedCatName, strId).enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(
                call: Call<SelectOptionsModel?>,
                response: retrofit2.Response<SelectOptionsModel?>
            ) {
                val model = response.body()
                // A null body or an HTTP error skips both branches, so the list and the empty text
                // keep the layout's default visibility and only the spinner is hidden.
                if (response.body() != null && response.isSuccessful) {
                    val success = model!!.success
                    val strMessage = model.message
                    if (success) {
                        tvEmptyText!!.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        val adapter = BottomSheetAdapter(
                            this@MyProfileActivity, model,
                            fragmentCommunication, selectedCatName
                        )
                        recyclerView.adapter = adapter
                    } else {
                        tvEmptyText!!.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                        tvEmptyText.text = strMessage
                    }
                }
                progressBar.visibility = View.GONE
            }

            // On a network failure only the spinner is cleared, and the sheet stays open with
            // nothing listed.
            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar.visibility = View.GONE
            }
        })
        btnClose!!.setOnClickListener { (dialog!!).dismiss() }
        (dialog!!).show()
    }

    /**
     * Sends the profile as multipart: the user id and the five fields as text/plain parts, plus
     * the picked image as part pimage when strProfile is set. Touch input on the window is blocked
     * with FLAG_NOT_TOUCHABLE until the callback clears it, so the form can't be edited or
     * resubmitted while the request is in flight.
     */
    private fun updateProfileDetails() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val userId: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"),
            AppConstants.USER_ID
        )
        var fileUpload: MultipartBody.Part? = null
        // An empty path means no new photo was picked, so fileUpload stays null.
        if (strProfile != "") {
            val f = File(strProfile)
            val reqFile = RequestBody.create(MediaType.parse("image/*"), f)
            // The part's filename is the file's own name; a path ending in x.jpg is sent as x.jpg.
            fileUpload = MultipartBody.Part.createFormData("pimage", f.name, reqFile)
        }
        val pName = RequestBody.create(MediaType.parse("text/plain"), strUserName)
        val state = RequestBody.create(MediaType.parse("text/plain"), strState)
        val district = RequestBody.create(MediaType.parse("text/plain"), strDistrict)
        val mandal = RequestBody.create(MediaType.parse("text/plain"), strMandal)
        val occupation = RequestBody.create(MediaType.parse("text/plain"), strOccupation)
        Log.e("!strProfile", strProfile)
        Log.e("!strUserName", strUserName)
        Log.e("!strState", strState)
        Log.e("!strDistrict", strDistrict)
        Log.e("!strMandal", strMandal)
        Log.e("!strOccupation", strOccupation)
        val updateProfile: Call<UpdateProfileModel> =
            Api.client.updateProfile(
                userId,
                fileUpload,
                pName, state, district, mandal,
                occupation
            )
        updateProfile.enqueue(object : Callback<UpdateProfileModel?> {
            override fun onResponse(
                call: Call<UpdateProfileModel?>,
                response: retrofit2.Response<UpdateProfileModel?>
            ) {
                val model = response.body()
                // A true status shows the message and reloads the profile, so the form and avatar
                // show what the server stored. Any other status only shows the message, which must
                // be non-null because of the !!.
                if (response.body() != null && response.isSuccessful) {
                    val result: Boolean? = model?.status
                    val strMessage: String? = model?.message
                    if (result == true) {
                        AppUtils.showToast(applicationContext, strMessage!!)
                        getProfileDetails()
                    } else {
                        AppUtils.showToast(applicationContext, strMessage!!)
                    }
                }
                // The spinner is hidden and touches are restored whatever the body held, including
                // a null body, so a response of any kind unlocks the screen.
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.setVisibility(View.GONE)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(
                call: Call<UpdateProfileModel?>,
                t: Throwable
            ) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.setVisibility(View.GONE)
                // The failure path has to clear the flag as well, or the window would keep
                // ignoring touches.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Checks the fields in on-screen order and stops at the first empty one, setting only that
     * field's error; each field that passes has its error cleared. For example, a filled name with
     * an empty state sets the state error and returns false without looking at district, mandal or
     * occupation, so their old errors stay as they were. A value of only spaces is not empty and
     * passes.
     */
    private fun checkValidations(
        strUserName: String,
        strState: String,
        strDistrict: String,
        strMandal: String,
        strOccupation: String
    ): Boolean {
        if (strUserName == "") {
            val tilUserName = findViewById<TextInputLayout>(R.id.tilUserName)
            tilUserName.error = resources.getString(R.string.hint_user_name)
            return false
        }
        if (!TextUtils.isEmpty(strUserName)) {
            val tilUserName = findViewById<TextInputLayout>(R.id.tilUserName)
            tilUserName.error = null
        }
        if (strState == "") {
            val tilState = findViewById<TextInputLayout>(R.id.tilState)
            tilState.error = resources.getString(R.string.hint_enter_state)
            return false
        }
        if (!TextUtils.isEmpty(strState)) {
            val tilState = findViewById<TextInputLayout>(R.id.tilState)
            tilState.error = null
        }
        if (strDistrict == "") {
            val tilDistrict = findViewById<TextInputLayout>(R.id.tilDistrict)
            tilDistrict.error = resources.getString(R.string.hint_enter_district)
            return false
        }
        if (!TextUtils.isEmpty(strDistrict)) {
            val tilDistrict = findViewById<TextInputLayout>(R.id.tilDistrict)
            tilDistrict.error = null
        }
        if (strMandal == "") {
            val tilMandal = findViewById<TextInputLayout>(R.id.tilMandal)
            tilMandal.error = resources.getString(R.string.hint_enter_mandal)
            return false
        }
        if (!TextUtils.isEmpty(strMandal)) {
            val tilMandal = findViewById<TextInputLayout>(R.id.tilMandal)
            tilMandal.error = null
        }
        if (strOccupation == "") {
            val tilOccupation = findViewById<TextInputLayout>(R.id.tilOccupation)
            tilOccupation.error = resources.getString(R.string.hint_enter_occupation)
            return false
        }
        if (!TextUtils.isEmpty(strOccupation)) {
            val tilOccupation = findViewById<TextInputLayout>(R.id.tilOccupation)
            tilOccupation.error = null
        }
        return true
    }

    private fun init() {
        toolbar = findViewById(R.id.toolbar)
    }

    /**
     * When the checker reports false, the request is made again, so the picker opens only once
     * status is true. status must be non-null, because it is unwrapped with !!.
     */
    private fun askPermissions(permissions: Array<String>) {
        AppUtils.checkPermission(this@MyProfileActivity,
            permissions, object : GrantPermissions {
                override fun onGranted(status: Boolean?) {
                    if (status!!) {
                        showImagePickerOptions()
                    } else {
                        askPermissions(permissions)
                    }
                }
            })
    }

    /**
     * Lets the user choose between camera and gallery. Both paths start ImagePickerActivity with
     * REQUEST_IMAGE, so onActivityResult handles either one.
     */
    private fun showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(this@MyProfileActivity,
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
        val intent = Intent(this@MyProfileActivity, ImagePickerActivity::class.java)
        // 0 is sent for the camera launch and 1 for the gallery launch.
        intent.putExtra("image_picker_option", 0)
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true)
        // Caps the result at 1000 by 1000 pixels; the gallery launch sends the 1:1 lock but no
        // size cap.
        intent.putExtra("max_width", 1000)
        intent.putExtra("max_height", 1000)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    private fun launchGalleryIntent() {
        val intent = Intent(this@MyProfileActivity, ImagePickerActivity::class.java)
        intent.putExtra("image_picker_option", 1)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_logout, menu)
        menuItem = menu.findItem(R.id.action_logout)
        menuItem1 = menu.findItem(R.id.action_change_language)
        super.onPrepareOptionsMenu(menu)
        // Returning true makes the inflated logout and language items show in the action bar.
        return true
    }

    /**
     * Both handled items still fall through to the superclass, and its return value is passed
     * back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_change_language) {
            openLanguageDialog()
        } else if (id == R.id.action_logout) {
            logoutDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each language choice sets AppConstants.LANGUAGE and the locale before telling the server, so
     * the app switches at once even if the request later fails.
     */
    private fun openLanguageDialog() {
        val bottomSheetDialog = BottomSheetDialog(this@MyProfileActivity)
        bottomSheetDialog.setContentView(R.layout.change_language_dialog)
        bottomSheetDialog.setCanceledOnTouchOutside(false)

        val tvEnglish = bottomSheetDialog.findViewById<TextView>(R.id.tv_english)
        val tvTelugu = bottomSheetDialog.findViewById<TextView>(R.id.tv_telugu)
        val btnClose = bottomSheetDialog.findViewById<ImageButton>(R.id.img_close)
        tvEnglish!!.setOnClickListener {
            AppConstants.LANGUAGE="English"
            AppUtils.setLocale(this@MyProfileActivity,"en")
            sendLanguage("English")
            bottomSheetDialog.dismiss()
        }
        tvTelugu!!.setOnClickListener {
            AppConstants.LANGUAGE="Telugu"
            AppUtils.setLocale(this@MyProfileActivity,"te")
            sendLanguage("Telugu")
           bottomSheetDialog.dismiss()
        }
        btnClose!!.setOnClickListener { bottomSheetDialog.dismiss() }
        bottomSheetDialog.show()
    }

    /**
     * The server's message is toasted whatever the status. A null body or an HTTP error shows
     * nothing and only hides the spinner. strMessage is unwrapped with !!, so a returned body must
     * carry a message.
     */
    private fun sendLanguage(strLanguage: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        Api.client.sendLanguage(AppConstants.USER_ID, strLanguage)
            .enqueue(object : Callback<SendLanguageModel?> {

                override fun onResponse(
                    call: Call<SendLanguageModel?>,
                    response: Response<SendLanguageModel?>
                ) {
                    val model = response.body()
                    if (response.body() != null && response.isSuccessful) {
                        val result: Boolean? = model?.status
                        val strMessage: String? = model?.message
                        if (result == true) {
                            AppUtils.showToast(applicationContext, strMessage!!)
                        } else {
                            AppUtils.showToast(applicationContext, strMessage!!)
                        }
                    }
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.setVisibility(View.GONE)
                }

                override fun onFailure(call: Call<SendLanguageModel?>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                }
            })
    }

    /**
     * Asks for confirmation before logging out. The dialog can't be cancelled with back or an
     * outside tap, so the user has to choose Yes or No.
     */
    private fun logoutDialog() {
        val builder = AlertDialog.Builder(this@MyProfileActivity)

        builder.setMessage("Are you sure ?")

        builder.setCancelable(false)

        builder.setTitle("Confirm Logout")

        builder.setPositiveButton(
            "Yes"
        ) { dialog, which ->
            AppUtils.showToast(
                applicationContext,
                resources.getString(R.string.hint_logout)
            )
            val sharedPreferences: SharedPreferences =
                getSharedPreferences(packageName, MODE_PRIVATE)
            // When the editor writes, clear() is applied before the puts whatever order they were
            // called in, so afterwards the file holds only userDetails=false and Language=false.
            val editor = sharedPreferences.edit()
            editor.putBoolean("userDetails", false)
            editor.putBoolean("Language", false)
            editor.clear()
            editor.apply()
            editor.commit()
            dialog.dismiss()
            val goToHome = Intent(this@MyProfileActivity, SplashScreenActivity::class.java)
            // Start in a new task and clear the existing activity stack.
            goToHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(goToHome)
        }

        builder.setNegativeButton(
            "No"
        ) { dialog, which -> dialog.dismiss() }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Loads the profile for AppConstants.USER_ID and writes the first record of name into the form
     * and avatar. It also replaces AppConstants.USER_ID with that record's id, so later calls use
     * the server's value. A false success flag shows the hint_upload_photo string instead.
     */
    private fun getProfileDetails() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        Api.client.getProfileDetails(AppConstants.USER_ID)
            .enqueue(object : Callback<MyProfileModel?> {
                override fun onResponse(
                    call: Call<MyProfileModel?>,
                    response: retrofit2.Response<MyProfileModel?>
                ) {
                    val model = response.body()
                    if (response.body() != null && response.isSuccessful) {
                        if (model!!.success) {
                            // When success is true, name must hold at least one record, because
                            // index 0 is read without a size check.
                            AppConstants.USER_ID = model.name[0].id
                            val textUserName = findViewById<TextInputEditText>(R.id.tieUserName)
                            textUserName.setText(model.name[0].username)
                            val textPhoneNo = findViewById<TextInputEditText>(R.id.tiePhoneNo)
                            textPhoneNo.setText(model.name[0].mobile)
                            val textState = findViewById<TextInputEditText>(R.id.tieState)
                            textState.setText(model.name[0].state)
                            val textDistrict = findViewById<TextInputEditText>(R.id.tieDistrict)
                            textDistrict.setText(model.name[0].district)
                            val textMandal = findViewById<TextInputEditText>(R.id.tieMandal)
                            textMandal.setText(model.name[0].mandal)
                            val textOccupation = findViewById<TextInputEditText>(R.id.tieOccupation)
                            textOccupation.setText(model.name[0].occupation)
                            val strUrl = model.name[0].profile_pic
                            // An empty profile_pic falls back to the bundled placeholder drawable;
                            // any other value is handed to Glide as a URL.
                            if (strUrl == "") {
                                Glide.with(this@MyProfileActivity)
                                    .load(R.drawable.img_profile)
                                    .into(findViewById<CircleImageView>(R.id.cirImgProfile))
                            } else {
                                Glide.with(this@MyProfileActivity)
                                    .load(strUrl)
                                    .into(findViewById<CircleImageView>(R.id.cirImgProfile))
                            }
                        } else {
                            AppUtils.showToast(
                                applicationContext,
                                resources.getString(R.string.hint_upload_photo)
                            )
                        }
                    }
                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<MyProfileModel?>, t: Throwable) {
                    Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                    progressBar.visibility = View.GONE
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK answer to REQUEST_IMAGE is handled, and the picked image comes back as
        // a Uri in the path extra. getBitmap decodes it first, so an unreadable image throws
        // IOException and skips both the preview and the path lookup.
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE) {
            val uri = data!!.getParcelableExtra<Uri>("path")
            try {
                Log.e(tagName, "!In Activity Result$uri")
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
                // loading profile image from local cache
                loadProfile(uri.toString())

                // The returned path is not used here; the call is made for its effect on filepath
                // and, for file URIs, on strProfile.
                getFileNameByUri(this, uri!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the picked image in the avatar at once, before any upload; the transparent color
     * filter leaves the image's pixels as they are.
     */
    private fun loadProfile(url: String) {
        Log.d(tagName, "!Loaded Image, Image cache path: $url")
        Glide.with(this).load(url).into(findViewById<View>(R.id.cirImgProfile) as CircleImageView)
        (findViewById<View>(R.id.cirImgProfile) as CircleImageView).setColorFilter(ContextCompat.getColor(
            this,
            android.R.color.transparent
        ))
    }

    //get the path
    private fun getFileNameByUri(context: Context, uri: Uri): String? {
        //1:MediaStore
        if (uri.scheme!!.toString().compareTo("content") == 0) {
            // For content URIs the path comes from the _data column of the first row. The cursor
            // must have at least one row, because the result of moveToFirst is not checked.
            val cursor =
                context.contentResolver.query(uri, arrayOf("_data", "orientation"), null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow("_data")
            cursor.moveToFirst()
            filepath = cursor.getString(column_index)
            cursor.close()
        } else if (uri.scheme!!.compareTo("file") == 0) { //File Manager
            try {
                val file = File(URI(uri.toString()))
                if (file.exists()) filepath = file.absolutePath
                strProfile = filepath!!
                Log.d("IMAGE", filepath!!)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        } else {
            // Any other scheme keeps only the URI's path part.
            filepath = uri.path
        }
        return filepath
    }

    /**
     * REQUEST_IMAGE ties the picker launches to onActivityResult. context is set in onCreate and
     * read when the bottom sheet's list is built.
     */
    companion object {
        const val REQUEST_IMAGE = 104
        var context: Context? = null
        const val tagName = "MyProfileActivity"
    }
}
