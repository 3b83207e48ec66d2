package com.velrozo.muell;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.helper.InternetHelper;

/**
 * Contact form: the user picks a reason and sends a feedback text with optional contact data.
 */
public class ContactActivity extends AppCompatActivity {

    private Spinner reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTitle(R.string.contact_title);
        reason = findViewById(R.id.reason);

        final TownData town = ApplicationData.getSelectedTownData();
        if (town != null && town.getFeedbackReasons() != null) {
            fillReasons(town.getFeedbackReasons());
        } else if (town != null && town.getTown() != null) {
            new InternetHelper.getReasons() {
                @Override
                protected void onPostExecute(Reason[] reasons) {
                    fillReasons(reasons);
                }
            }.execute(town.getTown().getId());
        }

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void fillReasons(Reason[] reasons) {
        if (reasons == null) {
            return;
        }
        ArrayAdapter<Reason> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reasons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reason.setAdapter(adapter);
    }

    private void send() {
        final String text = textOf(R.id.text);
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.contact_text_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        final Reason selected = (Reason) reason.getSelectedItem();
        new InternetHelper.InsertionFeedback().execute(text, selected == null ? "" : selected.id,
                textOf(R.id.address), textOf(R.id.phone), textOf(R.id.name), textOf(R.id.email));
        Toast.makeText(this, R.string.contact_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    private String textOf(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
