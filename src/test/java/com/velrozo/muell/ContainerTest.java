/*
 * Drives the container order from the main screen under Robolectric: the list of container types,
 * the detail screens that add or delete an order line, the client and delivery address forms, and
 * failed loads. The class registers itself on the default EventBus and records each event it
 * receives, so last can check what the screens broadcast. Each test begins with openOrder, which
 * stores a town, opens MainActivity, picks the order menu entry and waits for the load event
 * before reading any views.
 */
package com.velrozo.muell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrozo.muell.container.ContainerClientActivity;
import com.velrozo.muell.container.ContainerDetailsActivity;
import com.velrozo.muell.container.ContainerDetailsDeleteActivity;
import com.velrozo.muell.container.busevents.ClientAdaptedEvent;
import com.velrozo.muell.container.busevents.ContainerAddedEvent;
import com.velrozo.muell.container.busevents.ContainerDeletedEvent;
import com.velrozo.muell.container.busevents.ContainerLoadedEvent;
import com.velrozo.muell.datatypes.container.Client;
import com.velrozo.muell.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContainerTest extends AppTestSupport {
    /**
     * Events in the order they were received; one test clears it by hand so that only later events
     * count.
     */
    private final List<Object> events = new ArrayList<>();
    private static final String ABROLLER = "Abroller 10 m³";
    private MainActivity main;

    /**
     * With EventBus's default event inheritance, an Object parameter matches every posted event.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    private <T> T last(Class<T> type) {
        // reduce((a, b) -> b) keeps the latest match, and null means no such event has arrived
        // yet.
        return events.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
    }

    /** Musterstadt's main screen, the container order opened from the menu. */
    private void openOrder() {
        // Registering before the screen opens ensures the load event that follows the menu click
        // is recorded.
        EventBus.getDefault().register(this);
        storeTown(MUSTERSTADT);
        main = start(MainActivity.class, launcher());
        // Menu.FIRST + 2 opens the container order, which is why the wait below looks for
        // ContainerLoadedEvent.
        shadowOf(main).clickMenuItem(Menu.FIRST + 2);
        waitFor(() -> last(ContainerLoadedEvent.class) != null);
    }

    private List<String> texts(int id) {
        ViewGroup group = main.findViewById(id);
        List<String> texts = new ArrayList<>();
        // Assumes every child of the group is a TextView and collects the rows' texts in layout
        // order.
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private void tap(int id, int index) {
        ((ViewGroup) main.findViewById(id)).getChildAt(index).performClick();
    }

    private static void fill(Activity form, String... values) {
        // Values fill the fields in this order, so passing five leaves the mail field untouched.
        int[] ids = {R.id.name, R.id.street, R.id.zip, R.id.city, R.id.phone, R.id.mail};
        for (int i = 0; i < values.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    private static List<String> shown(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title, R.id.dimensions, R.id.rent, R.id.price, R.id.price_comments, R.id.saveButton}) texts.add(text(screen, id));
        return texts;
    }

    /**
     * For saves that must fail: the form has to stay open, and the message of the alert it raised
     * is returned for comparison.
     */
    private static String dialogAfterSave(Activity form) {
        click(form, R.id.saveButton);
        assertFalse(form.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void containersAreListedShownAddedAndDeleted() {
        openOrder();
        assertEquals(Arrays.asList("Absetzcontainer", "Absetzer 3 m³", "Absetzer 7 m³", "Abrollcontainer",
                ABROLLER, "Abroller 20 m³"), texts(R.id.containerTypes));
        assertTrue(texts(R.id.order).isEmpty());

        // Index 4 is the ABROLLER row in the list asserted above.
        tap(R.id.containerTypes, 4);
        ContainerDetailsActivity details = next(main);
        assertEquals(Arrays.asList(ABROLLER, "6 x 2,3 m", "14 Tage", "€ 310,00", "zzgl. Entsorgung", "Hinzufügen"), shown(details));
        waitFor(() -> ((ImageView) details.findViewById(R.id.image)).getDrawable() != null);
        click(details, R.id.saveButton);
        // The row list interleaves each type header with its containers: the first header and its
        // two sizes take indexes 0 to 2, and Abrollcontainer at 3 heads type 1, so row 4 is type
        // 1, container 0.
        assertEquals(1, last(ContainerAddedEvent.class).getTypeIndex());
        assertEquals(0, last(ContainerAddedEvent.class).getContainerIndex());
        // Saving leads back to MainActivity, checked by the target of the intent that was started.
        assertEquals(MainActivity.class.getName(), nextIntent(details).getComponent().getClassName());
        assertEquals(Arrays.asList(ABROLLER), texts(R.id.order));

        tap(R.id.containerTypes, 1);
        Activity second = next(main);
        click(second, R.id.saveButton);
        nextIntent(second);
        assertEquals(Arrays.asList(ABROLLER, "Absetzer 3 m³"), texts(R.id.order));

        // Deletion goes by position in the order list, so the first line posts selection index 0.
        tap(R.id.order, 0);
        ContainerDetailsDeleteActivity delete = next(main);
        assertEquals(Arrays.asList(ABROLLER, "6 x 2,3 m", "14 Tage", "€ 310,00", "zzgl. Entsorgung", "Löschen"), shown(delete));
        click(delete, R.id.saveButton);
        assertTrue(delete.isFinishing());
        assertEquals(0, last(ContainerDeletedEvent.class).getSelectionIndex());
        assertEquals(Arrays.asList("Absetzer 3 m³"), texts(R.id.order));

        // the remaining one is the one a tap now shows
        tap(R.id.order, 0);
        assertEquals("Absetzer 3 m³", text(next(main), R.id.title));
    }

    @Test
    public void clientFormChecksItsFieldsAndDeliveryAddressCanBeTheClients() {
        openOrder();
        // With no client stored, the label shows its placeholder text.
        assertEquals("Auftraggeber: nicht angegeben", text(main, R.id.client));
        click(main, R.id.client);
        ContainerClientActivity form = next(main);
        assertFalse(form.findViewById(R.id.useClientAddressBlock).isShown());
        // Saving an untouched form closes it without posting ClientAdaptedEvent, so the label
        // keeps its placeholder.
        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        assertNull(last(ClientAdaptedEvent.class));
        assertEquals("Auftraggeber: nicht angegeben", text(main, R.id.client));

        click(main, R.id.client);
        form = next(main);
        String[] erika = {"Erika Muster", "Hauptstraße 1", "60311", "Frankfurt", "069123", "erika@"};
        // Five values leave the mail field empty, which the form reports as a missing required
        // field.
        fill(form, Arrays.copyOf(erika, 5));
        assertEquals(main.getString(R.string.ContainerEditClient_RequiredFieldsMissing_Message), dialogAfterSave(form));
        fill(form, erika);
        // A mail value ending at @ passes the required-field check but fails the e-mail check.
        assertEquals(main.getString(R.string.ContainerEditClient_EmailIncorrect_Message), dialogAfterSave(form));
        assertNull(last(ClientAdaptedEvent.class));
        erika[5] = "erika@example.org";
        fill(form, erika);
        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        // The assertion below relies on Client comparing by value with one built from the same six
        // fields.
        Client client = new Client(erika[0], erika[1], erika[2], erika[3], erika[4], erika[5]);
        assertEquals(client, last(ClientAdaptedEvent.class).getClient());
        assertEquals("Auftraggeber: Erika Muster, Hauptstraße 1", text(main, R.id.client));

        // a delivery address of its own first: the box is offered once there is one
        click(main, R.id.deliveryClient);
        // The intent is read before the screen starts so that its delivery flag can be checked.
        Intent intent = nextIntent(main);
        assertTrue(intent.getBooleanExtra(ContainerClientActivity.EXTRA_EDIT_DELIVERY_CLIENT, false));
        form = start(ContainerClientActivity.class, intent);
        assertEquals("Lieferadresse", form.getTitle().toString());
        fill(form, "Baustelle", "Bahnhofweg 3", "60311", "Frankfurt", "069999", "bau@example.org");
        click(form, R.id.saveButton);
        assertTrue(last(ClientAdaptedEvent.class).isDeliveryClient());
        assertEquals("Lieferadresse: Baustelle, Bahnhofweg 3", text(main, R.id.deliveryClient));

        click(main, R.id.deliveryClient);
        form = next(main);
        assertEquals("Bahnhofweg 3", text(form, R.id.street));
        // With a delivery address on record, the form shows the checkbox block next to the address
        // block.
        assertTrue(form.findViewById(R.id.useClientAddressBlock).isShown() && form.findViewById(R.id.addressBlock).isShown());
        // Ticking the box hides the address block, and saving then posts the client's own data as
        // the delivery address.
        click(form, R.id.useClientAddressCheckBox);
        assertFalse(form.findViewById(R.id.addressBlock).isShown());
        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        assertEquals(client, last(ClientAdaptedEvent.class).getClient());
        assertEquals("Lieferadresse: Erika Muster, Hauptstraße 1", text(main, R.id.deliveryClient));

        click(main, R.id.deliveryClient); // reopened: box checked, address hidden
        assertFalse(next(main).findViewById(R.id.addressBlock).isShown());
    }

    @Test
    public void aFailedContainerLoadLeavesTheOrderEmpty() {
        server.failAll = true; // a 500 whose body {"status":500} Ion reads as a model without types
        openOrder();
        // The model exists but holds no container types, so both lists stay empty.
        assertNull(last(ContainerLoadedEvent.class).getModel().container_types);
        assertTrue(texts(R.id.containerTypes).isEmpty() && texts(R.id.order).isEmpty());

        StandInServer.stop(); // unreachable: the event carries null
        // Cleared so that last sees only the event from the second load.
        events.clear();
        shadowOf(main).clickMenuItem(Menu.FIRST + 2);
        waitFor(() -> last(ContainerLoadedEvent.class) != null);
        assertNull(last(ContainerLoadedEvent.class).getModel());
        assertTrue(texts(R.id.containerTypes).isEmpty() && texts(R.id.order).isEmpty());
        // Neither failed load touches the client label.
        assertEquals("Auftraggeber: nicht angegeben", text(main, R.id.client));
    }
}
