/*
 * Checks the main screen's start-up under Robolectric: routing from the launcher, the sticky
 * UpdateTownDataEvent that fetches town data and registers the device, the notification permission
 * flow, and the rows of the notification and help overviews. Towns come from
 * AppTestSupport.storeTown and preferences are written directly. Results are read from the
 * server's recorded requests, from the started intents and from the latest Material dialog. rows
 * finds overview rows by their NotificationSolutionType tag, and deny answers a permission request
 * through the activity's own callback.
 */
package com.velrozo.muell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.push.EmailRegistrationActivity;
import com.velrozo.muell.push.SMSRegistrationActivity;
import com.velrozo.muell.releasenotes.ReleaseNotesActivity;
import com.velrozo.muell.settings.NotificationSolutionType;
import com.velrozo.muell.wizard.UpdateTownDataEvent;
import com.velrozo.muell.wizard.WizardIntro;
import com.velrozo.muell.wizard.WizardStep1_TownSelection;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestSupport {

    private static List<View> rows(MainActivity main, NotificationSolutionType type) {
        // The search starts at the content root, so tagged rows are found at any depth, in layout
        // order.
        return tagged(main.findViewById(android.R.id.content), type, new ArrayList<>());
    }

    private static String clickedUrl(MainActivity main, View row) {
        row.performClick();
        // Returns the data of the intent that the click started, which for link rows is the page
        // they open.
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void deny(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Fails unless the latest request asked for POST_NOTIFICATIONS, then reports a denial as
        // the system would.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void launcherOpensTheWizardWithoutTownElseTheMainScreen() {
        MainActivity main = start(MainActivity.class, launcher());
        // Without a stored town, the main screen finishes at once and hands over to the wizard
        // intro.
        assertTrue(main.isFinishing());
        assertTrue(next(main) instanceof WizardIntro);

        storeTown(MUSTERSTADT);
        main = start(MainActivity.class, launcher());
        assertEquals("Musterstadt", main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.contentLayout));
    }

    @Test
    public void updateTownDataEventLoadsTheTownsDataAndRegistersTheDevice() {
        // This token is sent with the device registration, and server.registeredDevices is keyed
        // by it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("REGISTRATION_ID", "token-1").commit();
        TownData town = storeTown(MUSTERSTADT);
        // Posted sticky so that MainActivity receives it when it registers during start.
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(town, true, true));
        start(MainActivity.class, launcher());
        // These values are filled asynchronously, so the wait keeps running the looper until every
        // one of them is set, including the consent preference.
        waitFor(() -> {
            TownData stored = ApplicationData.getSelectedTownData();
            return stored.getNews() != null && stored.getFeedbackReasons() != null && stored.getWasteSeparation() != null
                    && stored.getCalendar() != null && PreferenceManager.getDefaultSharedPreferences(
                    RuntimeEnvironment.getApplication()).getBoolean("USER_PROFILE_DSGVO_ACCEPTED", false);
        });
        TownData stored = ApplicationData.getSelectedTownData();
        assertEquals(3, stored.getNews().news.size());
        assertEquals(2, stored.getFeedbackReasons().length);
        assertEquals(4, stored.getCalendar().dates.size());
        // The server records the source that the calendar request named.
        assertEquals("android", server.calendarSource);
        JsonObject device = server.registeredDevices.get("token-1");
        assertEquals("1", device.getAsJsonArray("town_ids").get(0).getAsString());
        // The registration carries town id 1 and the consent flag set to true.
        assertTrue(device.get("consent").getAsBoolean());
        // kept across a restart
        ApplicationData.load();
        assertEquals(3, ApplicationData.getSelectedTownData().getNews().news.size());
    }

    @Test
    public void notificationPermissionIsExplainedAndARefusalLeadsToTheAppSettings() {
        storeTown(MUSTERSTADT);
        MainActivity main = start(MainActivity.class, launcher());
        // Without a rationale flag, the denial counts as permanent, so the explanation dialog uses
        // the blocked-forever text.
        deny(main);
        assertEquals(main.getString(R.string.notifications_blocked_forever_dialog_desc), dialog().getContentView().getText().toString());
        // The positive button opens this package's page in the app details settings.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velrozo.muell", settings.getDataString());

        // With the rationale flag set, the screen explains first and asks only after the positive
        // button, so no request exists before the click.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity again = start(MainActivity.class, launcher());
        assertEquals(main.getString(R.string.notifications_blocked_dialog_desc), dialog().getContentView().getText().toString());
        assertNull(shadowOf(again).getLastRequestedPermission());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        deny(again);
    }

    @Test
    public void aRefusalAskedFromTheWizardShowsNothingAndAnEarlierOneIsExplained() {
        WizardStep1_TownSelection towns = start(WizardStep1_TownSelection.class, null);
        // The wizard's first step also asks for the permission, but a refusal there opens no
        // dialog.
        deny(towns);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        towns = start(WizardStep1_TownSelection.class, null);
        assertEquals(towns.getString(R.string.notifications_blocked_dialog_desc), dialog().getContentView().getText().toString());
        assertNull(shadowOf(towns).getLastRequestedPermission());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        deny(towns);
    }

    @Test
    public void overviewsOfferTheNotificationAlternativesHelpAndFeedback() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("REGISTRATION_ID", "token-2").commit();
        storeTown(MUSTERSTADT);
        MainActivity main = start(MainActivity.class, launcher());
        // A town with SMS gets two blocks in the content layout; the town without SMS below gets
        // one.
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.contentLayout)).getChildCount());
        rows(main, NotificationSolutionType.EMAIL).get(0).performClick();
        assertEquals(EmailRegistrationActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        rows(main, NotificationSolutionType.SMS).get(0).performClick();
        assertEquals(SMSRegistrationActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        // Both unsubscribe rows open a web page whose query carries the stored device token.
        assertEquals("https://app.wasteapp.example/web-reminder/unsubscribe-email?device_token=token-2",
                clickedUrl(main, rows(main, NotificationSolutionType.UNSUBSCRIBE_EMAIL).get(0)));
        assertEquals("https://app.wasteapp.example/web-reminder/unsubscribe?device_token=token-2",
                clickedUrl(main, rows(main, NotificationSolutionType.UNSUBSCRIBE_SMS).get(0)));

        // Menu.FIRST + 1 switches to the help overview, and idle lets it build its rows before
        // they are searched.
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        shadowOf(main.getMainLooper()).idle();
        List<View> intro = rows(main, NotificationSolutionType.INTRO_TEXT);
        assertEquals("https://wasteapp.example/faq/hersteller/", clickedUrl(main, intro.get(0)));
        intro.get(1).performClick();
        assertEquals(ContactActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        // The help overview shows exactly one SMS row for this town.
        assertEquals(1, rows(main, NotificationSolutionType.SMS).size());

        // Menu.FIRST + 3 opens the release notes, whose content is expected to be the
        // release_notes string.
        shadowOf(main).clickMenuItem(Menu.FIRST + 3);
        ReleaseNotesActivity notes = next(main);
        assertEquals(main.getString(R.string.release_notes), text(notes, R.id.releaseNotesContent));
    }

    @Test
    public void townsWithoutSmsOfferNoSmsRows() {
        storeTown(BEISPIELDORF);
        MainActivity main = start(MainActivity.class, launcher());
        // Without SMS, one block remains, and the help overview lists e-mail but no SMS row.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.contentLayout)).getChildCount());
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(1, rows(main, NotificationSolutionType.EMAIL).size());
        assertTrue(rows(main, NotificationSolutionType.SMS).isEmpty());
    }
}
