/*
 * Parses one event conf and tells whether its count meets its threshold. The count is never read
 * from JSON; it stays 0 until setCount, so evaluation depends on the caller having filled it.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEventConf {

    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_THRESHOLD = "threshold";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_EVENT = "event";

    private long databaseId;
    private String identifier;
    private int threshold;
    /**
     * 0 after parsing.
     */
    private int count;
    /**
     * Null when the JSON has no operator or an unknown one.
     */
    private Operator operator;
    private CampaignTriggerEvent event;

    public CampaignTriggerEventConf() {
    }

    public static List<CampaignTriggerEventConf> parseList(JSONArray jsonArray) throws JSONException {
        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            eventConfs.add(parse(jsonArray.getJSONObject(i)));
        }
        return eventConfs;
    }

    /**
     * threshold and event are required; a missing operator reads as ">=" when evaluated.
     */
    public static CampaignTriggerEventConf parse(JSONObject jsonObject) throws JSONException {
        CampaignTriggerEventConf eventConf = new CampaignTriggerEventConf();
        // A missing identifier gives an empty string, not null.
        eventConf.setIdentifier(jsonObject.optString(KEY_IDENTIFIER));
        // getInt and getJSONObject throw JSONException when threshold or event is missing, so one
        // bad conf fails the whole parseList and the trigger that holds it.
        eventConf.setThreshold(jsonObject.getInt(KEY_THRESHOLD));
        eventConf.setOperator(Operator.fromString(jsonObject.optString(KEY_OPERATOR)));
        eventConf.setEvent(CampaignTriggerEvent.parse(jsonObject.getJSONObject(KEY_EVENT)));
        return eventConf;
    }

    /**
     * @return True if the operator holds between the count of matching logs and the threshold.
     */
    public boolean isReached() {
        // Example: count 2, threshold 3 and no operator gives 2 >= 3, false; with "<" it gives
        // true.
        return (operator != null ? operator : Operator.GREATER_OR_EQUAL).apply(count, threshold);
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public CampaignTriggerEvent getEvent() {
        return event;
    }

    public void setEvent(CampaignTriggerEvent event) {
        this.event = event;
    }
}
