/*
 * Tests aid requests end to end under Robolectric: server state is set up through REST calls as if
 * from other devices, the app is driven by tapping category rows and dialogs, and results are read
 * from StorageHelper, the rows' state icons and the pushes recorded for other users' regIds. The
 * static helpers are shared: other and request act as further devices, push waits for one push
 * type, and categoryList, click, icon, sendRequest, tap and dialog drive and read the UI, the
 * acting ones ending with waitFor.
 */
package de.tornevan.beto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;
import de.tornevan.beto.gui.main.MainPagerAdapter;
import de.tornevan.beto.model.category.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: a refugee asks for help in a subcategory and takes the request back; the pending-request rules.
 */
public class AidRequestTest extends BetoTest {

    @Test
    public void refugeeSendsAndDeletesARequest() {
        // A volunteer at nearly the same place offering subcategory 5, so it is one who should get
        // the new request's push.
        JsonObject helper = other("VOLUNTEER", 52.52, 13.41, 5);
        MainActivity main = logInNew("REFUGEE");
        ListView list = categoryList(main);
        // Opening category 1 adds its subcategories, among them 5 and 6, to the same list, so
        // position can find them.
        click(list, 1);
        click(list, 5);
        sendRequest();
        waitFor(() -> StorageHelper.hasPendingAidRequest(main, 5));
        // ic_circle_accent marks a pending request in the row.
        assertEquals(R.drawable.ic_circle_accent, icon(list, 5));
        // first time the info dialog; "don't show again" turns it into a toast
        tap(main.getString(R.string.category_request_created_dialog), DialogInterface.BUTTON_NEGATIVE);
        // A second request, in 6, now shows the toast instead of the dialog, since "don't show
        // again" was chosen.
        click(list, 6);
        sendRequest();
        waitFor(() -> main.getString(R.string.category_request_created_toast).equals(ShadowToast.getTextOfLatestToast()));
        int requestId = StorageHelper.getPendingAidRequest(main, 5).getRequestId();
        // For NEW_AID_REQUEST the push's dataJson is a JSON object, and its requestId must match
        // the id the device stored.
        assertEquals("" + requestId, GSON.fromJson(push(helper, "NEW_AID_REQUEST").get("dataJson"), JsonObject.class)
                .get("requestId").getAsString());

        click(list, 5);
        // Tapping a row with a pending request asks whether to delete it; yes removes it on the
        // device and notifies the helper.
        tap(main.getString(R.string.category_delete_request_dialog_message), DialogInterface.BUTTON_POSITIVE);
        assertFalse(StorageHelper.hasAidRequest(main, 5));
        assertEquals(R.drawable.ic_circle_accent_empty, icon(list, 5));
        // For AID_REQUEST_GONE the dataJson is the bare id, not a JSON object.
        assertEquals("" + requestId, push(helper, "AID_REQUEST_GONE").get("dataJson"));
    }

    @Test
    public void withoutLanguageTheDialogOffersTheSettings() {
        // Unlike the other users here, no language code is passed, which is what keeps the request
        // dialog from opening.
        MainActivity main = logIn(createUser("REFUGEE", appToken(), 52.52, 13.40));
        ListView list = categoryList(main);
        click(list, 1);
        click(list, 5);
        tap(main.getString(R.string.dialog_location_language_missing), DialogInterface.BUTTON_POSITIVE);
        next(SettingsActivity.class);
        // Nothing was requested, so the stored request list stays empty.
        assertTrue(StorageHelper.getAidRequestInfos(main).isEmpty());
    }

