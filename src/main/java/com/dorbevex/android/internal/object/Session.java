package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds all logs of a single session.
 * Holds also information about the session
 */
public class Session {

    private static final String TAG = Session.class.getName();

    /**
     * -1 means no local id has been assigned.
     */
    private long localId = -1;
    private String sessionId;
    private Date startDate;
    private Date endDate;
    private boolean closed = false;

    private List<Log> logs;

    /**
     * Create a new localId for the session
     * @return the new id
     */
    public static long createLocalId() {
        // The id is the current epoch time in milliseconds. Two sessions created in the same
        // millisecond get equal ids.
        return System.currentTimeMillis();
    }

    /**
     * Get whether the session contains an end session log
     *
     * @return true the session has a end log
     */
    public boolean hasEndSessionLog() {
        // A null list logs an error and returns false. An empty list returns false silently.
        if (getLogs() != null) {
            for (Log log : getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            Ln.e(TAG, "called hasEndSession on an empty or null session : ");
        }
        return false;
    }

    /**
     * This method iterate over session logs in order to fill session's end date
     * If a logs contains "end session" the end date is filled with the log's date.
     * Else session end date is the last log date.
     */
    public void updateEndDate() {
        if (getStartDate() == null) {
            Ln.e(TAG, "start date is null. SessionID : " + getLocalId());
            return;
        }
        // Starting from the start date means a session with no dated logs ends at its start.
        long lastLogDate = getStartDate().getTime();
        if(logs != null && !logs.isEmpty()) {
            for (Log log : logs) {
                // Logs without a date are skipped and never end the session.
                if(log.getDate() == null) {
                    Ln.e(TAG, "log without date with id : " + log.getDatabaseId());
                    continue;
                }
                // The first end-session log wins and later logs are ignored. Start 10:00 with logs
                // at 10:05 (end) and 10:07 gives 10:05. Without the end log it gives 10:07.
                if (log.isEndSession()) {
                    this.setEndDate(log.getDate());
                    return;
                }
                // This takes the last dated log in list order, not the latest date, so logs are
                // expected in time order.
                lastLogDate = log.getDate().getTime();
            }
        } else {
            Ln.e(TAG,"empty session found with id : "+getLocalId());
        }

        this.setEndDate(new Date(lastLogDate));
    }

    /**
     * Get session's logs that have not been sent yet
     * @return list of not sent logs
     */
    public List<Log> getNotSentLogs() {
        List<Log> notSentLogs = new ArrayList<Log>();
        // Never returns null. A session without logs gives an empty list.
        if (logs == null) return notSentLogs;
        for (Log log : logs) {
            if (!log.isSent()) {
                notSentLogs.add(log);
            }
        }
        return notSentLogs;
    }

    /**
     * Get the local ID of the session
     * @return the local ID
     */
    public long getLocalId() {
        return localId;
    }

    /**
     * Set the local ID of the session
     * @param localId the local ID
     */
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    /**
     * Whether the session is closed
     * @return true if the session is closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Set whether the session is closed
     * @param closed boolean
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Get the session ID on the API
     * @return the session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Set the session ID on the API
     * @param sessionId the session iD
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Get the start date of the session
     * @return the start date of the session
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Set the start date of the session
     * @param startDate the start date of the session
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Get the end date of the session
     * @return the end date of the session
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Set the end date of the session
     * @param endDate the end date of the session
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Get the list of logs of this session
     * @return the list of logs
     */
    public List<Log> getLogs() {
        return logs;
    }

    /**
     * Set the logs of this session
     * @param logs the logs
     */
    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    /**
     * Get the string representation of the session
     * @return the String
     */
    @Override
    public String toString() {
        return "FASession{"
                + "databaseId=" + localId
                + ", sessionId='" + sessionId + '\''
                + ", startDate=" + startDate
                + ", closed=" + closed
                + ", logs=" + logs
                + '}';
    }
}
