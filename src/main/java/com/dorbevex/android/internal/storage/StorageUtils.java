/*
 * Turns the current row of a database Cursor into a domain object, with one static method per
 * table that looks columns up by the names in Contracts and copies them through setters. None of
 * the methods moves or closes the cursor, so positioning it on a row and closing it are left to
 * the caller. Every column a method reads must be in the query's projection, because
 * getColumnIndex returns -1 for a name the cursor lacks; the ALL_COLUMNS arrays in Contracts
 * include each name read here. Integer flags become booleans by testing for a value above 0, and
 * long columns become Dates as milliseconds.
 */
package com.dorbevex.android.internal.storage;

import android.database.Cursor;

import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.Operator;
import com.dorbevex.android.internal.storage.Contracts.CampaignEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignEventConfEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignEventEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignGeofencingAreaEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignTriggerConfEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignTriggerConfUnlessEventEntry;
import com.dorbevex.android.internal.storage.Contracts.CampaignTriggerEntry;
import com.dorbevex.android.internal.storage.Contracts.LogEntry;
import com.dorbevex.android.internal.storage.Contracts.SessionEntry;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class StorageUtils {

    /**
     * Tag passed along with the message when campaign content fails to parse.
     */
    private static final String TAG = StorageUtils.class.getName();

    /**
     * Reads every LogEntry column of the current row into a new Log, including the row id as its
     * database id.
     */
    static Log getLog (Cursor cursor) {
        Log log = new Log();
        log.setDate(new Date(cursor.getLong(cursor.getColumnIndex(LogEntry.COLUMN_NAME_LOG_DATE))));
        String details = cursor.getString(cursor.getColumnIndex(LogEntry.COLUMN_NAME_DETAILS));

        // Details are built only from non-null text, so for a row with NULL details setDetails is
        // never called.
        if(details != null) {
            log.setDetails(Details.buildFromFAJSON(details));
        }

        log.setName(cursor.getString(cursor.getColumnIndex(LogEntry.COLUMN_NAME_NAME)));
        log.setSessionLocalId(cursor.getLong(cursor.getColumnIndex(LogEntry.COLUMN_NAME_SESSION_LOCAL_ID)));
        log.setType(cursor.getInt(cursor.getColumnIndex(LogEntry.COLUMN_NAME_TYPE)));
        log.setUserId(cursor.getString(cursor.getColumnIndex(LogEntry.COLUMN_NAME_USER_ID)));
        // A stored 1 gives sent = true and 0 gives false; any positive value counts as sent.
        log.setSent(cursor.getInt(cursor.getColumnIndex(LogEntry.COLUMN_NAME_SENT)) > 0);
        log.setDatabaseId(cursor.getLong(cursor.getColumnIndex(LogEntry._ID)));

        return log;
    }

    /**
     * Copies the local id, start date, closed flag and session id; the row's _ID and id_date are
     * not read.
     */
    static Session getSession (Cursor cursor) {
        Session session = new Session();

        session.setLocalId(cursor.getLong(cursor.getColumnIndex(SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID)));
        session.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex(SessionEntry.COLUMN_NAME_START_DATE))));

        session.setClosed(cursor.getInt(cursor.getColumnIndex(SessionEntry.COLUMN_NAME_CLOSED)) > 0);
        session.setSessionId(cursor.getString(cursor.getColumnIndex(SessionEntry.COLUMN_NAME_SESSION_ID)));

        return session;
    }

    /**
     * Rebuilds a Campaign from its identifier, type and parsed content JSON, then sets the other
     * columns; it returns null when content is not valid JSON, so callers must check the result.
     */
    static Campaign getCampaign (Cursor cursor) {
        String identifier = cursor.getString(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_IDENTIFIER));
        String type = cursor.getString(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_TYPE));
        String content = cursor.getString(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_CONTENT));
        // Construction depends on the parsed object, so it sits inside the try, and every setter
        // after it is skipped when parsing throws.
        try {
            JSONObject jsonObject = new JSONObject(content);
            Campaign campaign = Campaign.createCampaign(identifier, type, jsonObject);

            campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignEntry._ID)));
            campaign.setHasTrigger(cursor.getInt(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_HAS_TRIGGER)) > 0);
            campaign.setName(cursor.getString(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_NAME)));
            campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_START_DATE))));
            campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_END_DATE))));
            // Each flag is true only for a stored value above 0: for example, viewed 1 yields true
            // and viewed 0 yields false.
            boolean viewed = cursor.getInt(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_VIEWED)) > 0;
            campaign.setViewed(viewed);
            boolean triggered = cursor.getInt(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_TRIGGERED)) > 0;
            campaign.setTriggered(triggered);
            boolean canceled = cursor.getInt(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_CANCELED)) > 0;
            campaign.setCanceled(canceled);
            // in_app_delay is copied as a plain int with no unit conversion.
            campaign.setDelay(cursor.getInt(cursor.getColumnIndex(CampaignEntry.COLUMN_NAME_IN_APP_DELAY)));

            return campaign;
        } catch (JSONException e) {
            Ln.e(TAG, "Unable to getCampaign");
            return null;
        }
    }

    /**
     * Copies the row id, the boolean logic parsed by BooleanLogic.fromString and the every_time
     * flag; campaign_identifier is not carried over.
     */
    static CampaignTriggerConf getTriggerConf (Cursor cursor) {
        CampaignTriggerConf conf = new CampaignTriggerConf();

        conf.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignTriggerConfEntry._ID)));
        conf.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex(CampaignTriggerConfEntry.COLUMN_NAME_BOOLEAN_LOGIC))));
        conf.setEveryTime(cursor.getInt(cursor.getColumnIndex(CampaignTriggerConfEntry.COLUMN_NAME_EVERY_TIME)) > 0);

        return conf;
    }

    static CampaignTrigger getTrigger (Cursor cursor) {
        CampaignTrigger trigger = new CampaignTrigger();

        // The row id, boolean logic and app_launch_count (NULL when the trigger has none) are
        // copied; the identifier columns in the row are not.
        trigger.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignTriggerEntry._ID)));
        trigger.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex(CampaignTriggerEntry.COLUMN_NAME_BOOLEAN_LOGIC))));
        int appLaunchCount = cursor.getColumnIndex(CampaignTriggerEntry.COLUMN_NAME_APP_LAUNCH_COUNT);
        // isNull is checked first because getInt returns a primitive and cannot express a missing
        // count: a stored 3 gives 3, and a NULL gives null.
        trigger.setAppLaunchCount(cursor.isNull(appLaunchCount) ? null : cursor.getInt(appLaunchCount));

        return trigger;
    }

    /**
     * Reads the area's row id, area id, coordinates and radius; the campaign and trigger
     * configuration identifiers are not read.
     */
    static CampaignGeofencingArea getGeofencingArea (Cursor cursor) {
        CampaignGeofencingArea area = new CampaignGeofencingArea();

        area.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignGeofencingAreaEntry._ID)));
        area.setAreaId(cursor.getString(cursor.getColumnIndex(CampaignGeofencingAreaEntry.COLUMN_NAME_AREA_ID)));
        // Coordinates come back through getFloat, so they carry only float precision of about
        // seven significant digits.
        area.setLongitude(cursor.getFloat(cursor.getColumnIndex(CampaignGeofencingAreaEntry.COLUMN_NAME_LONGITUDE)));
        area.setLatitude(cursor.getFloat(cursor.getColumnIndex(CampaignGeofencingAreaEntry.COLUMN_NAME_LATITUDE)));
        area.setRadius(cursor.getInt(cursor.getColumnIndex(CampaignGeofencingAreaEntry.COLUMN_NAME_RADIUS)));

        return area;
    }

    /**
     * Only the row id and the boolean logic are copied into the unless event; the identifier
     * columns are left out.
     */
    static CampaignTriggerUnlessEvent getUnlessEvent (Cursor cursor) {
        CampaignTriggerUnlessEvent event = new CampaignTriggerUnlessEvent();

        event.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignTriggerConfUnlessEventEntry._ID)));
        event.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex(CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_BOOLEAN_LOGIC))));

        return event;
    }

    /**
     * Builds an event configuration from the identifier, threshold, count and operator text, which
     * Operator.fromString converts; the trigger and campaign identifiers are not read.
     */
    static CampaignTriggerEventConf getEventConf (Cursor cursor) {
        CampaignTriggerEventConf conf = new CampaignTriggerEventConf();

        conf.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignEventConfEntry._ID)));
        conf.setIdentifier(cursor.getString(cursor.getColumnIndex(CampaignEventConfEntry.COLUMN_NAME_IDENTIFIER)));
        conf.setThreshold(cursor.getInt(cursor.getColumnIndex(CampaignEventConfEntry.COLUMN_NAME_THRESHOLD)));
        conf.setCount(cursor.getInt(cursor.getColumnIndex(CampaignEventConfEntry.COLUMN_NAME_COUNT)));
        conf.setOperator(Operator.fromString(cursor.getString(cursor.getColumnIndex(CampaignEventConfEntry.COLUMN_NAME_OPERATOR))));

        return conf;
    }

    /**
     * Builds a trigger event from the row id, name, type, detail text, detail hash and two flags.
     */
    static CampaignTriggerEvent getEvent (Cursor cursor) {
        CampaignTriggerEvent event = new CampaignTriggerEvent();

        event.setDatabaseId(cursor.getInt(cursor.getColumnIndex(CampaignEventEntry._ID)));
        event.setName(cursor.getString(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_NAME)));
        // Both boolean fields follow the above-0 rule: a stored 1 sets them, and 0 clears them.
        event.setUnlessEvent(cursor.getInt(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_IS_UNLESS_EVENT)) > 0);
        event.setType(cursor.getInt(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_TYPE)));
        event.setDetail(cursor.getString(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_DETAIL_STRING)));
        event.setHash(cursor.getString(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_DETAIL_HASH)));
        event.setUnlessEventTriggered(cursor.getInt(cursor.getColumnIndex(CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED)) > 0);

        return event;
    }
}
