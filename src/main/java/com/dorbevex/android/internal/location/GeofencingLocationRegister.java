/*
 * Keeps the geofences registered with Google Play services in step with a list the caller
 * supplies, and remembers the request ids it last registered in private shared preferences. The
 * constructor builds a GoogleApiClient for the location API. It connects the client only if fine
 * location permission is already held, and its connection callbacks only log. registerGeofences
 * compares the new list with the stored ids, removes geofences whose ids are gone, adds those
 * whose ids are new with a broadcast PendingIntent for FaSdkReceiver, and then stores the new ids.
 * Nothing is registered while the client is not connected.
 */
package com.dorbevex.android.internal.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers geofencing location listener updates.
 *
 */
public class GeofencingLocationRegister {

    private static final String TAG = GeofencingLocationRegister.class.getName();
    /**
     * The preferences file and key hold the last registered request ids as one comma-joined
     * string.
     */
    private static final String PREFS_NAME = "dorbevex_geofencing";
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    private static final String KEY_SEPARATOR = ",";
    private final GoogleApiClient googleApiClient;
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Build a new GeofencingLocationRegister.
     * @param context application context
     */
    public GeofencingLocationRegister(final Context context) {
        // Without Play services support every field stays null. shouldRegisterForGeofence repeats
        // this check, so registerGeofences returns before it can touch the null prefs or client.
        if (!ApiVersionChecker.supportGooglePlayService()) {
            this.prefs = null;
            this.googleApiClient = null;
            this.context = null;
            return;
        }

        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Ln.d(TAG, "GeofencingLocationClient is connected");
            }

            @Override
            public void onConnectionSuspended(int i) {
                Ln.d(TAG, "GeofencingLocationClient is temporarily disconnected");
            }
        };
        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Ln.e(TAG, "GeofencingLocationClient connection failed " + connectionResult);
            }
        };
        googleApiClient = new GoogleApiClient.Builder(context)
                                             .addApi(LocationServices.API)
                                             .addConnectionCallbacks(connectionCallbacks)
                                             .addOnConnectionFailedListener(onConnectionFailedListener)
                                             .build();
        // Without fine location permission the client is never connected here, so isConnected
        // stays false and registerGeofences returns early.
        if (PermissionsUtils.hasFineLocationPermission(context)) {
            googleApiClient.connect();
        }
    }

    private boolean shouldRegisterForGeofence() {
        if (!ApiVersionChecker.supportGooglePlayService()) {
            return false;
        }
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return false;
        }
        if (!PermissionsUtils.hasFineLocationPermission(context)) {
            return false;
        }
        return true;
    }

    /**
     * Add and remove geofences whenever there is a change.
     *
     * @param geofences actual list of geofences
     */
    public void registerGeofences(List<Geofence> geofences) {
        if (!shouldRegisterForGeofence()) {
            return;
        }

        // Example: stored ids [a, b] and a new list with ids b and c give geofencesToAdd [c] and
        // geofenceRequestIdsToRemove [a], and [b, c] is saved afterwards.
        List<String> loadedGeofenceRequestIds = loadGeofenceRequestIds();

        List<String> geofenceRequestIds = new ArrayList<>();
        List<Geofence> geofencesToAdd = new ArrayList<>();
        for (Geofence geofence : geofences) {
            String geofenceRequestId = geofence.getRequestId();
            geofenceRequestIds.add(geofenceRequestId);
            if (!loadedGeofenceRequestIds.contains(geofenceRequestId)) {
                geofencesToAdd.add(geofence);
            }
        }

        List<String> geofenceRequestIdsToRemove = new ArrayList<>();
        for (String loadedGeofenceRequestId : loadedGeofenceRequestIds) {
            if (!geofenceRequestIds.contains(loadedGeofenceRequestId)) {
                geofenceRequestIdsToRemove.add(loadedGeofenceRequestId);
            }
        }

        // If nothing changed, no Play services call is made, but the ids are still saved below.
        if (!geofencesToAdd.isEmpty() || !geofenceRequestIdsToRemove.isEmpty()) {
            Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_GEOFENCING);
            // Request code 0 with no flags returns the existing PendingIntent for an equal intent
            // on repeated calls.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            if (!geofenceRequestIdsToRemove.isEmpty()) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceRequestIdsToRemove);
            }
            if (!geofencesToAdd.isEmpty()) {
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencesToAdd, pendingIntent);
            }
        }

        // The whole new id list is saved, not just the added ids, so the next call compares
        // against the full current set.
        saveGeofenceRequestIds(geofenceRequestIds);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveGeofenceRequestIds(List<String> geofenceRequestIds) {
        String value = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(KEY_LOADED_GEOFENCES, value);
        PrefsUtils.commitOrApply(editor);
    }

    private List<String> loadGeofenceRequestIds() {
        List<String> geofenceRequestIds = new ArrayList<>();
        // A missing key means nothing was saved yet and yields an empty list.
        String value = this.prefs.getString(KEY_LOADED_GEOFENCES, null);
        if (value != null) {
            geofenceRequestIds.addAll(Arrays.asList(value.split(KEY_SEPARATOR)));
        }
        return geofenceRequestIds;
    }
}
