/*
 * Builds a fragment screen of reminder subscription cards. An email card is always shown, and an
 * SMS card is added only when the selected town supports SMS. Each card getter defines a subscribe
 * row and an unsubscribe row, each with its own icon tint, plus one click listener. getListView
 * turns these into a card with a bold headline and separator-divided rows, tagging every row with
 * its NotificationSolutionType. A subscribe tap starts the matching registration activity, while
 * an unsubscribe tap opens a web page through ACTION_VIEW whose query carries the device's
 * registration id from Helper.
 */
package com.velrozo.muell.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper
import com.velrozo.muell.push.EmailRegistrationActivity
import com.velrozo.muell.push.NotificationSolutionEntry
import com.velrozo.muell.push.SMSRegistrationActivity
import com.velrozo.muell.push.ViewHolder

/**
 * Displays information about registered push notifications
 */
class NotificationTypesOverview : Fragment() {
    /**
     * Inflates with attachToRoot false, because the fragment manager attaches the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_notification_types_overview, container, false)


        initView(view)
        return view
    }

    /**
     * Reads the selected town directly, so a town must have been selected before this screen is
     * built. removeAllViews clears the children the layout file put in the container, so a rebuild
     * does not duplicate cards.
     */
    private fun initView(rootView: View) {
        val layout = rootView.findViewById<LinearLayout>(R.id.contentLayout)
        val town = ApplicationData.getSelectedTownData().town
        layout.removeAllViews()
        layout.addView(emailView)
        if (town.hasSms()) {
            layout.addView(smsView)
        }
    }

    /**
     * Each read builds a fresh card. Both entries pass a color resource, blue for subscribe and
     * red for unsubscribe, which getNotificationEntryView uses to tint the row's icon.
     */
    private val emailView: View
        get() {
            val content = arrayOf(
                    NotificationSolutionEntry(getString(R.string.notifications_subscribe_email_notification),
                            R.drawable.ic_email_black_24dp, R.color.blue_400, NotificationSolutionType.EMAIL),
                    NotificationSolutionEntry(getString(R.string.notifications_subscribe_email_notification_unsubscribe),
                            R.drawable.ic_email_black_24dp, R.color.red_500, NotificationSolutionType.UNSUBSCRIBE_EMAIL)
            )
            return getListView(getString(R.string.notifications_email_header), content) { v ->
                val notificationType = v.tag as NotificationSolutionType
                // The row tag set in getListView selects the action. Any other tag value does
                // nothing.
                if (notificationType == NotificationSolutionType.EMAIL) {
                    startActivity(Intent(activity, EmailRegistrationActivity::class.java))
                } else if (notificationType == NotificationSolutionType.UNSUBSCRIBE_EMAIL) {
                    // The unsubscribe page opens in an external handler and identifies this device
                    // by its registration id, sent as the device_token query parameter.
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://app.wasteapp.example/web-reminder/unsubscribe-email?" +
                                    "device_token=" + Helper.getRegistrationId(context))))
                }
            }
        }

    /**
     * Built like emailView but for SMS, and it is added only when the town supports SMS. A tap
     * leads either to SMS registration or to a separate unsubscribe page.
     */
    private val smsView: View
        get() {
            val content = arrayOf(
                    NotificationSolutionEntry(getString(R.string.notifications_subscribe_sms_notification),
                            R.drawable.ic_sms_black_24dp, R.color.green_500, NotificationSolutionType.SMS),
                    NotificationSolutionEntry(getString(R.string.notifications_subscribe_sms_notification_unsubscribe),
                            R.drawable.ic_sms_black_24dp, R.color.red_500, NotificationSolutionType.UNSUBSCRIBE_SMS)
            )
            return getListView(getString(R.string.notifications_sms_header), content) { v ->
                val notificationType = v.tag as NotificationSolutionType
                if (notificationType == NotificationSolutionType.SMS) {
                    startActivity(Intent(activity, SMSRegistrationActivity::class.java))
                } else if (notificationType == NotificationSolutionType.UNSUBSCRIBE_SMS) {
                    // Uses a different unsubscribe path from the email card, but the device is
                    // identified the same way, by its registration id.
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://app.wasteapp.example/web-reminder/unsubscribe?" +
                                    "device_token=" + Helper.getRegistrationId(context))))
                }
            }
        }

    /**
     * Assembles one card. The notification overview card is inflated without a parent, and its
     * text view and side bar are hidden. A new vertical layout is then filled with the bold
     * headline and, for each entry, one separator followed by one clickable row. For two entries
     * that gives headline, separator, subscribe row, separator, unsubscribe row. The headline row
     * gets no listener or tag.
     */
    private fun getListView(introContent: String, listContent: Array<NotificationSolutionEntry>,
                            onClickListener: View.OnClickListener): View {
        val holder = ViewHolder()
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // inflate the specific layout for the list item
        val alertCard = inflater.inflate(R.layout.card_item_notification_overview, null)
        holder.textView = alertCard.findViewById<TextView>(R.id.textView1)
        holder.rowsLayout = alertCard.findViewById<LinearLayout>(R.id.linear)
        alertCard.tag = holder
        holder.textView.visibility = View.GONE
        val sideBar = alertCard.findViewById<View>(R.id.view1)
        sideBar.visibility = View.GONE
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        val introView = getNotificationEntryView(introContent, true)
        linearLayout.addView(introView)
        for (i in listContent.indices) {
            val separator = ImageView(activity)
            // These sizes are raw pixels, because LayoutParams and setMargins do not convert from
            // dp.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            params.setMargins(5, 10, 5, 10)
            separator.layoutParams = params
            separator.setBackgroundColor(resources.getColor(R.color.separator_color))
            val solutionEntryView = getNotificationEntryView(listContent[i], false)
            // The card's shared listener branches on this tag to tell the subscribe row from the
            // unsubscribe row.
            solutionEntryView.tag = listContent[i].notificationSolutionType
            solutionEntryView.setOnClickListener(onClickListener)
            linearLayout.addView(separator)
            linearLayout.addView(solutionEntryView)
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 0)
        holder.rowsLayout.addView(linearLayout, params)
        return alertCard
    }

    /**
     * The String overload hides the icon, so this overload shows it again with the entry's
     * drawable. ContextCompat.getColor resolves the entry's own tint, and requireContext throws
     * IllegalStateException when the fragment is not attached.
     */
    private fun getNotificationEntryView(solutionEntry: NotificationSolutionEntry, isHeadline: Boolean): View {
        val text = solutionEntry.title
        val view = getNotificationEntryView(text, isHeadline)
        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(solutionEntry.iconRes)
        icon.visibility = View.VISIBLE
        icon.setColorFilter(ContextCompat.getColor(requireContext(), solutionEntry.tintColorRes))
        return view
    }

    /**
     * Used for both headline and entry rows. The icon starts GONE so that a headline shows text
     * only, and the null parent means the XML root's layout attributes are ignored until the row
     * is added to the card.
     */
    private fun getNotificationEntryView(text: String, isHeadline: Boolean): RelativeLayout {
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.warning_list_item, null) as RelativeLayout

        // configure the view for the entry
        val icon = view.findViewById<View>(R.id.icon)
        icon.visibility = View.GONE
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = text
        if (isHeadline) {
            titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        }
        return view
    }
}
