/*
 * Drives SearchRequestsActivity, opened from the Categories tab, against requests made on the
 * backend. search logs a helper in on this device, opens the search and waits until the list has
 * an adapter or the grey logo shows. found and row read request ids from the list's adapter. The
 * tests cover accepting a near request into a chat, an empty result, which subcategories each user
 * type finds, and a request accepted by someone else between listing and tapping.
 */
package de.tornevan.beto;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.SearchRequestsActivity;
import de.tornevan.beto.model.aid.AidRequest;

import static de.tornevan.beto.AidRequestTest.categoryList;
import static de.tornevan.beto.AidRequestTest.other;
import static de.tornevan.beto.AidRequestTest.push;
import static de.tornevan.beto.AidRequestTest.request;
import static de.tornevan.beto.AidRequestTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: helpers search open requests near them and accept one; category filter and a request gone meanwhile.
 */
public class SearchRequestsTest extends BetoTest {

    @Test
    public void volunteerAcceptsANearRequest() {
        JsonObject refugee = other("REFUGEE", 48.15, 11.58);
        // The request is placed at 48.16, 0.01° of latitude north of the volunteer at 48.15. That
        // is about 1112 m, which the row shows as "1100m".
        int id = request(refugee, 5, 48.16, 11.58, "at 10");
        SearchRequestsActivity search = search(createUser("VOLUNTEER", appToken(), 48.15, 11.58, "de"));
        ListView list = (ListView) search.findViewById(R.id.search_requests_list);
        int row = row(list, id);
        // A fresh row view from the adapter, so its texts can be read whether or not the row is on
        // screen.
        View view = list.getAdapter().getView(row, null, list);
        String help = search.getString(R.string.cat_assistance) + " - " + search.getString(R.string.subcat_ass_appointment);
        assertEquals(help, ((TextView) view.findViewById(R.id.search_request_help)).getText().toString());
        assertEquals("1100m", ((TextView) view.findViewById(R.id.search_request_distance)).getText().toString());

        list.performItemClick(view, row, row);
        // The dialog text carries the category, the subcategory and the request's description "at
        // 10"; its positive button accepts.
        tap(search.getString(R.string.search_request_dialog_info, search.getString(R.string.cat_assistance),
                search.getString(R.string.subcat_ass_appointment), "at 10"), DialogInterface.BUTTON_POSITIVE);
        ChatActivity chat = waitForNext(ChatActivity.class);
        assertEquals(id, chat.getChatId());
        assertEquals(refugee.get("userName").getAsString(),
                StorageHelper.getSpecificChat(chat, id, false).getChatHistory().getContactName());
        // The stored request info records this volunteer as the one who accepted.
        assertEquals(StorageHelper.getUser(chat).getId(), StorageHelper.getAidRequestInfos(chat).get(0).getVolunteerId());
        push(refugee, "AID_REQUEST_INFO");
    }

    @Test
    public void nothingNearShowsTheGreyLogo() {
        // No request made by these tests is near this place, so the search is expected to find
        // nothing.
        SearchRequestsActivity search = search(createUser("VOLUNTEER", appToken(), -45.0, 170.0, "de"));
        waitFor(() -> search.findViewById(R.id.search_requests_grey_logo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_requests_nothing_found).getVisibility());
        // With nothing found, the list gets no adapter at all.
        assertNull(((ListView) search.findViewById(R.id.search_requests_list)).getAdapter());
    }

    @Test
    public void eachTypeFindsOnlyRequestsOfItsCategories() {
        JsonObject refugee = other("REFUGEE", 53.55, 10.0);
        // Subcategories 5, 36 and 66 are requested at one place. Volunteers find 5 and 66,
        // organisations find 36 and 66, so 66 is the only one both find.
        int assistance = request(refugee, 5, 53.55, 10.0, "");
        int things = request(refugee, 36, 53.55, 10.0, "");
        int translation = request(refugee, 66, 53.55, 10.0, "");
        List<Integer> volunteerFinds = found(search(createUser("VOLUNTEER", appToken(), 53.55, 10.0, "de")));
        assertTrue(volunteerFinds.contains(assistance) && volunteerFinds.contains(translation));
        assertFalse(volunteerFinds.contains(things));
        List<Integer> organisationFinds = found(search(createUser("ORGANISATION", appToken(), 53.55, 10.0, "de")));
        assertTrue(organisationFinds.contains(things) && organisationFinds.contains(translation));
        assertFalse(organisationFinds.contains(assistance));
    }

    @Test
    public void aRequestTakenMeanwhileIsGone() {
        JsonObject refugee = other("REFUGEE", 50.94, 6.96);
        int id = request(refugee, 5, 50.94, 6.96, "");
        SearchRequestsActivity search = search(createUser("VOLUNTEER", appToken(), 50.94, 6.96, "de"));
        JsonObject first = createUser("VOLUNTEER", unique("reg"), 50.94, 6.96, "de");
        // Another volunteer accepts after the list was loaded, so the row is still shown and can
        // be tapped.
        call("PUT", "db/rest/aid/" + id + "?key=" + first.get("authKey").getAsString() + "&userId="
                + first.get("id").getAsString(), "\"ACCEPTED\"");
        ListView list = (ListView) search.findViewById(R.id.search_requests_list);
        int row = row(list, id);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // With an empty description the dialog uses search_request_dialog, without the info part
        // that the first test shows.
        tap(search.getString(R.string.search_request_dialog, search.getString(R.string.cat_assistance),
                search.getString(R.string.subcat_ass_appointment)), DialogInterface.BUTTON_POSITIVE);
        // Accepting a request that is already taken shows the gone message. Confirming it starts
        // no activity and adds no chat.
        tap(search.getString(R.string.dialog_message_aid_request_gone), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(search.getApplication()).getNextStartedActivity());
        assertEquals(0, StorageHelper.getCurrentChats(search).size());
    }

    /** Logs the helper in, opens the search from the Categories tab and waits for the answer. */
    private static SearchRequestsActivity search(JsonObject helper) {
        MainActivity main = logIn(helper);
        // categoryList brings up the Categories tab, whose search button is clicked next.
        categoryList(main);
        main.findViewById(R.id.main_category_search_button).performClick();
        SearchRequestsActivity search = next(SearchRequestsActivity.class);
        // Waits for either outcome: an adapter when requests were found, or the grey logo when
        // none were.
        waitFor(() -> ((ListView) search.findViewById(R.id.search_requests_list)).getAdapter() != null
                || search.findViewById(R.id.search_requests_grey_logo).getVisibility() == View.VISIBLE);
        return search;
    }

    /** The ids of the listed requests. */
    private static List<Integer> found(SearchRequestsActivity search) {
        ListView list = (ListView) search.findViewById(R.id.search_requests_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((AidRequest) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static int row(ListView list, int requestId) {
        // The list's context is the search activity it was found in; indexOf gives -1 if the
        // request is not listed.
        return found((SearchRequestsActivity) list.getContext()).indexOf(requestId);
    }
}
