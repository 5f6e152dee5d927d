/*
 * Posts Android notifications for incoming chat messages, accepted aid requests and failed sends,
 * and each one opens a chat screen when tapped. Every notification goes through
 * showPushNotification, which takes its id from the shared countingId counter and records it in
 * notificationIds. Chat messages are also tracked in chatNotifications with a one-line preview.
 * Once two or more are tracked, showSummaryNotification cancels them all and posts a single
 * inbox-style summary in their place. resetGroupNotification clears that tracking, so the next
 * message starts a new group.
 */
package de.tornevan.beto.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationHelper {
    /**
     * Each preview line in the summary is cut to this many characters by shorten.
     */
    public static final int MAX_LINE_MESSAGE_LENGTH = 40;
    /**
     * Shared id source for every notification, read with post-decrement so ids run -1, -2, -3 and
     * so on; because they stay negative, 0 remains free to mean no summary in
     * groupChatNotification.
     */
    private static int countingId = -1;
    /**
     * Chat-message notifications not yet folded into a summary, each mapped to its preview line of
     * contact name, colon and shortened text.
     */
    private static Map<Notification, String> chatNotifications = new ConcurrentHashMap<>();
    /**
     * Id each notification was posted under, so showSummaryNotification can cancel it later; this
     * is filled for every kind of notification, not only chat messages.
     */
    private static Map<Notification, Integer> notificationIds = new ConcurrentHashMap<>();
    /**
     * Id of the posted summary, or 0 when none has been posted since start or since
     * resetGroupNotification.
     */
    private static int groupChatNotification = 0;

    /**
     * Tapping opens ChatActivity with FLAG_ACTIVITY_CLEAR_TOP and the chat id and event flag as
     * extras. The message content must not be null, because shorten calls length on it.
     */
    public static void showNewChatMessagePushNotification(Context context, ChatMessage chatMessage, Chat chat) {
        String title = chat.getChatHistory().getContactName();
        String message = chatMessage.getContent();
        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getId());
        intent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, chat.isEventChat());
        Notification notification = showPushNotification(context, title, message, intent, getChatMessageRingtoneUri(context), countingId--);
        // For a contact named X and a 50-character text, the stored line is X: followed by the
        // first 40 characters.
        chatNotifications.put(notification, title + ": " + shorten(message));
        if (chatNotifications.size() > 1) {
            // we have several notifications, so inform the user in one group notification
            showSummaryNotification(context);
        }
    }

    /**
     * Keeps the first MAX_LINE_MESSAGE_LENGTH characters and adds no ellipsis; a text of 40 or
     * fewer characters comes back unchanged.
     */
    private static String shorten(String message) {
        return message.length() > MAX_LINE_MESSAGE_LENGTH ? message.substring(0, MAX_LINE_MESSAGE_LENGTH ) : message;
    }

    /**
     * Replaces all tracked chat notifications with one summary. For example, with three tracked
     * messages the title is formatted with 3 and the inbox shows three preview lines. Any older
     * summary is cancelled, and a fresh one is posted under a new id.
     */
    private static void showSummaryNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel all currently existing notifications
        for (Notification notif : chatNotifications.keySet()) {
            notificationManager.cancel(notificationIds.get(notif));
        }
        // Skipped while no summary exists, since 0 marks that state.
        if (groupChatNotification != 0) {
            notificationManager.cancel(groupChatNotification);
        }
        // create new group notification
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setBigContentTitle(context.getString(R.string.notification_group_chat, chatNotifications.size()));

        // Lines are added in the map's iteration order, which need not match the order in which
        // the messages arrived.
        for (Notification notif : chatNotifications.keySet()) {
            style = style.addLine(chatNotifications.get(notif));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_GROUP_NOTIFICATION, true);
        // Request code 0 is never a single notification's id; with FLAG_ONE_SHOT the intent can be
        // fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.beto_icon);

        // The summary is built without a sound, and auto-cancel removes it once tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.notification_group_chat, chatNotifications.size()))
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(style)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setContentIntent(pendingIntent).build();
        // Drawn from the same counter as the individual notifications, so it does not collide with
        // their ids.
        groupChatNotification = countingId--;
        notificationManager.notify(groupChatNotification, notification);
    }

    /**
     * Only forgets the summary id and the tracked notifications; nothing on screen is cancelled,
     * and countingId keeps counting down.
     */
    public static void resetGroupNotification() {
        groupChatNotification = 0;
        chatNotifications = new HashMap<>();
        notificationIds = new HashMap<>();
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id of the chat
     * ring tone.
     */
    private static Uri getChatMessageRingtoneUri(Context context) {
        return Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.beto_ring);
    }

    /**
     * Puts the request id in as the chat id. This notification is not added to chatNotifications,
     * so it never joins the summary.
     */
    public static void showRequestAcceptedNotification(Context context, AidRequestInfo aidRequestInfo) {
        String title = context.getString(R.string.notification_request_accepted_title);
        String message = context.getString(R.string.notification_request_accepted_message,
                aidRequestInfo.getVolunteerName());

        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChatActivity.EXTRA_CHAT_ID, aidRequestInfo.getRequestId());
        intent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, false);
        showPushNotification(context, title, message, intent, getChatMessageRingtoneUri(context), countingId--);
    }
    /**
     * Tells the user that a message to contactName could not be sent, and tapping reopens that
     * chat. Like the accepted-request notification, it stays outside the summary.
     */
    public static void showChatMessageFailed(Context context, String contactName, int chatId, boolean isEventChat) {
        String title = context.getString(R.string.notification_send_failed_title);
        String message = context.getString(R.string.notification_send_failed_message, contactName);

        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chatId);
        intent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, isEventChat);
        showPushNotification(context, title, message, intent, getChatMessageRingtoneUri(context), countingId--);
    }

    /**
     * Used by every notification above. It builds an auto-cancelling notification that takes
     * lights and vibration from the defaults, posts it under notificationId and records the id for
     * later cancellation. A null soundUri falls back to the system default notification sound.
     */
    public static Notification showPushNotification(Context context, String title, String message, Intent intent, Uri soundUri, int notificationId) {
        // Each notification's id is its request code, so intents that differ only in their extras
        // keep their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS
                                | Notification.DEFAULT_VIBRATE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
        notificationIds.put(notification, notificationId);
        return notification;
    }

}
