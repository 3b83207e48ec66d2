/*
 * Collects a phone number, a whole reminder hour and a day-before choice, and requires the
 * agreement checkbox before contacting the server. selectedHour and dayBefore start from the
 * selected town's alarm settings, the time dialog changes them, and checkPhone reads them when it
 * launches PhoneVerification. Confirm runs checkMandatoryFields, then checkPhone, which posts the
 * phone number with a consent flag. An HTTP 200 reply opens PhoneVerification for a result, and
 * any other outcome shows a toast. When PhoneVerification returns, onActivityResult clears the
 * phone field and unticks the checkbox, so a new registration starts from an empty form.
 */
package com.velrozo.muell.push

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R

class SMSRegistrationActivity : AppCompatActivity() {
    /**
     * Hour 0–23. It starts from the town's alarm hours, changes only when the time dialog's OK is
     * pressed, and is passed on as an extra.
     */
    private var selectedHour = 0

    /**
     * An edit text that works as a tappable label showing "<day label> <time>".
     */
    private lateinit var btnAlarmTime: AppCompatEditText

    /**
     * True means the reminder comes on the day before. This is spinner index 0 in the time dialog.
     */
    private var dayBefore = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_reminder)
        setupActionBar()
        // The intro resource is rendered as HTML markup.
        findViewById<TextView>(R.id.introTextEmailRegistration)
            .text = Html.fromHtml(getString(R.string.push_alternative_sms_intro_text))
        title = getString(R.string.sms_reminder)
        initView()
    }

    private fun initView() {
        btnAlarmTime = findViewById(R.id.spn_alarm_time)
        this@SMSRegistrationActivity.dayBefore = ApplicationData.getSelectedTownData()
            .trashAlarmOnDayBefore
        selectedHour = ApplicationData.getSelectedTownData().trashAlarmHours
        val dayBefore = if (this@SMSRegistrationActivity.dayBefore)
            getString(R.string.day_before) else
            getString(R.string.not_day_before)
        // The first label zero-pads both parts, so hour 7 and minute 30 show "07:30". Minutes are
        // shown but never sent, because PhoneVerification always sends ":00".
        val time = dayBefore + " " + String.format(
            "%02d",
            selectedHour
        ) + ":" + String.format(
            "%02d",
            ApplicationData.getSelectedTownData().trashAlarmMinutes
        )
        btnAlarmTime.setOnClickListener { v: View -> setTime(v) }
        btnAlarmTime.setText(time)

        val confirmButton = findViewById<Button>(R.id.sendRegistration)
        confirmButton.setOnClickListener {
            // The agreement check runs first. The phone number is not checked locally, and the
            // server request decides whether it is accepted.
            if (checkMandatoryFields()) {
                checkPhone()
            }
        }

        val agreementCheckbox = findViewById<CheckBox>(R.id.checkboxAgreement)

        val agreementTextField = findViewById<TextView>(R.id.textAgreement)
        // Tapping the agreement text toggles the checkbox, like a label.
        agreementTextField.setOnClickListener {
            agreementCheckbox.isChecked = !agreementCheckbox.isChecked
        }

        val agreementTextInfoView = findViewById<TextView>(R.id.linkToAgreementInfos)
        // The links inside the HTML text respond to taps only with LinkMovementMethod set.
        agreementTextInfoView.movementMethod = LinkMovementMethod.getInstance()
        agreementTextInfoView.text =
            Html.fromHtml(resources.getString(R.string.agreement_link_text))
    }


    /**
     * Shows a dialog with an hour picker and a day spinner. The hour is saved only on OK, but the
     * day choice is saved as soon as it is selected.
     */
    fun setTime(v: View) {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(this, 0)
        val dialogView = layoutInflater.inflate(R.layout.set_time_alert, null)

        //Setup Time Picker
        val numberPicker = dialogView.findViewById<NumberPicker>(R.id.numberPicker)
        numberPicker.minValue = 0
        numberPicker.maxValue = 23
        // Wrapping lets the wheel scroll from 23 straight to 0.
        numberPicker.wrapSelectorWheel = true
        numberPicker.value = selectedHour

        //Setup Day Spinner
        val weekdaySpinner = dialogView.findViewById<Spinner>(R.id.spinner1)
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.set_day, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        weekdaySpinner.adapter = adapter
        // Preselects index 0 for the day before and index 1 for the same day, matching the mapping
        // in the listener below.
        weekdaySpinner.setSelection(if (!this.dayBefore) 1 else 0)
        // dayBefore is written as soon as a day is picked. A dialog closed without OK still keeps
        // the new day, while the label keeps its old text.
        weekdaySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                pos: Int,
                id: Long
            ) {
                when (pos) {
                    0 -> this@SMSRegistrationActivity.dayBefore = true
                    1 -> this@SMSRegistrationActivity.dayBefore = false
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }


        // The whole custom layout goes in the title slot, and the dialog has no message body.
        builder.setCustomTitle(dialogView)

        // Create the AlertDialog object
        val dialog = builder.create()
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.Button_OK)
        ) { dialog, which ->
            val selectedHour = numberPicker.value
            // After OK the label loses its padding and minutes, so hour 9 shows "9:00".
            val text = "$selectedHour:00"

            this@SMSRegistrationActivity.selectedHour = selectedHour

            try {
                val dayBefore = if (this@SMSRegistrationActivity.dayBefore)
                    getString(R.string.day_before) else
                    getString(R.string.not_day_before)
                btnAlarmTime.setText("$dayBefore $text")
            } catch (exp: Exception) {
                exp.printStackTrace()
            }
        }

        dialog.show()
    }

    /**
     * Returns false and shows an explanatory alert when the agreement is not ticked. The caller
     * then sends nothing.
     */
    private fun checkMandatoryFields(): Boolean {
        if (!findViewById<CheckBox>(R.id.checkboxAgreement).isChecked) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.agreement_title))
            builder.setMessage(getString(R.string.push_alternative_agreement_error_message))
            builder.setPositiveButton(getString(android.R.string.ok)
            ) { dialog, which -> }
            builder.show()
            return false
        }
        return true
    }

    private fun checkPhone() {
        val jsonObject = JsonObject()
        // The number is taken exactly as typed, with no trimming or format check. It can be empty.
        val phone = findViewById<AppCompatEditText>(R.id.phoneNumber).text.toString()
        jsonObject.addProperty("phone", phone)
        // Consent is always 1, because this method is reached only after checkMandatoryFields
        // confirms the agreement is ticked.
        jsonObject.addProperty("consent", 1)

        val progress = ProgressDialog.show(
            this@SMSRegistrationActivity,
            getString(R.string.loading_data),
            "",
            true
        )
        progress.setCancelable(false)
        Ion.with(this@SMSRegistrationActivity)
            .load("https://api.reminder-service.example/api/check_phone")
            .progressDialog(progress)
            .setJsonObjectBody(jsonObject)
            .asString()
            .withResponse()
            .setCallback { e: Exception?, result: Response<String?> ->
                progress.dismiss()
                // Only no exception plus HTTP 200 opens the PIN screen. An exception or any other
                // status shows the check error.
                when {
                    e == null
                            && result.headers.code() == 200 -> {
                        // Success
                        val intent = Intent(this, PhoneVerification::class.java)

                        intent.putExtra(
                            PhoneVerificationConstants.EXTRA_DAY_BEFORE,
                            dayBefore
                        )
                        intent.putExtra(
                            PhoneVerificationConstants.EXTRA_SELECTED_HOUR,
                            selectedHour
                        )

                        intent.putExtra(PhoneVerificationConstants.EXTRA_PHONE_NUMBER, phone)
                        // The outcome returns through onActivityResult.
                        startActivityForResult(intent, PhoneVerificationConstants.REQUEST_CODE)
                    }

                    else -> {
                        Toast.makeText(
                            this,
                            getString(R.string.phone_number_check_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        findViewById<AppCompatEditText>(R.id.phoneNumber).text = null
        findViewById<CheckBox>(R.id.checkboxAgreement).isChecked = false
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        // Requires R.id.toolbar in the layout, because the action bar set from it is asserted
        // non-null.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
