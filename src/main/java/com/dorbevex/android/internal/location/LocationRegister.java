package com.dorbevex.android.internal.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Registers location listeners which will cause {@link com.dorbevex.android.internal.location.LocationRegister.GoogleLocationListener#onLocationChanged(Location)
 * onLocationChanged(Location)} to be called when a location update is detected.
 * <p/>
 * Consider using {@link com.dorbevex.android.internal.location.LocationRegister.GoogleLocationListener#onLocationChanged(Location) onLocationChanged(Location)}
 * to determine in your one implementation of {@link LocationCallback} what should happen when a location update is choosen.
 */
public class LocationRegister {

    /**
     * This interface can be implemented by an external class in order to listen for location changes.
     */
    public interface LocationCallback {
        /**
         * A location update has occured.
         *
         * @param location
         */
        public void locationUpdate(Location location);
    }

    /**
     * Listens for and receives location changes.
     */
    class GoogleLocationListener implements LocationListener {

        /**
         * This runs for each fused update and once more right after connecting, for the last known
         * location.
         */
        public void onLocationChanged(Location location) {
            Ln.d(TAG, "Location change : " + location);
            if (shouldLogLocation(location)) {
                callback.locationUpdate(location);
            }
        }

        /**
         * getLastLocation can return null when no fix is known, so null never reaches the
         * callback.
         */
        private boolean shouldLogLocation(Location location) {
            return location != null;
        }
    }

    private static final String TAG = LocationRegister.class.getName();
    private static final int FASTEST_INTERVAL = 5000; //5 seconds
    private static final int CURRENT_INTERVAL = 30000; //30 seconds
    private Context context;
    private LocationCallback callback;
    private GoogleLocationListener locationListener;
    private GoogleApiClient googleApiClient;

    /**
     * Build a new {@link LocationRegister}
     *
     * @param context application context
     * @param callback implement {@link LocationCallback}
     */
    public LocationRegister(Context context, LocationCallback callback) {
        // On unsupported devices every field stays null and the arguments are not validated.
        // register and unregister repeat this check so they never touch the null client.
        if (!ApiVersionChecker.supportGooglePlayService()) {
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException(TAG + " - context cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException(TAG + " - callback cannot be null");
        }

        this.context = context;
        this.callback = callback;
        locationListener = new GoogleLocationListener();

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Ln.d(TAG, "LocationClient is connected");

                // Updates can only be requested on a connected client, so the request is made here
                // rather than in register. It is made again on each reconnect.
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(googleApiClient, getLocationRequest(), locationListener);

                // Pushing the last known location right away gives the callback a value without
                // waiting for the first scheduled update.
                locationListener
                        .onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
            }

            @Override
            public void onConnectionSuspended(int i) {
                Ln.d(TAG, "LocationClient is temporarily disconnected");
            }
        };
        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Ln.e(TAG, "LocationClient connection failed " + connectionResult);
            }
        };
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .build();
    }

    /**
     * Registers the location listener.
     */
    public void register() {
        if (!ApiVersionChecker.supportGooglePlayService()) {
            return;
        }

        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Disconnects the location client.
     */
    public void unregister() {
        if (!ApiVersionChecker.supportGooglePlayService()) {
            return;
        }

        // Disconnecting is the only step that ends location updates. The next register reconnects,
        // and onConnected requests them again.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * @return a request for location updates.
     */
    private static LocationRequest getLocationRequest() {
        // PRIORITY_NO_POWER computes no fix of its own and only passes on fixes other apps obtain.
        // They arrive at most every 5 s, with 30 s as the requested interval.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setInterval(CURRENT_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        return locationRequest;
    }
}
