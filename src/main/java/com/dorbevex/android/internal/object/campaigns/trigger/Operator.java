/*
 * Maps the operator text in the JSON to a comparison of an event conf's count with its threshold.
 * Matching is exact and case-sensitive, and apply evaluates the chosen comparison.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * The comparison an event conf applies between its count and its threshold.
 */
public enum Operator {
    EQUAL("=="),
    NOT_EQUAL("!="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LESS("<"),
    LESS_OR_EQUAL("<=");

    private final String text;

    Operator(String text) {
        this.text = text;
    }

    /**
     * @return True if the comparison holds between the count and the threshold.
     */
    public boolean apply(int count, int threshold) {
        switch (this) {
            case EQUAL:
                return count == threshold;
            case NOT_EQUAL:
                return count != threshold;
            case GREATER:
                return count > threshold;
            case LESS:
                return count < threshold;
            case LESS_OR_EQUAL:
                return count <= threshold;
            // GREATER_OR_EQUAL has no case of its own and lands here. Example: count 3, threshold
            // 3 gives true for ">=", "<=" and "==", false for ">".
            default:
                return count >= threshold;
        }
    }

    /**
     * @return The text of the operator, as the backend sends it and the database stores it.
     */
    public String getText() {
        return text;
    }

    /**
     * @return The operator written as the text, or null when it names none.
     */
    public static Operator fromString(String text) {
        for (Operator operator : values()) {
            // equals against a null text is false, so null or an empty string returns null; a text
            // with spaces, such as " >=", also fails to match.
            if (operator.text.equals(text)) {
                return operator;
            }
        }
        return null;
    }
}
