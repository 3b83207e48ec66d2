package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterSuccess;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.JsonAddressDetails;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.wizard.Address;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.listadapters.StreetListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Second wizard step. It lists the streets of the town passed in from the previous step. Tapping a
 * street loads its address details and opens house number or trash selection. Skipping street
 * selection sets up news categories for the town and then opens the main screen.
 */
public class WizardStep2_StreetSelection extends AppCompatActivity {

    // Data
    private TownData townData = null;
    private List<Address> allStreets;
    /**
     * Either the same list object as allStreets or a filtered copy built by filterStreets. It is
     * null until addresses have loaded.
     */
    private List<Address> displayedStreets;

    // UI Objects
    private LinearLayout linearLayoutProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        linearLayoutProgress = findViewById(R.id.linlaHeaderProgress);

        // Load menu and handle load related menu events
        invalidateOptionsMenu();

        // Load data
        if (Helper.isOnline(this)) {
            loadData();
        } else {
            // new alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet));

            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // back to the parent screen
                    NavUtils.navigateUpFromSameTask(WizardStep2_StreetSelection.this);
                }
            });

            builder.show();
        }
    }

    /**
     * Without a TOWN_DATA_PARAMETER extra no request is sent and no dialog is shown, so the
     * progress header stays visible.
     */
    private void loadData() {
        // Retrieve city data from previous step
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
            // Read town data
            Gson gsonTown = new Gson();
            townData = gsonTown.fromJson(getIntent().getExtras().getString("TOWN_DATA_PARAMETER"), TownData.class);

            if (townData != null && townData.getTown() != null) {
                Builders.Any.B request = Ion.with(this).load("https://api.collection.example/api/address/" + townData.getTown().getId());
                request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        try {
                            if (e != null || jsonObject == null) {
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                showLoadingError();
                                return;
                            }

                            Gson gson = new Gson();
                            // A missing or malformed "address" array throws inside this try. It
                            // ends in the catch below with the same error dialog.
                            Address[] addresses = gson.fromJson(jsonObject.getAsJsonArray("address"), Address[].class);
                            // Arrays.asList returns a fixed-size view of the array. Filtering
                            // never changes it and only builds new lists.
                            List<Address> addressesList = Arrays.asList(addresses);

                            // An empty result is treated as a load failure, so the user gets a
                            // retry dialog instead of an empty list.
                            if (addressesList.size() == 0) {
                                showLoadingError();
                                return;
                            }

                            // Save loaded addresses
                            addressesLoaded(addressesList);

                            // Stop loading animation
                            linearLayoutProgress.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            Log.d("WizardStep2", "getAddress: " + ex.getMessage());
                            showLoadingError();
                        }
                    }
                });
            } else {
                showLoadingError();
            }
        }
    }

    /**
     * Retry calls loadData again, which re-reads the intent and sends a fresh request. Cancel
     * leaves the screen.
     */
    private void showLoadingError() {
        // Create error dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(R.string.DataLoadError_Message))
                .setNegativeButton(getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WizardStep2_StreetSelection.this.onBackPressed();
                    }
                })
                .setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadData();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both fields point to the same list until a filter is applied. The options menu is rebuilt
     * for the loaded data.
     */
    private void addressesLoaded(List<Address> addresses) {
        allStreets = addresses;
        displayedStreets = allStreets;
        invalidateOptionsMenu();
        setAdapter();
    }

    /**
     * Called after every filterStreets call so the adapter and displayedStreets stay the same
     * list. Click positions are then valid indexes into displayedStreets. While displayedStreets
     * is null the list view is left as it is.
     */
    private void setAdapter() {
        ListView listView = findViewById(R.id.listView1);
        if (displayedStreets != null) {
            StreetListAdapter adapter = new StreetListAdapter(this, R.layout.list_item, displayedStreets);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Start activity trash selection or house number selection (if sub > 0) and transmit two parameters:
                    // "TOWN_DATA_PARAMETER" with the selected town (serialized by gson)
                    // "ADDRESS_DETAILS_PARAMETER" with the selected address details (serialized by gson)
                    loadAddressDetails(displayedStreets.get(position).getId(), allStreets.indexOf(displayedStreets.get(position)));
                }
            });
        }
    }

    /**
     * The position is the street's index in allStreets, which a search does not change, so the
     * response is matched to the tapped street.
     */
    private void loadAddressDetails(final String addressId, final int position) {
        Builders.Any.B request = Ion.with(this).load("https://api.collection.example/api/address_detail/" + addressId);
        request.as(new TypeToken<JsonAddressDetails>() {
                   }).

                setCallback(new FutureCallback<JsonAddressDetails>() {
                    @Override
                    public void onCompleted(Exception e, JsonAddressDetails jsonAddressDetails) {
                        // A response without an address counts as a failure. Reload repeats the
                        // request with the same id and position.
                        if (e != null || jsonAddressDetails == null || jsonAddressDetails.address == null) {
                            Helper.showLoadingError(WizardStep2_StreetSelection.this, new LoadingErrorFunctions() {
                                @Override
                                public void reloadFunction() {
                                    loadAddressDetails(addressId, position);
                                }

                                @Override
                                public void cancelFunction() {
                                    WizardStep2_StreetSelection.this.onBackPressed();
                                }
                            });

                            return;
                        }

                        // Identify destination class (with house number selection or without)
                        Intent nextActivity;
                        // Only a sub value of exactly 0 skips house number selection. Any other
                        // value, including a negative one, goes to step 3.
                        if (allStreets.get(position).getSub() == 0) {
                            // Skip house number selection
                            nextActivity = new Intent(WizardStep2_StreetSelection.this, WizardStep4_TrashSelection.class);
                        } else {
                            nextActivity = new Intent(WizardStep2_StreetSelection.this, WizardStep3_HouseNumberSelection.class);
                        }
                        townData.setAddressId(allStreets.get(position).getId());
                        townData.setAddressDetails(jsonAddressDetails.address);
                        // The same townData object is reused for every tap and also by the skip
                        // path, so the flag is reset here.
                        townData.setSkippedStreetSelection(false);

                        // Serialize objects
                        Gson json = new Gson();
                        String jsonTDSerialized = json.toJson(townData);
                        // The address details travel twice: inside the serialized townData and as
                        // their own extra.
                        String jsonASerialized = json.toJson(jsonAddressDetails.address);

                        // Save data
                        nextActivity.putExtra("TOWN_DATA_PARAMETER", jsonTDSerialized);
                        nextActivity.putExtra("ADDRESS_DETAILS_PARAMETER", jsonASerialized);

                        // Pass on if edit
                        nextActivity.putExtra("IS_EDIT_TOWN", getIntent().getExtras().getBoolean("IS_EDIT_TOWN"));
                        nextActivity.putExtra("TOWN_EDIT_INDEX", getIntent().getExtras().getInt("TOWN_EDIT_INDEX", -1));

                        startActivity(nextActivity);
                    }
                });
    }

    private void filterStreets() {
        // Call without search query (to show all streets again)
        filterStreets(null);
    }

    /**
     * Case-insensitive substring match. The street name is lowercased with Helper.locale and the
     * query with the device default locale. For example, "haupt" keeps "Hauptstraße" and "Am
     * Hauptplatz". A null or empty query restores the full list. If streets have not loaded yet,
     * displayedStreets stays null.
     */
    private void filterStreets(String query) {
        if (query != null && query.length() > 0 && allStreets != null) {
            displayedStreets = new ArrayList<>();
            for (int i = 0; i < allStreets.size(); i++) {
                if (allStreets.get(i).getName().toLowerCase(Helper.locale).contains(query.toLowerCase(Locale.getDefault())))
                    displayedStreets.add(allStreets.get(i));
            }
        } else {
            displayedStreets = allStreets;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Load menu layout
        getMenuInflater().inflate(R.menu.choose_city, menu);

        // Search view event handling (street search)
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filter street list
                filterStreets(query);
                setAdapter();
                // Returning false leaves the SearchView's own default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter street list
                filterStreets(newText);
                setAdapter();
                return false;
            }
        });

        // if the search view is closed (the small X is pressed) the filter is reset --> show all streets
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Resets to the full list. Returning false lets the SearchView clear and collapse
                // itself as usual.
                filterStreets();
                setAdapter();
                return false;
            }
        });

        // Change menu visibility for search icon
        MenuItem miSort = menu.findItem(R.id.sort);
        // This menu resource also has a sort item, which is hidden on this step.
        miSort.setVisible(false);
        MenuItem miSearch = menu.findItem(R.id.action_search);
        miSearch.setVisible(true);

        // Skip click event for street selection step
        menu.findItem(R.id.skipStreetSelection).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // new alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(WizardStep2_StreetSelection.this);
                builder.setTitle(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Title))
                        .setMessage(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Message))
                        .setPositiveButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_Skip), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Store settings
                                dialog.cancel();
                                setupDataSkippedStreetSelection();
                            }
                        })
                        .setNegativeButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_ChooseStreet), null);

                builder.create().show();
                // Returning false lets the click also go on to onOptionsItemSelected, which passes
                // it to super.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * If there are no local subscriptions, or none for this town, categories are loaded. The
     * result arrives as NewsCategoriesLoaded, then as register success or error, and each of those
     * ends in newsRegistrationFinished. Otherwise it finishes at once.
     */
    private void setupDataSkippedStreetSelection() {
        townData.setSkippedStreetSelection(true);

        NewsSubscriptionModel existingSubscriptions = ApplicationData.getInstance().getNewsSubscriptionModel();
        ArrayList<String> townIds = new ArrayList<>();
        townIds.add(townData.getTown().getId());

        if (existingSubscriptions == null) {
            // We have no categories yet
            Helper.loadNewsCategoriesForTowns(this, townIds);
        } else {
            // Do we have categories for the current town?
            boolean hasAlreadyCategories = false;
            for (NewsSubscription subscription: existingSubscriptions.getTowns()) {
                // The town id is a String and the subscription id is compared as its string form.
                if (townData.getTown().getId().equals("" + subscription.getId())) {
                    hasAlreadyCategories = true;
                    break;
                }
            }

            if (hasAlreadyCategories) {
                // There is already a subscription for this town
                newsRegistrationFinished();
            } else {
                // No categories available yet. Load them from the server
                Helper.loadNewsCategoriesForTowns(this, townIds);
            }
        }
    }

    private void registerForPushCategories(NewsSubscriptionModel newsSubscriptionModel) {
        if (newsSubscriptionModel == null || newsSubscriptionModel.getTowns() == null || newsSubscriptionModel.getTowns().size() <= 0) {
            // no categories mean no registration, the setup still finishes
            newsRegistrationFinished();
            return;
        }

        Helper.registerForNewsPush(this, newsSubscriptionModel);
    }

    private void newsRegistrationFinished() {
        addTownAndOpenMain(this, townData);
    }

    /**
     * Also ends the trash step (WizardStep4).
     */
    static void addTownAndOpenMain(AppCompatActivity activity, TownData townData) {
        // Add new town and select it
        ApplicationData.getInstance().addTown(townData);
        ApplicationData.getInstance().saveData();
        // Index count - 1 relies on addTown appending the new town, so it must run after addTown.
        ApplicationData.getInstance().setSelectedTownIndex(ApplicationData.getTownCount() - 1);

        // Load all data for the latest town and call main
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(townData, true, true));

        // Call main activity (main layout)
        Intent nextActivity = new Intent(activity, MainActivity.class);
        // The sticky UpdateTownDataEvent stays on the bus, so it is delivered when MainActivity
        // registers after starting.
        activity.startActivity(nextActivity);
    }

    // ########## Push category registration eventbus events ##########
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesRegisterSuccess event) {
        // Loading and registration successful, use received category information for setup
        EventBus.getDefault().removeStickyEvent(event);

        // Merge categories from server to the local settings so available and selected categories stay
        // Check if we already have a subscription list for the current town
        NewsSubscriptionModel existingSubscriptions = ApplicationData.getInstance().getNewsSubscriptionModel();
        if (existingSubscriptions != null) {
            // Check if we have already a news subscriptions for the current town
            boolean hasAlreadyCategories = false;
            for (NewsSubscription subscription: existingSubscriptions.getTowns()) {
                if (townData.getTown().getId().equals("" + subscription.getId())) {
                    hasAlreadyCategories = true;
                    break;
                }
            }

            // If the town already has a subscription, the local model is left unchanged and
            // existing selections are kept.
            if (!hasAlreadyCategories) {
                // The categories affect a new town, store the first category as subscription for the current town.
                // All categories are available and there are no selections anyways so this works
                ArrayList<NewsSubscription> combinedSubscriptions = new ArrayList<NewsSubscription>();
                combinedSubscriptions.addAll(existingSubscriptions.getTowns());
                // Only the server's first town entry is taken. For example, local [A, B] plus
                // server [C] gives [A, B, C].
                combinedSubscriptions.add(event.getNewsSubscriptionModel().getTowns().get(0));
                ApplicationData.getInstance().setNewsSubscriptionModel(new NewsSubscriptionModel(combinedSubscriptions));
            }
        } else {
            // We have no local settings, so store all categories - there are no selections anyways
            ApplicationData.getInstance().setNewsSubscriptionModel(event.getNewsSubscriptionModel());
        }

        newsRegistrationFinished();
    }

    /**
     * All four handlers are sticky, so an event posted while this screen is stopped is delivered
     * on the next onStart. Removing it prevents a second handling on a later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesRegisterError event) {
        // Loading and registration not successful, go to main screen without registering for push
        EventBus.getDefault().removeStickyEvent(event);
        newsRegistrationFinished();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoaded event) {
        // Remove sticky event so the event is not handled again and register for push with the given categories
        EventBus.getDefault().removeStickyEvent(event);
        registerForPushCategories(event.getNewsSubscriptionModel());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoadingError event) {
        EventBus.getDefault().removeStickyEvent(event);
        // A category loading failure still completes the skip, just without push registration.
        newsRegistrationFinished();
    }
    // ##########

    @Override
    public void onStart() {
        // Register to event bus for news push category events
        EventBus.getDefault().register(this);
        // Registering here delivers any pending sticky category events before the screen is
        // visible. This pairs with unregister in onStop.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister to event bus for news push category events
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle click event for pressing the back action
        if (item.getItemId() == android.R.id.home) {
            // Go back to previous screen
            finish();
            // This only finishes and returns to whatever started this screen, while the offline
            // dialog navigates up to the parent instead.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
