/*
 * Checks the refusals and failure paths behind the account flows. For each missing or bad input,
 * it checks which field error or toast each screen gives, in the order its validation reaches
 * them. It also checks that a refused or failed step starts no screen, sends no SMS and saves no
 * user. Server failures are injected with Backend.fail, and the server version with
 * Backend.versionCode, before the screen that meets them is launched. Most refusals go through
 * refused, which taps and compares one field's error text.
 */
package com.jalralia.agridoctor

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import com.chaos.view.PinView
import com.jalralia.agridoctor.activities.ChooseLanguageActivity
import com.jalralia.agridoctor.activities.ContactUsActivity
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.LoginActivity
import com.jalralia.agridoctor.activities.MyProfileActivity
import com.jalralia.agridoctor.activities.PhotoUploadActivity
import com.jalralia.agridoctor.activities.RegisterActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.activities.VerifyOtpActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules and error paths the account jobs rest on: validation, the OTP, the version gate. */
class AccountRulesTest : AccountAppTest() {

    /** Taps [button] and checks that the field [layout] shows the message [message]. */
    private fun refused(screen: Activity, button: Int, layout: Int, message: Int) {
        tap(screen.findViewById(button))
        // The field layout's error must equal the string resource exactly, so a message shown on a
        // different field, or none at all, fails.
        assertEquals(screen.getString(message), error(screen, layout))
    }

    @Test
    fun registerShowsEachFieldsErrorInTurnAndTheServersMessageForAKnownPhone() {
        registeredUser()
        val r = launch(RegisterActivity::class.java)
        // Tapping district before a state is chosen marks the state field instead of opening a
        // list; mandal before a district marks district, and no dialog opens.
        tap(r.findViewById(R.id.tieDistrict))
        assertEquals(r.getString(R.string.hint_enter_state), error(r, R.id.tilState))
        tap(r.findViewById(R.id.tieMandal))
        assertEquals(r.getString(R.string.hint_enter_district), error(r, R.id.tilDistrict))
        assertNull(Phone.dialog())

        // Each tap of Next reports only the first failing field. Fixing the fields one at a time
        // therefore walks the whole order: name, phone, phone length, password, confirmation,
        // match, state, district, mandal, occupation.
        refused(r, R.id.btnNext, R.id.tilUserName, R.string.hint_user_name)
        type(r.findViewById(R.id.tieUserName), "Ravi")
        refused(r, R.id.btnNext, R.id.tilPhoneNo, R.string.hint_ph_no)
        // "98765" has five digits, which is short enough to get the valid-number message instead
        // of the empty-field one.
        type(r.findViewById(R.id.tiePhoneNo), "98765")
        refused(r, R.id.btnNext, R.id.tilPhoneNo, R.string.hint_valid_ph_no)
        type(r.findViewById(R.id.tiePhoneNo), PHONE)
        refused(r, R.id.btnNext, R.id.tilPassword, R.string.hint_pswd)
        type(r.findViewById(R.id.tiePassword), "secret")
        refused(r, R.id.btnNext, R.id.tilConfirmPassword, R.string.hint_confm_pswd)
        type(r.findViewById(R.id.tieConfirmPassword), "secrat")
        refused(r, R.id.btnNext, R.id.tilConfirmPassword, R.string.hint_valid_confm_pswd)
        type(r.findViewById(R.id.tieConfirmPassword), "secret")
        refused(r, R.id.btnNext, R.id.tilState, R.string.hint_enter_state)
        pick(r.findViewById(R.id.tieState), "Telangana")
        refused(r, R.id.btnNext, R.id.tilDistrict, R.string.hint_enter_district)
        pick(r.findViewById(R.id.tieDistrict), "Warangal")
        refused(r, R.id.btnNext, R.id.tilMandal, R.string.hint_enter_mandal)
        pick(r.findViewById(R.id.tieMandal), "Hanamkonda")
        refused(r, R.id.btnNext, R.id.tilOccupation, R.string.hint_enter_occupation)
        pick(r.findViewById(R.id.tieOccupation), "Farmer")
        // Once every field passes, the name field's earlier error has been cleared.
        assertNull(error(r, R.id.tilUserName))

        val box = r.findViewById<CheckBox>(R.id.cbTermsAndConditions)
        tap(r.findViewById(R.id.btnNext))
        assertEquals(r.getString(R.string.hint_select_terms), toast())
        box.isChecked = true
        // Checking and then unchecking must count as unchecked, so the terms toast comes again.
        box.isChecked = false
        tap(r.findViewById(R.id.btnNext))
        assertEquals(r.getString(R.string.hint_select_terms), toast())
        // Still only the one SMS from registeredUser's registration, so no refused attempt reached
        // the server.
        assertEquals(1, Backend.sms.size)

        box.isChecked = true
        tap(r.findViewById(R.id.btnNext))
        // With every local check passed, the server refuses the known phone. Its message is shown
        // and no screen opens.
        assertEquals("This mobile number is already registered. Please login.", toast())
        assertNull(Phone.next(r))
    }

