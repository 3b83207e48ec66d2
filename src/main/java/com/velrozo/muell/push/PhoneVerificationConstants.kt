package com.velrozo.muell.push

import android.app.Activity

/**
 * Extras and codes shared by SMSRegistrationActivity and PhoneVerification.
 */
object PhoneVerificationConstants {
    const val EXTRA_SELECTED_HOUR = "EXTRA_SELECTED_HOUR"
    const val EXTRA_DAY_BEFORE = "EXTRA_DAY_BEFORE"
    const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"

    // Android's own OK (-1), so onActivityResult sees a normal success
    const val RESULT_OK = Activity.RESULT_OK
    const val REQUEST_CODE = 1001
}
