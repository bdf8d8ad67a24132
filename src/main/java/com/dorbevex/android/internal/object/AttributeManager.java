package com.dorbevex.android.internal.object;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Set;

/**
 * This class manages attributes
 */
public class AttributeManager {

    /**
     * Define the gender of the user.
     * Can be Male, Female or Other
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female"),
        OTHER("other");

        private String gender;

        /**
         * @param gender String of the gender (male, female, other)
         */
        Gender(String gender) {
            this.gender = gender;
        }
    }

    private static final String USER_FIRST_NAME = "first_name";
    private static final String USER_LAST_NAME = "last_name";

    private static final String USER_EMAIL = "email";
    private static final String USER_DATE_OF_BIRTH = "date_of_birth";
    private static final String USER_GENDER = "gender";

    // Location
    private static final String USER_COUNTRY = "country";
    private static final String USER_CITY = "city";
    private static final String USER_REGION = "region";

    // Media
    private static final String USER_PROFILE_PICTURE_URL = "profile_picture_url";

    // User ID type
    private static final String CUSTOMER_ID_TYPE_DEVICE = "device_id";
    private static final String CUSTOMER_ID_TYPE_USER = "user_id";

    // SOR String
    private static final String SOR_SDK_ANDROID = "SOR-SDK_android_";

    private static final String TAG = "FollowApp";
    private Database database;

    /**
     * Instance shared through init. The constructor stays public, so other instances can still be
     * created directly.
     */
    private static AttributeManager attributeManager;
    private String sor;
    private String customerId;
    /**
     * User type is the default. The constructor switches to the device type when no user id has
     * been saved.
     */
    private String customerIdType = CUSTOMER_ID_TYPE_USER;

    /**
     * Instantiates a new Attribute manager.
     *
     * @param context the context
     */
    public AttributeManager(Context context) {
        database = new Database(context);
        // For package "com.example.app" this gives "SOR-SDK_android_com.example.app".
        sor = SOR_SDK_ANDROID + context.getPackageName();
        customerId = Configuration.getUserId();
        // With no saved user id, the device id is used and the type becomes "device_id".
        if (customerId == null) {
            customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            customerId = Configuration.getDeviceId();
        }
    }

    /**
     * @param context The application context
     * @return the attribute manager
     */
    public static synchronized AttributeManager init(Context context) {
        if (attributeManager == null) {
            // Only the application context is kept, so this long-lived instance does not hold on
            // to an Activity.
            attributeManager = new AttributeManager(context.getApplicationContext());
        }
        return attributeManager;
    }

    /**
     * Get the sor key
     *
     * @return The sor key
     */
    public String getSor() {
        return sor;
    }

    /**
     * Set the user Id
     *
     * @param userId Your internal user ID for the user of the app.
     */
    public void setUserId(String userId) {
        // Attributes built after this call carry the new id with type "user_id". putAttribute
        // reads both fields at save time.
        customerId = userId;
        customerIdType = CUSTOMER_ID_TYPE_USER;
        Configuration.saveUserId(customerId);
    }

    // Default attributes helpers
    /**
     * Set the user’s last name.
     *
     * @param lastName User’s last name
     */
    public void setLastname(String lastName) {
        setString(USER_LAST_NAME, lastName);
    }

    /**
     * Set the user’s first name.
     *
     * @param firstName The user’s first name.
     */
    public void setFirstname(String firstName) {
        setString(USER_FIRST_NAME, firstName);
    }

    /**
     * Set the user’s email.
     *
     * @param email User’s email
     */
    public void setEmail(String email) {
        setString(USER_EMAIL, email);
    }

    /**
     * Set the city where the user lives
     *
     * @param city User’s city
     */
    public void setCity(String city) {
        setString(USER_CITY, city);
    }

    /**
     * Set a custom attribute representing the user’s date of birth
     *
     * @param date User’s date of birth
     */
    public void setBirthDate(Date date) {
        setDate(USER_DATE_OF_BIRTH, date);
    }

    /**
     * Use a custom attribute to store the URL of the user’s profile picture
     *
     * @param profilePictureUrl URL of the user’s profile picture
     */
    public void setProfilePictureUrl(String profilePictureUrl) {
        setString(USER_PROFILE_PICTURE_URL, profilePictureUrl);
    }

    /**
     * Set the user’s gender.
     *
     * @param gender User’s gender (Can be Male, Female or Other)
     */
    public void setGender(Gender gender) {
        // A null gender throws NullPointerException here.
        setString(USER_GENDER, gender.gender);
    }

    /**
     * Set the user’s country.
     *
     * @param country User’s country
     */
    public void setCountry(String country) {
        setString(USER_COUNTRY, country);
    }

    /**
     * Set the user’s region.
     *
     * @param region User’s region
     */
    public void setRegion(String region) {
        setString(USER_REGION, region);
    }

    /**
     * Remove a value in an attribute array.
     * Call this method to delete a value of an attribute represented by a set.
     *
     * @param key   Key of the attribute to modify
     * @param value String of the value to remove from the set
     */
    public void remove(String key, String value) {
        // The check methods only log. Null or blank values still reach the database.
        checkConsistentValue(value);
        removeObject(key, value);
    }

    /**
     * Remove multiple value in an attribute array.
     * Call this method to delete a value of an attribute represented by a set.
     *
     * @param key    Key of the attribute to modify
     * @param values Set of Strings to remove from the attribute set
     */
    public void remove(String key, Set<String> values) {
        // A null or empty set is logged and ignored. Otherwise each element goes through the
        // single-value remove, including its value check.
        if (values == null || values.size() == 0) {
            Ln.d(TAG, "Cannot remove empty set");
            return;
        }
        for (String v : values) {
            remove(key, v);
        }
    }

    /**
     * Add a value in an attribute set.
     * Call this method to add values within an attribute represented by a set.
     * This method promotes your current attribute to a set and add the value.
     *
     * @param key   Key of the attribute to modify. If the key doesn't exist, this method
     *              creates a new attribute set.
     * @param value String to add in the set.
     */
    public void add(String key, String value) {
        checkConsistentValue(value);
        addObject(key, value);
    }

    /**
     * Add multiple values in an attribute set
     * Call this method to add values within an attribute represented by a set.
     * This method promotes your current attribute to a set and add the values.
     *
     * @param key   Key of the attribute to modify. If the key doesn't exist, this method
     *              creates a new attribute set.
     * @param value Set of Strings to add in the set.
     */
    public void add(String key, Set<String> value) {
        // Each element is added separately, so one set produces one SET_ADD row per value.
        if (value != null && value.size() != 0) {
            for (String val : value) {
                add(key, val);
            }
            return;
        }
        Ln.d(TAG, "Empty set  cannot be added");
    }

    /**
     * Set an integer attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setInt(String key, int value) {
        setObject(key, value);
    }

    /**
     * Set a double attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setDouble(String key, double value) {
        setObject(key, value);
    }

    /**
     * Set a boolean attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setBoolean(String key, boolean value) {
        setObject(key, value);
    }

    /**
     * Set a string attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setString(String key, String value) {
        checkConsistentValue(value);
        setObject(key, value);
    }

    /**
     * Set a date attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setDate(String key, Date value) {
        setObject(key, DateUtils.convertDateToString(value));
    }

    /**
     * Set a date time attribute for the current user
     *
     * @param key   The key of the attribute
     * @param value A value of that attribute
     */
    public void setDateTime(String key, Date value) {
        setObject(key, DateUtils.convertDateTimeToString(value));
    }

    /**
     * Delete an attribute for a certain user
     *
     * @param key - Key of the attribute to delete
     */
    public void delete(String key) {
        checkConsistentKey(key);
        // Delete stores the string "null" as the value, with action NONE.
        putAttribute(key, Attribute.Action.DELETE.getAction(), Attribute.Action.NONE);
    }

    /**
     * Remove all entries from an set or list
     *
     * @param key - Key of the set or list to empty
     */
    public void empty(String key) {
        checkConsistentKey(key);
        // Empty stores a null value with action SET_EMPTY, whose text is "DEL".
        putAttribute(key, null, Attribute.Action.SET_EMPTY);
    }

    /**
     * Start the upload transaction.
     * Call this method after "pending" custom user attributes.
     * All pending custom attributes will be updated
     * at the same time with this transaction call.
     */
    public void validateAttributes(Context context) {
        // Setters only write to the local database. Nothing is uploaded until this is called.
        RequestService.executeUploadAttributesRequest(context);
    }

    private void setObject(String key, Object value) {
        checkConsistent(key, value);
        // Existing rows for the key are cleared, so a plain set replaces earlier pending changes
        // to that key. add, remove, delete and empty do not clear rows, so their entries build up.
        database.deleteAttribute(key);
        putAttribute(key, value, Attribute.Action.NONE);
    }

    private void addObject(String key, Object value) {
        checkConsistent(key, value);
        putAttribute(key, value, Attribute.Action.SET_ADD);
    }

    private void removeObject(String key, Object value) {
        checkConsistent(key, value);
        putAttribute(key, value, Attribute.Action.SET_REMOVE);
    }

    private void checkConsistent(String key, Object value) {
        // Only logs. It neither throws nor stops the caller, so invalid input is still saved.
        if (key == null || key.trim().length() == 0 || value == null) {
            Ln.d(TAG, "Key or value cannot be empty or null");
        }
    }

    private void checkConsistentValue(String value) {
        if (value == null || value.trim().length() == 0) {
            Ln.d(TAG, "Key cannot be empty or null");
        }

    }

    private void checkConsistentKey(String key) {
        if (key == null || key.trim().length() == 0) {
            Ln.d(TAG, "Key cannot be empty or null");
        }
    }

    private void putAttribute(String key, Object value, Attribute.Action action) {
        // Each row is stamped with the customer id and type current at the moment of saving.
        Attribute attribute = new Attribute(customerId, customerIdType);
        attribute.setAttributeKey(key);
        attribute.setAttributeValue(value);
        // The action goes to its text and back through fromString. Every Action text maps back to
        // the same constant.
        attribute.setActionType(action.getAction());
        database.save(attribute);
    }
}
