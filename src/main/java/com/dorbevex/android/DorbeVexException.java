/*
 * The exception is unchecked, so SDK calls can throw it without declaring it; the factory builds
 * the not-initialized message.
 */
package com.dorbevex.android;

/**
 * Thrown when an SDK part is used before the SDK has been initialized.
 */
public class DorbeVexException extends RuntimeException {

    public DorbeVexException(String message) {
        super(message);
    }

    public static DorbeVexException newNotInitializedInstance() {
        return new DorbeVexException("DorbeVex is not initialized, call DorbeVex.init(context) first");
    }
}
