package com.jalralia.agridoctor

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.jalralia.agridoctor.activities.ChooseLanguageActivity
import com.jalralia.agridoctor.activities.ContactUsActivity
import com.jalralia.agridoctor.activities.DashBoardActivity
import com.jalralia.agridoctor.activities.FaqActivity
import com.jalralia.agridoctor.activities.LoginActivity
import com.jalralia.agridoctor.activities.MoreSettingsActivity
import com.jalralia.agridoctor.activities.MyProfileActivity
import com.jalralia.agridoctor.activities.MyQuestionActivity
import com.jalralia.agridoctor.activities.PhotoUploadActivity
import com.jalralia.agridoctor.activities.RegisterActivity
import com.jalralia.agridoctor.activities.SplashScreenActivity
import com.jalralia.agridoctor.activities.TermsAndConditionsActivity
import com.jalralia.agridoctor.activities.VerifyOtpActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import com.jalralia.agridoctor.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The entry and account jobs, each as a user does it, against the backend stand-in. */
class AccountJobsTest : AccountAppTest() {

    @Test
    fun startOpensTheLanguageScreenOrTheSavedUsersDashboardInHisLanguage() {
        val splash = launch(SplashScreenActivity::class.java)
        // Before the delay has passed, the splash has started nothing.
        assertNull(Phone.next(splash))
        Phone.pass(6)
        // Six seconds later, with no saved user, the splash opens the language screen.
        assertTrue(Phone.next(splash) is ChooseLanguageActivity)

        // signedIn saves userDetails and userId as the OTP screen would, so this second splash
        // takes the saved-user path. It must bring back Telugu both as AppConstants.LANGUAGE and
        // as "te" in the preferences.
        signedIn(language = "Telugu")
        val again = launch(SplashScreenActivity::class.java)
        Phone.pass(6)
        assertTrue(Phone.next(again) is DashBoardActivity)
        assertEquals("Telugu", AppConstants.LANGUAGE)
        assertEquals("te", prefs().getString("my_lang", null))
    }

    @Test
    fun anotherVersionOnTheServerSendsTheUserToTheStore() {
        // Set before the launch, so the version check the language screen runs on start already
        // sees version 2 and shows the update dialog.
        Backend.versionCode = 2
        val language = launch(ChooseLanguageActivity::class.java)
        val dialog = Phone.dialog()!!
        assertTrue(language.getString(R.string.update_message) in Phone.texts(dialog.window!!.decorView))

        tap(dialog.findViewById(R.id.update_btn))
        assertFalse(dialog.isShowing)
        // The update button closes the dialog and starts a market: Uri for this package; reading
        // nextStartedActivity also consumes that intent.
        assertEquals(Uri.parse("market://details?id=com.jalralia.agridoctor"), shadowOf(language).nextStartedActivity.data)
        // With the store intent already consumed, Phone.next reads the start that follows it,
        // which is the language screen itself again.
        assertTrue(Phone.next(language) is ChooseLanguageActivity)
    }

    @Test
    fun choosingTeluguSavesItAndOpensTheRegisterScreenInTelugu() {
        val language = launch(ChooseLanguageActivity::class.java)
        tap(language.findViewById(R.id.cvTelugu))

        val register = Phone.next(language) as RegisterActivity
        assertTrue(prefs().getBoolean("Language", false))
        assertEquals("te", prefs().getString("my_lang", null))
        // Besides the two preference entries, the default Locale is switched to Telugu, and the
        // register screen's title is checked in Telugu.
        assertEquals("te", Locale.getDefault().language)
        assertTrue("నమోదు" in Phone.texts(register.window.decorView))
    }

    @Test
    fun registeringSendsAnOtpWhoseCodeOpensThePhotoScreen() {
        val verify = register(PHONE)
        assertEquals(PHONE, text(verify, R.id.tvPhNo))

        // On the registration path, a correct OTP ends on the photo screen rather than the
        // dashboard. The saved userId must belong to a server profile that kept the registered
        // mandal.
        assertTrue(submitOtp(verify, PHONE) is PhotoUploadActivity)
        val id = prefs().getString("userId", null)!!
        assertEquals("Hanamkonda", profile(id).mandal)
    }

