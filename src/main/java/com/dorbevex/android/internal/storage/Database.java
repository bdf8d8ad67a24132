/*
 * Keeps SQLite tables for sessions, logs, pending attributes and campaigns, and turns model
 * objects into rows and back. Writes build ContentValues directly. Reads go through one generic
 * query helper that hands each cursor row to a row reader, mostly StorageUtils methods. Campaign
 * writes run inside one transaction and walk the trigger tree parent-first, so each child row can
 * store its parent's fresh row id. Campaign reads walk the same tree back from those ids. Every
 * insert copies the new row id back onto the model object, and the later single-row updates find
 * their row by that id.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.storage.Contracts.AttributeEntry;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's SQLite store: sessions, their logs, pending user attributes, and campaigns with their
 * trigger confs. Rows are read back through StorageUtils. Trigger rows are linked by row id: a
 * trigger to its conf, an event conf to its trigger, an event to its event conf (or to its unless
 * event when it is one).
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Used as the tag when an attribute value fails to parse in getAttributes.
     */
    private static final String TAG = Database.class.getName();
    private static final String DATABASE_NAME = "dorbevex.db";
    /**
     * onUpgrade is empty, so any schema change here needs a higher version and upgrade steps.
     * Without them, installed databases keep their old tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Ends in a comma and space so each CREATE TABLE can append its first column straight after
     * it.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /** A current campaign: not viewed, and its start and end dates hold now. */
    private static final String CURRENT = CampaignEntry.COLUMN_NAME_VIEWED + " = 0 AND "
            + CampaignEntry.COLUMN_NAME_START_DATE + " <= ? AND " + CampaignEntry.COLUMN_NAME_END_DATE + " >= ?";

    /**
     * Called once per row while the cursor sits on that row. It must read the row without moving
     * or closing the cursor, because query owns the iteration.
     */
    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * The file is opened lazily: onCreate runs on the first getReadableDatabase or
     * getWritableDatabase call on a device without the file.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE local id means a second session with the same local id fails to insert, and
        // the update methods keyed by local id touch at most one row.
        db.execSQL("CREATE TABLE " + SessionEntry.TABLE_NAME + " (" + ID
                + SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID + " INTEGER UNIQUE, "
                + SessionEntry.COLUMN_NAME_SESSION_ID + " TEXT, "
                + SessionEntry.COLUMN_NAME_START_DATE + " INTEGER, "
                + SessionEntry.COLUMN_NAME_ID_DATE + " INTEGER, "
                + SessionEntry.COLUMN_NAME_CLOSED + " INTEGER DEFAULT 0)");
        // The session local id is not a declared foreign key. Logs are tied to sessions only by
        // value, which is why deleteSessionAndLogs deletes both tables itself.
        db.execSQL("CREATE TABLE " + LogEntry.TABLE_NAME + " (" + ID
                + LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " INTEGER, "
                + LogEntry.COLUMN_NAME_NAME + " TEXT, "
                + LogEntry.COLUMN_NAME_USER_ID + " TEXT, "
                + LogEntry.COLUMN_NAME_LOG_DATE + " INTEGER, "
                + LogEntry.COLUMN_NAME_TYPE + " INTEGER, "
                + LogEntry.COLUMN_NAME_DETAILS + " TEXT, "
                + LogEntry.COLUMN_NAME_SENT + " INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + AttributeEntry.TABLE_NAME + " (" + ID
                + AttributeEntry.COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID + " TEXT, "
                + AttributeEntry.COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE + " TEXT, "
                + AttributeEntry.COLUMN_NAME_ATTRIBUTES_KEY + " TEXT, "
                + AttributeEntry.COLUMN_NAME_ATTRIBUTES_VALUE + " TEXT, "
                + AttributeEntry.COLUMN_NAME_ATTRIBUTES_ACTION_TYPE + " TEXT)");
        // The identifier is UNIQUE NOT NULL, so a second insert with the same identifier fails.
        // insertCampaign relies on that failure to return -1.
        db.execSQL("CREATE TABLE " + CampaignEntry.TABLE_NAME + " (" + ID
                + CampaignEntry.COLUMN_NAME_IDENTIFIER + " TEXT UNIQUE NOT NULL, "
                + CampaignEntry.COLUMN_NAME_HAS_TRIGGER + " INTEGER, "
                + CampaignEntry.COLUMN_NAME_NAME + " TEXT, "
                + CampaignEntry.COLUMN_NAME_START_DATE + " INTEGER, "
                + CampaignEntry.COLUMN_NAME_END_DATE + " INTEGER, "
                + CampaignEntry.COLUMN_NAME_TYPE + " TEXT, "
                + CampaignEntry.COLUMN_NAME_CONTENT + " TEXT, "
                + CampaignEntry.COLUMN_NAME_VIEWED + " INTEGER DEFAULT 0, "
                + CampaignEntry.COLUMN_NAME_TRIGGERED + " INTEGER DEFAULT 0, "
                + CampaignEntry.COLUMN_NAME_CANCELED + " INTEGER DEFAULT 0, "
                + CampaignEntry.COLUMN_NAME_IN_APP_DELAY + " INTEGER)");
        // Every trigger table also stores the campaign identifier, so deleteCampaignTriggers and
        // resetCampaignsForNewSession can reach all rows of a campaign without walking row ids.
        db.execSQL("CREATE TABLE " + CampaignTriggerConfEntry.TABLE_NAME + " (" + ID
                + CampaignTriggerConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignTriggerConfEntry.COLUMN_NAME_EVERY_TIME + " INTEGER, "
                + CampaignTriggerConfEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT)");
        db.execSQL("CREATE TABLE " + CampaignTriggerEntry.TABLE_NAME + " (" + ID
                + CampaignTriggerEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " INTEGER, "
                + CampaignTriggerEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignTriggerEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT, "
                + CampaignTriggerEntry.COLUMN_NAME_APP_LAUNCH_COUNT + " INTEGER)");
        db.execSQL("CREATE TABLE " + CampaignTriggerConfUnlessEventEntry.TABLE_NAME + " (" + ID
                + CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " INTEGER, "
                + CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT)");
        db.execSQL("CREATE TABLE " + CampaignEventConfEntry.TABLE_NAME + " (" + ID
                + CampaignEventConfEntry.COLUMN_NAME_TRIGGER_IDENTIFIER + " INTEGER, "
                + CampaignEventConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignEventConfEntry.COLUMN_NAME_IDENTIFIER + " TEXT, "
                + CampaignEventConfEntry.COLUMN_NAME_THRESHOLD + " INTEGER, "
                + CampaignEventConfEntry.COLUMN_NAME_COUNT + " INTEGER DEFAULT 0, "
                + CampaignEventConfEntry.COLUMN_NAME_OPERATOR + " TEXT)");
        // The event conf column holds either an event conf row id or an unless event row id. The
        // unless flag column tells which, so the two id spaces never mix on read.
        db.execSQL("CREATE TABLE " + CampaignEventEntry.TABLE_NAME + " (" + ID
                + CampaignEventEntry.COLUMN_NAME_EVENT_CONF_IDENTIFIER + " INTEGER, "
                + CampaignEventEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignEventEntry.COLUMN_NAME_NAME + " TEXT, "
                + CampaignEventEntry.COLUMN_NAME_IS_UNLESS_EVENT + " INTEGER, "
                + CampaignEventEntry.COLUMN_NAME_TYPE + " INTEGER, "
                + CampaignEventEntry.COLUMN_NAME_DETAIL_STRING + " TEXT, "
                + CampaignEventEntry.COLUMN_NAME_DETAIL_HASH + " TEXT, "
                + CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED + " INTEGER DEFAULT 0)");
        // Latitude and longitude are stored as REAL, while the radius is stored as an integer.
        db.execSQL("CREATE TABLE " + CampaignGeofencingAreaEntry.TABLE_NAME + " (" + ID
                + CampaignGeofencingAreaEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " INTEGER, "
                + CampaignGeofencingAreaEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT, "
                + CampaignGeofencingAreaEntry.COLUMN_NAME_AREA_ID + " TEXT, "
                + CampaignGeofencingAreaEntry.COLUMN_NAME_LATITUDE + " REAL, "
                + CampaignGeofencingAreaEntry.COLUMN_NAME_LONGITUDE + " REAL, "
                + CampaignGeofencingAreaEntry.COLUMN_NAME_RADIUS + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far
    }

    //////////////
    // SESSIONS //
    //////////////

    public long insertSession(Session session) {
        // ID_DATE is left empty here; setSessionId fills it. Returns the new row id, or -1 when
        // the insert fails, for example on a duplicate local id.
        ContentValues values = new ContentValues();
        values.put(SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID, session.getLocalId());
        values.put(SessionEntry.COLUMN_NAME_SESSION_ID, session.getSessionId());
        values.put(SessionEntry.COLUMN_NAME_START_DATE, session.getStartDate().getTime());
        values.put(SessionEntry.COLUMN_NAME_CLOSED, session.isClosed() ? 1 : 0);
        return getWritableDatabase().insert(SessionEntry.TABLE_NAME, null, values);
    }

    public Session getSession(long localId) {
        // Local ids are UNIQUE, so at most one row matches. Null means no session has that id.
        List<Session> sessions = querySessions(SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(localId));
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * @return All sessions, oldest first.
     */
    public List<Session> getSessions() {
        // Sessions are ordered by start date, with the row id breaking ties between equal start
        // dates.
        return querySessions(null, null);
    }

    public List<Session> getSessionsWithoutSessionId() {
        // Matches sessions whose id has never been set by setSessionId.
        return querySessions(SessionEntry.COLUMN_NAME_SESSION_ID + " IS NULL", null);
    }

    public int setSessionId(long localId, String sessionId) {
        // Also stamps ID_DATE with the current time, so a row's id date records when its session
        // id was assigned. Returns 0 when no session has that local id.
        ContentValues values = new ContentValues();
        values.put(SessionEntry.COLUMN_NAME_SESSION_ID, sessionId);
        values.put(SessionEntry.COLUMN_NAME_ID_DATE, System.currentTimeMillis());
        return getWritableDatabase().update(SessionEntry.TABLE_NAME, values, SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(localId));
    }

    /**
     * @return The number of sessions closed: 0 when no session has that local id.
     */
    public int markSessionClosed(long localId) {
        ContentValues values = new ContentValues();
        values.put(SessionEntry.COLUMN_NAME_CLOSED, 1);
        return getWritableDatabase().update(SessionEntry.TABLE_NAME, values, SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(localId));
    }

    public long countClosedSessions() {
        // Counts with a SQL COUNT and a selection, without reading any rows.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), SessionEntry.TABLE_NAME, SessionEntry.COLUMN_NAME_CLOSED + " = 1");
    }

    public void deleteSessionAndLogs(Session session) {
        // Both deletes key on the session's local id rather than its row id.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(LogEntry.TABLE_NAME, LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(session.getLocalId()));
        db.delete(SessionEntry.TABLE_NAME, SessionEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(session.getLocalId()));
    }

    private List<Session> querySessions(String selection, String[] selectionArgs) {
        // Every session read shares this order, so the first element of any result is always the
        // oldest session.
        return query(SessionEntry.TABLE_NAME, SessionEntry.ALL_COLUMNS, selection, selectionArgs,
                SessionEntry.COLUMN_NAME_START_DATE + ", " + SessionEntry._ID, null, StorageUtils::getSession);
    }

    //////////
    // LOGS //
    //////////

    public long insertLog(Log log) {
        // Details are stored through forStorage, and null details stay NULL in the row.
        ContentValues values = new ContentValues();
        values.put(LogEntry.COLUMN_NAME_SESSION_LOCAL_ID, log.getSessionLocalId());
        values.put(LogEntry.COLUMN_NAME_NAME, log.getName());
        values.put(LogEntry.COLUMN_NAME_USER_ID, log.getUserId());
        values.put(LogEntry.COLUMN_NAME_LOG_DATE, log.getDate().getTime());
        values.put(LogEntry.COLUMN_NAME_TYPE, log.getType());
        values.put(LogEntry.COLUMN_NAME_DETAILS, log.getDetails() != null ? log.getDetails().forStorage() : null);
        values.put(LogEntry.COLUMN_NAME_SENT, log.isSent() ? 1 : 0);
        // The row id is written back onto the log. markLogSent later finds the row only through
        // that id, so a log that was never inserted or read back cannot be marked.
        long id = getWritableDatabase().insert(LogEntry.TABLE_NAME, null, values);
        log.setDatabaseId(id);
        return id;
    }

    /**
     * @return The session's logs in date order.
     */
    public List<Log> getLogsForSession(long localId) {
        // Logs are ordered by log date, with the row id breaking ties. A null limit reads every
        // log of the session.
        return queryLogs(LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(localId), null);
    }

    public List<Log> getNotSentLogsForSession(long localId, int limit) {
        // Returns the oldest unsent logs first, at most limit of them. With limit 50 and 120
        // unsent logs, repeated send-and-mark rounds drain them in three calls. In SQLite a limit
        // of 0 returns nothing, and a negative limit returns every row.
        return queryLogs(LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ? AND " + LogEntry.COLUMN_NAME_SENT + " = 0", args(localId), String.valueOf(limit));
    }

    public void markLogSent(Log log) {
        ContentValues values = new ContentValues();
        values.put(LogEntry.COLUMN_NAME_SENT, 1);
        // The in-memory flag on the next line is set even when no row matched the database id.
        getWritableDatabase().update(LogEntry.TABLE_NAME, values, LogEntry._ID + " = ?", args(log.getDatabaseId()));
        log.setSent(true);
    }

    public int updateLogUserIdForSession(String userId, long localId) {
        ContentValues values = new ContentValues();
        values.put(LogEntry.COLUMN_NAME_USER_ID, userId);
        // Rewrites the user id on every log of the session, sent or not. Returns the number of
        // logs changed.
        return getWritableDatabase().update(LogEntry.TABLE_NAME, values, LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " = ?", args(localId));
    }

    private List<Log> queryLogs(String selection, String[] selectionArgs, String limit) {
        // Log reads share the same date-then-row-id order as sessions.
        return query(LogEntry.TABLE_NAME, LogEntry.ALL_COLUMNS, selection, selectionArgs,
                LogEntry.COLUMN_NAME_LOG_DATE + ", " + LogEntry._ID, limit, StorageUtils::getLog);
    }

    ////////////////
    // ATTRIBUTES //
    ////////////////

    /**
     * Stores a pending attribute. Its value is kept as JSON, so that numbers and booleans are
     * uploaded with their type.
     */
    public long save(Attribute attribute) {
        // Rows are not deduplicated: saving the same key twice keeps two rows, and both are
        // returned by getAttributes.
        ContentValues values = new ContentValues();
        values.put(AttributeEntry.COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID, attribute.getCustomerId());
        values.put(AttributeEntry.COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE, attribute.getCustomerIdType());
        values.put(AttributeEntry.COLUMN_NAME_ATTRIBUTES_KEY, attribute.getAttributeKey());
        // The value is wrapped in a one-element array, so 3 is stored as [3] and "a" as ["a"]. A
        // null value becomes [null], and getAttributes reads that back as null.
        values.put(AttributeEntry.COLUMN_NAME_ATTRIBUTES_VALUE, new JSONArray().put(attribute.getAttributeValue()).toString());
        values.put(AttributeEntry.COLUMN_NAME_ATTRIBUTES_ACTION_TYPE, attribute.getActionType());
        return getWritableDatabase().insert(AttributeEntry.TABLE_NAME, null, values);
    }

    public int deleteAttribute(String key) {
        // Removes every pending row with that key, whatever its customer id. Returns how many rows
        // were removed.
        return getWritableDatabase().delete(AttributeEntry.TABLE_NAME, AttributeEntry.COLUMN_NAME_ATTRIBUTES_KEY + " = ?", new String[]{key});
    }

    /**
     * @return The pending attributes, in the order they were saved.
     */
    public List<Attribute> getAttributes() {
        // Columns are read by position, so AttributeEntry.ALL_COLUMNS must list customer id, id
        // type, key, value and action type in that order.
        return query(AttributeEntry.TABLE_NAME, AttributeEntry.ALL_COLUMNS, null, null, AttributeEntry._ID, null, cursor -> {
            Attribute attribute = new Attribute(cursor.getString(0), cursor.getString(1));
            attribute.setAttributeKey(cursor.getString(2));
            try {
                JSONArray value = new JSONArray(cursor.getString(3));
                attribute.setAttributeValue(value.isNull(0) ? null : value.get(0));
            } catch (JSONException e) {
                Ln.e(TAG, "Unable to read attribute value", e);
            }
            attribute.setActionType(cursor.getString(4));
            return attribute;
        });
    }

    /**
     * Removes the attributes read by getAttributes once they are uploaded: the oldest rows, as many
     * as were read.
     */
    public int deleteAttributes(List<Attribute> attributes) {
        // Only the list's size is used. With 3 attributes read and 2 more saved afterwards, this
        // deletes the 3 lowest row ids and keeps the 2 newer ones. It is correct only while the
        // rows that were read are still the oldest ones. An empty list binds LIMIT 0 and deletes
        // nothing.
        return getWritableDatabase().delete(AttributeEntry.TABLE_NAME, AttributeEntry._ID + " IN (SELECT " + AttributeEntry._ID + " FROM "
                + AttributeEntry.TABLE_NAME + " ORDER BY " + AttributeEntry._ID + " LIMIT ?)", args(attributes.size()));
    }

    ///////////////
    // CAMPAIGNS //
    ///////////////

    /**
     * Stores the campaign with its whole trigger conf.
     *
     * @return The campaign's row id, or -1 when a campaign with that identifier is already stored.
     */
    public long insertCampaign(Campaign campaign) {
        // The transaction makes the campaign row and its whole trigger tree appear together or not
        // at all.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(CampaignEntry.COLUMN_NAME_IDENTIFIER, campaign.getIdentifier());
            values.put(CampaignEntry.COLUMN_NAME_HAS_TRIGGER, campaign.hasTrigger() ? 1 : 0);
            values.put(CampaignEntry.COLUMN_NAME_NAME, campaign.getName());
            values.put(CampaignEntry.COLUMN_NAME_START_DATE, campaign.getStartDate().getTime());
            values.put(CampaignEntry.COLUMN_NAME_END_DATE, campaign.getEndDate().getTime());
            values.put(CampaignEntry.COLUMN_NAME_TYPE, campaign.getType().getValue());
            values.put(CampaignEntry.COLUMN_NAME_CONTENT, campaign.getContent());
            values.put(CampaignEntry.COLUMN_NAME_VIEWED, campaign.isViewed() ? 1 : 0);
            values.put(CampaignEntry.COLUMN_NAME_TRIGGERED, campaign.isTriggered() ? 1 : 0);
            values.put(CampaignEntry.COLUMN_NAME_CANCELED, campaign.isCanceled() ? 1 : 0);
            values.put(CampaignEntry.COLUMN_NAME_IN_APP_DELAY, campaign.getDelay());
            long id = db.insert(CampaignEntry.TABLE_NAME, null, values);
            // A failed campaign insert, such as a duplicate identifier, skips both the tree and
            // setTransactionSuccessful. endTransaction then rolls back and -1 is returned. Failed
            // child inserts are not checked, and they do not stop the commit.
            if (id >= 0) {
                campaign.setDatabaseId(id);
                if (campaign.getTriggerConf() != null) {
                    insertTriggerConf(db, campaign.getIdentifier(), campaign.getTriggerConf());
                }
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The conf row is written first because its row id keys the triggers, the unless event and the
     * areas. Each trigger is written before its event confs, and each event conf before its event,
     * for the same reason.
     */
    private void insertTriggerConf(SQLiteDatabase db, String campaignIdentifier, CampaignTriggerConf conf) {
        ContentValues values = campaignValues(campaignIdentifier);
        values.put(CampaignTriggerConfEntry.COLUMN_NAME_EVERY_TIME, conf.isEveryTime() ? 1 : 0);
        values.put(CampaignTriggerConfEntry.COLUMN_NAME_BOOLEAN_LOGIC, conf.getBooleanLogic() != null ? conf.getBooleanLogic().name() : null);
        long confId = db.insert(CampaignTriggerConfEntry.TABLE_NAME, null, values);
        // Every setDatabaseId in this tree records the new row. updateCampaignEventConf and
        // updateCampaignEvent rely on those ids to find their rows.
        conf.setDatabaseId(confId);

        if (conf.getCampaignTriggers() != null) {
            for (CampaignTrigger trigger : conf.getCampaignTriggers()) {
                values = campaignValues(campaignIdentifier);
                values.put(CampaignTriggerEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, confId);
                values.put(CampaignTriggerEntry.COLUMN_NAME_BOOLEAN_LOGIC, trigger.getBooleanLogic() != null ? trigger.getBooleanLogic().name() : null);
                values.put(CampaignTriggerEntry.COLUMN_NAME_APP_LAUNCH_COUNT, trigger.getAppLaunchCount());
                long triggerId = db.insert(CampaignTriggerEntry.TABLE_NAME, null, values);
                trigger.setDatabaseId(triggerId);
                // A trigger without event confs still keeps its own row, carrying the app launch
                // count and boolean logic.
                if (trigger.getEventConfs() == null) {
                    continue;
                }
                for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                    values = campaignValues(campaignIdentifier);
                    values.put(CampaignEventConfEntry.COLUMN_NAME_TRIGGER_IDENTIFIER, triggerId);
                    values.put(CampaignEventConfEntry.COLUMN_NAME_IDENTIFIER, eventConf.getIdentifier());
                    values.put(CampaignEventConfEntry.COLUMN_NAME_THRESHOLD, eventConf.getThreshold());
                    // The current count is stored as given, so a conf inserted with a nonzero
                    // count starts from that count.
                    values.put(CampaignEventConfEntry.COLUMN_NAME_COUNT, eventConf.getCount());
                    values.put(CampaignEventConfEntry.COLUMN_NAME_OPERATOR, eventConf.getOperator() != null ? eventConf.getOperator().getText() : null);
                    long eventConfId = db.insert(CampaignEventConfEntry.TABLE_NAME, null, values);
                    eventConf.setDatabaseId(eventConfId);
                    if (eventConf.getEvent() != null) {
                        insertEvent(db, campaignIdentifier, eventConfId, eventConf.getEvent());
                    }
                }
            }
        }
        CampaignTriggerUnlessEvent unlessEvent = conf.getUnlessEvent();
        if (unlessEvent != null) {
            values = campaignValues(campaignIdentifier);
            values.put(CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, confId);
            values.put(CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_BOOLEAN_LOGIC, unlessEvent.getBooleanLogic() != null ? unlessEvent.getBooleanLogic().name() : null);
            // The unless event's row id goes into the event table's event conf column, the same
            // column that trigger events use for event conf ids.
            long unlessEventId = db.insert(CampaignTriggerConfUnlessEventEntry.TABLE_NAME, null, values);
            unlessEvent.setDatabaseId(unlessEventId);
            if (unlessEvent.getEvents() != null) {
                for (CampaignTriggerEvent event : unlessEvent.getEvents()) {
                    // These events are found again only by getEvents with the unless flag set.
                    // Each one must therefore report isUnlessEvent true, or it will not come back
                    // under the unless event on read.
                    insertEvent(db, campaignIdentifier, unlessEventId, event);
                }
            }
        }
        if (conf.getGeofencingAreas() != null) {
            for (CampaignGeofencingArea area : conf.getGeofencingAreas()) {
                values = campaignValues(campaignIdentifier);
                values.put(CampaignGeofencingAreaEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, confId);
                values.put(CampaignGeofencingAreaEntry.COLUMN_NAME_AREA_ID, area.getAreaId());
                values.put(CampaignGeofencingAreaEntry.COLUMN_NAME_LATITUDE, area.getLatitude());
                values.put(CampaignGeofencingAreaEntry.COLUMN_NAME_LONGITUDE, area.getLongitude());
                values.put(CampaignGeofencingAreaEntry.COLUMN_NAME_RADIUS, area.getRadius());
                // Area row ids are recorded on the area objects, although no method here updates
                // area rows.
                area.setDatabaseId(db.insert(CampaignGeofencingAreaEntry.TABLE_NAME, null, values));
            }
        }
    }

    /**
     * Takes the parent row id rather than the parent object, so trigger events and unless events
     * can share this method.
     */
    private void insertEvent(SQLiteDatabase db, String campaignIdentifier, long eventConfId, CampaignTriggerEvent event) {
        ContentValues values = campaignValues(campaignIdentifier);
        values.put(CampaignEventEntry.COLUMN_NAME_EVENT_CONF_IDENTIFIER, eventConfId);
        values.put(CampaignEventEntry.COLUMN_NAME_NAME, event.getName());
        values.put(CampaignEventEntry.COLUMN_NAME_IS_UNLESS_EVENT, event.isUnlessEvent() ? 1 : 0);
        values.put(CampaignEventEntry.COLUMN_NAME_TYPE, event.getType());
        values.put(CampaignEventEntry.COLUMN_NAME_DETAIL_STRING, event.getDetail());
        values.put(CampaignEventEntry.COLUMN_NAME_DETAIL_HASH, event.getHash());
        values.put(CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED, event.isUnlessEventTriggered() ? 1 : 0);
        event.setDatabaseId(db.insert(CampaignEventEntry.TABLE_NAME, null, values));
    }

    /**
     * Uses the conf table's column name for every trigger table. That works only while all six
     * tables name their campaign column the same way.
     */
    private static ContentValues campaignValues(String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put(CampaignTriggerConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER, campaignIdentifier);
        return values;
    }

    /**
     * @return The campaign with that identifier, whatever its flags, or null.
     */
    public Campaign getCampaign(String identifier) {
        // Identifiers are UNIQUE, so the list holds at most one campaign. It is empty when the row
        // is missing or its content fails to parse.
        List<Campaign> campaigns = queryCampaigns(CampaignEntry.COLUMN_NAME_IDENTIFIER + " = ?", new String[]{identifier});
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    /**
     * @return The campaign with that row id, whatever its flags, or null.
     */
    public Campaign getCampaign(long databaseId) {
        // Looks up by row id, the value insertCampaign wrote back through setDatabaseId.
        List<Campaign> campaigns = queryCampaigns(CampaignEntry._ID + " = ?", args(databaseId));
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    /**
     * @return The campaigns not viewed whose dates hold now, with or without triggers.
     */
    public List<Campaign> getCurrentCampaigns(boolean hasTrigger) {
        // hasTrigger is bound as 1 or 0 to match how insertCampaign stores the flag.
        long now = System.currentTimeMillis();
        return queryCampaigns(CURRENT + " AND " + CampaignEntry.COLUMN_NAME_HAS_TRIGGER + " = ?", args(now, now, hasTrigger ? 1 : 0));
    }

    /**
     * @return The campaigns not viewed whose dates hold now.
     */
    public List<Campaign> getCurrentCampaigns() {
        // The same filter as the overload above, with the trigger flag left out.
        long now = System.currentTimeMillis();
        return queryCampaigns(CURRENT, args(now, now));
    }

    /**
     * Saves the campaign's viewed, triggered and canceled flags.
     */
    public int updateCampaign(Campaign campaign) {
        // Matches by identifier rather than row id, so an unsaved campaign object with a stored
        // identifier also updates. Returns 0 when no campaign has that identifier.
        ContentValues values = new ContentValues();
        values.put(CampaignEntry.COLUMN_NAME_VIEWED, campaign.isViewed() ? 1 : 0);
        values.put(CampaignEntry.COLUMN_NAME_TRIGGERED, campaign.isTriggered() ? 1 : 0);
        values.put(CampaignEntry.COLUMN_NAME_CANCELED, campaign.isCanceled() ? 1 : 0);
        return getWritableDatabase().update(CampaignEntry.TABLE_NAME, values, CampaignEntry.COLUMN_NAME_IDENTIFIER + " = ?", new String[]{campaign.getIdentifier()});
    }

    public int markCampaignAsViewed(Campaign campaign) {
        // The in-memory flag is set before the write, so it stays true even if no row matches.
        campaign.setViewed(true);
        return updateCampaign(campaign);
    }

    /**
     * Removes the trigger tree only. The campaign row, including its has-trigger flag, stays as it
     * was.
     */
    public void deleteCampaignTriggers(Campaign campaign) {
        SQLiteDatabase db = getWritableDatabase();
        String[] identifier = new String[]{campaign.getIdentifier()};
        for (String table : new String[]{CampaignTriggerConfEntry.TABLE_NAME, CampaignTriggerEntry.TABLE_NAME,
                CampaignTriggerConfUnlessEventEntry.TABLE_NAME, CampaignEventConfEntry.TABLE_NAME,
                CampaignEventEntry.TABLE_NAME, CampaignGeofencingAreaEntry.TABLE_NAME}) {
            // Each table is cleared by campaign identifier alone, so trigger rows are removed even
            // if their parent ids no longer link up.
            db.delete(table, CampaignTriggerConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " = ?", identifier);
        }
    }

    public int updateCampaignEventConf(CampaignTriggerEventConf eventConf) {
        ContentValues values = new ContentValues();
        values.put(CampaignEventConfEntry.COLUMN_NAME_COUNT, eventConf.getCount());
        // Writes only the count. The event conf must carry the row id set on insert or read, or no
        // row matches and 0 is returned.
        return getWritableDatabase().update(CampaignEventConfEntry.TABLE_NAME, values, CampaignEventConfEntry._ID + " = ?", args(eventConf.getDatabaseId()));
    }

    public int updateCampaignEvent(CampaignTriggerEvent event) {
        ContentValues values = new ContentValues();
        values.put(CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED, event.isUnlessEventTriggered() ? 1 : 0);
        // Writes only the unless-triggered flag, keyed by the row id set on insert or read.
        return getWritableDatabase().update(CampaignEventEntry.TABLE_NAME, values, CampaignEventEntry._ID + " = ?", args(event.getDatabaseId()));
    }

    /**
     * Makes every every-time campaign current again for the new session: not viewed, not triggered,
     * not canceled, with its event counts and unless flags back to zero. One-shot campaigns keep
     * their state.
     */
    public void resetCampaignsForNewSession() {
        // Reads every campaign with its full trigger tree. Each campaign is reset with its own
        // updates, outside any shared transaction.
        SQLiteDatabase db = getWritableDatabase();
        for (Campaign campaign : queryCampaigns(null, null)) {
            if (!campaign.isEveryTime()) {
                continue;
            }
            campaign.setViewed(false);
            campaign.setTriggered(false);
            campaign.setCanceled(false);
            // updateCampaign writes the three cleared flags in one update keyed by identifier.
            updateCampaign(campaign);
            String[] identifier = new String[]{campaign.getIdentifier()};
            ContentValues count = new ContentValues();
            count.put(CampaignEventConfEntry.COLUMN_NAME_COUNT, 0);
            // Resets the counts of all the campaign's event confs at once through the shared
            // campaign column, not per trigger.
            db.update(CampaignEventConfEntry.TABLE_NAME, count, CampaignEventConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " = ?", identifier);
            ContentValues unlessTriggered = new ContentValues();
            unlessTriggered.put(CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED, 0);
            db.update(CampaignEventEntry.TABLE_NAME, unlessTriggered, CampaignEventEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " = ?", identifier);
        }
    }

    /**
     * Reads campaigns with their trigger conf tree. A campaign whose content no longer parses is
     * left out.
     */
    private List<Campaign> queryCampaigns(String selection, String[] selectionArgs) {
        // Campaigns come back in row-id order, which is insertion order.
        List<Campaign> campaigns = query(CampaignEntry.TABLE_NAME, CampaignEntry.ALL_COLUMNS, selection, selectionArgs,
                CampaignEntry._ID, null, StorageUtils::getCampaign);
        List<Campaign> result = new ArrayList<Campaign>();
        for (Campaign campaign : campaigns) {
            // StorageUtils.getCampaign can yield null for a row. Such a campaign is dropped from
            // the result and its trigger conf is never read.
            if (campaign != null) {
                // Each campaign costs several extra queries: one for the conf, one for the
                // triggers, one per trigger for its event confs, one per event conf for its event,
                // then queries for the unless event, its events and the areas.
                campaign.setTriggerConf(getTriggerConf(campaign.getIdentifier()));
                result.add(campaign);
            }
        }
        return result;
    }

    /**
     * Returns null when the campaign has no conf row. That is the case for campaigns stored
     * without a trigger conf, or after deleteCampaignTriggers.
     */
    private CampaignTriggerConf getTriggerConf(String campaignIdentifier) {
        List<CampaignTriggerConf> confs = query(CampaignTriggerConfEntry.TABLE_NAME, CampaignTriggerConfEntry.ALL_COLUMNS,
                CampaignTriggerConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " = ?", new String[]{campaignIdentifier},
                CampaignTriggerConfEntry._ID, null, StorageUtils::getTriggerConf);
        if (confs.isEmpty()) {
            return null;
        }
        // Only the lowest-id conf row is used. Any further conf rows for the same identifier are
        // ignored.
        CampaignTriggerConf conf = confs.get(0);
        String[] confId = args(conf.getDatabaseId());

        List<CampaignTrigger> triggers = query(CampaignTriggerEntry.TABLE_NAME, CampaignTriggerEntry.ALL_COLUMNS,
                CampaignTriggerEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " = ?", confId, CampaignTriggerEntry._ID, null, StorageUtils::getTrigger);
        for (CampaignTrigger trigger : triggers) {
            List<CampaignTriggerEventConf> eventConfs = query(CampaignEventConfEntry.TABLE_NAME, CampaignEventConfEntry.ALL_COLUMNS,
                    CampaignEventConfEntry.COLUMN_NAME_TRIGGER_IDENTIFIER + " = ?", args(trigger.getDatabaseId()),
                    CampaignEventConfEntry._ID, null, StorageUtils::getEventConf);
            for (CampaignTriggerEventConf eventConf : eventConfs) {
                // Trigger events are read with the unless flag off, so unless events sharing the
                // same numeric parent id never land here. Only the first event found is attached.
                List<CampaignTriggerEvent> events = getEvents(eventConf.getDatabaseId(), false);
                eventConf.setEvent(events.isEmpty() ? null : events.get(0));
            }
            trigger.setEventConfs(eventConfs);
        }
        // An empty trigger list is set as an empty list, not null, unlike the areas below.
        conf.setCampaignTriggers(triggers);

        List<CampaignTriggerUnlessEvent> unlessEvents = query(CampaignTriggerConfUnlessEventEntry.TABLE_NAME, CampaignTriggerConfUnlessEventEntry.ALL_COLUMNS,
                CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " = ?", confId,
                CampaignTriggerConfUnlessEventEntry._ID, null, StorageUtils::getUnlessEvent);
        if (!unlessEvents.isEmpty()) {
            // As with confs, only the lowest-id unless event row is used.
            CampaignTriggerUnlessEvent unlessEvent = unlessEvents.get(0);
            unlessEvent.setEvents(getEvents(unlessEvent.getDatabaseId(), true));
            conf.setUnlessEvent(unlessEvent);
        }

        List<CampaignGeofencingArea> areas = query(CampaignGeofencingAreaEntry.TABLE_NAME, CampaignGeofencingAreaEntry.ALL_COLUMNS,
                CampaignGeofencingAreaEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " = ?", confId,
                CampaignGeofencingAreaEntry._ID, null, StorageUtils::getGeofencingArea);
        // No areas becomes null rather than an empty list, matching a conf saved without areas.
        conf.setGeofencingAreas(areas.isEmpty() ? null : areas);
        return conf;
    }

    /**
     * Both the parent id and the unless flag must match. An event conf and an unless event can
     * share the same numeric row id because they live in different tables.
     */
    private List<CampaignTriggerEvent> getEvents(long eventConfId, boolean isUnlessEvent) {
        return query(CampaignEventEntry.TABLE_NAME, CampaignEventEntry.ALL_COLUMNS,
                CampaignEventEntry.COLUMN_NAME_EVENT_CONF_IDENTIFIER + " = ? AND " + CampaignEventEntry.COLUMN_NAME_IS_UNLESS_EVENT + " = ?",
                args(eventConfId, isUnlessEvent ? 1 : 0), CampaignEventEntry._ID, null, StorageUtils::getEvent);
    }

    /////////////
    // HELPERS //
    /////////////

    private <T> List<T> query(String table, String[] columns, String selection, String[] selectionArgs,
                              String orderBy, String limit, RowReader<T> reader) {
        // Grouping and having are always null. Results keep the cursor's order, and an empty table
        // gives an empty list, never null.
        List<T> rows = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add(reader.read(cursor));
            }
        } finally {
            // The cursor is closed even when a reader throws, and the exception still reaches the
            // caller.
            cursor.close();
        }
        return rows;
    }

    /**
     * Turns longs into selection arguments: args(5, 0) gives {"5", "0"}. Booleans are passed in as
     * 1 or 0 by the callers.
     */
    private static String[] args(long... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }
}
