package com.velrozo.muell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.stubs.PlayServicesShadow;
import com.velrozo.muell.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the stand-in server, screens started from intents, waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.clear();
    }

    @After
    public void clearBus() throws Exception {
        PlayServicesShadow.reset();
        // the bus outlives a test: forget subscribers and sticky events of screens left open
        for (String name : new String[]{"subscriptionsByEventType", "typesBySubscriber", "stickyEvents"}) {
            Field field = EventBus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(EventBus.getDefault())).clear();
        }
    }

    /** The app's start: the launcher intent. */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velrozo.muell");
    }

    /** The views under view with this tag, in layout order. */
    public static List<View> tagged(View view, Object tag, List<View> found) {
        if (tag.equals(view.getTag())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tagged(((ViewGroup) view).getChildAt(i), tag, found);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (Ion and AsyncTask answer on it). */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next screen the given one starts, skipping permission requests. */
    public static Intent nextIntent(Activity from) {
        waitFor(() -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
            }
            return intent != null && intent.getComponent() != null;
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen that the given one started next, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = nextIntent(from);
        try {
            return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** A set-up town as the wizard stores it: Musterstadt, Am Hauptplatz (SMS, containers). */
    public static TownData storeTown(String json) {
        TownData townData = new Gson().fromJson(json, TownData.class);
        ApplicationData.getInstance().addTown(townData);
        ApplicationData.getInstance().setSelectedTownIndex(ApplicationData.getTownCount() - 1);
        return townData;
    }

    public static final String MUSTERSTADT = "{town:{id:'1',name:'Musterstadt',has_sms:'1',has_container:'1'},"
            + "addressId:'102',addressDetails:{full_address:'Am Hauptplatz',town:'Musterstadt'},"
            + "trashAreas:[{name:'Restmüll',area_id:'11',area_ids:['11']},{name:'Papier',area_id:'12',area_ids:['12','13']}]}";
    public static final String BEISPIELDORF = "{town:{id:'2',name:'Beispieldorf',has_sms:'0'},addressId:'202',"
            + "trashAreas:[{name:'Restmüll',area_id:'21',area_ids:['21']}]}";
}