    @Test
    fun loggingInWithARegisteredPhoneOpensTheOtpScreen() {
        registeredUser()
        val login = launch(LoginActivity::class.java)
        type(login.findViewById(R.id.tiePhNo), PHONE)
        tap(login.findViewById(R.id.btnContinue))

        val verify = Phone.next(login) as VerifyOtpActivity
        assertEquals(PHONE, text(verify, R.id.tvPhNo))
        // Two SMS for this phone: one from the registration inside registeredUser and one from
        // this login.
        assertEquals(2, Backend.sms.count { it.first == PHONE })
    }

    @Test
    fun aResentOtpLogsTheUserInToTheDashboard() {
        val id = registeredUser()
        // With photoUpdate set to "login", a correct OTP ends on the dashboard, unlike the
        // registration path above.
        val verify = launch(VerifyOtpActivity::class.java, mapOf("phoneNumber" to PHONE, "photoUpdate" to "login"))
        val first = Backend.sms.size
        tap(verify.findViewById(R.id.btnResend))
        // A resend adds exactly one SMS, which is why the count is taken just before the tap.
        assertEquals(first + 1, Backend.sms.size)
        assertEquals("OTP sent again to your mobile number.", toast())

        assertTrue(submitOtp(verify, PHONE) is DashBoardActivity)
        assertTrue(prefs().getBoolean("userDetails", false))
        assertEquals(id, prefs().getString("userId", null))
    }

    @Test
    fun aCameraPhotoIsPreviewedAndUploadedThenTheDashboardOpens() {
        val id = signedIn()
        val photo = launch(PhotoUploadActivity::class.java)
        val preview = photo.findViewById<ImageView>(R.id.cirImgPhoto)
        // The drawable shown before the pick is kept. Glide loads the picked image asynchronously,
        // so the wait below ends only when a different drawable object has replaced it.
        val placeholder = preview.drawable
        pickPhoto(photo, R.id.imgBtnCam, 0, cameraPicture())
        until { preview.drawable !== placeholder }

        tap(photo.findViewById(R.id.btnUpload))
        assertEquals("Profile photo uploaded successfully.", toast())
        assertTrue(Phone.next(photo) is DashBoardActivity)
        // An empty profile_pic means no photo, as the skip test checks, so any other value shows
        // the upload was stored.
        assertNotEquals("", profile(id).profile_pic)
    }

    @Test
    fun editingTheProfileSavesNamePlaceOccupationAndPhoto() {
        val id = signedIn()
        val screen = launch(MyProfileActivity::class.java)
        // The form opens filled from the server profile that registeredUser created, in field
        // order.
        assertEquals(listOf("Ravi", PHONE, "Telangana", "Warangal", "Hanamkonda", "Farmer"),
            listOf(R.id.tieUserName, R.id.tiePhoneNo, R.id.tieState, R.id.tieDistrict, R.id.tieMandal, R.id.tieOccupation)
                .map { text(screen, it) })

        type(screen.findViewById(R.id.tieUserName), "Ravi Kumar")
        pick(screen.findViewById(R.id.tieState), "Andhra Pradesh")
        pick(screen.findViewById(R.id.tieDistrict), "Guntur")
        pick(screen.findViewById(R.id.tieMandal), "Tenali")
        pick(screen.findViewById(R.id.tieOccupation), "Agri Input Dealer")
        // Option 1 is the gallery, so the answer carries a content Uri in data.
        // ImagePickerActivity copies it into its cache and returns the copy's file Uri.
        pickPhoto(screen, R.id.imgBtnPhotoUpload, 1, Intent().setData(photo("leaf")))
        tap(screen.findViewById(R.id.btnUpload))

        assertEquals("Profile updated successfully.", toast())
        val saved = profile(id)
        assertEquals(listOf("Ravi Kumar", "Andhra Pradesh", "Guntur", "Tenali", "Agri Input Dealer"),
            listOf(saved.username, saved.state, saved.district, saved.mandal, saved.occupation))
        assertNotEquals("", saved.profile_pic)
    }

    @Test
    fun changingTheLanguageFromTheProfileMenuReopensTheDashboardInIt() {
        val id = signedIn()
        val screen = launch(MyProfileActivity::class.java)
        shadowOf(screen).clickMenuItem(R.id.action_change_language)
        // Closing the language dialog with its close icon must leave no dialog and change nothing;
        // the second menu tap then opens a fresh one.
        tap(Phone.dialog()!!.findViewById(R.id.img_close))
        assertNull(Phone.dialog())

        shadowOf(screen).clickMenuItem(R.id.action_change_language)
        tap(Phone.dialog()!!.findViewById(R.id.tv_telugu))
        // The confirmation toast already comes out in Telugu, so the switch takes effect before
        // the dashboard reopens.
        assertEquals("భాష తెలుగుకు మార్చబడింది.", toast())
        assertTrue(Phone.next(screen) is DashBoardActivity)
        assertEquals("te", prefs().getString("my_lang", null))
        // The choice reaches the server's profile too, not only the local preferences.
        assertEquals("Telugu", profile(id).language)
    }

