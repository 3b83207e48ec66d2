package com.velrozo.muell.push;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrozo.muell.R;

/**
 * This class is used as base class for activities that need to be able to request POST_NOTIFICATIONS permission.
 */
public class NotificationPermissionActivity extends AppCompatActivity {
    /**
     * Records where a permission request came from. A denial shows the settings dialog only for
     * MAIN_ACTIVITY.
     */
    public enum RequestSource {
        WIZARD,
        MAIN_ACTIVITY
    }

    /**
     * Static, so all instances share the source of the most recent request, and the result
     * callback reads it. The default is MAIN_ACTIVITY.
     */
    static RequestSource requestSource = RequestSource.MAIN_ACTIVITY;

    // Register the permissions callback, which handles the user's response to the
    // system permissions dialog. Save the return value, an instance of
    // ActivityResultLauncher, as an instance variable.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Runs after the system permission dialog closes. If the permission is granted,
                // nothing more is done.
                if (!isGranted) {
                    // The user denied the request, possibly with the "never ask again" option.

                    if (requestSource == RequestSource.WIZARD) {
                        // If we used the wizard to request the permission, no error dialog is shown.
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        // The user can no longer be asked: direct the user to the settings.
                        new MaterialDialog.Builder(this)
                                .title(this.getString(R.string.notifications_blocked_title))
                                .content(this.getString(R.string.notifications_blocked_forever_dialog_desc))
                                .cancelable(true)
                                .negativeText(android.R.string.cancel)
                                .positiveText(this.getString(R.string.notifications_blocked_open_settings))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Opens this app's details page so notifications can be
                                        // enabled by hand.
                                        openAppSettings();
                                    }
                                })
                                .show();
                    }
                }
            });

    /**
     * When quiet is true, the system dialog is not requested directly, but the explanation dialog
     * can still appear. The runtime request exists only on API 33 and later.
     */
    public void checkAndRequestNotificationPermission(boolean quiet) {
        // Check if we show the dialog that explains the importance of notifications to the user.
        if (!isPostNotificationsPermissionSet() && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            new MaterialDialog.Builder(this)
                    .title(this.getString(R.string.notifications_blocked_title))
                    .content(this.getString(R.string.notifications_blocked_dialog_desc))
                    .cancelable(false)
                    .negativeText(android.R.string.cancel)
                    .positiveText(this.getString(R.string.Button_OK))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The POST_NOTIFICATIONS runtime permission exists only from API 33,
                            // so older versions just close the dialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                requestSource = RequestSource.MAIN_ACTIVITY;
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    })
                    .show();
        }
        else if (!quiet && !isPostNotificationsPermissionSet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestPostNotificationsPermission(RequestSource.MAIN_ACTIVITY);
        }
    }

    public void requestPostNotificationsPermission(RequestSource source) {
        // Set before launching so the result callback can tell a wizard request apart and skip the
        // denial dialog.
        NotificationPermissionActivity.requestSource = source;

        // Check if we show the dialog that explains the importance of notifications to the user.
        if (!isPostNotificationsPermissionSet() && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            new MaterialDialog.Builder(this)
                    .title(this.getString(R.string.notifications_blocked_title))
                    .content(this.getString(R.string.notifications_blocked_dialog_desc))
                    .cancelable(false)
                    .negativeText(android.R.string.cancel)
                    .positiveText(this.getString(R.string.Button_OK))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Asks the system as a MAIN_ACTIVITY request, so a later denial can
                            // show the settings dialog even if the wizard started it.
                            requestSource = RequestSource.MAIN_ACTIVITY;
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    })
                    .show();
        }
        else if (!isPostNotificationsPermissionSet()) {
            // Shows the system permission dialog. The answer arrives in the callback registered
            // above.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public void openAppSettings() {
        // The "package:" URI points the settings screen at this app only.
        Intent mIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Starts settings in its own task, apart from this activity's stack.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(mIntent);
    }

    /**
     * True when this app can post notifications.
     */
    public boolean isPostNotificationsPermissionSet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Below Tiramisu there is no runtime permission, so check whether notifications are enabled.
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }
}
