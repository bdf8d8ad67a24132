/*
 * Parses one trigger from JSON and evaluates it. Its event confs each compare a log count with a
 * threshold, except an IsInArea event, which is checked against the area ids passed in. An
 * optional launch-count condition joins them, and all of them are folded with one boolean logic.
 * Absent keys stay null, which keeps "no condition" distinct from a zero or an empty list.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTrigger {

    public static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    public static final String KEY_APP_LAUNCH_COUNT = "app_launch_count";
    public static final String KEY_EVENT_CONFS = "event_confs";

    private long databaseId;
    private BooleanLogic booleanLogic;
    /**
     * An Integer, so null means no launch condition; 0 would be a condition every launch count
     * meets.
     */
    private Integer appLaunchCount;
    /**
     * Null when the JSON has no event_confs key; an empty list is also possible and folds the same
     * way.
     */
    private List<CampaignTriggerEventConf> eventConfs;

    public CampaignTrigger() {
    }

    public static List<CampaignTrigger> parseList(JSONArray jsonArray) throws JSONException {
        List<CampaignTrigger> triggers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            triggers.add(parse(jsonArray.getJSONObject(i)));
        }
        return triggers;
    }

    /**
     * Every key is optional: a trigger without app_launch_count has no launch condition.
     */
    public static CampaignTrigger parse(JSONObject jsonObject) throws JSONException {
        CampaignTrigger trigger = new CampaignTrigger();
        // A missing or unknown boolean_logic leaves the field null; isTriggered then reads it as
        // OR.
        trigger.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_APP_LAUNCH_COUNT)) {
            // getInt throws JSONException when the value is neither a number nor a numeric string.
            trigger.setAppLaunchCount(jsonObject.getInt(KEY_APP_LAUNCH_COUNT));
        }
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_EVENT_CONFS)) {
            trigger.setEventConfs(CampaignTriggerEventConf.parseList(jsonObject.getJSONArray(KEY_EVENT_CONFS)));
        }
        return trigger;
    }

    /**
     * Folds the trigger's conditions with its boolean logic, OR when none is given: each event conf
     * reached (an IsInArea event holds when its area is among the matching ones) and the app launch
     * count reached.
     */
    public boolean isTriggered(List<String> matchingAreaIds, int appLaunchCount) {
        BooleanLogic usedBooleanLogic = booleanLogic != null ? booleanLogic : BooleanLogic.OR;
        // With no conditions at all, the result is the neutral value: false under OR, true under
        // AND.
        boolean accumulator = usedBooleanLogic.getNeutral();
        if (eventConfs != null) {
            for (CampaignTriggerEventConf eventConf : eventConfs) {
                CampaignTriggerEvent event = eventConf.getEvent();
                // An IsInArea event ignores its conf's count and threshold; it holds only when its
                // detail is one of the matching area ids.
                boolean reached = event != null && event.isLocationInAreaEvent()
                        ? matchingAreaIds.contains(event.getDetail())
                        : eventConf.isReached();
                accumulator = usedBooleanLogic.process(accumulator, reached);
            }
        }
        if (this.appLaunchCount != null) {
            // The parameter shadows the field. Example: field 3, parameter 5 gives 5 >= 3, true;
            // under OR with no event confs the trigger fires.
            accumulator = usedBooleanLogic.process(accumulator, appLaunchCount >= this.appLaunchCount);
        }
        return accumulator;
    }

    /**
     * @return True if the trigger has an app launch count and no event conf.
     */
    public boolean hasOnlyAppLaunchCount() {
        // An empty event conf list counts the same as a missing one.
        return appLaunchCount != null && (eventConfs == null || eventConfs.isEmpty());
    }

    /**
     * @return The trigger's IsInArea event, or null.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        // Returns the first IsInArea event in list order; later ones are ignored.
        if (eventConfs != null) {
            for (CampaignTriggerEventConf eventConf : eventConfs) {
                if (eventConf.getEvent() != null && eventConf.getEvent().isLocationInAreaEvent()) {
                    return eventConf.getEvent();
                }
            }
        }
        return null;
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

    public Integer getAppLaunchCount() {
        return appLaunchCount;
    }

    public void setAppLaunchCount(Integer appLaunchCount) {
        this.appLaunchCount = appLaunchCount;
    }

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }

    public void setEventConfs(List<CampaignTriggerEventConf> eventConfs) {
        this.eventConfs = eventConfs;
    }
}
