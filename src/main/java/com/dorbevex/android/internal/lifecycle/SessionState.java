/*
 * Plain mutable holder with no checks. A new instance has no session (-1), a null user id and is
 * in the background until setForeground(true).
 */
package com.dorbevex.android.internal.lifecycle;

/**
 * The current session as LogManager sees it: its local id (-1 when none is open), the user id and
 * whether the app is in the foreground.
 */
public class SessionState {

    private long sessionLocalId = -1;
    private String userId;
    private boolean foreground;

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public void setSessionLocalId(long sessionLocalId) {
        this.sessionLocalId = sessionLocalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
