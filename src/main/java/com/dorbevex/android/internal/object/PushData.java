/*
 * Turns a push notification JSON payload into a PushData object. The static parse method reads the
 * required "aps" object first, taking the alert text, sound and badge. It then reads the optional
 * "other" → "FA" block for custom parameters, the identifier, the URL and the foreground display
 * flag. Last, it reads an optional "buttons" array. The remaining methods store and return the
 * parsed fields.
 */
package com.dorbevex.android.internal.object;

import android.text.TextUtils;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData {

    /**
     * Names of the JSON keys parse reads; the one-letter keys are looked up only inside the
     * aps.other.FA object.
     */
    public static final String ROOT_KEY = "aps";
    public static final String ALERT_KEY = "alert";
    public static final String SOUND_KEY = "sound";
    public static final String BADGE_KEY = "badge";
    public static final String OTHER_KEY = "other";
    public static final String FA_KEY = "FA";
    public static final String IDENTIFIER_KEY = "i";
    public static final String URL_KEY = "u";
    public static final String SECTION_KEY = "s";
    public static final String CUSTOM_PARAMS_KEY = "c";
    public static final String CUSTOM_PARAMS_KEY_KEY = "k";
    public static final String CUSTOM_PARAMS_VALUE_KEY = "v";
    public static final String SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY = "d";
    public static final String SOUND_DEFAULT_VALUE = "default";

    public static final String KEY_BUTTONS = "buttons";

    private String identifier;
    private String message;
    private String sound;
    /**
     * Set to -1 by parse when the payload has no numeric badge.
     */
    private int badge;

    private String url;
    private boolean shouldForceDisplayWhenForeground;
    /**
     * Stays null unless the FA block contains a "c" array; an empty array gives an empty map.
     */
    private Map<String, String> customParams;

    /**
     * Stays null unless "aps" contains a "buttons" key.
     */
    private List<CampaignButton> buttons;

    /**
     * Throws JSONException when "aps" is missing. Inside an FA block, "i" and "d" are required and
     * "u" and "c" are optional. optString returns an empty string rather than null for an absent
     * key.
     */
    public static PushData parse(JSONObject pushDataJsonObject) throws JSONException {
        PushData pushData = new PushData();

        JSONObject pushJsonObject = pushDataJsonObject.getJSONObject(ROOT_KEY);

        pushData.setMessage(pushJsonObject.optString(ALERT_KEY));
        pushData.setSound(pushJsonObject.optString(SOUND_KEY));
        pushData.setBadge(pushJsonObject.optInt(BADGE_KEY, -1));

        if (JsonUtils.isValuePresentForKey(pushJsonObject, OTHER_KEY)) {
            JSONObject otherKeyJsonObject = pushJsonObject.getJSONObject(OTHER_KEY);

            if (JsonUtils.isValuePresentForKey(otherKeyJsonObject, FA_KEY)) {
                JSONObject faJsonObject = otherKeyJsonObject.getJSONObject(FA_KEY);

                JSONArray customParamsJsonArray = faJsonObject.optJSONArray(CUSTOM_PARAMS_KEY);
                if (customParamsJsonArray != null) {
                    HashMap<String, String> customParams = new HashMap<String, String>();
                    // Each array element must be a JSON object, or getJSONObject throws. Elements
                    // lacking "k" or "v" are skipped. A repeated key keeps the last value, so
                    // [{"k":"a","v":"1"},{"k":"a","v":"2"}] maps a to 2.
                    for (int i = 0; i < customParamsJsonArray.length(); i++) {
                        JSONObject customParamJsonObject = customParamsJsonArray.getJSONObject(i);
                        if (JsonUtils.isValuePresentForKey(customParamJsonObject, CUSTOM_PARAMS_KEY_KEY) &&
                                JsonUtils.isValuePresentForKey(customParamJsonObject, CUSTOM_PARAMS_VALUE_KEY)) {
                            String key = customParamJsonObject.getString(CUSTOM_PARAMS_KEY_KEY);
                            String value = customParamJsonObject.getString(CUSTOM_PARAMS_VALUE_KEY);

                            customParams.put(key, value);
                        }
                    }
                    pushData.setCustomParams(customParams);
                }

                pushData.setIdentifier(faJsonObject.getString(IDENTIFIER_KEY));
                pushData.setUrl(faJsonObject.optString(URL_KEY));
                // Only the integer 1 sets the flag; "d":0 or "d":2 gives false.
                pushData.setShouldForceDisplayWhenForeground(1 == faJsonObject.getInt(SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY));
            }
        }

        // Buttons are read directly from "aps", so they are parsed even when there is no FA block.
        if (JsonUtils.isValuePresentForKey(pushJsonObject, KEY_BUTTONS)) {
            JSONArray buttonJsonArray = pushJsonObject.getJSONArray(KEY_BUTTONS);
            pushData.setButtons(CampaignButton.parseList(buttonJsonArray));
        }

        return pushData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Throws NullPointerException when identifier was never set, as with a payload that has no FA
     * block.
     */
    public int getHashCode() {
        return identifier.hashCode();
    }

    /**
     * Returns false for both null and empty, so it also covers the "" that parse stores when "u"
     * is absent.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public boolean isShouldForceDisplayWhenForeground() {
        return shouldForceDisplayWhenForeground;
    }

    public void setShouldForceDisplayWhenForeground(boolean shouldForceDisplayWhenForeground) {
        this.shouldForceDisplayWhenForeground = shouldForceDisplayWhenForeground;
    }

    public List<CampaignButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", message='" + message + '\'' +
                ", sound=" + sound +
                ", badge=" + badge +
                ", url='" + url + '\'' +
                ", customParams=" + customParams +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                '}';
    }
}