    @Test
    fun loginRefusesAnEmptyShortOrUnknownPhone() {
        val login = launch(LoginActivity::class.java)
        refused(login, R.id.btnContinue, R.id.tilPhNo, R.string.hint_ph_no)
        type(login.findViewById(R.id.tiePhNo), "98765")
        // Login applies the same empty and five-digit checks to its single phone field.
        refused(login, R.id.btnContinue, R.id.tilPhNo, R.string.hint_valid_ph_no)

        type(login.findViewById(R.id.tiePhNo), PHONE)
        tap(login.findViewById(R.id.btnContinue))
        assertEquals("This mobile number is not registered. Please register first.", toast())
        assertNull(Phone.next(login))
        assertTrue(Backend.sms.isEmpty())
    }

    @Test
    fun otpRefusesAnEmptyOrWrongPinClearsItAndSavesNoUser() {
        registeredUser()
        // A login request sends a fresh OTP, so latestOtp below reads the code the OTP screen will
        // check.
        Api.client.login(PHONE, "English").execute()
        val verify = launch(VerifyOtpActivity::class.java, mapOf("phoneNumber" to PHONE, "photoUpdate" to "login"))
        val pin = verify.findViewById<PinView>(R.id.pinviewOtp)
        tap(verify.findViewById(R.id.btnSubmit))
        assertEquals(verify.getString(R.string.please_enter_otp), toast())

        // Picks a code that must differ from the real one: 4321 when the OTP happens to be 1234,
        // otherwise 1234.
        type(pin, if (Backend.latestOtp(PHONE) == "1234") "4321" else "1234")
        tap(verify.findViewById(R.id.btnSubmit))
        assertEquals("Invalid OTP. Please try again.", toast())
        // A wrong PIN is cleared from the field, and neither a screen nor a saved user follows.
        assertEquals("", pin.text.toString())
        assertNull(Phone.next(verify))
        assertFalse(prefs().getBoolean("userDetails", false))

        tap(verify.findViewById(R.id.btnBack))
        assertTrue(verify.isFinishing)
    }

