/*
 * Shows one container picked from a list of container types and lets the user confirm that choice.
 * The launching intent carries the whole list as parcelables plus a type index and a container
 * index, and onCreate resolves the container from them before filling the title, image,
 * dimensions, rent, price and price comment views. Confirming posts a ContainerAddedEvent on the
 * default EventBus and then starts MainActivity. The action bar's Up button only finishes this
 * activity.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.koushikdutta.ion.Ion;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ContainerAddedEvent;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContainerDetailsActivity extends AppCompatActivity {

    public static final String EXTRA_CONTAINER_TYPES = "EXTRA_CONTAINER_TYPES";
    public static final String EXTRA_SELECTED_CONTAINER_TYPE_INDEX = "EXTRA_SELECTED_CONTAINER_TYPE_INDEX";
    public static final String EXTRA_SELECTED_CONTAINER_INDEX = "EXTRA_SELECTED_CONTAINER_INDEX";

    private final EventBus bus = EventBus.getDefault();

    /**
     * -1 means no selection until onCreate reads the intent, and it is also the default when an
     * extra is absent.
     */
    private int selectedContainerTypeIndex = -1;
    private int selectedContainerIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_details);

        final Intent intent = getIntent();

        if (intent != null) {
            List<ContainerTypesModel> containerTypesList =
                    intent.getParcelableArrayListExtra(EXTRA_CONTAINER_TYPES);
            selectedContainerTypeIndex = intent.getIntExtra(EXTRA_SELECTED_CONTAINER_TYPE_INDEX, -1);
            selectedContainerIndex = intent.getIntExtra(EXTRA_SELECTED_CONTAINER_INDEX, -1);

            // Two-step lookup, for example type index 1 and container index 3 picks the fourth
            // container of the second type; List.get throws if either index is -1 or past the end.
            final ContainerModel container = containerTypesList.get(selectedContainerTypeIndex).getContainers()
                    .get(selectedContainerIndex);

            ((TextView) findViewById(R.id.title)).setText(container.getName());
            // Ion loads the picture asynchronously into the ImageView from a URL built from the
            // container id with a .png suffix.
            Ion.with((ImageView) findViewById(R.id.image))
                    .load("https://app.binservice.example/img/containers/" + container.getId() + ".png");
            ((TextView) findViewById(R.id.dimensions)).setText(container.getDimensions());
            ((TextView) findViewById(R.id.rent)).setText(container.getRent());
            ((TextView) findViewById(R.id.price)).setText("€ " + container.getPrice());
            ((TextView) findViewById(R.id.price_comments)).setText(container.getPriceComment());

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the two indices are sent, so the receiver must resolve them against the
                    // same container type list that was passed in.
                    bus.post(new ContainerAddedEvent(selectedContainerTypeIndex, selectedContainerIndex));
                    startActivity(new Intent(ContainerDetailsActivity.this, MainActivity.class));
                }
            });
        }
        // Runs after setContentView so the toolbar from the layout exists when it is made the
        // support action bar.
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {//Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
}
