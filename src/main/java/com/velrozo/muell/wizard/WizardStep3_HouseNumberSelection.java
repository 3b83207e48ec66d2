/*
 * Lets the user pick a house number on the street chosen in the previous step. The town data and
 * address details arrive as JSON extras, and the house numbers in those details fill the list. A
 * tap fetches that house number's details and stores its id and details in the town data. It then
 * opens trash selection with the updated town data, the new details and the edit flags passed
 * through unchanged. A failed fetch offers to retry or go back.
 */
package com.velrozo.muell.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.adressdetails.JsonAddressDetails;
import com.velrozo.muell.datatypes.wizard.Address;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.listadapters.StreetListAdapter;

import java.util.List;

/**
 * Third wizard step: lists the house numbers of the chosen street, a tap loads its details and
 * opens trash selection.
 */
public class WizardStep3_HouseNumberSelection extends AppCompatActivity {

    /**
     * Parsed from the intent in onCreate, then updated in place by loadAddressDetails before it is
     * passed on.
     */
    private TownData townData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Data from the street step
        Gson gson = new Gson();
        // Both extras must be present. Without ADDRESS_DETAILS_PARAMETER, Gson returns null for
        // details and reading house_numbers throws.
        townData = gson.fromJson(getIntent().getStringExtra("TOWN_DATA_PARAMETER"), TownData.class);
        AddressDetails details = gson.fromJson(getIntent().getStringExtra("ADDRESS_DETAILS_PARAMETER"), AddressDetails.class);
        final List<Address> houseNumbers = details.house_numbers;

        ListView listView = findViewById(R.id.listView1);
        // The street adapter is reused because house numbers are also Address objects shown by
        // name.
        listView.setAdapter(new StreetListAdapter(this, R.layout.list_item, houseNumbers));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadAddressDetails(houseNumbers.get(position).getId());
            }
        });
        // The list needs no request, so the progress header is hidden at once.
        findViewById(R.id.linlaHeaderProgress).setVisibility(View.GONE);
    }

    private void loadAddressDetails(final String houseNumberId) {
        Ion.with(this).load("https://api.collection.example/api/address_detail/" + houseNumberId)
                .as(JsonAddressDetails.class)
                .setCallback(new FutureCallback<JsonAddressDetails>() {
                    @Override
                    public void onCompleted(Exception e, JsonAddressDetails result) {
                        // A response without an address counts as a failure, just like a request
                        // error.
                        if (e != null || result == null || result.address == null) {
                            Helper.showLoadingError(WizardStep3_HouseNumberSelection.this, new LoadingErrorFunctions() {
                                @Override
                                public void reloadFunction() {
                                    // Retry repeats the request for the same house number.
                                    loadAddressDetails(houseNumberId);
                                }

                                @Override
                                public void cancelFunction() {
                                    // Cancel goes back to the street step, as the back button
                                    // would.
                                    WizardStep3_HouseNumberSelection.this.onBackPressed();
                                }
                            });
                            return;
                        }

                        // Both values are set before the town data is serialized, so trash
                        // selection receives the chosen address in it.
                        townData.setAddressId(houseNumberId);
                        townData.setAddressDetails(result.address);

                        // Same extras as the street step passes on
                        Gson json = new Gson();
                        Intent nextActivity = new Intent(WizardStep3_HouseNumberSelection.this, WizardStep4_TrashSelection.class);
                        nextActivity.putExtra("TOWN_DATA_PARAMETER", json.toJson(townData));
                        nextActivity.putExtra("ADDRESS_DETAILS_PARAMETER", json.toJson(result.address));
                        // The edit flags are forwarded as received; they default to false and -1
                        // when the extras are absent.
                        nextActivity.putExtra("IS_EDIT_TOWN", getIntent().getBooleanExtra("IS_EDIT_TOWN", false));
                        nextActivity.putExtra("TOWN_EDIT_INDEX", getIntent().getIntExtra("TOWN_EDIT_INDEX", -1));
                        startActivity(nextActivity);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
