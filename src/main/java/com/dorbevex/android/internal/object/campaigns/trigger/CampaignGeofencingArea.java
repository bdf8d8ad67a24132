/*
 * Describes one circular area used by location triggers. parse reads its identifier, centre and
 * radius from JSON, and parseList builds such areas in the array's order. getGeofence turns an
 * area into a Play services Geofence, and getLocation turns it into a Location holding only the
 * centre. databaseId is not set by parsing and stays 0 until setDatabaseId is called.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignGeofencingArea {

    public static final String KEY_AREA_ID = "area_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RADIUS = "radius";

    /**
     * Defaults to 0 and is written only through setDatabaseId.
     */
    private long databaseId;
    private String areaId;
    private double latitude;
    private double longitude;
    /**
     * Radius in metres, as passed to setCircularRegion.
     */
    private int radius;

    public CampaignGeofencingArea() {
    }

    /**
     * @return A geofence associated to the current CampaignGeofencingArea.
     */
    public Geofence getGeofence() {
        // Events for this fence report areaId as the request id; both entering and leaving raise
        // transitions, and the fence does not expire on its own.
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * @return The position of the geofencing area.
     */
    public Location getLocation() {
        // The provider string is only a label; only latitude and longitude are set, so accuracy,
        // altitude and time are left unset.
        Location location = new Location("CampaignGeofencingArea");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * One malformed element makes the whole call throw, so the caller gets either every area or
     * none.
     */
    public static List<CampaignGeofencingArea> parseList(JSONArray areasJSON) throws JSONException {
        List<CampaignGeofencingArea> areas = new ArrayList<>();
        for (int i = 0; i < areasJSON.length(); i++) {
            JSONObject areaJSON = areasJSON.getJSONObject(i);
            CampaignGeofencingArea area = parse(areaJSON);
            areas.add(area);
        }
        return areas;
    }

    public static CampaignGeofencingArea parse(JSONObject geofencingAreaJson) throws JSONException {
        CampaignGeofencingArea geofencingArea = new CampaignGeofencingArea();
        // All four keys are required and a missing one throws JSONException; getInt on a
        // fractional radius such as 150.7 keeps 150.
        geofencingArea.setAreaId(geofencingAreaJson.getString(KEY_AREA_ID));
        geofencingArea.setLatitude(geofencingAreaJson.getDouble(KEY_LATITUDE));
        geofencingArea.setLongitude(geofencingAreaJson.getDouble(KEY_LONGITUDE));
        geofencingArea.setRadius(geofencingAreaJson.getInt(KEY_RADIUS));
        return geofencingArea;
    }

    /**
     * @return The database representation of the CampaignGeofencingArea
     */
    public long getDatabaseId() {
        return databaseId;
    }

    /**
     * Set the database representation of the CampaignGeofencingArea
     */
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * @return The area's identifier
     */
    public String getAreaId() {
        return areaId;
    }

    /**
     * Set the area's identifier
     */
    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * @return The area's latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Set the area's latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return The area's longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set the area's longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return The area's radius
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Set the area's radius
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }
}
