/*
 * Drives the main screen's category list as volunteers and organisations offer help. Clicking a
 * category opens its children; clicking a subcategory toggles whether it is offered. Each toggle
 * is checked in three places: the subcategories stored locally (offered), the row's saved mark and
 * circle icon, and the subCategories list the backend returns on login (onServer). The
 * organisation test also steps down three levels and back, checking the listed ids and the header
 * at each level.
 */
package de.tornevan.beto;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;

import static de.tornevan.beto.AidRequestTest.categoryList;
import static de.tornevan.beto.AidRequestTest.click;
import static de.tornevan.beto.AidRequestTest.icon;
import static de.tornevan.beto.AidRequestTest.position;
import static org.junit.Assert.assertEquals;

/**
 * Job 14: volunteers and organisations offer help in subcategories and stop offering it.
 */
public class OfferHelpTest extends BetoTest {

    @Test
    public void volunteerOffersAndStopsOfferingHelp() {
        JsonObject volunteer = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        MainActivity main = logIn(volunteer);
        ListView list = categoryList(main);
        // Category 1 is opened first so that subcategory 5 appears as a row; clicking 5 then
        // offers it.
        click(list, 1);
        click(list, 5);
        // Storage is polled, since the stored selection is not asserted to change within the click
        // itself.
        waitFor(() -> offered(main).contains(5));
        assertEquals(View.VISIBLE, savedMark(list, 5));
        assertEquals(R.drawable.ic_circle_accent, icon(list, 5));
        assertEquals("[5]", onServer(volunteer).toString());

        // A second click on the same row withdraws the offer. The row's mark is hidden at once,
        // before the stored list has emptied.
        click(list, 5);
        assertEquals(View.GONE, savedMark(list, 5));
        waitFor(() -> offered(main).isEmpty());
        assertEquals(R.drawable.ic_circle_accent_empty, icon(list, 5));
        assertEquals("[]", onServer(volunteer).toString());
    }

    @Test
    public void organisationOffersThingsThreeLevelsDownAndGoesBack() {
        JsonObject organisation = createUser("ORGANISATION", appToken(), 52.52, 13.40, "de");
        MainActivity main = logIn(organisation);
        ListView list = categoryList(main);
        TextView header = (TextView) main.findViewById(R.id.main_category_header);
        // An organisation starts with only categories 3 and 4 listed.
        assertEquals("[3, 4]", ids(list).toString());
        click(list, 4);
        // Each click goes one level down: 4, then 34, then 35, whose title the header shows. 36 is
        // a leaf and is offered.
        click(list, 34);
        click(list, 35);
        assertEquals(main.getString(R.string.subcat_thi_clo_men), header.getText().toString());
        click(list, 36);
        waitFor(() -> offered(main).contains(36));
        assertEquals("[36]", onServer(organisation).toString());

        // Each back click goes up one level, restoring the previous list and header: from 35's
        // children to [35, 41, 48], then [34, 49, 61], then the top [3, 4].
        main.findViewById(R.id.main_category_back_button).performClick();
        assertEquals("[35, 41, 48]", ids(list).toString());
        assertEquals(main.getString(R.string.subcat_thi_clothes), header.getText().toString());
        main.findViewById(R.id.main_category_back_button).performClick();
        assertEquals("[34, 49, 61]", ids(list).toString());
        main.findViewById(R.id.main_category_back_button).performClick();
        assertEquals("[3, 4]", ids(list).toString());
        assertEquals(main.getString(R.string.main_aid_offer_organization), header.getText().toString());
    }

    private static List<Integer> offered(MainActivity main) {
        List<Integer> ids = new ArrayList<>();
        for (SubCategory subCategory : StorageHelper.getSelectedSubCategories(main)) {
            ids.add(subCategory.getId());
        }
        return ids;
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Reads every adapter item, not just the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Category) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Visibility of the saved mark in the shown row of the category. */
    private static int savedMark(ListView list, int categoryId) {
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position. For example, position 7 with 5 rows scrolled off is child 2. A
        // row off screen gives null here.
        View row = list.getChildAt(position(list, categoryId) - list.getFirstVisiblePosition());
        return row.findViewById(R.id.category_image_saved).getVisibility();
    }

    /** The subcategories the backend holds for the user (as its login answers). */
    private static JsonArray onServer(JsonObject user) {
        // The login answer carries the user's subcategories, so logging in again with the user's
        // email and password reads what the backend holds.
        JsonObject login = new JsonObject();
        login.add("email", user.get("email"));
        login.add("password", user.get("password"));
        return GSON.fromJson(call("PUT", "db/rest/user/login", login), JsonObject.class).getAsJsonArray("subCategories");
    }
}
