package com.jalralia.agridoctor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import org.robolectric.Shadows.shadowOf

/** The account tests' setup: users, the saved preferences, photos picked through the image picker. */
abstract class AccountAppTest : AppTest() {
    fun prefs(): SharedPreferences = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /** Registers Ravi of Hanamkonda and confirms his OTP through the app's API; returns his id. */
    fun registeredUser(phone: String = PHONE, language: String = "English"): String {
        Api.client.registration("Ravi", phone, "secret", "Telangana", "Warangal", "Hanamkonda", "Farmer").execute()
        return Api.client.verifyOtp(phone, Backend.latestOtp(phone)!!, language).execute().body()!!.data[0].id
    }

    /** A registered user saved as the OTP screen saves him. */
    fun signedIn(language: String = "English"): String {
        val id = registeredUser(language = language)
        prefs().edit().putBoolean("userDetails", true).putString("userId", id).commit()
        AppConstants.USER_ID = id
        return id
    }

    /** The user's profile as the server has it. */
    fun profile(id: String) = Api.client.getProfileDetails(id).execute().body()!!.name[0]

    /** A camera's answer: its small picture in "data". */
    fun cameraPicture() = Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))

    /**
     * Taps [button] of [screen], chooses [option] (0 camera, 1 gallery) in the picker, and answers
     * what ImagePickerActivity starts with [result] and [answer], as Android would.
     */
    fun pickPhoto(screen: Activity, button: Int, option: Int, answer: Intent?, result: Int = Activity.RESULT_OK) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(screen.findViewById(button))
        shadowOf((Phone.dialog() as AlertDialog).listView).performItemClick(option)
        val picker = Phone.next(screen)!!
        answer(picker, answer, result)
        returnResult(screen, picker)
        while (shadowOf(screen).nextStartedActivity != null) Unit // answered above
    }
}
