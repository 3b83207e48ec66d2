/*
 * Drives the messaging service's onNewToken and onMessageReceived directly, then checks the stored
 * registration id, the devices the server has registered, the posted notifications and any
 * activity started. receive packs key/value pairs into a RemoteMessage and returns every
 * notification posted so far, so later calls in one test also see earlier ones; withText picks one
 * out by its body text. Tests whose result depends on addresses call storeTown first.
 */
package com.velrozo.muell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.push.AlarmActivity;
import com.velrozo.muell.push.MuellFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestSupport {

    /**
     * Built through Robolectric's service controller with create(), so onCreate has run before the
     * tests call the callbacks by hand.
     */
    private final MuellFirebaseMessagingService service = Robolectric.buildService(MuellFirebaseMessagingService.class).create().get();

    /**
     * data is read as alternating key and value; receive("type", "news", "message", "x") puts
     * type=news and message=x, and an odd count makes data[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private List<Notification> receive(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // getAllNotifications returns everything posted to the shadowed manager in this test, not
        // just what this message posted, so callers search by text instead of taking an index.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // EXTRA_TITLE is absent when no title was set; null is passed on so tests can assertNull
        // it.
        return title == null ? null : title.toString();
    }

    /** The notification showing that text. */
    private static Notification withText(List<Notification> shown, String text) {
        for (Notification notification : shown) {
            // Every notification in the list needs EXTRA_TEXT, since toString is called on it
            // without a check.
            if (text.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return notification;
            }
        }
        // Fails the test when no shown notification has that text.
        throw new AssertionError("no notification with " + text);
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredForTheStoredTowns() {
        service.onNewToken("token-0");
        assertEquals("token-0", Helper.getRegistrationId(service));
        // Idling the main looper lets any posted registration run before the emptiness check, so
        // the empty map means nothing was sent without consent and towns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server.registeredDevices.isEmpty());

        // commit writes synchronously, so the consent flag is in place before onNewToken reads it.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("USER_PROFILE_DSGVO_ACCEPTED", true).commit();
        storeTown(MUSTERSTADT);
        service.onNewToken("token-1");
        // Registration runs asynchronously, so this polls until the server has recorded the new
        // token.
        waitFor(() -> server.registeredDevices.containsKey("token-1"));
        // town_ids holds the id of the stored MUSTERSTADT, "1", and consent reflects the flag set
        // above.
        assertEquals("1", server.registeredDevices.get("token-1").getAsJsonArray("town_ids").get(0).getAsString());
        assertTrue(server.registeredDevices.get("token-1").get("consent").getAsBoolean());
        assertEquals("token-1", Helper.getRegistrationId(service));
    }

    @Test
    public void alarmsNotifyWithTheAddressAndOpenTheAlarmScreen() {
        storeTown(MUSTERSTADT);
        // reference_id 102 is the stored MUSTERSTADT address, which is why the title becomes its
        // street and town.
        List<Notification> shown = receive("type", "alarm", "reference_id", "102", "message", "Morgen: Papier");
        Notification notification = withText(shown, "Morgen: Papier");
        assertEquals("Am Hauptplatz, Musterstadt", title(notification));
        assertEquals("MUELL_CHANNEL", notification.getChannelId());
        // Tapping the notification opens MainActivity; the alarm screen is started separately.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // An alarm also starts an activity right away, and its intent carries the message type in
        // EXTRA_TYPE.
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("alarm", alarm.getStringExtra("EXTRA_TYPE"));
        // Replaying that intent starts AlarmActivity, which shows the same title and message and
        // finishes when closed.
        Activity screen = start(AlarmActivity.class, alarm);
        assertEquals("Am Hauptplatz, Musterstadt", text(screen, R.id.alarmTitle));
        assertEquals("Morgen: Papier", text(screen, R.id.alarmMessage));
        click(screen, R.id.closeAlarm);
        assertTrue(screen.isFinishing());

        // a test alarm for an address that is not stored has no title
        shown = receive("type", "test_alarm", "reference_id", "999", "message", "Test");
        assertNull(title(withText(shown, "Test")));
        // test_alarm starts the alarm screen too, tagged with its own type.
        assertEquals("test_alarm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("EXTRA_TYPE"));
    }

    @Test
    public void newsNotifyWithTheirTextAndMessagesWithoutTypeAreDropped() {
        // A message without type posts nothing.
        assertTrue(receive("message", "Ohne Typ").isEmpty());
        withText(receive("type", "news", "message", "Neuer Abfuhrplan"), "Neuer Abfuhrplan");
        // News with or without reference_id is shown, but unlike alarms starts no activity.
        withText(receive("type", "news", "reference_id", "7", "message", "Papier später"), "Papier später");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
