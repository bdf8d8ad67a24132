/*
 * Names the SQLite tables and columns used by the storage layer, with one nested holder class per
 * table. Each holder gives a TABLE_NAME, one constant per column and an ALL_COLUMNS projection
 * array. StorageUtils reads cursor columns by these same constants, so a cursor's projection must
 * contain every name a mapper reads. Several tables repeat a column name, such as session_local_id
 * in sessions and logs, and campaign_identifier across the campaign trigger tables.
 */
package com.dorbevex.android.internal.storage;

import android.provider.BaseColumns;

/**
 * Description columnes for tables
 */
class Contracts {

    /**
     * The private constructor stops the holder from being instantiated; the nested classes are
     * abstract to the same effect and exist only for their constants.
     */
    private Contracts() {
    }

    /**
     * Session rows. Implementing BaseColumns supplies the _ID constant ("_id"), which comes first
     * in ALL_COLUMNS; getSession reads session_local_id, start_date, closed and session_id from
     * cursors on this table.
     */
    abstract static class SessionEntry implements BaseColumns {
        public static final String TABLE_NAME = "sessions";
        public static final String COLUMN_NAME_SESSION_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        /**
         * Holds milliseconds as a long, which getSession wraps in a Date.
         */
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_ID_DATE = "id_date";
        /**
         * Integer flag: any stored value above 0 reads back as closed, so 1 means closed and 0
         * means open.
         */
        public static final String COLUMN_NAME_CLOSED = "closed";

        /**
         * Projection of every column with _ID first; a query using it returns a cursor that has
         * each name getSession looks up.
         */
        public static final String[] ALL_COLUMNS = {
                _ID, COLUMN_NAME_SESSION_LOCAL_ID, COLUMN_NAME_SESSION_ID, COLUMN_NAME_START_DATE, COLUMN_NAME_ID_DATE,
                COLUMN_NAME_CLOSED};
    }

    /**
     * Log rows. session_local_id has the same column name as in the sessions table, and getLog
     * copies it into the log's session local id.
     */
    abstract static class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "logs";
        public static final String COLUMN_NAME_SESSION_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_NAME = "log_name";
        public static final String COLUMN_NAME_USER_ID = "log_user_id";
        /**
         * Milliseconds value that getLog turns into a Date.
         */
        public static final String COLUMN_NAME_LOG_DATE = "log_date";
        public static final String COLUMN_NAME_TYPE = "log_type";
        /**
         * May be NULL; getLog builds Details from this text only when it is present.
         */
        public static final String COLUMN_NAME_DETAILS = "log_details";
        /**
         * Integer flag, read as sent when it is greater than 0.
         */
        public static final String COLUMN_NAME_SENT = "log_sent";

