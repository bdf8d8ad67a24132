/*
 * Turns server JSON into campaign objects and decides whether a parsed campaign should fire or be
 * cancelled. parseList passes each value of a keyed object to parse. parse reads the shared
 * fields, lets createCampaign pick a subclass by matching the type string, and then attaches the
 * optional trigger configuration. setTriggerConf links the trigger and unless events back to the
 * campaign instance, so parse calls it only after that instance exists. shouldTrigger and
 * shouldCancel combine per-trigger or per-event results with the configured BooleanLogic, using OR
 * when none is set, and equality and hashing use only the identifier.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.location.Location;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {

	public static final String TAG = Campaign.class.getName();

	/**
	 * Top-level keys read by parse. The contents value is read twice: once as an object for the
	 * subclass parser and once as its serialized text for the content field.
	 */
	public final static String KEY_CAMPAIGN_IDENTIFIER = "identifier";
	public final static String KEY_CAMPAIGN_NAME = "name";
	public final static String KEY_CAMPAIGN_START_DATE = "start_date";
	public final static String KEY_CAMPAIGN_END_DATE = "end_date";
	public final static String KEY_CAMPAIGN_TYPE = "type";
	public final static String KEY_CAMPAIGN_CONTENTS = "contents";
	public final static String KEY_CAMPAIGN_DELAY = "delay";
	public final static String KEY_CAMPAIGN_TRIGGERS_CONF = "triggers_conf";


	/**
	 * Maps the type string from the server to a subclass. Every constant except LOCAL_NOTIFICATION
	 * also accepts an automated_ spelling.
	 */
	public enum Type {
		CLASSIC("classic", "automated_classic"),
		RICH("rich", "automated_rich"),
		EVALUATION("evaluation", "automated_evaluation"),
		LOCAL_NOTIFICATION("local_notif");

		// The first value is the canonical one; the others are also accepted when matching
		private String[] values;

		Type(final String... values) {
			this.values = values;
		}

		/**
		 * Compares against every accepted spelling, ignoring case, so "Automated_Rich" matches
		 * RICH. A null string matches nothing, because equalsIgnoreCase returns false for null.
		 */
		boolean matchString(final String string) {
			boolean matchString = false;
			for (final String value : values) {
				matchString = matchString || value.equalsIgnoreCase(string);
			}
			return matchString;
		}

		/**
		 * Returns the canonical spelling, e.g. "rich" for RICH even when the campaign was parsed
		 * from "automated_rich".
		 */
		public String getValue() {
			return values[0];
		}

	}

	/**
	 * No spelling belongs to two constants, so at most one branch matches and the order of the
	 * checks does not change the result. An unknown or null type is logged and yields null, which
	 * parse and parseList treat as a campaign to skip rather than as an error.
	 */
	public static Campaign createCampaign(final String identifier, final String type, final JSONObject content) throws JSONException {
		Campaign campaign;
		if (Type.CLASSIC.matchString(type)) {
			campaign = ClassicCampaign.parse(identifier, content);
		} else if (Type.EVALUATION.matchString(type)) {
			campaign = EvaluationCampaign.parse(identifier, content);
		} else if (Type.RICH.matchString(type)) {
			campaign = RichCampaign.parse(identifier, content);
		} else if (Type.LOCAL_NOTIFICATION.matchString(type)) {
			campaign = LocalNotificationCampaign.parse(identifier, content);
		} else {
			Ln.e(TAG, "Unknown type : " + type);
			return null;
		}
		return campaign;
	}

	/**
	 * Each value of the object must itself be a campaign object; the keys it sits under are
	 * ignored. Unknown types are dropped, but a JSONException from any one entry aborts the whole
	 * list, for example a non-object value or a missing required key.
	 */
	public static List<Campaign> parseList(final JSONObject jsonObject) throws JSONException {
		final List<Campaign> campaigns = new ArrayList<Campaign>();

		final Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final Campaign campaign = Campaign.parse(jsonObject.getJSONObject(key));
			if (campaign != null) {
				campaigns.add(campaign);
			}
		}

		return campaigns;
	}

	/**
	 * Requires type, identifier, contents and name, and throws when any of them is missing. delay
	 * falls back to 0 when it is absent or not numeric. The subclass is built before anything else
	 * so that setTriggerConf links events to that same instance.
	 */
	public static Campaign parse(final JSONObject jsonObject) throws JSONException {
		final String type = jsonObject.getString(KEY_CAMPAIGN_TYPE);
		final String identifier = jsonObject.getString(KEY_CAMPAIGN_IDENTIFIER);
		final JSONObject content = jsonObject.getJSONObject(KEY_CAMPAIGN_CONTENTS);
		final Campaign campaign = createCampaign(identifier, type, content);
		if (campaign == null) {
			return null;
		}
		campaign.setName(jsonObject.getString(KEY_CAMPAIGN_NAME));
		campaign.setStartDate(JsonUtils.dateForKey(jsonObject, KEY_CAMPAIGN_START_DATE));
		campaign.setEndDate(JsonUtils.dateForKey(jsonObject, KEY_CAMPAIGN_END_DATE));
		campaign.setContent(jsonObject.getJSONObject(KEY_CAMPAIGN_CONTENTS).toString());
		campaign.setDelay(jsonObject.optInt(KEY_CAMPAIGN_DELAY, 0));

		// hasTrigger records only whether the key is present, whatever CampaignTriggerConf.parse
		// returns for it.
		final boolean hasTrigger = JsonUtils.isValuePresentForKey(jsonObject, KEY_CAMPAIGN_TRIGGERS_CONF);
		if (hasTrigger) {
			campaign.setTriggerConf(CampaignTriggerConf.parse(jsonObject.optJSONObject(KEY_CAMPAIGN_TRIGGERS_CONF)));
		}
		campaign.setHasTrigger(hasTrigger);

		return campaign;
	}

	/**
	 * Not set by parse; it stays 0 until setDatabaseId is called.
	 */
	private long databaseId;
	private String identifier;
	private Type type;
	private boolean hasTrigger;
	private String name;
	private Date startDate;
	private Date endDate;
	private String content;
	/**
	 * isViewed, isTriggered and isCanceled are runtime state that parse leaves false.
	 */
	private boolean isViewed;
	private boolean isTriggered;
	private boolean isCanceled;
	private int delay;
	private CampaignTriggerConf triggerConf;

	/**
	 * Flattens the event confs of every trigger into a new list and skips triggers whose list is
	 * null. With no trigger configuration the list is empty.
	 */
	public List<CampaignTriggerEventConf> getAllTriggerEventConfs() {
		final List<CampaignTriggerEventConf> triggerEventConfs = new ArrayList<CampaignTriggerEventConf>();
		if (triggerConf == null) {
			return triggerEventConfs;
		}

		for (final CampaignTrigger campaignTrigger : triggerConf.getCampaignTriggers()) {
			final List<CampaignTriggerEventConf> eventConfs = campaignTrigger.getEventConfs();
			if (eventConfs != null) {
				triggerEventConfs.addAll(eventConfs);
			}
		}

		return triggerEventConfs;
	}

	/**
	 * Its own branches give a new empty list when either the configuration or the unless event is
	 * missing. Otherwise it returns whatever getEvents returns.
	 */
	public List<CampaignTriggerEvent> getAllUnlessEvents() {

		if (triggerConf == null) {
			return new ArrayList<CampaignTriggerEvent>();
		}

		final CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();

		if (unlessEvent == null) {
			return new ArrayList<CampaignTriggerEvent>();
		}
		return unlessEvent.getEvents();

	}

	/**
	 * Returns false only when there is no configuration or no trigger list. An empty trigger list
	 * instead yields the logic's neutral value, because the loop never runs. The matching areas
	 * are computed once and shared by every trigger, and launchCount is passed through unchanged.
	 */
	public boolean shouldTrigger(final Location currentLocation, final int launchCount) {

		if (triggerConf == null) {
			return false;
		}

		final List<CampaignTrigger> everyCampaignTriggers = triggerConf.getCampaignTriggers();
		if (everyCampaignTriggers == null) {
			return false;
		}

		final BooleanLogic triggerConfBooleanLogic = triggerConf.getBooleanLogic();
		// A configuration without explicit logic combines its triggers with OR.
		final BooleanLogic usedBooleanLogic = triggerConfBooleanLogic != null ? triggerConfBooleanLogic : BooleanLogic.OR;

		boolean triggerAccumulator = usedBooleanLogic.getNeutral();

		final List<String> areaIdentifiers = getMatchingGeofencingAreas(currentLocation);

		for (final CampaignTrigger campaignTrigger : everyCampaignTriggers) {
			final boolean trigger = campaignTrigger.isTriggered(areaIdentifiers, launchCount);
			triggerAccumulator = usedBooleanLogic.process(triggerAccumulator, trigger);
		}

		return triggerAccumulator;
	}

	/**
	 * Keeps the identifier of each area whose centre lies strictly closer than its radius,
	 * measured in metres by Location.distanceTo. With radius 100, a distance of 99.5 matches and a
	 * distance of exactly 100 does not. A null location gives an empty list; otherwise triggerConf
	 * must already be set, which shouldTrigger checks before calling here.
	 */
	public List<String> getMatchingGeofencingAreas(final Location currentLocation) {
		final List<String> areas = new ArrayList<String>();

		if (currentLocation == null) {
			return areas;
		}

		final List<CampaignGeofencingArea> campaignGeofencingAreas = triggerConf.getGeofencingAreas();

		if (currentLocation != null && campaignGeofencingAreas != null) {
			for (final CampaignGeofencingArea campaignGeofencingArea : campaignGeofencingAreas) {
				final float distance = currentLocation.distanceTo(campaignGeofencingArea.getLocation());
				if (distance < campaignGeofencingArea.getRadius()) {
					areas.add(campaignGeofencingArea.getAreaId());
				}
			}
		}

		return areas;
	}

	/**
	 * Mirrors shouldTrigger for the unless events. It returns false when there is no configuration
	 * or unless event, and the neutral value when the event list is null or empty. Otherwise it
	 * folds each event's isUnlessEventTriggered result using the unless event's own logic, or OR
	 * when that is unset.
	 */
	public boolean shouldCancel() {

		if (triggerConf == null) {
			return false;
		}

		final CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
		if (unlessEvent == null) {
			return false;
		}

		final BooleanLogic unlessEventBooleanLogic = unlessEvent.getBooleanLogic();

		final BooleanLogic usedBooleanLogic = unlessEventBooleanLogic != null ? unlessEventBooleanLogic : BooleanLogic.OR;

		boolean cancelAccumulator = usedBooleanLogic.getNeutral();

		final List<CampaignTriggerEvent> unlessEvents = unlessEvent.getEvents();

		if (unlessEvents == null) {
			return cancelAccumulator;
		}

		for (final CampaignTriggerEvent event : unlessEvents) {
			final boolean unlessEventTriggered = event.isUnlessEventTriggered();
			cancelAccumulator = usedBooleanLogic.process(cancelAccumulator, unlessEventTriggered);
		}

		return cancelAccumulator;
	}

	/**
	 * Delegates to the configuration, or returns an empty list when there is none, so callers can
	 * use the result without a null check.
	 */
	public List<? extends Geofence> getAllGeofences() {
		if (triggerConf == null) {
			return new ArrayList<Geofence>();
		}
		return triggerConf.getAllGeofences();
	}

	public boolean isEveryTime() {
		if (triggerConf == null) {
			return false;
		}

		return triggerConf.isEveryTime();
	}

	public CampaignTriggerEvent getLocationInAreaEvent() {
		return triggerConf != null ? triggerConf.getLocationInAreaEvent() : null;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(final long databaseId) {
		this.databaseId = databaseId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public Type getType() {
		return type;
	}

	public void setType(final Type type) {
		this.type = type;
	}

	public boolean hasTrigger() {
		return hasTrigger;
	}

	public void setHasTrigger(final boolean hasTrigger) {
		this.hasTrigger = hasTrigger;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(final Date endDate) {
		this.endDate = endDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public boolean isViewed() {
		return isViewed;
	}

	public void setViewed(final boolean isViewed) {
		this.isViewed = isViewed;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(final int delay) {
		this.delay = delay;
	}

	public CampaignTriggerConf getTriggerConf() {
		return triggerConf;
	}

	/**
	 * Replacing the configuration links its events to this campaign. Passing null stores null and
	 * links nothing, because both collectors then return empty lists. Null events in either list
	 * are skipped.
	 */
	public void setTriggerConf(final CampaignTriggerConf triggerConf) {
		this.triggerConf = triggerConf;
		// Each event knows its campaign, so the IsInArea rule of isTriggeredByLog applies to it
		final List<CampaignTriggerEvent> events = new ArrayList<CampaignTriggerEvent>();
		// The trigger list is checked here because getAllTriggerEventConfs iterates it without a
		// null check.
		if (triggerConf != null && triggerConf.getCampaignTriggers() != null) {
			for (final CampaignTriggerEventConf eventConf : getAllTriggerEventConfs()) {
				events.add(eventConf.getEvent());
			}
		}
		if (getAllUnlessEvents() != null) {
			events.addAll(getAllUnlessEvents());
		}
		for (final CampaignTriggerEvent event : events) {
			if (event != null) {
				event.setCampaign(this);
			}
		}
	}

	public boolean isTriggered() {
		return isTriggered;
	}

	public void setTriggered(final boolean isTriggered) {
		this.isTriggered = isTriggered;
	}

	public void setCanceled(final boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public String toString() {
		return "Campaign{" +
				"databaseId=" + databaseId +
				", identifier='" + identifier + '\'' +
				", name='" + name + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", type=" + type +
				", content='" + content + '\'' +
				", isViewed=" + isViewed + '\'' +
				", isTriggered=" + isTriggered + '\'' +
				", isCanceled=" + isCanceled + '\'' +
				", delay=" + delay + '\'' +
				'}';
	}

	/**
	 * Two campaigns are equal when their identifiers are equal, whatever their subclass, database
	 * id or content. A re-parsed campaign therefore counts as the same entry in hash-based
	 * collections. identifier must be set before comparing.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Campaign)) {
			return false;
		}

		Campaign campaign = (Campaign) o;

		return identifier.equals(campaign.identifier);
	}

	/**
	 * Hashes the identifier alone, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return identifier.hashCode();
	}
}
