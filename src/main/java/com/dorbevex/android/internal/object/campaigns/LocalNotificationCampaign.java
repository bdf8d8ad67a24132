/*
 * Builds a local-notification campaign that keeps its whole contents object as serialized JSON
 * text in pushJsonData. No key inside the contents is required.
 */
package com.dorbevex.android.internal.object.campaigns;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {

	public static Campaign parse(final String identifier, final JSONObject content) throws JSONException {
		final LocalNotificationCampaign campaign = new LocalNotificationCampaign();
		campaign.setType(Type.LOCAL_NOTIFICATION);
		campaign.setIdentifier(identifier);
		campaign.setPushJsonData(content.toString());
		return campaign;
	}

	private String pushJsonData;

	public String getPushJsonData() {
		return pushJsonData;
	}

	public void setPushJsonData(final String pushJsonStr) {
		this.pushJsonData = pushJsonStr;
	}
}
