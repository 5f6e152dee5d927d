package de.tornevan.beto.model.aid;

/**
 * The status of an aid request.
 */
public enum AidRequestStatus {
    /**
     * PENDING, ACCEPTED or DECLINED.
     */
    PENDING, ACCEPTED, DECLINED
}
