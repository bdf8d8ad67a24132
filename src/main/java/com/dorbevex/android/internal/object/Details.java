package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.Ln;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows to store details for any log.
 * Can be a simple {@link String} or a Json String or a {@link Map} of objects for
 * easier usage.
 * A {@link Map} of details must contain only values with simple type ({@link Integer}, {@link Float},
 * {@link Double}, {@link String}, {@link Date} and {@link Boolean}).
 */
public class Details {

    public static final String  TAG          = Details.class.getName();

    public static final String TYPE = "TYPE";
    public static final String DETAILS = "DETAILS";

    public static final String TYPE_JSON = "JSON";
    public static final String TYPE_STRING = "STRING";

    /**
     * Only one form is used. When jsonData is set it takes precedence over data in storage and
     * requests.
     */
    private String data;

    private JSONObject jsonData;

    /**
     * Create empty details.
     */
    public Details() {
    }

    /**
     * Construct details form a map of details, only simple object types are allowed.
     * If a sopisticated object is contained,  constructor will log
     * an error and the details will be dropped.
     * @param details map of details.
     */
    public Details(Map<String, ?> details) {
        if(details != null) {
            Iterator<?> values = details.values().iterator();
            while (values.hasNext()) {
                Object object = values.next();
                // Null values are accepted. Any other type aborts construction, leaving both
                // fields null, so the details are empty.
                if (object != null && !(object instanceof String || object instanceof Integer || object instanceof Date
                        || object instanceof Boolean || object instanceof Float || object instanceof Double)) {
                    Ln.e(TAG, "Invalid value in details map, only simples types allowed : " + object + "\n This detail will not be logged.");
                    return;
                }
            }
            this.jsonData = new JSONObject(details);
        }
    }

    /**
     * Create details from a {@link String}.
     * @param details details as a {@link String}
     */
    public Details(String details){
        data = details;
    }

    /**
     * Create details from a {@link JSONObject}.
     *
     * @param details JSON details as a {@link JSONObject}
     */
    public Details(JSONObject details){
        jsonData = details;
    }

    /**
     * Create details from a single {@link String} key and any other type.
     *
     * @param key key of the details
     * @param data value, should be a valid json object for best results.
     */
    public Details(String key, Object data) {
        // If put throws, jsonData stays an empty JSON object and the value is dropped.
        this.jsonData = new JSONObject();
        try {
            this.jsonData.put(key, data);
        } catch (JSONException e) {
            Ln.e(TAG, "error trying to create details for "+key+":"+data+"\n will drop this detail");
        }
    }

    /**
     * Create an instance of the details from a previously printed Details object
     *
     * @param faJsonString any String of the form {"TYPE":"JSON","DETAILS":{}} / {"TYPE":"STRING","DETAILS":"a string"}
     *                    or an empty string
     * @return a valid {@link Details} with a null data if no data is found or
     * a String inside data if content is an {@link String} or a {@link JSONObject} (else)
     */
    public static Details buildFromFAJSON(String faJsonString) {
        // Null or "" gives details with no data.
        if (null == faJsonString || "".equals(faJsonString)) return new Details();
        try {
            JSONObject reconstitution = new JSONObject(faJsonString);
            // getString throws when TYPE is missing. The catch below turns that into empty
            // details.
            String type = reconstitution.getString(TYPE);
            if(TYPE_JSON.equals(type)){
                // optJSONObject returns null when DETAILS is absent or not an object, which leaves
                // the details empty.
                return new Details(reconstitution.optJSONObject(DETAILS));
            } else if(TYPE_STRING.equals(type)) {
                return new Details(reconstitution.optString(DETAILS));
            } else {
                Ln.e(TAG, "Unable to deserialize JSON details, unknown type : " + faJsonString);
            }
        } catch (JSONException e) {
            Ln.e(TAG, "Unable to deserialize JSON details, error during parsing : " + faJsonString, e);
        }
        return new Details();
    }

    /**
     * Return the length in UTF-8 bytes of the data sent in requests.
     * @return the byte length, or -1 if there is no data.
     */
    public int getRawDataLength(){
        // For example "é" counts as 2 bytes, not 1 character.
        if(forRequest() == null) return -1;
        try {
            return forRequest().toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
           // Every Java platform supports UTF-8, so this branch is not expected to run.
           throw new RuntimeException(e);
        }
    }

    /**
     * Return raw object used for database storage.
     * @return raw data String, that can be transformed to Map using {@link Details#buildFromFAJSON(String)}.
     */
    public String forStorage(){
        JSONObject jsonObject = new JSONObject();
        try {
            if(jsonData != null){
                jsonObject.put(TYPE, TYPE_JSON);
                jsonObject.put(DETAILS, jsonData);
            } else {
                jsonObject.put(TYPE, TYPE_STRING);
                // org.json drops a key whose value is null. A null string is stored as
                // {"TYPE":"STRING"} and read back as "".
                jsonObject.put(DETAILS, data);
            }
        } catch (JSONException e) {
            Ln.e(TAG, "error during detail serialization for will drop this detail : " + jsonData +" or "+ data );
        }

        return jsonObject.toString();
    }

    /**
     * Return raw data object for network layer.
     * @return and object that will be passed to Json Serializing.
     * Can be either a String or a JSONObject than can be added to server sent JSON.
     */
    public Object forRequest() {
        if(jsonData != null) {
            return jsonData;
        }

        return data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return forStorage();
    }
}
