/*
 * Holds one button of a campaign message, built from a JSON object by parse and turned back into
 * JSON text by jsonRepresentation. parse fills the required identifier, text and action and the
 * optional url, section and parameters, and setAction maps the action string to an Action.
 * doAction later dispatches on that Action. It opens a browser for URL, the store page for
 * RATE_APP, or the app's launch activity for SECTION. For PARAMETERS it passes the text and
 * parameters to the message handler from Hub, and for the other actions it does nothing.
 */
package com.dorbevex.android.internal.object.campaigns.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton {

    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_TEXT = "text";
    public static final String KEY_ACTION = "action";
    public static final String KEY_URL = "url";
    public static final String KEY_SECTION = "section";
    public static final String KEY_PARAMETERS = "parameters";

    private String identifier;
    private String text;
    private Action action;
    private String url;

    private String section;
    /**
     * parameters starts as an empty map and is only ever added to, so getParameters and
     * startSection never see null; getParameters returns this same map, so a caller's changes
     * reach this button.
     */
    private Map<String, String> parameters = new HashMap<>();

    public enum Action {
        NEGATIVE, POSITIVE, URL, SECTION, RATE_APP, PARAMETERS
    }

    /**
     * Keeps the array's order; if any element is not an object or lacks a required key, the
     * JSONException escapes and no list is returned.
     */
    public static List<CampaignButton> parseList(JSONArray buttonsArray) throws JSONException {
        List<CampaignButton> list = new ArrayList<>();
        for (int i = 0; i < buttonsArray.length(); i++) {
            list.add(CampaignButton.parse(buttonsArray.getJSONObject(i)));
        }

        return list;
    }

    public static CampaignButton parse(JSONObject campaignButton) throws JSONException {
        CampaignButton clientCampaignButton = new CampaignButton();
        // getString throws when the key is missing, so identifier, text and action are all
        // required and a missing one fails the whole parse.
        clientCampaignButton.identifier = campaignButton.getString(KEY_IDENTIFIER);
        clientCampaignButton.text = campaignButton.getString(KEY_TEXT);
        clientCampaignButton.setAction(campaignButton.getString(KEY_ACTION));

        // Optional parameters
        if (campaignButton.has(KEY_URL)) {
            clientCampaignButton.url = campaignButton.getString(KEY_URL);
        }
        if (JsonUtils.isValuePresentForKey(campaignButton, KEY_SECTION)) {
            // The section arrives as a number but is kept as text, e.g. 12 becomes "12"; getInt
            // throws if the value cannot be read as a number.
            clientCampaignButton.section = String.valueOf(campaignButton.getInt(KEY_SECTION));
        }
        if (JsonUtils.isValuePresentForKey(campaignButton, KEY_PARAMETERS)) {
            JSONObject parametersObj = campaignButton.getJSONObject(KEY_PARAMETERS);
            for (Iterator<String> keys = parametersObj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (JsonUtils.isValuePresentForKey(parametersObj, key)) {
                    // getString returns each value as a string, so a numeric value 5 is stored as
                    // "5"; keys that fail the presence check are left out of the map.
                    clientCampaignButton.parameters.put(key, parametersObj.getString(key));
                }
            }
        }

        return clientCampaignButton;
    }

    /**
     * Serialises the button in the form that parse reads back.
     */
    public String jsonRepresentation() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_IDENTIFIER, identifier);
        json.put(KEY_TEXT, text);
        json.put(KEY_ACTION, action);
        // Optional parameters
        if (url != null) {
            json.put(KEY_URL, url);
        }
        if (section != null) {
            json.put(KEY_SECTION, section);
        }
        // parameters is set at construction, so this branch always runs and a button without
        // parameters is still written with an empty parameters object.
        if (parameters != null) {
            JSONObject JSONObjectParameters = new JSONObject();
            for (String key : parameters.keySet()) {
                JSONObjectParameters.put(key, parameters.get(key));
            }
            json.put(KEY_PARAMETERS, JSONObjectParameters);
        }

        return json.toString();
    }

    public boolean isPositive() {
        return action == Action.POSITIVE;

    }

    /**
     * Getters & setters
     */

    public boolean isNegative() {
        return action == Action.NEGATIVE;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getSection() {
        return section;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Matching ignores case, so "URL" and "url" both give URL; any other string, null included,
     * gives POSITIVE.
     */
    public void setAction(String action) {
        if ("url".equalsIgnoreCase(action)) {
            this.action = Action.URL;
        } else if ("section".equalsIgnoreCase(action)) {
            this.action = Action.SECTION;
        } else if ("parameters".equalsIgnoreCase(action)) {
            this.action = Action.PARAMETERS;
        } else {
            this.action = Action.POSITIVE;
        }
    }

    public void doAction(Context context) {
        // POSITIVE and NEGATIVE fall to default and start nothing here, so any effect they have is
        // left to the caller.
        switch (action) {
            case RATE_APP:
                startStoreRatePage(context);
                break;
            case URL:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The flag lets the browser start when context is not an Activity.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
                break;
            case SECTION:
                startSection(context);
                break;
            case PARAMETERS:
                // PARAMETERS starts no activity itself; it hands the button's text and its
                // parameter map to the handler returned by Hub.
                Hub.getMessageHandler().onInAppMessageClicked(context, text, parameters);
                break;
            default:
                break;
        }
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, the
     * ActivityNotFoundException is caught and the same package id is opened as a web page instead.
     */
    private static void startStoreRatePage(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void startSection(Context context) {
        // Bring the app's launch activity to the front, passing the section and parameters as extras
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(DorbeVex.EXTRA_FA_SECTION, section);
        // REORDER_TO_FRONT reuses an existing instance of the launch activity; NEW_TASK lets
        // startActivity work when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each parameter becomes a string extra added after the section; a key equal to the
        // section extra's name would replace the section value.
        if (!parameters.isEmpty()) {
            for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                intent.putExtra(key, parameters.get(key));
            }
        }

        context.startActivity(intent);
    }
}
