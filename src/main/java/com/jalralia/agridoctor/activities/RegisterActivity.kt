/*
 * Runs a registration screen: the user enters a name, phone number and password, picks state,
 * district, mandal and occupation from bottom sheets filled by the API, accepts the terms and
 * submits, and a successful reply opens OTP verification. onCreate applies the stored language and
 * inflates the layout, and onResume then wires every listener to those views. Picker choices come
 * back through fragmentCommunication, which fills the text fields and the selected*Id fields. The
 * district and mandal click handlers read those ids to decide whether a picker may open. The
 * dialog field holds the sheet currently open so the callback can dismiss it.
 */
package com.jalralia.agridoctor.activities

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.adapters.BottomSheetAdapter
import com.jalralia.agridoctor.models.RegisterModel
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import com.jalralia.agridoctor.utils.FragmentCommunication
import kotlinx.android.synthetic.main.activity_register.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {
    val tagName = "RegisterActivity"
    /**
     * Holds "true" or "false" from the terms checkbox, and stays empty until the box is first
     * toggled; checkValidations treats both "" and "false" as not accepted.
     */
    private var strCheckBox = ""
    /**
     * The most recently opened bottom sheet; fragmentCommunication dismisses whatever this points
     * to, so a new sheet replaces the reference to the old one.
     */
    var dialog: BottomSheetDialog? = null
    /**
     * Ids of the chosen state, district and mandal, used as the parent id for the next picker's
     * request; null or "" means nothing is chosen at that level.
     */
    var selectedStateId: String? = ""
    var selectedDistrictId: String? = ""
    var selectedMandalId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContentView, so the stored language is handed to
        // AppUtils.languageSettings before the layout is inflated; if "my_lang" is missing,
        // lang.toString() passes the text "null".
        val sharedPreferences = this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        val session = sharedPreferences.getBoolean("Language", false)
        if (session) {
            val lang = sharedPreferences.getString("my_lang", null)
            AppUtils.languageSettings(this, lang.toString())
        }
        setContentView(R.layout.activity_register)
    }

    override fun onResume() {
        super.onResume()

        // The login button disables itself when tapped, so it is re-enabled each time the screen
        // resumes.
        btnLogin.isClickable = true
        tieUserName.requestFocus()

        // Switches the phone field's end icon between checked and unchecked; afterTextChanged runs
        // after onTextChanged, so its exact length test decides the final icon, e.g. typing the
        // tenth digit shows the check and deleting one (length 9) shows the unchecked icon.
        tiePhoneNo.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val mobileNumber_String = tiePhoneNo.text.toString()
                if (mobileNumber_String.trim().length == 10 || count == 10) {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
                } else {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_uncheck_circle, 0)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {    }

            override fun afterTextChanged(s: Editable) {
                if (s.length == 10) {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
                } else {
                    tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_uncheck_circle, 0)
                }
            }
        })

        tieState.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openBottomSheet("state", "0", resources.getString(R.string.tv_select_state))
            }
        })
        tieDistrict.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The district list is requested with the state id as parent, so without a chosen
                // state the picker stays closed and the state field shows an error; `or` evaluates
                // both equals calls, and the nullable equals handles null.
                if (selectedStateId.equals(null) or selectedStateId.equals("")) {
                    tilState.error = resources.getString(R.string.hint_enter_state)
                } else {
                    tilState.error = null
                    // The check above has excluded null here.
                    openBottomSheet("district", selectedStateId!!, resources.getString(R.string.tv_select_district))
                }
            }
        } )
        tieMandal?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same gate one level down: mandals are fetched by district id, which is nulled
                // whenever a new state is chosen.
                if (selectedDistrictId.equals(null) or selectedDistrictId.equals("")) {
                    tilDistrict.error = resources.getString(R.string.hint_enter_district)
                } else {
                    tilDistrict.error = null
                    openBottomSheet("mandal", selectedDistrictId!!, resources.getString(R.string.tv_select_mandal))
                }
            }
        } )
        tieOccupation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Occupations have no parent level, so an empty id is sent.
                openBottomSheet("occupation", "", resources.getString(R.string.tv_select_occupation))
            }
        })
        cbTermsAndConditions?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                strCheckBox = isChecked.toString()
            }
        })

        tvTerms.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = bundleOf(
                    "tableType" to resources.getString(R.string.hint_terms),
                    "tableName" to "Terms"
                )
                AppUtils.newBundleIntent(this@RegisterActivity, TermsAndConditionsActivity::class.java, bundle)
            }
        })

        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val strUserName = tieUserName.text.toString()
                val strPhNo = tiePhoneNo.text.toString()
                val strPswd = tiePassword.text.toString()
                val strConfirmPswd = tieConfirmPassword.text.toString()
                val strState = tieState.text.toString()
                val strDistrict= tieDistrict.text.toString()
                val strMandal = tieMandal.text.toString()
                val strOccupation = tieOccupation.text.toString()

                // Nothing is sent unless every field passes; the network check comes only after
                // validation succeeds.
                if (checkValidations(
                        strUserName, strPhNo, strPswd, strConfirmPswd, strState, strDistrict, strMandal, strOccupation,
                        strCheckBox
                    )
                ) {
                    if (AppUtils.isOnline(this@RegisterActivity)) {
                        // The typed number is stored before the request; on a successful reply it
                        // is overwritten with the number the server returns.
                        AppConstants.PH_NO = strPhNo
                        register(strUserName,strPhNo,strPswd,strState,strDistrict,strMandal,strOccupation)
                    } else {
                        AppUtils.showToast(
                            applicationContext,
                            "Please Check Your Internet Connection"
                        )
                    }
                }
            }
        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                btnLogin.isClickable = false
                AppUtils.finishClearStackNewIntent(this@RegisterActivity, LoginActivity::class.java)
            }
        })
    }

    /**
     * Checks fields in screen order and returns false at the first failure, setting only that
     * field's error and clearing the errors of fields that passed before it; e.g. name "Ravi" and
     * phone "12345" clears the name error, shows the valid-number message and never looks at the
     * password.
     */
    private fun checkValidations(
        strUserName: String, strPhNo: String, strPswd: String, strConfirmPswd: String,
        strState: String, strDistrict: String, strMandal: String, strOccupation: String,
        strCheckBox: String
    ): Boolean {
        if (strUserName.equals("")) {
            tilUserName.error = resources.getString(R.string.hint_user_name)
            return false
        } else if (!TextUtils.isEmpty(strUserName)) {
            tilUserName.error = null
        }

        if (strPhNo.equals("")) {
            tilPhoneNo.error = resources.getString(R.string.hint_ph_no)
            return false
        } else if (strPhNo.length != 10) {
            tilPhoneNo.error = resources.getString(R.string.hint_valid_ph_no)
            return false
        } else if (!TextUtils.isEmpty(strPhNo)) {
            tilPhoneNo.error = null
            tiePhoneNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
        }

        if (strPswd.equals("")) {
            tilPassword.error = resources.getString(R.string.hint_pswd)
            return false
        } else if (!TextUtils.isEmpty(strPswd)) {
            tilPassword.error = null
        }

        if (strConfirmPswd.equals("")) {
            tilConfirmPassword.error = resources.getString(R.string.hint_confm_pswd)
            return false
        } else if (!strConfirmPswd.equals(strPswd)) {
            tilConfirmPassword.error = resources.getString(R.string.hint_valid_confm_pswd)
            return false
        } else if (!TextUtils.isEmpty(strConfirmPswd)) {
            tilConfirmPassword.error = null
        }

        if (strState.equals("")) {
            tilState.error = resources.getString(R.string.hint_enter_state)
            return false
        } else if (!TextUtils.isEmpty(strState)) {
            tilState.error = null
        }

        if (strDistrict.equals("")) {
            tilDistrict.error = resources.getString(R.string.hint_enter_district)
            return false
        } else if (!TextUtils.isEmpty(strDistrict)) {
            tilDistrict.error = null
        }

        if (strMandal.equals("")) {
            tilMandal.error = resources.getString(R.string.hint_enter_mandal)
            return false
        } else if (!TextUtils.isEmpty(strMandal)) {
            tilMandal.error = null
        }

        if (strOccupation.equals("")) {
            tilOccupation.error = resources.getString(R.string.hint_enter_occupation)
            return false
        } else if (!TextUtils.isEmpty(strOccupation)) {
            tilOccupation.error = null
        }

        // The terms must be accepted; an unchecked box holds "false"
        if (strCheckBox.equals("") || strCheckBox.equals("false")) {
            AppUtils.showToast(this, resources.getString(R.string.hint_select_terms))
            return false
        }
        return true
    }

    private fun register(strUserName: String, strPhNo: String, strPswd: String, strState: String,
                         strDistrict: String, strMandal: String, strOccupation: String) {
        // Shows the spinner and makes the window ignore touches so nothing can be tapped
        // mid-request; both callbacks undo this.
        progressBar.setVisibility(View.VISIBLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val apiInterface = Api.client
        val call = apiInterface.registration(strUserName, strPhNo, strPswd, strState, strDistrict, strMandal, strOccupation)
        // Retrofit delivers these Android callbacks on the main thread, so they can touch views
        // directly.
        call!!.enqueue(object : Callback<RegisterModel?> {
            override fun onResponse(call: Call<RegisterModel?>, response: Response<RegisterModel?>) {
                val model = response.body()
                // A reply body with status true leads to the OTP screen with "register" as the
                // flow marker; status false shows the server's message; a missing body or an HTTP
                // error shows a generic failure toast.
                if (response.body() != null && response.isSuccessful) {
                    val status = model?.status
                    val message = model?.message
                    if (status == true) {
                        AppUtils.showToast(this@RegisterActivity.applicationContext, message!!)
                        // The server's data value is treated as the phone number and passed on to
                        // VerifyOtpActivity as "phoneNumber".
                        AppConstants.PH_NO = model!!.data
                        val bundle = bundleOf(
                            "phoneNumber" to model.data,
                            "photoUpdate" to "register")
                        AppUtils.newBundleIntent(this@RegisterActivity, VerifyOtpActivity::class.java, bundle)
                    } else {
                        AppUtils.showToast(this@RegisterActivity.applicationContext, message!!)
                    }
                } else {
                    AppUtils.showToast(applicationContext, "Registration Failed")
                }
                // Every onResponse path reaches this, so the screen is always unlocked once a
                // reply arrives.
                progressBar.setVisibility(View.GONE)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onFailure(call: Call<RegisterModel?>, t: Throwable) {
                // A transport failure is only logged; the user sees the spinner disappear with no
                // message.
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progressBar.setVisibility(View.GONE)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }

    /**
     * Builds a fresh sheet on every call, requests the options for the category with its parent id
     * and, on success, lists them through BottomSheetAdapter, which reports the tap to
     * fragmentCommunication along with the category name.
     */
    private fun openBottomSheet(selectedCatName: String, strId: String, strDialogTitle: String) {
        dialog = BottomSheetDialog(this)
        dialog!!.setContentView(R.layout.bottom_sheet_view)
        // A tap outside does not close the sheet, so the close button or a pick dismisses it.
        dialog!!.setCanceledOnTouchOutside(false)
        val tvSelectOption = dialog!!.findViewById<TextView>(R.id.tv_select_option)
        val closeButton = dialog!!.findViewById<ImageButton>(R.id.button_close)
        val rvList = dialog!!.findViewById<RecyclerView>(R.id.rv_list)
        val emptyText = dialog!!.findViewById<TextView>(R.id.tv_empty_text)
        val progress = dialog!!.findViewById<ProgressBar>(R.id.progressBar)
        tvSelectOption!!.text = strDialogTitle
        rvList!!.layoutManager = LinearLayoutManager(this)
        progress!!.visibility = View.VISIBLE
        Log.e("params :", "= $selectedCatName , $strId")
        val apiInterface = Api.client
        val call = apiInterface.selectOptions(selectedCatName, strId)
        call!!.enqueue(object : Callback<SelectOptionsModel?> {
            override fun onResponse(call: Call<SelectOptionsModel?>, response: Response<SelectOptionsModel?>) {
                val model = response.body()
                // If the body is missing or the call was unsuccessful, the list and empty text
                // stay hidden and only the spinner is cleared.
                if (response.body() != null && response.isSuccessful) {
                    val status = model!!.success
                    val message = model.message
                    // When success is false, the server message appears in the empty-text view
                    // instead of a list.
                    if (status) {
                        emptyText!!.visibility = View.GONE
                        rvList.visibility = View.VISIBLE
                        rvList.adapter = BottomSheetAdapter(
                            this@RegisterActivity, model, fragmentCommunication,
                            selectedCatName
                        )
                    } else {
                        emptyText!!.visibility = View.VISIBLE
                        rvList.visibility = View.GONE
                        emptyText.text = message
                    }
                }
                progress.visibility = View.GONE
            }

            override fun onFailure(call: Call<SelectOptionsModel?>, t: Throwable) {
                Log.d(tagName, "Response ==> " + Log.getStackTraceString(t))
                progress!!.visibility = View.GONE
            }
        })

        closeButton!!.setOnClickListener {
            dialog!!.dismiss()
        }

        dialog!!.show()
    }

    /**
     * Receives picker choices and routes them by category name; picking a state blanks district
     * and mandal text and ids, and picking a district blanks the mandal, so a state chosen after a
     * full address leaves district and mandal to be picked again in order.
     */
    var fragmentCommunication: FragmentCommunication = object : FragmentCommunication {
        override fun onItemSelected(strId: String, strName: String, strCategoryName: String) {
            when (strCategoryName) {
                "state" -> {
                    tieState.setText(strName)
                    selectedStateId = strId
                    tieDistrict.setText("")
                    selectedDistrictId = null
                    tieMandal.setText("")
                    selectedMandalId = null
                    dialog!!.dismiss()
                }
                "district" -> {
                    tieDistrict.setText(strName)
                    selectedDistrictId = strId
                    tieMandal.setText("")
                    selectedMandalId = null
                    dialog!!.dismiss()
                }
                "mandal" -> {
                    tieMandal.setText(strName)
                    selectedMandalId = strId
                    dialog!!.dismiss()
                }
                else -> {
                    tieOccupation.setText(strName)
                    selectedMandalId = strId
                    dialog!!.dismiss()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back press leaves through AppUtils.exitFromApp instead of the default back behavior.
        AppUtils.exitFromApp(this)
    }
}
