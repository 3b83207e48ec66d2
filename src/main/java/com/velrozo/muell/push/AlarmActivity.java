/*
 * Shows an alarm's title and message from the Intent extras that Helper.showAlarmIntent sets, and
 * closes when the close button is tapped.
 */
package com.velrozo.muell.push;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrozo.muell.R;

/**
 * The alarm screen opened by Helper.showAlarmIntent: shows the alarm's title and message.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        ((TextView) findViewById(R.id.alarmTitle)).setText(getIntent().getStringExtra("EXTRA_TITLE"));
        ((TextView) findViewById(R.id.alarmMessage)).setText(getIntent().getStringExtra("EXTRA_MESSAGE"));
        // A missing extra leaves its TextView empty. Closing only finishes this screen and returns
        // to whatever was below it.
        findViewById(R.id.closeAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
