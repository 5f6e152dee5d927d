package de.tornevan.beto.backend.aid;

import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.aid.AidRequest;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.aid.AidRequestStatus;
import de.tornevan.beto.model.aid.NewAidRequest;
import de.tornevan.beto.model.user.User;

import java.util.List;

/**
 * Server calls for aid requests made in the name of a user. The first three methods declare
 * ServerConnectionException and return what the server sends back. deleteAidRequest declares no
 * exception and returns nothing, so a caller cannot learn from it whether the delete succeeded.
 */
public interface AidService {

    /**
     * Creates an aid request with the given data in the name of the given user at the server.
     * @param aidRequestData aid request data to create resource with
     * @param user user who requests
     * @return sent aid request info
     * @throws ServerConnectionException in case of connection trouble
     */
    AidRequestInfo createAidRequest(NewAidRequest aidRequestData, User user) throws ServerConnectionException;

    /**
     * Answers an aid request by making an aid offer for the given user.
     * @param aidRequestId id of aid request to create aid offer
     * @param status status to use for offer
     * @param user user who offers aid
     * @return created aid request info
     * @throws ServerConnectionException in case of connection trouble
     */
    AidRequestInfo answerAidRequest(int aidRequestId, AidRequestStatus status, User user) throws ServerConnectionException;

    /**
     * Fetches from the server all aid requests, which are not made for the requester and within a given range.
     * @param longitude longitude of reference location
     * @param latitude latitude of reference location
     * @param distanceInKm range in kilometers (in the metric system)
     * @param requester user who requests
     * @return all aid requests near the given location etc.
     */
    List<AidRequest> getNearAidRequests(double longitude, double latitude, double distanceInKm, User requester) throws ServerConnectionException;

    /**
     * Deletes an aid request at the server side by making a DELETE call.
     * @param aidRequestId id of aid request to delete
     * @param user user who deletes
     */
    void deleteAidRequest(int aidRequestId, User user);
}
