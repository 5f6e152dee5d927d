/*
 * Implements the aid request calls against the REST backend. Each method builds a URI under
 * /db/rest/aid and hands it, with a body, to a RestRequestTask that uses the injected
 * ConnectivityRetryManager. Every method except deleteAidRequest then waits for the task with
 * get(). A failure reported inside the task result becomes a ServerConnectionException with
 * NO_SERVER_CONNECTION, and an interrupted or failed wait becomes UNKNOWN_ERROR. Only the nearby
 * query returns raw JSON, which the Gson field turns into a list.
 */
package de.tornevan.beto.backend.aid;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.tornevan.beto.backend.AbstractService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestTask;
import de.tornevan.beto.backend.rest.RestRequestType;
import de.tornevan.beto.backend.rest.RestTaskResult;
import de.tornevan.beto.exception.ErrorCode;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.aid.AidRequest;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.aid.AidRequestStatus;
import de.tornevan.beto.model.aid.NewAidRequest;
import de.tornevan.beto.model.user.User;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AidServiceImpl extends AbstractService implements AidService {

    /**
     * Passed to every task this class creates; the constructor does not check it for null.
     */
    @NonNull
    private ConnectivityRetryManager retryManager;
    /**
     * Used only by getNearAidRequests to parse the raw JSON array.
     */
    private Gson gson = new Gson();

    public AidServiceImpl(@NonNull ConnectivityRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public AidRequestInfo createAidRequest(NewAidRequest aidRequestData, User user) throws ServerConnectionException {
        try {
            RestRequestTask<AidRequestInfo> createAidRequestTask = new RestRequestTask<>(RestRequestType.POST, getCreateAidRequestPath(user.getAuthKey()), false, retryManager, AidRequestInfo.class);
            // execute starts the task with the request data as the body, and get() waits for its
            // result, so this call returns only after the task has finished.
            RestTaskResult<AidRequestInfo> aidRequestResult = createAidRequestTask.execute(aidRequestData).get();

            // A failure inside the task comes back in the result rather than being thrown, so it
            // is checked and rethrown here.
            if (aidRequestResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, aidRequestResult.getException());
            }

            return aidRequestResult.getResult();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @NonNull
    private String getCreateAidRequestPath(String authKey) {
        // For authKey k1 this yields .../db/rest/aid?key=k1, with the key query-encoded by the
        // builder.
        return getUriBuilder()
                .appendPath("aid")
                .appendQueryParameter("key", authKey)
                .toString();
    }

    /**
     * Shared by answer and delete: for request 7, user 3 and key k1 the URI ends
     * /db/rest/aid/7?key=k1&userId=3.
     */
    private String getAidRequestPath(int aidRequestId, int userId, String authKey) {
        return getUriBuilder()
                .appendPath("aid")
                .appendPath(aidRequestId + "")
                .appendQueryParameter("key", authKey)
                .appendQueryParameter("userId", userId + "")
                .toString();
    }

    @Override
    public AidRequestInfo answerAidRequest(int aidRequestId, AidRequestStatus status, User user) throws ServerConnectionException {
        try {
            RestRequestTask<AidRequestInfo> answerAidRequestTask = new RestRequestTask<>(RestRequestType.PUT, getAidRequestPath(aidRequestId, user.getId(), user.getAuthKey()), true, retryManager, AidRequestInfo.class);
            // The status object is the PUT body; the user id and key are sent only in the query.
            RestTaskResult<AidRequestInfo> aidRequestInfoResult = answerAidRequestTask.execute(status).get();

            if (aidRequestInfoResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, aidRequestInfoResult.getException());
            }

            return aidRequestInfoResult.getResult();

        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @Override
    public List<AidRequest> getNearAidRequests(double longitude, double latitude, double distanceInKm, User requester) throws ServerConnectionException {
        try {
            // The task is typed String and given a null result class; its raw body is parsed
            // below.
            RestRequestTask<String> getNearAidRequestsTask = new RestRequestTask<>(RestRequestType.GET, getNearAidRequestsPath(longitude, latitude, distanceInKm, requester), false, retryManager, null);
            RestTaskResult<String> getNearAidRequestsResult = getNearAidRequestsTask.execute().get();

            if (getNearAidRequestsResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, getNearAidRequestsResult.getException());
            }

            // The anonymous TypeToken keeps the List<AidRequest> element type for Gson; a body of
            // [] gives an empty list.
            return gson.fromJson(getNearAidRequestsResult.getResult(), new TypeToken<List<AidRequest>>(){}.getType());
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @Override
    public void deleteAidRequest(int aidRequestId, User user) {
        // TODO: add callback
        String deleteAidRequestPath = getAidRequestPath(aidRequestId, user.getId(), user.getAuthKey());
        // There is no get() here: the delete runs without waiting, and neither a result nor a
        // failure reaches the caller.
        RestRequestTask<Void> deleteAidRequestTask = new RestRequestTask<>(RestRequestType.DELETE, deleteAidRequestPath, true, retryManager, Void.class);
        deleteAidRequestTask.execute(true);
    }

    private String getNearAidRequestsPath(double longitude, double latitude, double distanceInKm, User requester) {
        // For latitude 52.5, longitude 13.4, distance 10.0 and user 3 this gives
        // .../aid?latitude=52.5&longitude=13.4&distance=10.0&userId=3&key=..., in that order.
        return getUriBuilder()
                .appendPath("aid")
                .appendQueryParameter("latitude", "" + latitude)
                .appendQueryParameter("longitude", "" + longitude)
                .appendQueryParameter("distance", "" + distanceInKm)
                .appendQueryParameter("userId", "" + requester.getId())
                .appendQueryParameter("key", requester.getAuthKey())
                .toString();
    }
}
