/*
 * Shows a container that the user has already selected and offers to remove it. It reuses the
 * container details layout and receives the container whole as a parcelable together with its
 * selection index. The layout's save button is relabelled and, when pressed, posts a
 * ContainerDeletedEvent with that index on the default EventBus and finishes. Up also finishes.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.ion.Ion;
import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ContainerDeletedEvent;
import com.velrozo.muell.datatypes.container.ContainerModel;

import org.greenrobot.eventbus.EventBus;

public class ContainerDetailsDeleteActivity extends AppCompatActivity {

    public static final String EXTRA_CONTAINER_SELECTION_INDEX = "EXTRA_CONTAINER_SELECTION_INDEX";
    public static final String EXTRA_CONTAINER = "EXTRA_CONTAINER";

    private final EventBus bus = EventBus.getDefault();

    /**
     * -1 is both the initial value and the default if the extra is missing; it is forwarded
     * unchanged in the event.
     */
    private int containerSelectionIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_details);

        final Intent intent = getIntent();

        if (intent != null) {
            final ContainerModel container = intent.getParcelableExtra(EXTRA_CONTAINER);
            containerSelectionIndex = intent.getIntExtra(EXTRA_CONTAINER_SELECTION_INDEX, -1);

            ((TextView) findViewById(R.id.title)).setText(container.getName());
            Ion.with((ImageView) findViewById(R.id.image))
                    .load("https://app.binservice.example/img/containers/" + container.getId() + ".png");
            ((TextView) findViewById(R.id.dimensions)).setText(container.getDimensions());
            ((TextView) findViewById(R.id.rent)).setText(container.getRent());
            ((TextView) findViewById(R.id.price)).setText("€ " + container.getPrice());
            ((TextView) findViewById(R.id.price_comments)).setText(container.getPriceComment());

            // The shared layout's save button becomes the delete button, with its label replaced
            // by the German word for delete.
            final Button deleteButton = findViewById(R.id.saveButton);
            deleteButton.setText("Löschen");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the position is sent, so the receiver identifies the container by its
                    // index in its own selection list.
                    bus.post(new ContainerDeletedEvent(containerSelectionIndex));
                    finish();
                }
            });
        }
        // No toolbar is installed here, so the back arrow is enabled on the action bar the
        // activity already has.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {//Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
