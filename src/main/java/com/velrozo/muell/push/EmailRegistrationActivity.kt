/*
 * Signs the user up for e-mail reminders about the selected town. onCreate reuses the SMS reminder
 * layout, turns its phone field into an e-mail field and shows the town's stored alarm day and
 * time. A tap on send checks consent first and the address format second. Only then does register
 * post a JSON body with the address, alarm settings, area ids and push token. The screen closes on
 * HTTP 200; otherwise it stays open and shows an error toast.
 */
package com.velrozo.muell.push

import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper

/**
 * E-mail counterpart of SMSRegistrationActivity on the same layout: the phone field takes the
 * e-mail address, the reminder time and day are the selected town's alarm settings.
 */
class EmailRegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_reminder)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.email_reminder)
        findViewById<TextView>(R.id.introTextEmailRegistration).text =
            Html.fromHtml(getString(R.string.push_alternative_email_intro_text))

        val email = findViewById<AppCompatEditText>(R.id.phoneNumber)
        email.setHint(R.string.email_address)
        // The e-mail input type gives a keyboard suited to entering addresses.
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        val town = ApplicationData.getSelectedTownData()
        // The time is zero-padded: for the day before with hours 6 and minutes 5, the field shows
        // the day_before text followed by 06:05.
        val day = getString(if (town.trashAlarmOnDayBefore) R.string.day_before else R.string.not_day_before)
        findViewById<AppCompatEditText>(R.id.spn_alarm_time)
            .setText(day + " " + String.format("%02d:%02d", town.trashAlarmHours, town.trashAlarmMinutes))

        val agreement = findViewById<CheckBox>(R.id.checkboxAgreement)
        // Tapping the agreement text also toggles the checkbox, so the whole line works as the
        // control.
        findViewById<TextView>(R.id.textAgreement).setOnClickListener {
            agreement.isChecked = !agreement.isChecked
        }
        val link = findViewById<TextView>(R.id.linkToAgreementInfos)
        // LinkMovementMethod makes the links in the HTML text tappable; without it they are shown
        // but do nothing.
        link.movementMethod = LinkMovementMethod.getInstance()
        link.text = Html.fromHtml(getString(R.string.agreement_link_text))

        findViewById<TextView>(R.id.sendRegistration).setOnClickListener {
            // The checks run in order: consent, then e-mail format. The first one that fails shows
            // its message, and nothing is sent.
            when {
                !agreement.isChecked -> AlertDialog.Builder(this)
                    .setTitle(getString(R.string.agreement_title))
                    .setMessage(getString(R.string.push_alternative_agreement_error_message))
                    .setPositiveButton(getString(android.R.string.ok)) { _, _ -> }
                    .show()
                !Helper.isValidEmail(email.text) ->
                    Toast.makeText(this, getString(R.string.email_invalid), Toast.LENGTH_SHORT).show()
                else -> register(email.text.toString())
            }
        }
    }

    private fun register(email: String) {
        val town = ApplicationData.getSelectedTownData()
        val areaIds = JsonArray()
        // Collects the area_id of each trash type chosen for the selected town; if none are
        // chosen, the array is empty.
        for (trash in Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex())) {
            areaIds.add("" + trash.area_id)
        }
        val json = JsonObject()
        json.addProperty("email", email)
        // Reminding on the day before is sent as "0", on the same day as "1".
        json.addProperty("day", if (town.trashAlarmOnDayBefore) "0" else "1")
        // The time is built from the hour alone plus ":00", so hours 6 gives "6:00" with no
        // padding.
        json.addProperty("time", "${town.trashAlarmHours}:00")
        json.addProperty("address", town.addressId)
        json.add("area_ids", areaIds)
        json.addProperty("device_token", Helper.getRegistrationId(this))
        // Consent is sent as 1 because register is only reached when the agreement box is checked.
        json.addProperty("consent", 1)

        // Unlike Helper's calls, this sends the JSON itself as the request body rather than as a
        // form field.
        Ion.with(this)
            .load("https://api.reminder-service.example/api/add_email_notification")
            .setJsonObjectBody(json)
            .asString()
            .withResponse()
            .setCallback { e: Exception?, result: Response<String?>? ->
                if (e == null && result?.headers?.code() == 200) {
                    // Only HTTP 200 with no exception finishes the screen. Otherwise the form
                    // stays filled, so the user can send again.
                    Toast.makeText(this, getString(R.string.email_reminder_set_up), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, getString(R.string.email_reminder_set_up_error), Toast.LENGTH_SHORT).show()
                }
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
