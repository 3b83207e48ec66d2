/*
 * Lets the user pick a town. It loads the town list, shows it with a search filter and, on a tap,
 * fetches that town and opens street selection with the town passed as JSON. allTowns holds the
 * full list once it has loaded, and displayedTowns holds the filtered view. Each filter change
 * builds a new adapter over displayedTowns, and taps index into that same list. Load failures show
 * the shared retry/cancel dialog, whose cancel closes this step.
 */
package com.velrozo.muell.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.listadapters.TownListAdapter;
import com.velrozo.muell.push.NotificationPermissionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * First wizard step: lists the towns, a tap loads the town and opens street selection.
 */
public class WizardStep1_TownSelection extends NotificationPermissionActivity {

    /**
     * Null until the towns request succeeds. Filtering always starts from this list, so clearing
     * the search brings back every town.
     */
    private List<Town> allTowns;
    /**
     * This is the same list the adapter shows, so a tapped position maps to the right town; it is
     * replaced on every filter change.
     */
    private List<Town> displayedTowns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestPostNotificationsPermission(RequestSource.WIZARD);
        loadTowns();
    }

    private void loadTowns() {
        // The towns are in the response's partner array.
        Ion.with(this).load("https://app.service.example/api/towns").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                try {
                    // After a failed request the result is null, so this line throws too, and
                    // every failure reaches the catch.
                    Town[] towns = new Gson().fromJson(result.getAsJsonArray("partner"), Town[].class);
                    allTowns = Arrays.asList(towns);
                    displayedTowns = allTowns;
                    setAdapter();
                    // The progress header is hidden only on success, so it stays visible behind
                    // the error dialog.
                    findViewById(R.id.linlaHeaderProgress).setVisibility(View.GONE);
                } catch (Exception ex) {
                    // Failed request or bad JSON
                    showLoadingError();
                }
            }
        });
    }

    private void showLoadingError() {
        // Retry reloads the whole town list; cancel closes this step.
        Helper.showLoadingError(this, new LoadingErrorFunctions() {
            @Override
            public void reloadFunction() {
                loadTowns();
            }

            @Override
            public void cancelFunction() {
                finish();
            }
        });
    }

    private void setAdapter() {
        ListView listView = findViewById(R.id.listView1);
        // If a filter runs before the towns arrive, displayedTowns is null and the list stays
        // empty.
        if (displayedTowns == null) {
            return;
        }
        listView.setAdapter(new TownListAdapter(this, R.layout.list_item, displayedTowns));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadTown(displayedTowns.get(position).getId());
            }
        });
    }

    private void loadTown(String townId) {
        new InternetHelper.getSingleTown() {
            @Override
            protected void onPostExecute(Town town) {
                // A null town from a failed fetch shows the same dialog as a failed list load.
                if (town == null) {
                    showLoadingError();
                    return;
                }
                // Street selection gets the town serialized by gson
                Intent nextActivity = new Intent(WizardStep1_TownSelection.this, WizardStep2_StreetSelection.class);
                nextActivity.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(new TownData(town)));
                startActivity(nextActivity);
            }
        }.execute(townId);
    }

    // Case-insensitive name filter, null or empty shows all towns
    private void filterTowns(String query) {
        displayedTowns = allTowns;
        // This is a substring match, not a prefix match: the query "ber" matches "Oberdorf". Town
        // names are lowercased with the German locale, the query with the device locale.
        if (query != null && query.length() > 0 && allTowns != null) {
            displayedTowns = new ArrayList<>();
            for (Town town : allTowns) {
                if (town.getName().toLowerCase(Helper.locale).contains(query.toLowerCase(Locale.getDefault())))
                    displayedTowns.add(town);
            }
        }
        setAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_city, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterTowns(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterTowns(newText);
                return false;
            }
        });

        // Only search is offered on this step
        menu.findItem(R.id.sort).setVisible(false);
        menu.findItem(R.id.skipStreetSelection).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this step and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
