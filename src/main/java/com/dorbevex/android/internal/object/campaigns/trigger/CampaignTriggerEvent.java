package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEvent {

    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_DETAIL_STRING = "detail_string";
    public static final String KEY_DETAIL_HASH = "detail_hash";

    public static final String EVENT_NAME_ENTER_AREA = "EnterArea";
    public static final String EVENT_NAME_EXIT_AREA = "ExitArea";
    public static final String EVENT_NAME_IS_IN_AREA = "IsInArea";

    private long databaseId;
    private int type;
    private String name;
    private String detail;
    private String hash;
    private boolean isUnlessEvent;
    private boolean isUnlessEventTriggered;
    private Campaign campaign;

    public CampaignTriggerEvent() {
    }

    /**
     * The unless flag is applied to every parsed event, overriding the default false.
     */
    public static List<CampaignTriggerEvent> parseList(JSONArray jsonArray, boolean isUnless) throws JSONException {
        List<CampaignTriggerEvent> campaignTriggerEvents = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject triggerEventJSON = jsonArray.getJSONObject(i);
            CampaignTriggerEvent campaignTriggerEvent = parse(triggerEventJSON);
            campaignTriggerEvent.setUnlessEvent(isUnless);
            campaignTriggerEvents.add(campaignTriggerEvent);
        }
        return campaignTriggerEvents;
    }

    public static CampaignTriggerEvent parse(JSONObject triggerEventJSON) throws JSONException {
        CampaignTriggerEvent campaignTriggerEvent = new CampaignTriggerEvent();
        campaignTriggerEvent.setType(triggerEventJSON.getInt(KEY_TYPE));
        campaignTriggerEvent.setName(triggerEventJSON.getString(KEY_NAME));
        // optString gives an empty string, not null, when a key is missing. An event without
        // detail therefore matches logs with any detail in isTriggeredByLog.
        campaignTriggerEvent.setDetail(triggerEventJSON.optString(KEY_DETAIL_STRING));
        campaignTriggerEvent.setHash(triggerEventJSON.optString(KEY_DETAIL_HASH));
        return campaignTriggerEvent;
    }

    /**
     * @return True if the event can be triggered with the given log.
     */
    public boolean isTriggeredByLog(Log log, Location location) {
        // EnterArea and ExitArea match the area logs with type 3 whatever this event's own type
        // is. They compare only the area detail and skip the IsInArea check.
        if (name.equalsIgnoreCase(EVENT_NAME_ENTER_AREA) &&
                Name.AUTO_USER_ENTERED_AREA.equalsIgnoreCase(log.getName()) &&
                3 == log.getType()) {
            // getDetails() and getData() are dereferenced without null checks.
            return log.getDetails().getData().equalsIgnoreCase(detail);

        } else if (name.equalsIgnoreCase(EVENT_NAME_EXIT_AREA) &&
                Name.AUTO_USER_EXITED_AREA.equalsIgnoreCase(log.getName()) &&
                3 == log.getType()) {
            return log.getDetails().getData().equalsIgnoreCase(detail);

        } else if (name.equalsIgnoreCase(log.getName()) &&
                type == log.getType() &&
                (TextUtils.isEmpty(detail) || log.getDetails().getData().equalsIgnoreCase(detail))) {
            return !isDisabledByLocationInAreaEvent(location);
        }
        return false;
    }

    /**
     * @return True if IsInArea is the event type.
     */
    public boolean isLocationInAreaEvent() {
        return EVENT_NAME_IS_IN_AREA.equals(name);
    }

    /**
     * When the campaign has an IsInArea event, this event is disabled if the given location is not in that
     * event's geofencing area.
     *
     * @return True if the location is not in the area of the campaign's IsInArea event.
     */
    private boolean isDisabledByLocationInAreaEvent(Location location) {
        // Without an attached campaign, or when the campaign has no IsInArea event, nothing is
        // disabled.
        if (campaign != null) {
            CampaignTriggerEvent locationInAreaEvent = campaign.getLocationInAreaEvent();
            if (locationInAreaEvent != null) {
                // The IsInArea event's detail is looked up among the campaign's geofencing areas
                // matching the location; if it is not there, the event is disabled.
                return !campaign.getMatchingGeofencingAreas(location).contains(locationInAreaEvent.getDetail());
            }
        }
        return false;
    }

    /**
     * @return The database representation of the event.
     */
    public long getDatabaseId() {
        return databaseId;
    }

    /**
     * Set the database representation of the event.
     */
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * @return The event's type.
     */
    public int getType() {
        return type;
    }

    /**
     * Set the event's type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return The event's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the event's name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The event's detail.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Set the event's detail.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * @return The event's hash.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Set the event's hash.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * @return Whether the trigger event is an unless event or not.
     */
    public boolean isUnlessEvent() {
        return isUnlessEvent;
    }

    /**
     * Set whether the trigger event is an unless event or not.
     */
    public void setUnlessEvent(boolean unlessEvent) {
        isUnlessEvent = unlessEvent;
    }

    /**
     * @return Whether the trigger unless event has been triggered.
     */
    public boolean isUnlessEventTriggered() {
        return isUnlessEventTriggered;
    }

    /**
     * Set whether the trigger unless event has been triggered.
     */
    public void setUnlessEventTriggered(boolean unlessEventTriggered) {
        isUnlessEventTriggered = unlessEventTriggered;
    }

    /**
     * @return The campaign associated to the trigger event.
     */
    public Campaign getCampaign() {
        return campaign;
    }

    /**
     * Set the campaign associated to the trigger event.
     */
    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
