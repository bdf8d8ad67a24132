/*
 * Parses a rich campaign that points at in-app content. It holds a required URL and title, an
 * auto-display flag that defaults to true, and a map of optional string parameters. The two
 * intent-name helpers append fixed suffixes to the app's package name.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rich Campaign object.
 */
public class RichCampaign extends Campaign {

	public static final String TAG = RichCampaign.class.getName();

	public static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";
	public static final String BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX = ".BROADCAST_RICH_CAMPAIGNS_ACTION";
	public final static String KEY_INAPP_CONTENT_URL = "inapp_content_url";
	public final static String KEY_INAPP_CONTENT_TITLE = "inapp_content_title";
	public final static String KEY_INAPP_CONTENT_AUTO_DISPLAY = "inapp_content_auto_display";

	/**
	 * url and title are mandatory and throw when missing. The auto-display flag is read only when
	 * JsonUtils reports a value for its key. getBoolean then throws for anything other than a
	 * boolean or the text true or false, which fails the whole campaign.
	 */
	public static RichCampaign parse(final String identifier, final JSONObject content) throws JSONException {
		final RichCampaign campaign = new RichCampaign();
		campaign.setIdentifier(identifier);
		campaign.setType(Type.RICH);

		campaign.setUrl(content.getString(KEY_INAPP_CONTENT_URL));
		campaign.setTitle(content.getString(KEY_INAPP_CONTENT_TITLE));
		if (JsonUtils.isValuePresentForKey(content, KEY_INAPP_CONTENT_AUTO_DISPLAY)) {
			campaign.setAutoDisplay(content.getBoolean(KEY_INAPP_CONTENT_AUTO_DISPLAY));
		} else {
			campaign.setAutoDisplay(true);
		}

		campaign.customParameters = parseInAppParams(content);

		return campaign;
	}

	private String url;
	private String title;
	private boolean isAutoDisplay;
	/**
	 * Starts as an empty map, so a RichCampaign built without parse still returns a non-null map;
	 * parse replaces it.
	 */
	private HashMap<String, String> customParameters = new HashMap<String, String>();

	/**
	 * Each parameter value is converted with getString, so numbers and booleans become their text.
	 * A value that fails is logged and skipped, and the remaining entries are kept. Without an
	 * inapp_parameters key the map is empty.
	 */
	private static HashMap<String, String> parseInAppParams(final JSONObject content) throws JSONException {
		final HashMap<String, String> customParams = new HashMap<String, String>();
		if (JsonUtils.isValuePresentForKey(content, "inapp_parameters")) {
			final JSONObject inAppParameters = content.getJSONObject("inapp_parameters");
			if (inAppParameters != null) {
				final Iterator<String> keys = inAppParameters.keys();
				while (keys.hasNext()) {
					try {
						final String paramKey = keys.next();
						final String paramValue = inAppParameters.getString(paramKey);
						customParams.put(paramKey, paramValue);
					} catch (JSONException e) {
						Ln.e(TAG, "Cannot parse campaign inapp parameters", e);
					}
				}
			}
		}

		return customParams;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public boolean isAutoDisplay() {
		return isAutoDisplay;
	}

	public void setAutoDisplay(final boolean autoDisplay) {
		this.isAutoDisplay = autoDisplay;
	}

	/**
	 * For package com.example.app this gives com.example.app.RICH_CAMPAIGN_VIEW; the broadcast
	 * helper below works the same way with its own suffix.
	 */
	public String getIntentTargetHandlerForDisplay(final Context context) {
		return context.getPackageName() + RICH_CAMPAIGN_DISPLAY_SUFFIX;
	}

	public String getIntentTargetHandlerForBroadcast(final Context context) {
		return context.getPackageName() + BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX;
	}

	/**
	 * Returns the field itself, so changes made by the caller show up in this campaign.
	 */
	public HashMap<String, String> getCustomParameters() {
		return customParameters;
	}

}
