// Stands in for the device's Play services: GoogleApiAvailability reports them present (enable with @Config(shadows = PlayServicesShadow.class)).
package com.velrozo.muell.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    /**
     * false: Play services are missing (SERVICE_MISSING). Robolectric 4.18.1 runs @Resetter only for
     * shadows of a ShadowProvider, not for @Config ones: a test that sets this calls reset() in @After.
     */
    public static boolean available = true;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return isGooglePlayServicesAvailable(context);
    }

    @Resetter
    public static void reset() {
        available = true;
    }
}