    @Test
    fun aFailedOtpCheckLeavesTheOtpScreenUsable() {
        registeredUser()
        // The OTP check answers 500. After submitting, the screen must accept touches again and
        // hide its progress bar.
        Backend.fail("verifyotp", 500)
        val verify = launch(VerifyOtpActivity::class.java, mapOf("phoneNumber" to PHONE, "photoUpdate" to "login"))
        type(verify.findViewById<PinView>(R.id.pinviewOtp), Backend.latestOtp(PHONE)!!)
        tap(verify.findViewById(R.id.btnSubmit))
        assertTrue(touchable(verify))
        assertEquals(View.GONE, verify.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aSavedUserWhoseProfileDoesNotLoadIsToldAndStillReachesTheDashboard() {
        signedIn()
        // Each failure code pairs with the toast expected for it. In both cases the splash ends
        // touchable and still opens the dashboard.
        for ((code, message) in listOf(204 to R.string.hint_failed, 0 to R.string.no_internet)) {
            Backend.fail("profileview", code)
            val splash = launch(SplashScreenActivity::class.java)
            Phone.pass(6)
            assertEquals(splash.getString(message), toast())
            assertTrue(touchable(splash))
            assertTrue(Phone.next(splash) is DashBoardActivity)
        }
    }

    @Test
    fun theSameVersionShowsNoUpdateDialog() {
        signedIn()
        launch(ChooseLanguageActivity::class.java)
        assertNull(Phone.dialog())
        launch(DashBoardActivity::class.java)
        assertNull(Phone.dialog())
    }

    @Test
    fun theDashboardsUpdateKeepsTheUsersLanguageAndWithoutAStoreAppOpensTheStoresWebPage() {
        signedIn(language = "Telugu")
        prefs().edit().putBoolean("Language", true).putString("my_lang", "te").commit()
        // With activity checks on, starting an intent that no activity resolves fails. Here that
        // is the market: intent, so a browser for https is registered to take the web fallback.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("com.android.browser", "com.android.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        Backend.versionCode = 2

        val dashboard = launch(DashBoardActivity::class.java)
        tap(Phone.dialog()!!.findViewById(R.id.update_btn))
        assertNull(Phone.dialog())
        // Without a store app, the update opens the store's https page instead.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"),
            shadowOf(dashboard).nextStartedActivity.data)
        // The update path leaves the user's saved language as it was.
        assertEquals("te", prefs().getString("my_lang", null))
    }

    @Test
    fun withoutAPhotoUploadAsksForOneAndSkipStillOpensTheDashboard() {
        val id = signedIn()
        val photo = launch(PhotoUploadActivity::class.java)
        // A cancelled camera returns RESULT_CANCELED, so no photo is set and Upload must refuse.
        pickPhoto(photo, R.id.imgBtnCam, 0, null, Activity.RESULT_CANCELED)
        tap(photo.findViewById(R.id.btnUpload))
        assertEquals(photo.getString(R.string.please_upload_your_photo), toast())
        assertNull(Phone.next(photo))

        tap(photo.findViewById(R.id.btnSkip))
        assertTrue(Phone.next(photo) is DashBoardActivity)
        // Skip reaches the dashboard without uploading, so the profile keeps its empty picture.
        assertEquals("", profile(id).profile_pic)
    }

    @Test
    fun profileListsOnlyTheChosenStatesDistrictsAndRefusesAnEmptyField() {
        val id = signedIn()
        val screen = launch(MyProfileActivity::class.java)
        tap(screen.findViewById(R.id.tieMandal))
        assertEquals(screen.getString(R.string.hint_enter_district), error(screen, R.id.tilDistrict))

        type(screen.findViewById(R.id.tieUserName), "")
        refused(screen, R.id.btnUpload, R.id.tilUserName, R.string.hint_user_name)
        type(screen.findViewById(R.id.tieUserName), "Ravi Kumar")
        pick(screen.findViewById(R.id.tieState), "Andhra Pradesh")
        // Picking a new state clears both district and mandal, so Upload now stops at district.
        assertEquals(listOf("", ""), listOf(text(screen, R.id.tieDistrict), text(screen, R.id.tieMandal)))
        refused(screen, R.id.btnUpload, R.id.tilDistrict, R.string.hint_enter_district)

        tap(screen.findViewById(R.id.tieDistrict))
        val sheet = Phone.dialog()!!
        assertEquals(listOf("Select District", "Guntur", "Krishna"), Phone.texts(sheet.window!!.decorView))
        tap(sheet.findViewById(R.id.button_close))
        assertNull(Phone.dialog())
        // Upload was refused and the sheet closed, so the server still holds the original name and
        // state.
        assertEquals(listOf("Ravi", "Telangana"), profile(id).let { listOf(it.username, it.state) })
    }

    @Test
    fun contactUsRefusesMissingFieldsAndShowsTheServersMessageForABadEmail() {
        signedIn()
        val contact = launch(ContactUsActivity::class.java)
        refused(contact, R.id.btnSubmit, R.id.tilName, R.string.hint_user_name)
        type(contact.findViewById(R.id.tieName), "Ravi")
        refused(contact, R.id.btnSubmit, R.id.tilPhoneNo, R.string.hint_ph_no)
        // "12345" is too short, so it gets the valid-number message.
        type(contact.findViewById(R.id.tiePhoneNo), "12345")
        refused(contact, R.id.btnSubmit, R.id.tilPhoneNo, R.string.hint_valid_ph_no)
        type(contact.findViewById(R.id.tiePhoneNo), PHONE)
        refused(contact, R.id.btnSubmit, R.id.tilMessage, R.string.hint_message)

        type(contact.findViewById(R.id.tieMessage), "Hello")
        type(contact.findViewById(R.id.tieEmail), "ravi@")
        tap(contact.findViewById(R.id.btnSubmit))
        // "ravi@" is sent to the server, and the server's refusal shows as a toast. The screen
        // stays open, and no message is stored.
        assertEquals("Please enter a valid email address.", toast())
        assertFalse(contact.isFinishing)
        assertTrue(Backend.contactMessages.isEmpty())
    }
}
