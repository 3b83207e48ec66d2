package com.velrozo.muell;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.velrozo.muell.container.ContainerOrderFragment;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.push.NotificationPermissionActivity;
import com.velrozo.muell.rating.RatingSolutionsOverview;
import com.velrozo.muell.releasenotes.ReleaseNotesActivity;
import com.velrozo.muell.settings.NotificationTypesOverview;
import com.velrozo.muell.wizard.UpdateTownDataEvent;
import com.velrozo.muell.wizard.WizardIntro;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: opens the wizard while no town is set up, else shows the selected town's screens
 * and loads its data when the wizard posts UpdateTownDataEvent.
 */
public class MainActivity extends NotificationPermissionActivity {

    private static final int MENU_NOTIFICATIONS = Menu.FIRST;
    private static final int MENU_HELP = Menu.FIRST + 1;
    private static final int MENU_CONTAINERS = Menu.FIRST + 2;
    private static final int MENU_RELEASE_NOTES = Menu.FIRST + 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No town yet: set one up first
        if (ApplicationData.getTownCount() == 0) {
            startActivity(new Intent(this, WizardIntro.class));
            finish();
            return;
        }

        setTitle(ApplicationData.getSelectedTownData().getTown().getName());
        showFragment(new NotificationTypesOverview());
        checkAndRequestNotificationPermission(false);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isFinishing()) {
            return false;
        }
        menu.add(0, MENU_NOTIFICATIONS, 0, R.string.menu_notifications);
        menu.add(0, MENU_HELP, 0, R.string.menu_help);
        // Containers only where the town offers them
        if (ApplicationData.getSelectedTownData().getTown().hasContainer()) {
            menu.add(0, MENU_CONTAINERS, 0, R.string.menu_containers);
        }
        menu.add(0, MENU_RELEASE_NOTES, 0, R.string.menu_release_notes);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NOTIFICATIONS:
                showFragment(new NotificationTypesOverview());
                return true;
            case MENU_HELP:
                showFragment(new RatingSolutionsOverview());
                return true;
            case MENU_CONTAINERS:
                showFragment(new ContainerOrderFragment());
                return true;
            case MENU_RELEASE_NOTES:
                startActivity(new Intent(this, ReleaseNotesActivity.class).putExtra("EXTRA_CONTENT", getString(R.string.release_notes)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Load all data for the town the wizard has set up
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateTownDataEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        if (event.isLoadNews()) {
            InternetHelper.loadNews(this);
        }
        InternetHelper.loadFeedbackReasons(this);
        InternetHelper.loadWasteSeparation(this);

        InternetHelper.CalendarUpdateParameter parameter = new InternetHelper.CalendarUpdateParameter();
        parameter.townIndex = ApplicationData.getSelectedTownIndex();
        parameter.source = "android";
        new InternetHelper.getCalendarUpdate() {
            @Override
            protected void onPostExecute(JsonCalendar calendar) {
                TownData townData = ApplicationData.getSelectedTownData();
                if (calendar != null && townData != null) {
                    townData.setCalendar(calendar);
                    ApplicationData.saveData();
                }
            }
        }.execute(parameter);

        if (event.isRegisterDevice()) {
            new InternetHelper.RegisterDevice(this, true).execute(Helper.getRegistrationId(this), event.getTownData().getTown().getId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Not while leaving for the wizard
        if (!isFinishing()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