        public static final String[] ALL_COLUMNS = {
                _ID, COLUMN_NAME_SESSION_LOCAL_ID, COLUMN_NAME_NAME, COLUMN_NAME_USER_ID, COLUMN_NAME_LOG_DATE,
                COLUMN_NAME_TYPE, COLUMN_NAME_DETAILS, COLUMN_NAME_SENT};
    }

    /**
     * Attribute rows: a customer id and its id type stored alongside an attribute key, value and
     * action type.
     */
    abstract static class AttributeEntry implements BaseColumns {
        public static final String TABLE_NAME = "user_attribute";
        public static final String COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID = "customer_id";
        public static final String COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE = "customer_id_type";
        public static final String COLUMN_NAME_ATTRIBUTES_KEY = "attribute_key";
        public static final String COLUMN_NAME_ATTRIBUTES_VALUE = "attribute_value";
        public static final String COLUMN_NAME_ATTRIBUTES_ACTION_TYPE = "action_type";

        /**
         * Unlike every other projection here, this one leaves out _ID, so a cursor queried with it
         * has no _id column.
         */
        public static final String[] ALL_COLUMNS = {
                COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID, COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE, COLUMN_NAME_ATTRIBUTES_KEY,
                COLUMN_NAME_ATTRIBUTES_VALUE, COLUMN_NAME_ATTRIBUTES_ACTION_TYPE};
    }

    /**
     * Campaign rows. getCampaign rebuilds a Campaign from identifier, type and content, then
     * copies the remaining columns onto it.
     */
    abstract static class CampaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaigns";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_HAS_TRIGGER = "has_trigger";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * Both date columns hold milliseconds, and each is wrapped in a Date when read.
         */
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * JSON text that getCampaign parses into a JSONObject; if the text fails to parse, that
         * mapper returns null.
         */
        public static final String COLUMN_NAME_CONTENT = "content";
        /**
         * viewed, triggered and canceled, like has_trigger, are integer flags where any value
         * above 0 means true.
         */
        public static final String COLUMN_NAME_VIEWED = "viewed";
        public static final String COLUMN_NAME_TRIGGERED = "triggered";
        public static final String COLUMN_NAME_CANCELED = "canceled";
        /**
         * Integer that getCampaign copies directly into the campaign's delay.
         */
        public static final String COLUMN_NAME_IN_APP_DELAY = "in_app_delay";

        public static final String[] ALL_COLUMNS = {
                _ID, COLUMN_NAME_IDENTIFIER, COLUMN_NAME_HAS_TRIGGER, COLUMN_NAME_NAME, COLUMN_NAME_START_DATE, COLUMN_NAME_END_DATE,
                COLUMN_NAME_TYPE, COLUMN_NAME_CONTENT, COLUMN_NAME_VIEWED, COLUMN_NAME_TRIGGERED, COLUMN_NAME_CANCELED,
                COLUMN_NAME_IN_APP_DELAY};
    }

    /**
     * Trigger configuration rows carrying a campaign_identifier; getTriggerConf copies only _ID,
     * boolean_logic and every_time.
     */
    abstract static class CampaignTriggerConfEntry implements BaseColumns {
        public static final String TABLE_NAME = "triggers_confs";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_EVERY_TIME = "every_time";
        /**
         * Text converted by BooleanLogic.fromString when read; the same column name also appears
         * in the triggers and unless_event tables.
         */
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_EVERY_TIME, COLUMN_NAME_BOOLEAN_LOGIC};
    }

    /**
     * ALL_COLUMNS includes app_launch_count and both identifiers; getTrigger copies _ID,
     * boolean_logic and app_launch_count.
     */
    abstract static class CampaignTriggerEntry implements BaseColumns {
        public static final String TABLE_NAME = "triggers";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";
        public static final String COLUMN_NAME_APP_LAUNCH_COUNT = "app_launch_count";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_BOOLEAN_LOGIC, COLUMN_NAME_APP_LAUNCH_COUNT};
    }

    /**
     * Unless-event rows carry both the trigger configuration and campaign identifiers, yet
     * getUnlessEvent copies only _ID and boolean_logic.
     */
    abstract static class CampaignTriggerConfUnlessEventEntry implements BaseColumns {
        public static final String TABLE_NAME = "unless_event";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_BOOLEAN_LOGIC};
    }

    /**
     * Event configuration rows: threshold and count are read as ints, and operator is read as text
     * and passed to Operator.fromString.
     */
    abstract static class CampaignEventConfEntry implements BaseColumns {
        public static final String TABLE_NAME = "event_conf";
        public static final String COLUMN_NAME_TRIGGER_IDENTIFIER = "trigger_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_THRESHOLD = "threshold";
        public static final String COLUMN_NAME_COUNT = "count";
        public static final String COLUMN_NAME_OPERATOR = "operator";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_TRIGGER_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_IDENTIFIER, COLUMN_NAME_THRESHOLD, COLUMN_NAME_COUNT, COLUMN_NAME_OPERATOR};
    }

    /**
     * Event rows holding event_conf_identifier and campaign_identifier beside the event's own
     * name, type and details.
     */
    abstract static class CampaignEventEntry implements BaseColumns {
        public static final String TABLE_NAME = "events";
        public static final String COLUMN_NAME_EVENT_CONF_IDENTIFIER = "event_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * is_unless_event and unless_event_triggered are integer flags, true when the stored value
         * is above 0.
         */
        public static final String COLUMN_NAME_IS_UNLESS_EVENT = "is_unless_event";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * The detail text and its hash are both stored and read back as strings.
         */
        public static final String COLUMN_NAME_DETAIL_STRING = "detail_string";
        public static final String COLUMN_NAME_DETAIL_HASH = "detail_hash";
        public static final String COLUMN_NAME_UNLESS_EVENT_TRIGGERED = "unless_event_triggered";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_EVENT_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_NAME, COLUMN_NAME_IS_UNLESS_EVENT, COLUMN_NAME_TYPE, COLUMN_NAME_DETAIL_STRING, COLUMN_NAME_DETAIL_HASH, COLUMN_NAME_UNLESS_EVENT_TRIGGERED};
    }

    /**
     * Geofencing area rows. getGeofencingArea reads latitude and longitude with getFloat and
     * radius with getInt.
     */
    abstract static class CampaignGeofencingAreaEntry implements BaseColumns {
        public static final String TABLE_NAME = "geofencing_areas";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_AREA_ID = "area_id";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_RADIUS = "radius";

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_AREA_ID, COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE, COLUMN_NAME_RADIUS};
    }
}