    @Test
    fun loggingOutForgetsTheUserAndStartsAgainAtTheLanguageScreen() {
        signedIn()
        val screen = launch(MyProfileActivity::class.java)
        shadowOf(screen).clickMenuItem(R.id.action_logout)
        tap((Phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

        // The preferences must hold exactly these two entries. userId and my_lang are removed,
        // while both flags stay present as false.
        assertEquals(mapOf("userDetails" to false, "Language" to false), prefs().all)
        val splash = Phone.next(screen) as SplashScreenActivity
        Phone.pass(6)
        assertTrue(Phone.next(splash) is ChooseLanguageActivity)
    }

    @Test
    fun eachSettingsCardOpensItsScreen() {
        val settings = launch(MoreSettingsActivity::class.java)
        val cards = listOf(
            R.id.cvMyProfile to MyProfileActivity::class.java, R.id.cvAbout to TermsAndConditionsActivity::class.java,
            R.id.cvPolicies to TermsAndConditionsActivity::class.java, R.id.cvtAndc to TermsAndConditionsActivity::class.java,
            R.id.cvFaq to FaqActivity::class.java, R.id.cvMyQuestion to MyQuestionActivity::class.java,
            R.id.cvContactUs to ContactUsActivity::class.java)
        // nextStartedActivity removes each intent as it reads it, so each card's intent is read
        // before the next card is tapped.
        val tables = cards.map { (card, screen) ->
            tap(settings.findViewById(card))
            val started = shadowOf(settings).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            started.getStringExtra("tableName")
        }
        // Only the About, Policies and Terms cards pass a tableName; the other four pass none,
        // which reads as null.
        assertEquals(listOf(null, "About", "Policy", "Terms", null, null, null), tables)
    }

    @Test
    fun faqAndTheTermsAboutAndPolicyTextsShowTheServersContent() {
        val faq = launch(FaqActivity::class.java)
        val shown = Phone.texts(faq.window.decorView)
        assertTrue("How do I ask a question?" in shown)
        assertTrue("Can I use the app in Telugu?" in shown)

        val starts = mapOf("Terms" to "By using Agri Doctor", "About" to "Agri Doctor helps farmers", "Policy" to "We collect your name")
        for ((table, start) in starts) {
            // The same key serves as tableType and tableName, and each page's text must start with
            // that table's server content.
            val page = launch(TermsAndConditionsActivity::class.java, mapOf("tableType" to table, "tableName" to table))
            assertTrue(text(page, R.id.tvTerms).startsWith(start))
        }
    }

    @Test
    fun contactUsSendsTheMessageAndCloses() {
        val id = signedIn()
        val contact = launch(ContactUsActivity::class.java)
        type(contact.findViewById(R.id.tieName), "Ravi")
        type(contact.findViewById(R.id.tiePhoneNo), PHONE)
        type(contact.findViewById(R.id.tieEmail), "ravi@example.com")
        type(contact.findViewById(R.id.tieMessage), "My paddy leaves turn yellow.")
        tap(contact.findViewById(R.id.btnSubmit))

        assertTrue(contact.isFinishing)
        val sent = Backend.contactMessages.single()
        assertEquals(listOf(id, "Ravi", PHONE, "ravi@example.com", "My paddy leaves turn yellow."),
            listOf(sent["uid"], sent["name"], sent["phone"], sent["email"], sent["message"]))
    }

    @Test
    fun backOnTheLoginRegisterAndDashboardHomeAsksToExitAndNoStays() {
        signedIn()
        // The user is signed in so the dashboard can load; the login and register screens are
        // launched directly all the same.
        for (screen in listOf(LoginActivity::class.java, RegisterActivity::class.java, DashBoardActivity::class.java)) {
            val activity = launch(screen)
            activity.onBackPressed()
            val dialog = Phone.dialog() as AlertDialog
            assertTrue(activity.getString(R.string.exit_msg) in Phone.texts(dialog.window!!.decorView))
            // The negative button closes the exit dialog, and the activity must keep running.
            tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            assertNull(Phone.dialog())
            assertFalse(activity.isFinishing)
        }
    }
}
