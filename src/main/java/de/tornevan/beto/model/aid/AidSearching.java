/*
 * Records one offer of a request to a volunteer: the request id, the volunteer id, when it was
 * sent and its PENDING, ACCEPTED or DECLINED status.
 */
package de.tornevan.beto.model.aid;

import java.io.Serializable;
import java.util.Date;

public class AidSearching implements Serializable {
    private int volunteerId;
    private int requestId;
    private Date sendTime;
    private AidRequestStatus aidRequestStatus;

    public AidSearching() {
    }

    /**
     * Takes the request id first, unlike the field order; sendTime and status stay null until
     * their setters run.
     */
    public AidSearching(int requestId, int volunteerId) {
        this.requestId = requestId;
        this.volunteerId = volunteerId;
    }

    public int getVolunteerId() {
        return volunteerId;
    }

    public void setVolunteerId(int volunteerId) {
        this.volunteerId = volunteerId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public AidRequestStatus getAidRequestStatus() {
        return aidRequestStatus;
    }

    public void setAidRequestStatus(AidRequestStatus aidRequestStatus) {
        this.aidRequestStatus = aidRequestStatus;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
