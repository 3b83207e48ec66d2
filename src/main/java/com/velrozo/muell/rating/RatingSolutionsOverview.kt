/*
 * Builds a fragment screen of help cards, stacked in a fixed order. The first card opens a help
 * web page, the second offers email or SMS reminder sign-up, and the third opens the contact
 * screen for feedback. onCreateView inflates the layout and hands it to initView, which clears the
 * container and adds the cards. Each card comes from a property getter that defines its entries
 * and one click listener, then calls getListView. getListView inflates a card, hides its unused
 * parts and stacks a bold headline row above separator and entry pairs. Every entry row carries
 * its NotificationSolutionType as the view tag, so a card's single listener can tell which row was
 * tapped.
 */
package com.velrozo.muell.rating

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

import androidx.fragment.app.Fragment

import com.velrozo.muell.ApplicationData
import com.velrozo.muell.ContactActivity
import com.velrozo.muell.R
import com.velrozo.muell.push.EmailRegistrationActivity
import com.velrozo.muell.push.NotificationSolutionEntry
import com.velrozo.muell.push.SMSRegistrationActivity
import com.velrozo.muell.push.ViewHolder
import com.velrozo.muell.settings.NotificationSolutionType

/**
 * Displays information
 */
class RatingSolutionsOverview : Fragment() {
    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_overview, container, false)


        initView(view)
        return view
    }


    /**
     * Rebuilds the card list from scratch: removeAllViews drops the children the layout file
     * placed in the container, so a rebuild does not stack duplicate cards. The header card from
     * the shared layout is hidden, leaving only the generated cards visible.
     */
    private fun initView(rootView: View) {
        val layout = rootView.findViewById<LinearLayout>(R.id.ll)
        rootView.findViewById<View>(R.id.headerCard).visibility = View.GONE

        layout.removeAllViews()
        layout.orientation = LinearLayout.VERTICAL

        layout.addView(pushProblemView)

        // The notification card reads whether the selected town supports SMS, so it is added only
        // when both the selected town data and its town are non-null. Otherwise the screen shows
        // just the push card and the feedback card.
        if (ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().town != null) {
            layout.addView(notificationProblemView)
        }

        layout.addView(feedbackView)
    }

    /**
     * Built anew on each read. The email entry is always present and the SMS entry is appended
     * only when the town reports SMS support, so a town without SMS yields a one-row card. The
     * getter relies on the null check in initView for the selected town.
     */
    private val notificationProblemView: View
        get() {
            val emailItem = NotificationSolutionEntry(
                    getString(R.string.alternative_email_notification), R.drawable.ic_email_black_24dp,
                    NotificationSolutionType.EMAIL)
            val smsItem = NotificationSolutionEntry(
                    getString(R.string.alternative_sms_subscription), R.drawable.ic_sms_black_24dp,
                    NotificationSolutionType.SMS)
            val town = ApplicationData.getSelectedTownData().town
            val content = if (town.hasSms()) arrayOf(emailItem, smsItem) else arrayOf(emailItem)
            return getListView(getString(R.string.more_notification_options), content) { v ->
                val notificationType = v.tag as NotificationSolutionType
                if (notificationType == NotificationSolutionType.EMAIL) {
                    startActivity(Intent(activity, EmailRegistrationActivity::class.java))
                } else if (notificationType == NotificationSolutionType.SMS) {
                    startActivity(Intent(activity, SMSRegistrationActivity::class.java))
                }
            }
        }

    /**
     * One INTRO_TEXT row under a hard-coded headline. The listener ignores the tag, so tapping
     * that row opens the web page in whichever app handles ACTION_VIEW for the link.
     */
    private val pushProblemView: View
        get() {
            val infoText = "Dein Müllwecker erinnert Dich nicht mehr?"
            val content = arrayOf(NotificationSolutionEntry("Wir haben hier Lösungen für Dich, damit die Erinnerungen wieder funktionieren.",
                    R.drawable.ic_notifications_black_24dp, NotificationSolutionType.INTRO_TEXT))
            return getListView(infoText, content) { startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wasteapp.example/faq/hersteller/"))) }
        }

    /**
     * One row under a hard-coded headline. Tapping it opens ContactActivity whatever the row's tag
     * is.
     */
    private val feedbackView: View
        get() {
            val infoText = "Ich bin mit der App unzufrieden bzw. möchte Feedback an das Entwickler-Team geben!"
            val content = arrayOf(NotificationSolutionEntry("Schreibe uns Dein Anliegen",
                    R.drawable.ic_face_black_24dp, NotificationSolutionType.INTRO_TEXT))
            return getListView(infoText, content) {
                val intent = Intent(activity, ContactActivity::class.java)
                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached when the row is tapped.
                requireActivity().startActivity(intent)
            }
        }

    /**
     * Assembles one card. The shared warning card is inflated without a parent, and its button,
     * separator, side bar and text view are hidden. A new vertical LinearLayout is then filled
     * with the bold headline row and, for each entry, a separator followed by the entry row, and
     * that layout goes into the card's row container. With two entries the inner layout holds five
     * children: headline, separator, row, separator, row. Only entry rows get the listener and a
     * tag, so the headline row is not clickable.
     */
    private fun getListView(introContent: String, listContent: Array<NotificationSolutionEntry>,
                            onClickListener: View.OnClickListener): View {
        val holder = ViewHolder()
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // inflate the specific layout for the list item
        val alertCard = inflater.inflate(R.layout.cards_item_warning, null)

        // hide the card's button
        val cardButton = alertCard.findViewById<View>(R.id.bt_hide_warning)
        cardButton.visibility = View.GONE
        holder.textView = alertCard.findViewById<TextView>(R.id.textView1)
        holder.rowsLayout = alertCard.findViewById<LinearLayout>(R.id.linear)
        alertCard.tag = holder
        holder.textView.visibility = View.GONE
        val buttonSeparator = alertCard.findViewById<View>(R.id.buttonSeparator)
        buttonSeparator.visibility = View.GONE
        val sideBar = alertCard.findViewById<View>(R.id.view1)
        sideBar.visibility = View.GONE
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        val introView = getNotificationEntryView(introContent, true)
        linearLayout.addView(introView)
        for (i in listContent.indices) {
            val separator = ImageView(activity)
            // The height of 2 and the margins of 5 and 10 are raw pixels, because LayoutParams and
            // setMargins take px rather than dp.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            params.setMargins(5, 10, 5, 10)
            separator.layoutParams = params
            separator.setBackgroundColor(resources.getColor(R.color.separator_color))
            val solutionEntryView = getNotificationEntryView(listContent[i], false)
            // The click listener shared by all rows of the card branches on this tag.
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
     * Builds an entry row by calling the String overload, which hides the icon, then shows the
     * icon again with the entry's drawable tinted a fixed grey.
     */
    private fun getNotificationEntryView(solutionEntry: NotificationSolutionEntry, isHeadline: Boolean): View {
        val text = solutionEntry.title
        val view = getNotificationEntryView(text, isHeadline)
        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(solutionEntry.iconRes)
        icon.visibility = View.VISIBLE
        icon.setColorFilter(resources.getColor(R.color.grey_20))
        return view
    }

    /**
     * Inflates one row with a null parent, so the XML root's layout attributes are ignored until
     * the row is added to a parent. The icon starts GONE so that headline rows show text only.
     * Bold is applied on top of the current typeface family.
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
