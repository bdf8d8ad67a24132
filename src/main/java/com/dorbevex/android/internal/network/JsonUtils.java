package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonUtils
 * Class for JSON manipulation
 *
 */
public class JsonUtils {

	private static final String TAG = JsonUtils.class.getName();

	/**
	 * Create a JSONObject with a FALog object
	 *
	 * @param log
	 *            the FALog
	 * @return the JSONObject
	 */
	static JSONObject logToJSON(Log log) {
		// Errors are logged, not thrown, so a failed put returns the object filled up to that key.
		JSONObject result = new JSONObject();

		try {
			result.put(Constants.JSON_LOG_DATE,
					getDateAndTimezone(log.getDate()));
			result.put(Constants.JSON_LOG_TYPE, log.getType());
			result.put(Constants.JSON_LOG_USER_ID,
					log.getUserId());
			// The details key is left out entirely when there are no details.
			if (log.getDetails()!= null){
				result.put(Constants.JSON_LOG_DETAILS,
						log.getDetails().forRequest());
			}
			result.put(Constants.JSON_LOG_NAME, log.getName());
		} catch (JSONException e) {
			Ln.e(TAG, "Cannot create JSON of FALog", e);
		}

		return result;
	}

	/**
	 * Create a JSONObject with a FASession object
	 *
	 * @param session
	 *            the FASession
	 * @return the JSONObject
	 */
	static JSONObject sessionToJSON(Session session) {
		JSONObject result = new JSONObject();

		try {
			result.put(Constants.JSON_LOG_SESSION_ID,
					session.getSessionId());
			// Only logs not yet sent are included. An empty list gives "logs": [].
			result.put(Constants.JSON_LOG_LOGS,
					logsToJSON(session.getNotSentLogs()));
		} catch (JSONException e) {
			Ln.e(TAG, "Cannot create JSON of FASession", e);
		}

		return result;
	}

	/**
	 * Create a JSONArray with a list of FALog
	 *
	 * @param logs
	 *            the list of FALog
	 * @return the JSONArray
	 */
	static JSONArray logsToJSON(List<Log> logs) {
		JSONArray result = new JSONArray();

		// A null list throws NullPointerException. An empty list gives an empty array.
		for (Log l : logs) {
			result.put(logToJSON(l));
		}

		return result;
	}

	/**
	 * Create a JSONArray with a list of FASession
	 *
	 * @param sessions
	 *            the list of FASession
	 * @return the JSONArray
	 */
	static JSONArray sessionsToJSON(List<Session> sessions) {
		JSONArray result = new JSONArray();

		for (Session s : sessions) {
			result.put(sessionToJSON(s));
		}

		return result;
	}

	/**
	 * Builds one object per attribute. If a put fails, that attribute is dropped and the rest are
	 * still sent, so the array can be shorter than the list.
	 */
	static JSONArray toJson(List<Attribute> attributes) {
		JSONArray jsonArray = new JSONArray();
		for (Attribute attribute : attributes) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID, attribute.getCustomerId());
				jsonObject.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID_TYPE, attribute.getCustomerIdType());
				jsonObject.put(Constants.JSON_ATTRIBUTE_KEY, attribute.getAttributeKey());
				// A null value leaves the key out rather than sending JSON null.
				if (attribute.getAttributeValue() != null) {
					jsonObject.put(Constants.JSON_ATTRIBUTE_VALUE, attribute.getAttributeValue());
				}
				// action_type is sent only when the attribute has one.
				if (attribute.hasActionType()) {
					jsonObject.put(Constants.JSON_ATTRIBUTE_ACTION_TYPE, attribute.getActionType());
				}
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * Get a date with the server date and timezone
	 *
	 * @param date
	 *            the date to format
	 * @return the date
	 */
	static String getDateAndTimezone(Date date) {
		return DateUtils.DATE_FORMATTER.format(date);
	}

	/**
	 * Check if a key of a jsonObject is present, not null and not empty
	 *
	 * @param json json
	 * @param key key
	 * @return true if present
	 */
	public static boolean isValuePresentForKey(JSONObject json, String key){
		try {
			// An empty string counts as absent, and so does JSONObject.NULL through isNull.
			// Numbers and booleans count as present, because their toString is never empty.
			return(json.has(key) && !json.isNull(key) && json.get(key).toString().length()>0);
		} catch (JSONException e1) {
			return false;
		}
	}

	/**
	 * Extract a Date object from a JSONObject using a key supposing it is stored as an UNIX timestamp
	 * @param json json object
	 * @param key key
	 * @return date
	 * @throws JSONException Exception
	 */
	public static Date dateForKey(JSONObject json, String key) throws JSONException{
		// The stored value is in seconds, e.g. 1700000000 becomes 1700000000000 ms. A missing or
		// non-numeric key throws JSONException.
		long timestamp = json.getLong(key);
		return new Date(timestamp * 1000L);
	}
}
