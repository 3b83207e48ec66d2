/*
 * Lets the user narrow an address's trash types before the town is saved. onCreate decodes the
 * town and the address details from two Gson-encoded intent extras, puts every type of the address
 * into the chosen set and binds the full list to a ListView whose rows read that set. A tap
 * changes only the set and redraws the list. The finish menu item turns the set back into a list
 * in row order, stores it on the town and passes the town on.
 */
package com.velrozo.muell.wizard;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Last wizard step: the trash types of the address, all chosen at start, a tap toggles one.
 * Finishing adds the town and opens the main screen.
 */
public class WizardStep4_TrashSelection extends AppCompatActivity {

    /**
     * Decoded from the intent; it receives its trash areas only when the user finishes.
     */
    private TownData townData;
    /**
     * All of the address's types, in the order the rows show them; a row position indexes straight
     * into this list.
     */
    private List<Trash> trashes;
    /**
     * The set is filled from the same objects as trashes, so membership tests match even if Trash
     * keeps the default identity equality.
     */
    private final Set<Trash> chosen = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Gson gson = new Gson();
        // Both extras are expected to hold JSON of the named types.
        townData = gson.fromJson(getIntent().getStringExtra("TOWN_DATA_PARAMETER"), TownData.class);
        trashes = gson.fromJson(getIntent().getStringExtra("ADDRESS_DETAILS_PARAMETER"), AddressDetails.class).trash;
        // Every type starts chosen, so finishing without a tap keeps all of them.
        chosen.addAll(trashes);

        // Rows show the name and a check mark for chosen types
        final ArrayAdapter<Trash> adapter = new ArrayAdapter<Trash>(this, R.layout.list_item, trashes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row may be a recycled view, so every field below is set on each call,
                // including the hidden icon and the check state.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).name);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                // The check mark is derived from the set rather than stored in the row, so
                // notifyDataSetChanged after a toggle is enough to refresh it.
                convertView.findViewById(R.id.check).setVisibility(chosen.contains(getItem(position)) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        ListView listView = findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the tapped trash type
                Trash trash = trashes.get(position);
                // remove returns false when the type was absent, so one call both tests and
                // clears: a chosen type is removed, an unchosen one falls through to add.
                if (!chosen.remove(trash)) {
                    chosen.add(trash);
                }
                // Rebinds the visible rows so that their check marks follow the changed set.
                adapter.notifyDataSetChanged();
            }
        });
        // All data came from the intent, so the progress header is hidden once the list is bound.
        findViewById(R.id.linlaHeaderProgress).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu.add without an id gives the item Menu.NONE, and onOptionsItemSelected treats every
        // id other than home as this finish item.
        menu.add(R.string.wizard_finish).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this step and saves nothing.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            finishSetup();
        }
        return true;
    }

    private void finishSetup() {
        // An empty choice is refused with a hint, and the town stays unsaved.
        if (chosen.isEmpty()) {
            Toast.makeText(this, R.string.wizard_choose_trash, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keep the list order of the chosen types
        List<Trash> areas = new ArrayList<>();
        // Walking the list instead of the set keeps row order: with types A, B and C and only B
        // unticked, areas becomes [A, C].
        for (Trash trash : trashes) {
            if (chosen.contains(trash)) {
                areas.add(trash);
            }
        }
        townData.setTrashAreas(areas);
        // This step only supplies the town with its chosen areas; saving the town and opening the
        // main screen are left to the routine in step 2.
        WizardStep2_StreetSelection.addTownAndOpenMain(this, townData);
    }
}
