/*
 * Parses the unless part of a campaign trigger: a boolean logic and a required list of events. A
 * missing or unknown boolean_logic leaves the logic null; this class does not evaluate the events
 * and sets no default.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events that cancel a triggered campaign, joined by their boolean logic.
 */
public class CampaignTriggerUnlessEvent {

    public static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    public static final String KEY_EVENTS = "events";

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEvent> events;

    public CampaignTriggerUnlessEvent() {
    }

    public static CampaignTriggerUnlessEvent parse(JSONObject jsonObject) throws JSONException {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        unlessEvent.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));
        // getJSONArray throws JSONException when events is missing or not an array, so parse
        // fails.
        unlessEvent.setEvents(CampaignTriggerEvent.parseList(jsonObject.getJSONArray(KEY_EVENTS), true));
        return unlessEvent;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CampaignTriggerEvent> events) {
        this.events = events;
    }
}
