/*
 * Holds one log's fields for storage and sending. getRawDataLength gives its UTF-8 size, and
 * isEndSession tells an end-of-session system log apart from the others.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.logger.Name;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * One stored log of a session.
 */
public class Log {

    /**
     * Left at 0 until set from the database.
     */
    private long databaseId;
    private long sessionLocalId;
    private String name;
    private String userId;
    private Date date;
    private int type;
    private Details details;
    /**
     * False for a new log; only setSent changes it.
     */
    private boolean sent;

    public boolean isEndSession() {
        // The constant is the receiver of equals, so a log with a null name gives false, not an
        // exception.
        return Name.SYSTEM_END_SESSION.equals(name);
    }

    /**
     * The UTF-8 byte length of the name plus that of the details, if any.
     */
    public int getRawDataLength() {
        int length = 0;
        // A null name adds nothing. Example: name "abc" is 3 bytes, while "é" is 2 bytes in UTF-8.
        if (name != null) {
            try {
                length += name.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e);
            }
        }
        // Details of size 0 or less add nothing. Example: name "abc" with 10 bytes of details
        // gives 13.
        if (details != null && details.getRawDataLength() > 0) {
            length += details.getRawDataLength();
        }
        return length;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public void setSessionLocalId(long sessionLocalId) {
        this.sessionLocalId = sessionLocalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public String toString() {
        return "FALog{name='" + name + "', type=" + type + ", date=" + date + ", userId='" + userId
                + "', details=" + details + ", sent=" + sent + '}';
    }
}
