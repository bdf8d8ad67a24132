/*
 * Replaces Play services' availability check, so code under test sees the services as present.
 * Every other method of GooglePlayServicesUtil keeps its real behaviour.
 */
package com.dorbevex.example;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part for a run that plays a device with Play services: only its availability check answers
 * yes. Set by a run with @Config(shadows = ShadowPlayServicesPresent.class).
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServicesPresent {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        // SUCCESS is returned for any context, null included, because the argument is never read.
        return ConnectionResult.SUCCESS;
    }
}
