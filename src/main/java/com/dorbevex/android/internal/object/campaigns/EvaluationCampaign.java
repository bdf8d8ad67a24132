/*
 * Builds an evaluation campaign from thirteen text values in the contents object, grouped under
 * global, negative and positive prefixes. Unlike the other subclasses, it reads every value
 * through the lenient get helper. A sparse or malformed contents object therefore never stops the
 * campaign from being built.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {

	private static final String TAG = EvaluationCampaign.class.getName();

	public final static String KEY_GLOBAL_TITLE = "global_title";
	public final static String KEY_GLOBAL_CONTENTS = "global_contents";
	public final static String KEY_GLOBAL_POS = "global_pos";
	public final static String KEY_GLOBAL_NEG = "global_neg";
	public final static String KEY_GLOBAL_DISMISS = "global_dismiss";
	public final static String KEY_NEG_TITLE = "neg_title";
	public final static String KEY_NEG_CONTENTS = "neg_contents";
	public final static String KEY_NEG_DISMISS = "neg_dismiss";
	public final static String KEY_POS_TITLE = "pos_title";
	public final static String KEY_POS_CONTENTS = "pos_contents";
	public final static String KEY_POS_RATE = "pos_rate";
	public final static String KEY_POS_DISMISS = "pos_dismiss";
	public final static String KEY_POS_RATE_URL = "pos_rate_url";

	/**
	 * Never throws. A missing key is logged; a missing or null key becomes an empty string, so every
	 * text field ends up non-null.
	 */
	private static String get(final JSONObject json, final String key) {
		try {
			// json.get throws for an absent key, and that exception lands in the catch below.
			// JSONObject.NULL is tested first, so an explicit null becomes an empty string without
			// being logged. Other non-string values, such as 5 or true, are coerced by getString
			// to "5" or "true".
			return json.get(key) == JSONObject.NULL ? "" : json.getString(key);
		} catch (JSONException e) {
			Ln.e(TAG, "Cannot parse key : " + key, e);
		}
		return "";
	}

	/**
	 * Only the type and identifier are fixed here; each text field comes from get. An empty
	 * contents object therefore still yields a campaign with thirteen empty strings, and each
	 * missing key is logged once. Because get catches every JSONException, missing or null keys
	 * never make this method fail.
	 */
	public static EvaluationCampaign parse(final String identifier, final JSONObject content) throws JSONException {
		final EvaluationCampaign campaign = new EvaluationCampaign();
		campaign.setType(Type.EVALUATION);
		campaign.setIdentifier(identifier);

		campaign.setGlobalTitle(get(content, KEY_GLOBAL_TITLE));
		campaign.setGlobalContents(get(content, KEY_GLOBAL_CONTENTS));
		campaign.setGlobalPos(get(content, KEY_GLOBAL_POS));
		campaign.setGlobalNeg(get(content, KEY_GLOBAL_NEG));
		campaign.setGlobalDismiss(get(content, KEY_GLOBAL_DISMISS));
		campaign.setNegTitle(get(content, KEY_NEG_TITLE));
		campaign.setNegContents(get(content, KEY_NEG_CONTENTS));
		campaign.setNegDismiss(get(content, KEY_NEG_DISMISS));
		campaign.setPosTitle(get(content, KEY_POS_TITLE));
		campaign.setPosContents(get(content, KEY_POS_CONTENTS));
		campaign.setPosRate(get(content, KEY_POS_RATE));
		campaign.setPosDismiss(get(content, KEY_POS_DISMISS));
		campaign.setPosRateUrl(get(content, KEY_POS_RATE_URL));

		return campaign;
	}

	/**
	 * Each field holds the value found under the key constant with the same stem, e.g. posRateUrl
	 * under pos_rate_url. After parse, none of them is null.
	 */
	private String globalTitle;
	private String globalContents;
	private String globalPos;
	private String globalNeg;
	private String globalDismiss;
	private String negTitle;
	private String negContents;
	private String negDismiss;
	private String posTitle;
	private String posContents;
	private String posRate;
	private String posDismiss;
	private String posRateUrl;

	public String getGlobalTitle() {
		return globalTitle;
	}

	public void setGlobalTitle(final String globalTitle) {
		this.globalTitle = globalTitle;
	}

	public String getGlobalContents() {
		return globalContents;
	}

	public void setGlobalContents(final String globalContents) {
		this.globalContents = globalContents;
	}

	public String getGlobalPos() {
		return globalPos;
	}

	public void setGlobalPos(final String globalPos) {
		this.globalPos = globalPos;
	}

	public String getGlobalNeg() {
		return globalNeg;
	}

	public void setGlobalNeg(final String globalNeg) {
		this.globalNeg = globalNeg;
	}

	public String getGlobalDismiss() {
		return globalDismiss;
	}

	public void setGlobalDismiss(final String globalDismiss) {
		this.globalDismiss = globalDismiss;
	}

	public String getNegTitle() {
		return negTitle;
	}

	public void setNegTitle(final String negTitle) {
		this.negTitle = negTitle;
	}

	public String getNegContents() {
		return negContents;
	}

	public void setNegContents(final String negContents) {
		this.negContents = negContents;
	}

	public String getNegDismiss() {
		return negDismiss;
	}

	public void setNegDismiss(final String negDismiss) {
		this.negDismiss = negDismiss;
	}

	public String getPosTitle() {
		return posTitle;
	}

	public void setPosTitle(final String posTitle) {
		this.posTitle = posTitle;
	}

	public String getPosContents() {
		return posContents;
	}

	public void setPosContents(final String posContents) {
		this.posContents = posContents;
	}

	public String getPosRate() {
		return posRate;
	}

	public void setPosRate(final String posRate) {
		this.posRate = posRate;
	}

	public String getPosDismiss() {
		return posDismiss;
	}

	public void setPosDismiss(final String posDismiss) {
		this.posDismiss = posDismiss;
	}

	public String getPosRateUrl() {
		return posRateUrl;
	}

	public void setPosRateUrl(final String posRateUrl) {
		this.posRateUrl = posRateUrl;
	}
}
