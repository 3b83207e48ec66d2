package com.velrozo.muell.settings

/**
 * What a row of a notification overview card does when tapped.
 */
enum class NotificationSolutionType {
    EMAIL, SMS, INTRO_TEXT, UNSUBSCRIBE_EMAIL, UNSUBSCRIBE_SMS
}