    @Test
    public void onlyARequestWithoutVolunteerIsPending() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "de");
        JsonObject volunteer = createUser("VOLUNTEER", unique("reg"), 52.52, 13.40, "de");
        // Both requests are made by REST, as from another device, so the app learns of them only
        // at login.
        int accepted = request(refugee, 5);
        request(refugee, 6);
        // The volunteer accepts the first request by PUT, with ACCEPTED sent as a JSON string.
        call("PUT", "db/rest/aid/" + accepted + "?key=" + volunteer.get("authKey").getAsString()
                + "&userId=" + volunteer.get("id").getAsString(), "\"ACCEPTED\"");
        MainActivity main = logIn(refugee);
        assertTrue(StorageHelper.hasAidRequest(main, 5));
        assertFalse(StorageHelper.hasPendingAidRequest(main, 5));
        ListView list = categoryList(main);
        click(list, 1);
        // The three icon states: ic_circle_filled for an accepted request, ic_circle_accent for a
        // pending one and ic_circle_accent_empty for none.
        assertEquals(R.drawable.ic_circle_filled, icon(list, 5));
        assertEquals(R.drawable.ic_circle_accent, icon(list, 6));
        assertEquals(R.drawable.ic_circle_accent_empty, icon(list, 7));
        // an answered request does not block a new one in its subcategory
        click(list, 5);
        sendRequest();
        waitFor(() -> StorageHelper.hasPendingAidRequest(main, 5));
    }

    /** A user of this type on another device (its regId kept), offering these subcategories. */
    static JsonObject other(String type, double latitude, double longitude, int... subCategories) {
        String regId = unique("reg");
        JsonObject helper = createUser(type, regId, latitude, longitude, "de");
        // Kept on the object so push can later fetch the pushes sent to this user's device.
        helper.addProperty("regId", regId);
        for (int subCategory : subCategories) {
            // Each subcategory is posted as its bare id in the body.
            call("POST", "db/rest/user/" + helper.get("id").getAsString() + "/category?key="
                    + helper.get("authKey").getAsString(), "" + subCategory);
        }
        return helper;
    }

    /** An aid request the refugee makes from another device; its id. */
    static int request(JsonObject refugee, int subCategory) {
        // 0.001 degrees north of the refugee's place, about 111 m away, with no text.
        return request(refugee, subCategory, 52.521, 13.40, "");
    }

    /** The same at this place, with this text. */
    static int request(JsonObject refugee, int subCategory, double latitude, double longitude, String info) {
        JsonObject aid = new JsonObject();
        aid.addProperty("subcategoryId", subCategory);
        aid.addProperty("refugeeId", refugee.get("id").getAsInt());
        aid.addProperty("latitude", latitude);
        aid.addProperty("longitude", longitude);
        aid.addProperty("additionalInfo", info);
        aid.addProperty("infoLanguageCode", "de");
        String answer = call("POST", "db/rest/aid?key=" + refugee.get("authKey").getAsString(), aid);
        return GSON.fromJson(answer, JsonObject.class).get("requestId").getAsInt();
    }

    /** Waits until the user's device got a push of this type; that push. */
    static Map<String, String> push(JsonObject user, String type) {
        List<Map<String, String>> pushes = new ArrayList<>();
        waitFor(() -> {
            // Pushes are gathered across rounds and filtered to the asked type; the first match is
            // returned, others of that type are dropped.
            pushes.addAll(takePushes(user.get("regId").getAsString()));
            pushes.removeIf(push -> !type.equals(push.get("messageType")));
            return !pushes.isEmpty();
        });
        return pushes.get(0);
    }

    /** Selects the Categories tab; its list. */
    static ListView categoryList(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainPagerAdapter.POS_AID_FRAGMENT).select();
        waitFor(() -> true);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        return ((MainPagerAdapter) pager.getAdapter()).getCategoryFragment().getCategoryListView();
    }

    /** Taps the row of the category with this id. */
    static void click(ListView list, int categoryId) {
        int i = position(list, categoryId);
        // getView builds a fresh row for the click, and the position is passed as both position
        // and item id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        waitFor(() -> true);
    }

    static int position(ListView list, int categoryId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Category) list.getAdapter().getItem(i)).getId() == categoryId) {
                return i;
            }
        }
        // Fails the test when no row holds the id, as when the parent category was not opened
        // first.
        throw new AssertionError("no category " + categoryId);
    }

    /** The resource of the state icon in the category's row. */
    static int icon(ListView list, int categoryId) {
        ImageView image = (ImageView) list.getAdapter().getView(position(list, categoryId), null, list)
                .findViewById(R.id.category_image);
        // getCreatedFromResId gives the resource the drawable was loaded from, so the icons are
        // compared by resource id, not by image.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Waits for the request dialog and taps yes. */
    static void sendRequest() {
        // Only a dialog holding the request's yes button matches, so other dialogs shown meanwhile
        // are not taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_request_button_yes) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_request_button_yes).performClick();
        // Waits until the latest dialog is no longer this one, so the next step sees what the send
        // led to.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
    }

    /** Waits for the alert with this message and taps a button of it. */
    static void tap(String message, int button) {
        dialog(message).getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Waits for a shown alert with this message. */
    static AlertDialog dialog(String message) {
        // The alert must be showing and its message match exactly, so an older or dismissed alert
        // does not count.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
