/*
 * Walks the reminder screens reached from the main screen: the SMS flow with alarm time picker,
 * phone check and PIN entry, the email flow, and the feedback form reached from the help overview.
 * open seeds a registration id and MUSTERSTADT, starts MainActivity, clicks one of the views found
 * for a NotificationSolutionType and returns the activity that click started. Each test then types
 * into fields, clicks buttons and checks toasts, dialogs and what the server kept. toast waits
 * instead of reading once, because those replies arrive asynchronously.
 */
package com.velrozo.muell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrozo.muell.push.PhoneVerification;
import com.velrozo.muell.push.PhoneVerificationConstants;
import com.velrozo.muell.settings.NotificationSolutionType;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppTestSupport {
    /**
     * Typed as the number and used as the key under which server.pins holds the PIN issued for it.
     */
    private static final String PHONE = "+4912345";

    /** Starts the main screen of Musterstadt (help overview if asked), clicks the index-th row of the type and opens its screen. */
    private static <T extends Activity> T open(NotificationSolutionType type, int index, boolean help) {
        // commit writes the id synchronously; the email reminder later sends this token-9 as its
        // device token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("REGISTRATION_ID", "token-9").commit();
        storeTown(MUSTERSTADT);
        MainActivity main = start(MainActivity.class, launcher());
        if (help) {
            // Menu.FIRST + 1 is the second options item; the feedback test needs it to show the
            // help overview and its INTRO_TEXT rows.
            shadowOf(main).clickMenuItem(Menu.FIRST + 1);
            // Idling lets the switch to the help overview finish before views are searched.
            shadowOf(main.getMainLooper()).idle();
        }
        // The list is filled with the views found for type under the content view; index chooses
        // which one is clicked, so 0 is the first.
        tagged(main.findViewById(android.R.id.content), type, new ArrayList<>()).get(index).performClick();
        return next(main);
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static void check(Activity screen, boolean on) {
        ((CheckBox) screen.findViewById(R.id.checkboxAgreement)).setChecked(on);
    }

    private static void toast(Activity screen, int id) {
        // Polls until the latest toast equals the text of resource id, since the toast may follow
        // a network reply.
        waitFor(() -> screen.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The SMS screen, checked with the phone number, and the PIN screen it opened. */
    private PhoneVerification pinScreen(Activity sms) {
        type(sms, R.id.phoneNumber, PHONE);
        check(sms, true);
        // With a valid number and the agreement ticked, sending opens the PIN screen, which next
        // returns.
        click(sms, R.id.sendRegistration);
        return next(sms);
    }

    private static void pin(Activity screen, String digits) {
        int[] ids = {R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4};
        // Each typed digit must move focus to the next box; the check stops at i == 3 because the
        // fourth box has no successor. With "12" only two boxes are filled and focus sits on the
        // third.
        for (int i = 0; i < digits.length(); i++) {
            type(screen, ids[i], digits.substring(i, i + 1));
            if (i < 3) {
                assertTrue(screen.findViewById(ids[i + 1]).isFocused());
            }
        }
    }

    private boolean sent(String path) {
        // Matches any recorded request containing /api/ plus path, so a longer path that begins
        // with it also counts.
        return server.requests.stream().anyMatch(r -> r.contains("/api/" + path));
    }

    @Test
    public void smsReminderIsSetUpWithThePinFromTheSms() {
        Activity sms = open(NotificationSolutionType.SMS, 0, false);
        String before = sms.getString(R.string.day_before);
        // The alarm defaults to the day before at 18:00.
        assertEquals(before + " 18:00", text(sms, R.id.spn_alarm_time));
        click(sms, R.id.spn_alarm_time);
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) time.findViewById(R.id.numberPicker)).setValue(7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(sms.getMainLooper()).idle();
        assertEquals(before + " 7:00", text(sms, R.id.spn_alarm_time));

        type(sms, R.id.phoneNumber, PHONE);
        // Without the agreement ticked, an error dialog appears and no phone check is requested.
        click(sms, R.id.sendRegistration);
        assertEquals(sms.getString(R.string.push_alternative_agreement_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(sent("check_phone"));

        // A number containing a letter is refused with the phone check error toast, so no PIN
        // screen opens.
        type(sms, R.id.phoneNumber, "0171 12x4");
        check(sms, true);
        click(sms, R.id.sendRegistration);
        toast(sms, R.string.phone_number_check_error);

        PhoneVerification verify = pinScreen(sms);
        Intent opened = verify.getIntent();
        // The PIN screen's intent carries the hour 7, the day-before flag and the number chosen on
        // the SMS screen.
        assertEquals(7, opened.getIntExtra(PhoneVerificationConstants.EXTRA_SELECTED_HOUR, -1));
        assertTrue(opened.getBooleanExtra(PhoneVerificationConstants.EXTRA_DAY_BEFORE, false));
        assertEquals(PHONE, opened.getStringExtra(PhoneVerificationConstants.EXTRA_PHONE_NUMBER));
        // Enters the PIN the server issued for PHONE.
        pin(verify, server.pins.get(PHONE));
        click(verify, R.id.confirmPin);
        toast(verify, R.string.sms_reminder_set_up);
        // The kept reminder holds address 102 and areas 11 and 12 of MUSTERSTADT, time 7:00, and
        // day "0" alongside the day-before choice.
        JsonObject kept = server.smsReminders.get(0);
        assertEquals(PHONE, kept.get("phone").getAsString());
        assertEquals(server.pins.get(PHONE), kept.get("pin").getAsString());
        assertEquals("102", kept.get("address").getAsString());
        assertEquals("[\"11\",\"12\"]", kept.get("area_ids").toString());
        assertEquals("7:00", kept.get("time").getAsString());
        assertEquals("0", kept.get("day").getAsString());
        assertTrue(verify.isFinishing());
        assertEquals(PhoneVerificationConstants.RESULT_OK, shadowOf(verify).getResultCode());

        // The PIN screen's result is handed back by hand; the SMS screen then clears the number
        // and unticks the agreement.
        shadowOf(sms).receiveResult(opened, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertEquals("", text(sms, R.id.phoneNumber));
        assertFalse(((CheckBox) sms.findViewById(R.id.checkboxAgreement)).isChecked());
    }

    @Test
    public void aWrongOrIncompletePinKeepsNothing() {
        PhoneVerification verify = pinScreen(open(NotificationSolutionType.SMS, 0, false));
        // Two digits are refused on the screen: a toast asks for the full PIN and add_notification
        // is never sent.
        pin(verify, "12");
        click(verify, R.id.confirmPin);
        toast(verify, R.string.sms_confirm_complete_pin);
        assertFalse(sent("add_notification"));

        String right = server.pins.get(PHONE);
        // Chooses a four-digit PIN sure to differ from the issued one.
        pin(verify, right.equals("0000") ? "1111" : "0000");
        click(verify, R.id.confirmPin);
        // A wrong PIN keeps nothing and leaves the screen open for another try.
        toast(verify, R.string.sms_reminder_set_up_error);
        assertTrue(server.smsReminders.isEmpty());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void emailReminderIsKeptOnlyForAValidAddress() {
        // The email screen reuses the phoneNumber field for the address.
        Activity email = open(NotificationSolutionType.EMAIL, 0, false);
        check(email, true);
        // Text that is not an email address is refused before any add_email_notification request.
        type(email, R.id.phoneNumber, "nobody");
        click(email, R.id.sendRegistration);
        toast(email, R.string.email_invalid);
        assertFalse(sent("add_email_notification"));

        type(email, R.id.phoneNumber, "anna@example.org");
        click(email, R.id.sendRegistration);
        toast(email, R.string.email_reminder_set_up);
        // Exactly one reminder is kept, so the earlier refused attempt sent nothing.
        assertEquals(1, server.emailReminders.size());
        JsonObject kept = server.emailReminders.get(0);
        assertEquals("anna@example.org", kept.get("email").getAsString());
        assertEquals("102", kept.get("address").getAsString());
        assertEquals("[\"11\",\"12\"]", kept.get("area_ids").toString());
        // device_token is the registration id written by open.
        assertEquals("token-9", kept.get("device_token").getAsString());
    }

    @Test
    public void feedbackIsSentWithTheChosenReason() {
        // The feedback form is the second INTRO_TEXT row of the help overview.
        ContactActivity contact = open(NotificationSolutionType.INTRO_TEXT, 1, true);
        Spinner reasons = contact.findViewById(R.id.reason);
        // The reasons load asynchronously, so the spinner gets its adapter later.
        waitFor(() -> reasons.getAdapter() != null);
        assertEquals(2, reasons.getAdapter().getCount());
        reasons.setSelection(1);
        click(contact, R.id.send);
        // Sending without text is refused with a toast and the form stays open.
        toast(contact, R.string.contact_text_missing);
        assertFalse(contact.isFinishing());

        type(contact, R.id.text, "Tonne fehlt");
        type(contact, R.id.name, "Anna");
        type(contact, R.id.email, "anna@example.org");
        type(contact, R.id.address, "Am Hauptplatz 1");
        type(contact, R.id.phone, "0123");
        click(contact, R.id.send);
        // With all fields filled the form finishes at once; the request is then awaited on the
        // server.
        assertTrue(contact.isFinishing());
        waitFor(() -> !server.feedback.isEmpty());
        JsonObject kept = server.feedback.get(0);
        assertEquals("Tonne fehlt", kept.get("text").getAsString());
        // reason_id "2" belongs to the reason at spinner position 1.
        assertEquals("2", kept.get("reason_id").getAsString());
        assertEquals("Anna", kept.get("name").getAsString());
        assertEquals("anna@example.org", kept.get("email").getAsString());
        assertEquals("Am Hauptplatz 1", kept.get("address").getAsString());
        assertEquals("0123", kept.get("phone").getAsString());
    }
}
