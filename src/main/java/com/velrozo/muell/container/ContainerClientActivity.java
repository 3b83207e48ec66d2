package com.velrozo.muell.container;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ClientAdaptedEvent;
import com.velrozo.muell.datatypes.container.Client;
import com.velrozo.muell.helper.Helper;

import org.greenrobot.eventbus.EventBus;

/**
 * Activity which allows the user to input the client data for containers. Displays a form with the different
 * fields like name, address, e-mail, etc. Finally the data will be put into an object which then will be
 * passed back to the main app through an event
 */
public class ContainerClientActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in fillEditClientData: the client, the delivery client, and whether
     * the delivery address is being edited.
     */
    public static final String EXTRA_CLIENT = "EXTRA_CLIENT";
    public static final String EXTRA_DELIVERY_CLIENT = "EXTRA_DELIVERY_CLIENT";
    public static final String EXTRA_EDIT_DELIVERY_CLIENT = "EXTRA_EDIT_DELIVERY_CLIENT";

    private final EventBus bus = EventBus.getDefault();

    private EditText name;
    private EditText street;
    private EditText zip;
    private EditText city;
    private EditText phone;
    private EditText mail;
    private CheckBox useClientAddressCheckBox;
    private Client editClient = null;
    private boolean isEditDeliveryClient = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_containter_client);
        setupActionBar();

        name = findViewById(R.id.name);
        street = findViewById(R.id.street);
        zip = findViewById(R.id.zip);
        city = findViewById(R.id.city);
        phone = findViewById(R.id.phone);
        mail = findViewById(R.id.mail);
        useClientAddressCheckBox = findViewById(R.id.useClientAddressCheckBox);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClient();
            }
        });

        // Must run after the views are looked up because it fills them and wires the checkbox. It
        // also sets isEditDeliveryClient, so the title check below depends on it running first.
        fillEditClientData();

        if (isEditDeliveryClient) {
            setTitle(getString(R.string.delivery_address));
        }
    }

    /**
     * Fills all fields the client data, if editing existing data
     */
    private void fillEditClientData() {
        if (getIntent() != null) {
            Client deliveryClient = getIntent().getParcelableExtra(EXTRA_DELIVERY_CLIENT);

            editClient = getIntent().getParcelableExtra(EXTRA_CLIENT);
            isEditDeliveryClient = getIntent().getBooleanExtra(EXTRA_EDIT_DELIVERY_CLIENT,
                    false);

            final LinearLayout layout = findViewById(R.id.useClientAddressBlock);
            final LinearLayout addressBlock = findViewById(R.id.addressBlock);

            // Registered before any setChecked call, so the address block's visibility always
            // follows the checkbox state.
            useClientAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        addressBlock.setVisibility(View.GONE);
                    } else {
                        addressBlock.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Delivery mode shows the delivery client in the form. If it equals the client, the
            // checkbox starts checked and the address fields are hidden. With no delivery client,
            // the whole "use client address" block is hidden and the form stays empty.
            if (isEditDeliveryClient) {
                fillClientData(deliveryClient);

                if (editClient != null && deliveryClient != null && editClient.equals(deliveryClient)) {
                    addressBlock.setVisibility(View.GONE);
                    useClientAddressCheckBox.setChecked(true);
                } else if (deliveryClient == null) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    addressBlock.setVisibility(View.VISIBLE);
                }
            } else {
                // In plain client mode the "use client address" option is never offered.
                layout.setVisibility(View.GONE);
                fillClientData(editClient);
            }
        }
    }

    /**
     * Fills the fields of a given client object
     *
     * @param client Client object with data to fill form
     */
    private void fillClientData(Client client) {
        // A null client leaves the fields untouched.
        if (client != null) {
            name.setText(client.getName());
            street.setText(client.getStreet());
            zip.setText(client.getZip());
            city.setText(client.getCity());
            phone.setText(client.getPhone());
            mail.setText(client.getEmail());
        }
    }

    /**
     * Checks if all required fields are filled. Stops the activity, if all fields are empty.
     * Displays a dialog, if fields are missing or the e-mail address is invalid
     */
    private void saveClient() {
        // Stop Activity, if all fields are empty
        if (allFieldsEmpty()) {
            // An all-empty form closes without posting an event, so the caller keeps its previous
            // data.
            finish();
            return;
        }

        // Validation always runs on the form's contents, even when the checkbox will make
        // editClient the posted value.
        if (!requiredFieldsFilled()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ContainerEditClient_RequiredFieldsMissing_Title));
            builder.setMessage(getString(R.string.ContainerEditClient_RequiredFieldsMissing_Message));
            // The OK handler does nothing; the dialog just dismisses and the form stays open for
            // correction.
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        if (!Helper.isValidEmail(mail.getText())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ContainerEditClient_EmailIncorrect_Title));
            builder.setMessage(getString(R.string.ContainerEditClient_EmailIncorrect_Message));
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        final Client client;
        // With the checkbox checked, the same editClient object is posted and whatever is typed in
        // the form is ignored.
        if (isEditDeliveryClient && useClientAddressCheckBox.isChecked()) {
            client = editClient;
        } else {
            client = new Client(name.getText().toString(), street.getText().toString(),
                    zip.getText().toString(), city.getText().toString(), phone.getText().toString(),
                    mail.getText().toString());
        }

        // The flag tells subscribers whether this is the delivery address or the client itself.
        bus.post(new ClientAdaptedEvent(client, isEditDeliveryClient));
        finish();
    }

    /**
     * Checks if all fields are empty
     *
     * @return {@code true} if all fields are empty, otherwise {@code false}
     */
    private boolean allFieldsEmpty() {
        // One non-empty field is enough to fail this check, so partial input goes on to the
        // required-field check.
        return name.length() == 0 && street.length() == 0 && zip.length() == 0 && city.length() == 0 &&
                phone.length() == 0 && mail.length() == 0;
    }

    /**
     * Checks if all required fields are filled
     *
     * @return {@code true} if all fields are filled, otherwise {@code false}
     */
    private boolean requiredFieldsFilled() {
        // All six fields are required, phone and e-mail included. length() counts whitespace, so a
        // field holding only spaces passes.
        return name.length() != 0 && street.length() != 0 && zip.length() != 0 && city.length() != 0 &&
                phone.length() != 0 && mail.length() != 0;
    }

    /**
     * Initializes the actionbar for this activity
     */
    private void setupActionBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Display back arrow to go to previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the form without posting, so nothing is saved.
        if (item.getItemId() == android.R.id.home) {//Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
