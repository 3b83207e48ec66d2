package com.velrozo.muell.push

import com.velrozo.muell.settings.NotificationSolutionType

/**
 * One row of a notification overview card: text, icon, icon tint and what a tap does.
 */
data class NotificationSolutionEntry(
    val title: String,
    val iconRes: Int,
    val tintColorRes: Int,
    val notificationSolutionType: NotificationSolutionType
) {
    // Without tint (0: none)
    constructor(title: String, iconRes: Int, notificationSolutionType: NotificationSolutionType) :
            this(title, iconRes, 0, notificationSolutionType)
}
