/*
 * First screen of the setup wizard, where the user must tick an agreement checkbox before going on
 * to town selection. onCreate makes tapping the agreement label toggle the checkbox and renders
 * the agreement link string as clickable HTML. startNowButtonClicked checks Play Services, then
 * either starts WizardStep1_TownSelection or shows a dialog asking for the agreement.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.Helper;

public class WizardIntro extends AppCompatActivity {

    /**
     * Read when the start button is clicked to decide whether the wizard may continue.
     */
    private CheckBox checkboxAgreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard);

        checkboxAgreement = findViewById(R.id.checkboxAgreement);

        // Makes the label text act as part of the checkbox: each tap flips its state.
        findViewById(R.id.textAgreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkboxAgreement.setChecked(!checkboxAgreement.isChecked());
            }
        });

        ((TextView)findViewById(R.id.linkToAgreementInfos)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.linkToAgreementInfos)).setText(Html.fromHtml(getResources().getString(R.string.agreement_link_text)));
    }

    public void startNowButtonClicked(View view) {
        // The Play Services check runs first, so the button does nothing further when it fails,
        // whatever the checkbox state.
        if (!Helper.checkPlayServices(this)) {
            return;
        }
        if (checkboxAgreement.isChecked()) {
            startActivity(new Intent(this, WizardStep1_TownSelection.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.agreement_title));
            builder.setMessage(getString(R.string.agreement_error_message));
            // The OK handler is empty; the button only closes the dialog and leaves the user on
            // this screen.
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }
    }
}
