/*
 * Carries out the user's answer to an aid request, builds the dialog that asks for that answer,
 * and turns coordinates into readable address text. Accept and decline run their server call
 * through GuiHelper.handleLoadingTask on the current activity. An accepted answer is stored as a
 * new chat, and the chat screen is then opened. Methods that take applicationContext need the Beto
 * application object, which supplies the current activity.
 */
package de.tornevan.beto.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.application.Beto;
import de.tornevan.beto.gui.dialog.TwoButtonDialogCallback;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.aid.AidRequestStatus;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatHistory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ServiceHelper {

    /**
     * Also true when the stored language list is empty; the list itself must not be null.
     */
    public static boolean isLocationOrLanguageMissing(Context context) {
        // check if languages and location are set
        return StorageHelper.getLanguages(context).size() == 0 || StorageHelper.getLocation(context) == null;
    }

    /**
     * The stored request info is deleted before the server is told, so it is gone locally even
     * when the call fails and the error dialog appears.
     */
    public static void declineAidRequest(final AidService aidService, final Context applicationContext, final int aidRequestId) {
        GuiHelper.handleLoadingTask(getCurrentActivity(applicationContext), new Runnable() {
            @Override
            public void run() {
                try {
                    StorageHelper.deleteAidRequestInfo(applicationContext, aidRequestId);
                    aidService.answerAidRequest(aidRequestId,
                            AidRequestStatus.DECLINED, StorageHelper.getUser(applicationContext));
                } catch (ServerConnectionException e) {
                    e.printStackTrace();
                    GuiHelper.showMessageDialog(getCurrentActivity(applicationContext), applicationContext.getString(R.string.unknown_error));
                }

            }
        });
    }

    /**
     * The server's answer goes straight to handleAidAnswerResult, which treats a null result as a
     * request that no longer exists.
     */
    public static void acceptAidRequest(final AidService aidService, final Context applicationContext, final int aidRequestId) {
         GuiHelper.handleLoadingTask(getCurrentActivity(applicationContext), new Runnable() {
            @Override
            public void run() {
                // mark request as accepted on server and get volunteer and refugee information
                try {
                    AidRequestInfo newAidRequestInfo = aidService.answerAidRequest(aidRequestId,
                            AidRequestStatus.ACCEPTED, StorageHelper.getUser(applicationContext));
                    handleAidAnswerResult(newAidRequestInfo, applicationContext);
                } catch (ServerConnectionException e) {
                    e.printStackTrace();
                    GuiHelper.showMessageDialog(getCurrentActivity(applicationContext), applicationContext.getString(R.string.unknown_error));
                }

            }
        });
    }

    /**
     * For a non-null result, the new chat, whose history is named after the refugee, and the
     * updated request info are stored first. Only after that are the overview refresh and the chat
     * screen posted to the current activity's UI thread. The overview is refreshed only if
     * MainActivity is current at that moment.
     */
    private static void handleAidAnswerResult(AidRequestInfo newAidRequestInfo, final Context applicationContext) {
        if (newAidRequestInfo != null) {
            // request was accepted
            final Chat chat = new Chat(newAidRequestInfo, new ChatHistory(newAidRequestInfo.getRefugeeName()));
            StorageHelper.addNewChat(applicationContext, chat);
            StorageHelper.updateAidRequestInfo(applicationContext, newAidRequestInfo);
            getCurrentActivity(applicationContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update list in main activity
                    if (getCurrentActivity(applicationContext) instanceof MainActivity) {
                        ((MainActivity) getCurrentActivity(applicationContext)).refreshChatOverview();
                    }
                    openChatActivity(applicationContext, chat);

                }
            });
        } else {
            // A null result shows the request-gone message instead of opening a chat.
            GuiHelper.showMessageDialog(getCurrentActivity(applicationContext),
                    applicationContext.getString(R.string.dialog_message_aid_request_gone));
        }
    }

    /**
     * Throws ClassCastException when the context is not the Beto application.
     */
    private static Activity getCurrentActivity(Context applicationContext) {
        return ((Beto) applicationContext).getCurrentActivity();
    }

    /**
     * Starts the activity from the given context, which may be the application context; outside an
     * activity Android needs FLAG_ACTIVITY_NEW_TASK for that. Only the chat id is passed as an
     * extra.
     */
    private static void openChatActivity(Context context, Chat chat) {
        Activity activity = getCurrentActivity(context);
        Intent myIntent = new Intent(activity, ChatActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getId());
        context.startActivity(myIntent);
    }

    public static String getLocationString(Context context, double latitude, double longitude) {
        return getLocationString(context, latitude, longitude, ", ");
    }

    /**
     * Reverse-geocodes the point with the default locale and joins the first result's address
     * lines, putting appendix between lines but not after the last one. For example, the lines
     * Street 1 and City with appendix comma-space give Street 1, City.
     */
    public static String getLocationString(Context context, double latitude, double longitude, String appendix) {
        Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
        StringBuilder builder = new StringBuilder();
        String locationString;
        try {
            List<Address> address = geoCoder.getFromLocation(latitude, longitude, 1);
            // index of the last address line, not the line count
            int maxLines = address.get(0).getMaxAddressLineIndex();
            // When the address has no lines the index is -1, so the loop does not run and the
            // result is an empty string.
            for (int i = 0; i <= maxLines; i++) {
                builder.append(address.get(0).getAddressLine(i));
                if (i < maxLines) builder.append(appendix);
            }
            locationString = builder.toString();
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            locationString = context.getString(R.string.pref_location_none);
        }
        return locationString;
    }

    /**
     * Looks up the subcategory by id, then its parent category, for the dialog text. The request
     * id is handed to the yes/no dialog as its dialog id, and the given info is returned
     * unchanged.
     */
    public static AidRequestInfo showAidRequestDialog(Activity context, AidRequestInfo aidRequestInfo, TwoButtonDialogCallback callback) {
        SubCategory subCategory = Categories.getMatchingSubCategory(context, aidRequestInfo.getSubCategoryId());
        Category category = Categories.getMatchingCategory(context, subCategory.getCategoryId());
        String message;
        // The format with a fourth argument is used only when the additional info is non-null and
        // non-empty.
        if (aidRequestInfo.getAdditionalInfo() != null && !aidRequestInfo.getAdditionalInfo().isEmpty()) {
            message = String.format(context.getString(R.string.aid_request_dialog_info),
                    aidRequestInfo.getRefugeeName(),
                    category.getName(),
                    subCategory.getName(),
                    aidRequestInfo.getAdditionalInfo());
        } else {
            message = String.format(context.getString(R.string.aid_request_dialog),
                    aidRequestInfo.getRefugeeName(),
                    category.getName(),
                    subCategory.getName());
        }
        GuiHelper.showTwoButtonDialog(context, message, R.string.button_yes, R.string.button_no, callback, aidRequestInfo.getRequestId());
        return aidRequestInfo;
    }

}
