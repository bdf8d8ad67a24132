/*
 * Used as a fold: start from getNeutral, then pass each condition through process. An empty fold
 * gives true for AND and false for OR.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * The logic that joins the conditions of a trigger conf, a trigger or an unless event.
 */
public enum BooleanLogic {
    AND, OR;

    /**
     * @return The value a fold with this logic starts from: true for AND, false for OR.
     */
    public boolean getNeutral() {
        return this == AND;
    }

    /**
     * @return The accumulator joined with the value.
     */
    public boolean process(boolean accumulator, boolean value) {
        // Example with AND over true, false: true && true gives true, then true && false gives
        // false.
        return this == AND ? accumulator && value : accumulator || value;
    }

    /**
     * @return The logic named by the text, ignoring case, or null when it names none.
     */
    public static BooleanLogic fromString(String text) {
        // An absent key read with optString gives an empty string, which matches neither constant,
        // so the result is null and callers choose their own default.
        for (BooleanLogic booleanLogic : values()) {
            if (booleanLogic.name().equalsIgnoreCase(text)) {
                return booleanLogic;
            }
        }
        return null;
    }
}
