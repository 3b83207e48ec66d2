/*
 * Shows release notes text, taken from the launching Intent's EXTRA_CONTENT string extra, in a
 * single TextView, with the action bar's up arrow turned off.
 */
package com.velrozo.muell.releasenotes;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrozo.muell.R;

public class ReleaseNotesActivity extends AppCompatActivity {
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_notes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        final TextView releaseNotesContentTextView = findViewById(R.id.releaseNotesContent);
        // The text is read once in onCreate, so the Intent that starts this screen must carry it
        // under EXTRA_CONTENT.
        releaseNotesContentTextView.setText(getIntent().getExtras().getString(EXTRA_CONTENT));
    }

}
