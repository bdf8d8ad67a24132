package com.dorbevex.android.internal.object;

/**
 * <p/>
 * This object represents an attribute
 */
public class Attribute {

    private String customerId;
    private String customerIdType;
    private String attributeKey;
    private Object attributeValue;
    /**
     * Starts as NONE, but setActionType can make it null when given a string that matches no
     * Action.
     */
    private Action actionType = Action.NONE;

    public Attribute() {
    }

    public Attribute(String customerId, String customerIdType) {
        this.customerId = customerId;
        this.customerIdType = customerIdType;
    }

    /**
     * Get customerID.
     *
     * @return UserId or deviceId (UUID) that identifies the user of the device.
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Sets customerId.
     *
     * @param customerId UserId or deviceId (UUID) that identifies the user of the device.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Get customerID type : "user_id" or "device_id".
     *
     * @return Returns "user_id" if the customerId is a userId defined by the SDK interface,
     * "device_id" if it
     * is a device UUID.
     */
    public String getCustomerIdType() {
        return customerIdType;
    }

    /**
     * Sets customerId type.
     *
     * @param customerIdType "user_id" or "device_id"
     */
    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    /**
     * Get the attribute key (ex.: "FirstName")
     *
     * @return The string that defines the key of an attribute.
     */
    public String getAttributeKey() {
        return attributeKey;
    }

    /**
     * Sets the attribute key
     *
     * @param attributeKey The string that defines the key of an attribute. (ex.: "FirstName")
     */
    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    /**
     * Get the attribute value.
     *
     * @return The object that defines the value of an attribute.
     *         Should be String, Integer, Double, Boolean or Date
     */
    public Object getAttributeValue() {
        return attributeValue;
    }

    /**
     * Sets the attribute value
     *
     * @param attributeValue The object that defines the value of an attribute.
     */
    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * Get the attribute action (ex.: "ADD")
     *
     * @return The Action String that defines the type of an attribute.
     *         Can be one of "ADD", "REMOVE", "DEL", "null", "none"
     */
    public String getActionType() {
        // A null action comes from an unrecognised string given to setActionType, and is reported
        // as "none".
        if (actionType == null) {
            return Action.NONE.action;
        }
        return actionType.action;
    }

    /**
     * Sets the action type
     *
     * @param actionType The action type that defines the type of an attribute. (ex.: "ADD")
     */
    public void setActionType(String actionType) {
        // A null or empty string gives NONE. A string matching no Action, ignoring case, leaves
        // the field null.
        this.actionType = Action.fromString(actionType);
    }

    /**
     * Indicates whether this Attribute has a type
     *
     * @return true if the attribute has a type, false otherwise
     */
    public boolean hasActionType() {
        // Both null and NONE count as having no action type.
        return actionType != null && actionType != Action.NONE;
    }

    /**
     * Actions of the attributes
     */
    enum Action {
        SET_ADD("ADD"),
        SET_REMOVE("REMOVE"),
        SET_EMPTY("DEL"),
        /**
         * The action text is the four-letter string "null", not a null reference. Because matching
         * ignores case, "NULL" also maps here.
         */
        DELETE("null"),
        NONE("none");

        /**
         * String of the action
         */
        String action;

        /**
         * @param action : String of the action
         */
        Action(String action) {
            this.action = action;
        }

        /**
         * @param action : String of the action : "ADD" / "REMOVE" / "DEL"
         * @return Action for the given string
         */
        static Action fromString(String action) {
            // Handling null and empty first means equalsIgnoreCase below never sees a null
            // argument.
            if (action == null || action.length() == 0) {
                return NONE;
            }
            for (Action candidate : Action.values()) {
                // Matching ignores case, so "add" and "ADD" both give SET_ADD.
                if (action.equalsIgnoreCase(candidate.action)) {
                    return candidate;
                }
            }
            // Unlike an empty input, an unknown string yields null rather than NONE.
            return null;
        }

        /**
         * @return the string actin
         */
        public String getAction() {
            return action;
        }
    }

}
