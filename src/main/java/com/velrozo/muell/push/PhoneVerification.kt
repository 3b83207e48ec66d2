/*
 * Collects a four-digit PIN in four single-character fields and sends it with the rest of an SMS
 * reminder registration. The reminder hour, day-before flag and phone number come in as intent
 * extras, which SMSRegistrationActivity sets after its phone check succeeds. initView links the
 * fields so focus moves forward as digits are typed and back as they are cleared. The confirm
 * button calls registerForSMSNotification only when all four fields hold text and the hour and
 * phone extras exist. That method adds town and trash-area data to the JSON body and posts it.
 * Only an HTTP 200 reply sets a result and closes the screen.
 */
package com.velrozo.muell.push

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.datatypes.wizard.Trash
import com.velrozo.muell.helper.Helper

class PhoneVerification : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        title = getString(R.string.sms_pin_confirmation)
        initView()
    }

    /**
     * Each watcher reacts only when the length is exactly one or the field is empty, so text of
     * two or more characters does not move focus.
     */
    private fun initView() {
        val pinDigit1View = findViewById<TextInputEditText>(R.id.pinDigit1)
        val pinDigit2View = findViewById<TextInputEditText>(R.id.pinDigit2)
        val pinDigit3View = findViewById<TextInputEditText>(R.id.pinDigit3)
        val pinDigit4View = findViewById<TextInputEditText>(R.id.pinDigit4)

        // Move focus to the next digit once this one is filled
        pinDigit1View.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The first digit has no backward branch because there is no earlier field to
                // return to.
                if (s?.length == 1) pinDigit2View.requestFocus()
            }
        })

        // Move focus forward when filled, back when cleared
        pinDigit2View.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) pinDigit3View.requestFocus()
                else if (s.isNullOrEmpty()) pinDigit1View.requestFocus()
            }
        })

        // Uses the same rule as digit two: one character moves focus to digit four, and clearing
        // the field moves it back to digit two.
        pinDigit3View.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) pinDigit4View.requestFocus()
                else if (s.isNullOrEmpty()) pinDigit2View.requestFocus()
            }
        })

        // Move focus back to the previous digit when cleared
        pinDigit4View.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The last digit has no forward step, so focus stays here until confirm is
                // pressed.
                if (s.isNullOrEmpty()) pinDigit3View.requestFocus()
            }
        })
        // Check if every field is filled
        val confirmButton = findViewById<Button>(R.id.confirmPin)
        confirmButton.setOnClickListener {
            // A single empty field is enough to stop submission with a toast, and nothing is sent.
            if (pinDigit1View.text!!.isEmpty()
                || pinDigit2View.text!!.isEmpty()
                || pinDigit3View.text!!.isEmpty()
                || pinDigit4View.text!!.isEmpty()
            ) {
                Toast.makeText(this, getString(R.string.sms_confirm_complete_pin), Toast.LENGTH_SHORT).show()
            } else {
                // The defaults -1 and false stand for absent extras. If the hour or the phone
                // number is missing, the click does nothing and shows no message.
                val selectedHour = intent.getIntExtra(PhoneVerificationConstants.EXTRA_SELECTED_HOUR, -1)
                val dayBefore = intent.getBooleanExtra(PhoneVerificationConstants.EXTRA_DAY_BEFORE, false)
                val phoneNumber = intent.getStringExtra(PhoneVerificationConstants.EXTRA_PHONE_NUMBER)

                if (selectedHour != -1 && phoneNumber != null) {
                    // The leading "" turns the expression into string concatenation, so digits 1,
                    // 2, 3 and 4 give "1234".
                    this.registerForSMSNotification(
                        "" + pinDigit1View.text + pinDigit2View.text + pinDigit3View.text + pinDigit4View.text,
                        selectedHour,
                        dayBefore,
                        phoneNumber
                    )
                }
            }
        }

    }

    /**
     * Builds the registration JSON from the PIN, the intent values, the selected town and its
     * trash types, then posts it. It needs getSelectedTownData() to return a town.
     */
    private fun registerForSMSNotification(pin: String, selectedHour: Int, dayBefore: Boolean, phone: String) {
        val jsonObject = JsonObject()
        // Only whole hours are sent, without zero padding, so hour 7 becomes "7:00".
        val hour = "${selectedHour}:00"

        jsonObject.addProperty("phone", phone)
        // The flag is inverted on the wire: a reminder on the day before sends "0", and one on the
        // same day sends "1".
        jsonObject.addProperty("day", if (dayBefore) "0" else "1")
        jsonObject.addProperty("time", hour)
        val town = ApplicationData.getSelectedTownData()
        jsonObject.addProperty("address", town!!.addressId)
        jsonObject.addProperty("pin", pin)
        jsonObject.addProperty("device_token", Helper.getRegistrationId(this))

        // Every trash type in the user profile of the selected town adds its area_id as a string.
        // An empty profile sends an empty array.
        val trashSettings: List<Trash> = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex())
        val areaIdArray = JsonArray()

        for (trash in trashSettings) {
            areaIdArray.add("" + trash.area_id)
        }
        jsonObject.add("area_ids", areaIdArray)

        // The indeterminate dialog cannot be cancelled, which blocks the screen until the callback
        // dismisses it as its first step.
        val progress = ProgressDialog.show(
            this@PhoneVerification,
            getString(R.string.loading_data),
            "",
            true
        )
        progress.setCancelable(false)
        Ion.with(this@PhoneVerification)
            .load("https://api.reminder-service.example/api/add_notification")
            .progressDialog(progress)
            .setJsonObjectBody(jsonObject)
            .asString()
            .withResponse()
            .setCallback { e: Exception?, result: Response<String?> ->
                progress.dismiss()
                // Success needs both no exception and HTTP 200. An exception or any other status
                // shows the error toast, and the screen stays open.
                when {
                    e == null
                            && result.headers.code() == 200 -> {
                        Toast.makeText(
                            this,
                            getString(R.string.sms_reminder_set_up),
                            Toast.LENGTH_SHORT
                        ).show()
                        // SMSRegistrationActivity clears its phone field and agreement checkbox
                        // whatever result code comes back.
                        setResult(PhoneVerificationConstants.RESULT_OK)
                        finish()
                    }

                    else -> {
                        // The screen stays open with the PIN fields still filled, so the user can
                        // press confirm again.
                        Toast.makeText(
                            this,
                            getString(R.string.sms_reminder_set_up_error),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
    }
}
