package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.network.JsonUtils;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerConf {

    public static final String KEY_EVERY_TIME = "every_time";
    public static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    public static final String KEY_TRIGGERS = "triggers";
    public static final String KEY_UNLESS_EVENTS = "unless_events";
    public static final String KEY_GEOFENCING_AREAS = "geofencing_areas";

    private long databaseId;
    private boolean isEveryTime;
    private BooleanLogic booleanLogic;
    private List<CampaignTrigger> campaignTriggers;
    private CampaignTriggerUnlessEvent unlessEvent;
    private List<CampaignGeofencingArea> geofencingAreas;

    public CampaignTriggerConf() {
    }

    /**
     * every_time is required; a missing value throws. A missing boolean_logic does not throw,
     * because optString is used. Triggers, areas and unless events stay null when absent, so their
     * getters can return null.
     */
    public static CampaignTriggerConf parse(JSONObject jsonObject) throws JSONException {
        CampaignTriggerConf campaignTriggerConf = new CampaignTriggerConf();
        campaignTriggerConf.setEveryTime(jsonObject.getBoolean(KEY_EVERY_TIME));
        campaignTriggerConf.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_TRIGGERS)) {
            campaignTriggerConf.setCampaignTriggers(CampaignTrigger.parseList(jsonObject.getJSONArray(KEY_TRIGGERS)));
        }
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_GEOFENCING_AREAS)) {
            campaignTriggerConf.setGeofencingAreas(CampaignGeofencingArea.parseList(jsonObject.getJSONArray(KEY_GEOFENCING_AREAS)));
        }
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_UNLESS_EVENTS)) {
            campaignTriggerConf.setUnlessEvent(CampaignTriggerUnlessEvent.parse(jsonObject.getJSONObject(KEY_UNLESS_EVENTS)));
        }

        return campaignTriggerConf;
    }

    /**
     * @return An array containing all the geofences associated to the CampaignTriggerConf.
     */
    public List<Geofence> getAllGeofences() {
        // Returns an empty list, never null, when no areas were parsed.
        List<Geofence> geofences = new ArrayList<>();
        if (geofencingAreas == null) {
            return geofences;
        }
        for (CampaignGeofencingArea geofencingArea : geofencingAreas) {
            geofences.add(geofencingArea.getGeofence());
        }
        return geofences;
    }

    /**
     * @return The CampaignTriggerEvent if it exists in the CampaignTriggerConf.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent locationInAreaEvent = null;
        if (campaignTriggers == null) {
            return null;
        }
        for (CampaignTrigger trigger : campaignTriggers) {
            // Keeps the first non-null IsInArea event across triggers; later triggers are still
            // queried but cannot replace it.
            locationInAreaEvent = locationInAreaEvent != null ? locationInAreaEvent : trigger.getLocationInAreaEvent();
        }
        return locationInAreaEvent;
    }

    /**
     * @return The database representation of the CampaignTriggerConf
     */
    public long getDatabaseId() {
        return databaseId;
    }

    /**
     * Set the database id
     */
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * @return Should the campaign be displayed every time.
     */
    public boolean isEveryTime() {
        // A conf whose only trigger holds only an AppLaunchCount event is never treated as
        // every-time, whatever every_time says.
        return isEveryTime && !hasOnlyAppLaunchCount();
    }

    /**
     * Check if the campaign trigger conf only wraps a single trigger holding only an AppLaunchCount event.
     *
     * @return True if the single trigger only wraps an AppLaunchCount event
     */
    private boolean hasOnlyAppLaunchCount() {

        // Exactly one trigger is required; a null list, an empty list or several triggers give
        // false.
        return campaignTriggers != null &&
                campaignTriggers.size() == 1 &&
                (campaignTriggers.get(0).hasOnlyAppLaunchCount()) ;

    }

    /**
     * Set whether the campaign should be displayed every time
     */
    public void setEveryTime(boolean everyTime) {
        isEveryTime = everyTime;
    }

    /**
     * @return Boolean logic to apply between the different triggers.
     */
    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    /**
     * Set the boolean logic to apply between the different triggers.
     */
    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    /**
     * @return The campaign's triggers.
     */
    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    /**
     * Set the campaign's triggers.
     */
    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        this.campaignTriggers = campaignTriggers;
    }

    /**
     * @return The geofencing areas.
     */
    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    /**
     * Set the geofencing areas.
     */
    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }

    /**
     * @return The unless events.
     */
    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    /**
     * Set the unless events.
     */
    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }
}
