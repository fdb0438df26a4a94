package com.britevan.ehr.models;

/**
 * A call that reached this user through the socket, kept until MeetingActivity answers it.
 */
public class CallEvent {
    private final String callerId;
    private final String callerName;

    public CallEvent(String callerId, String callerName) {
        this.callerId = callerId;
        this.callerName = callerName;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getCallerName() {
        return callerName;
    }
}
