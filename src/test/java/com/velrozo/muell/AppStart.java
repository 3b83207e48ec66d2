/*
 * Starts the app the way the launcher does and reports the screen it settles on. start resolves
 * the launcher intent's activity class by name and builds it through AppTestSupport.start. While
 * the current screen is finishing, it is replaced by the screen it started, so redirects such as a
 * first-run wizard are followed. The class, title and visible texts of the last screen are then
 * printed by the recursive print walk.
 */
package com.velrozo.muell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrozo.muell.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: starts the manifest's launcher activity under Robolectric with the
 * stand-in server, follows the screens it opens and prints the texts of the one that stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts inside a hidden
        // group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velrozo.muell");
        Activity screen = AppTestSupport.start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        // Each finishing screen is swapped for the one it started, until a screen stays open.
        while (screen.isFinishing()) {
            screen = AppTestSupport.next(screen);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }
}
