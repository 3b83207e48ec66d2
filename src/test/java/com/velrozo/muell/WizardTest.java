/*
 * Steps through the setup wizard: intro with agreement and Play services check, town list, street
 * list, house numbers and trash areas, ending on MainActivity with the chosen address stored.
 * Helpers read the wizard's list view, wait until its adapter holds a given count, tap rows
 * through performItemClick and type into the toolbar's search view. streets starts street
 * selection directly with a TownData carrying only a town id, so each test picks its town.
 * server.failAll makes requests fail to reach the error dialogs and is cleared before a retry.
 */
package com.velrozo.muell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.stubs.PlayServicesShadow;
import com.velrozo.muell.wizard.UpdateTownDataEvent;
import com.velrozo.muell.wizard.WizardIntro;
import com.velrozo.muell.wizard.WizardStep1_TownSelection;
import com.velrozo.muell.wizard.WizardStep2_StreetSelection;
import com.velrozo.muell.wizard.WizardStep3_HouseNumberSelection;
import com.velrozo.muell.wizard.WizardStep4_TrashSelection;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class WizardTest extends AppTestSupport {

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView1);
    }

    private static void waitForList(Activity activity, int count) {
        // Loading is asynchronous, so this polls until an adapter is set and holds exactly count
        // rows.
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getCount() == count);
    }

    private static void tap(Activity activity, int position) {
        ListView list = list(activity);
        // Builds a fresh row view from the adapter and clicks it through the list's item click
        // listener, with position also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String row(Activity activity, int position) {
        // Builds the row view again and reads its title, so the row need not be laid out on
        // screen.
        return ((android.widget.TextView) list(activity).getAdapter().getView(position, null, list(activity))
                .findViewById(R.id.title)).getText().toString();
    }

    private static Menu menu(Activity activity) {
        // The wizard's actions live on the Toolbar's menu, not the activity's options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void search(Activity activity, String query) {
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    private static String dialogMessage() {
        // Reads the most recent AlertDialog; callers reset or wait where an older dialog could
        // still be the latest.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static WizardStep2_StreetSelection streets(String townId) {
        // Gson's lenient parsing accepts the unquoted keys and single quotes; only the id matters
        // to the tests.
        Town town = new Gson().fromJson("{id:'" + townId + "',name:'X'}", Town.class);
        // TownData travels as JSON in TOWN_DATA_PARAMETER, the same extra step 4 receives.
        Intent intent = new Intent().putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(new TownData(town)));
        return start(WizardStep2_StreetSelection.class, intent);
    }

    @Test
    public void introChecksAgreementAndPlayServicesBeforeTownSelection() {
        WizardIntro intro = start(WizardIntro.class, null);
        CheckBox box = intro.findViewById(R.id.checkboxAgreement);
        // Tapping the agreement text toggles the checkbox; after the second tap it is off again,
        // so starting shows the agreement error and opens nothing.
        click(intro, R.id.textAgreement);
        assertTrue(box.isChecked());
        click(intro, R.id.textAgreement);
        click(intro, R.id.startNowButton);
        assertEquals(intro.getString(R.string.agreement_error_message), dialogMessage());
        assertNull(shadowOf(intro).getNextStartedActivity());

        box.setChecked(true);
        // With Play services reported missing, a dialog shows instead of the next step; available
        // is static and is set back to true below.
        PlayServicesShadow.available = false;
        click(intro, R.id.startNowButton);
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PlayServicesShadow.available = true;
        click(intro, R.id.startNowButton);
        assertTrue(next(intro) instanceof WizardStep1_TownSelection);
    }

    @Test
    public void townSelectionListsSearchesAndLoadsTheTappedTown() {
        WizardStep1_TownSelection towns = start(WizardStep1_TownSelection.class, null);
        // Three towns are listed once loading ends.
        waitForList(towns, 3);
        assertEquals("Musterstadt", row(towns, 0));
        // Uppercase DORF still leaves one town, so the search ignores case.
        search(towns, "DORF");
        assertEquals(1, list(towns).getCount());
        tap(towns, 0);
        WizardStep2_StreetSelection streets = next(towns);
        waitForList(streets, 2);
        assertEquals("Dorfstraße", row(streets, 0));
    }

    @Test
    public void streetSelectionSearchesAndHandlesOfflineFailedAndEmptyLists() {
        WizardStep2_StreetSelection streets = streets("1");
        waitForList(streets, 3);
        // haupt leaves two streets, the second being Am Hauptplatz.
        search(streets, "haupt");
        assertEquals(2, list(streets).getCount());
        assertEquals("Am Hauptplatz", row(streets, 1));

        // With every request failing an error dialog shows; its positive button retries, which
        // loads the three streets once failAll is off.
        server.failAll = true;
        streets = streets("1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(streets.getString(R.string.DataLoadError_Message), dialogMessage());
        server.failAll = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(streets, 3);

        // reset clears the last dialog, so the wait below can only see one from town 3.
        ShadowAlertDialog.reset();
        streets("3");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Town 3's street load ends in the same error message.
        assertEquals(streets.getString(R.string.DataLoadError_Message), dialogMessage());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the no_internet message shows at once, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        streets("1");
        assertEquals(streets.getString(R.string.no_internet), dialogMessage());
    }

    @Test
    public void streetWithHouseNumbersLeadsThroughStep3AndStep4ToTheMainScreen() {
        WizardStep2_StreetSelection streets = streets("1");
        waitForList(streets, 3);
        server.failAll = true;
        // Tapping the first street while requests fail makes its house number load fail; the
        // search typed meanwhile does not stop the error dialog.
        tap(streets, 0);
        search(streets, "platz");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(streets.getString(R.string.DataLoadError_Message), dialogMessage());
        server.failAll = false;
        // The retry after failAll is cleared opens step 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        WizardStep3_HouseNumberSelection houses = next(streets);
        waitForList(houses, 2);
        // The second house number is 2a, tapped next.
        assertEquals("2a", row(houses, 1));
        tap(houses, 1);
        WizardStep4_TrashSelection trash = next(houses);
        assertEquals(2, list(trash).getCount());
        // Trash areas start ticked; tapping a row hides its check, leaving one of the two areas.
        assertEquals(View.VISIBLE, list(trash).getAdapter().getView(0, null, list(trash)).findViewById(R.id.check).getVisibility());
        tap(trash, 0);
        assertEquals(View.GONE, list(trash).getAdapter().getView(0, null, list(trash)).findViewById(R.id.check).getVisibility());
        // The first toolbar item ends the wizard and opens MainActivity.
        trash.onOptionsItemSelected(menu(trash).getItem(0));
        assertTrue(next(trash) instanceof MainActivity);

        TownData stored = ApplicationData.getSelectedTownData();
        // Address 1012 follows from house number 2a, and only Papier is kept after unticking the
        // first area.
        assertEquals("1012", stored.getAddressId());
        assertEquals(1, stored.getTrashAreas().size());
        assertEquals("Papier", stored.getTrashAreas().get(0).name);
        assertEquals("Musterstadt", stored.getAddressDetails().town);
    }

    @Test
    public void streetWithoutHouseNumbersOpensTrashSelectionWithTheExtras() {
        WizardStep2_StreetSelection streets = streets("1");
        waitForList(streets, 3);
        // The second street goes straight to step 4 with no house number screen.
        tap(streets, 1);
        WizardStep4_TrashSelection trash = next(streets);
        TownData passed = new Gson().fromJson(trash.getIntent().getStringExtra("TOWN_DATA_PARAMETER"), TownData.class);
        // Its address id 102 is in the passed TownData, and TOWN_EDIT_INDEX is -1 rather than the
        // default 0 given to getIntExtra.
        assertEquals("102", passed.getAddressId());
        assertEquals(-1, trash.getIntent().getIntExtra("TOWN_EDIT_INDEX", 0));
        assertEquals(2, list(trash).getCount());
    }

    @Test
    public void skippingStreetsRegistersNewsCategoriesAndAddsTheTown() {
        WizardStep2_StreetSelection streets = streets("2");
        waitForList(streets, 2);
        // Skipping street selection and confirming its dialog goes to MainActivity, registers news
        // pushes once, subscribes town 2, selects it and posts a sticky UpdateTownDataEvent.
        menu(streets).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextIntent(streets).getComponent().getClassName());
        assertEquals(1, server.newsPushRegistrations.size());
        assertEquals(2, ApplicationData.getInstance().getNewsSubscriptionModel().getTowns().get(0).getId());
        assertEquals("2", ApplicationData.getSelectedTownData().getTown().getId());
        assertNotNull(EventBus.getDefault().getStickyEvent(UpdateTownDataEvent.class));
    }

    @Test
    public void categoriesThatFailToLoadOrAreNoneStillFinishTheSetupWithoutRegistration() {
        WizardStep2_StreetSelection again = streets("2");
        waitForList(again, 2);
        // When the categories fail to load, setup still finishes and selects town 2, but nothing
        // is registered.
        server.failAll = true;
        menu(again).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(again) instanceof MainActivity);
        assertTrue(server.newsPushRegistrations.isEmpty());
        assertEquals("2", ApplicationData.getSelectedTownData().getTown().getId());

        server.failAll = false;
        // Town 3 has no categories, so again nothing is registered; the skip works without waiting
        // for its list.
        WizardStep2_StreetSelection none = streets("3");
        menu(none).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(none) instanceof MainActivity);
        assertTrue(server.newsPushRegistrations.isEmpty());
        assertEquals("3", ApplicationData.getSelectedTownData().getTown().getId());
    }
}
