package com.jalralia.agridoctor

import android.widget.CheckBox
import android.widget.TextView
import com.chaos.view.PinView
import com.jalralia.agridoctor.activities.PhotoUploadActivity
import com.jalralia.agridoctor.activities.RegisterActivity
import com.jalralia.agridoctor.activities.VerifyOtpActivity
import com.jalralia.agridoctor.backend.Backend
import com.jalralia.agridoctor.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterTest : AppTest() {
    @Test
    fun registersAPhoneWithTheOtpItWasSent() {
        val register = launch(RegisterActivity::class.java)
        type(register.findViewById(R.id.tieUserName), "Ravi")
        type(register.findViewById(R.id.tiePhoneNo), "9876543210")
        type(register.findViewById(R.id.tiePassword), "secret")
        type(register.findViewById(R.id.tieConfirmPassword), "secret")
        pick(register.findViewById(R.id.tieState), "Telangana")
        pick(register.findViewById(R.id.tieDistrict), "Warangal")
        pick(register.findViewById(R.id.tieMandal), "Hanamkonda")
        pick(register.findViewById(R.id.tieOccupation), "Farmer")
        register.findViewById<CheckBox>(R.id.cbTermsAndConditions).isChecked = true
        tap(register.findViewById(R.id.btnNext))

        val verify = Phone.next(register) as VerifyOtpActivity
        assertEquals("9876543210", verify.findViewById<TextView>(R.id.tvPhNo).text.toString())
        type(verify.findViewById<PinView>(R.id.pinviewOtp), Backend.latestOtp("9876543210")!!)
        tap(verify.findViewById(R.id.btnSubmit))

        assertTrue(Phone.next(verify) is PhotoUploadActivity)
    }
}
