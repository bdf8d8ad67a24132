/*
 * Builds a classic message campaign from the contents object: a title, body text, a dismiss-button
 * label and a button list parsed by CampaignButton.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {
	public final static String KEY_MESSAGE_TITLE = "message_title";
	public final static String KEY_MESSAGE_CONTENTS = "message_contents";
	public final static String KEY_DISMISS_BTN = "dismiss_btn";
	public final static String KEY_BUTTONS = "buttons";

	/**
	 * Every key is mandatory. A missing string key, or a buttons value that is not an array,
	 * throws JSONException, and that makes Campaign.parseList fail as a whole. Shared fields such
	 * as name and dates are filled in afterwards by Campaign.parse.
	 */
	public static ClassicCampaign parse(final String identifier, final JSONObject content) throws JSONException {
		final ClassicCampaign campaign = new ClassicCampaign();
		// The type is fixed here, so Campaign.parse never sets it.
		campaign.setType(Type.CLASSIC);
		campaign.setIdentifier(identifier);
		campaign.setTitle(content.getString(KEY_MESSAGE_TITLE));
		campaign.setText(content.getString(KEY_MESSAGE_CONTENTS));
		campaign.setDismissButtonText(content.getString(KEY_DISMISS_BTN));
		campaign.setCampaignButtons(CampaignButton.parseList(content.getJSONArray(KEY_BUTTONS)));
		return campaign;
	}

	private String title;
	private String text;
	private String dismissButtonText;
	private List<CampaignButton> campaignButtons;

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(final String message) {
		this.text = message;
	}

	public String getDismissButtonText() {
		return dismissButtonText;
	}

	public void setDismissButtonText(final String dismissButtonText) {
		this.dismissButtonText = dismissButtonText;
	}

	public List<CampaignButton> getCampaignButtons() {
		return campaignButtons;
	}

	public void setCampaignButtons(final List<CampaignButton> campaignButtons) {
		this.campaignButtons = campaignButtons;
	}
}
