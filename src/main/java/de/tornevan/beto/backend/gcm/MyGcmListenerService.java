/*
 * Receives Firebase data messages and forwards those addressed to the stored user to
 * MessageHandler. The payload map supplies the JSON body, the message kind, parsed by Gson into
 * MessageType, and the receiver id.
 */
package de.tornevan.beto.backend.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tornevan.beto.backend.store.StorageHelper;

public class MyGcmListenerService extends FirebaseMessagingService {

    private Gson gson;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";


    public MyGcmListenerService() {
        gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String dataJson = remoteMessage.getData().get("dataJson");
        MessageType messageType = gson.fromJson(remoteMessage.getData().get("messageType"), MessageType.class);
        int receiverId;
        try {
            // A missing or non-numeric receiverId throws NumberFormatException, and the message is
            // dropped.
            receiverId = Integer.parseInt(remoteMessage.getData().get("receiverId"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // Messages whose receiver id differs from the stored user's id are silently ignored.
        if (StorageHelper.getUser(this).getId() == receiverId) {
            try {
                MessageHandler.doActionDependingOnType(dataJson, messageType, getApplicationContext());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
