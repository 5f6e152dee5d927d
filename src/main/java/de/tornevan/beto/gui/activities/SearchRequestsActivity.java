/*
 * Loads aid requests near the user's stored location from the aid service inside a loading task,
 * keeps only those whose subcategory id belongs to the categories offered for the user's type, and
 * lists them. A failed or empty result shows the nothing-found text and grey logo instead. Tapping
 * a row looks up its category and subcategory names for a confirmation dialog, whose yes button
 * accepts that request through the service helper. The field nearAidRequests holds the list being
 * displayed, so click positions index into it.
 */
package de.tornevan.beto.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.gui.search.SearchRequestArrayAdapter;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.aid.AidRequest;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.user.User;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestsActivity extends BetoBaseActivityImpl implements AdapterView.OnItemClickListener {

    /**
     * Radius passed to the aid service on every search, together with the stored longitude and
     * latitude.
     */
    private static final int DEFAULT_DISTANCE_IN_KM = 10;

    private ListView requestListView;
    private ImageView greyLogo;
    private TextView nothingFoundTextView;
    private User user;
    private AidService aidService;
    private List<AidRequest> nearAidRequests;

    private void setFields() {
        this.requestListView = (ListView) findViewById(R.id.search_requests_list);
        this.greyLogo = (ImageView) findViewById(R.id.search_requests_grey_logo);
        this.nothingFoundTextView = (TextView) findViewById(R.id.search_requests_nothing_found);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_requests);
        aidService = new AidServiceImpl(new ConnectivityRetryManager(this));
        setFields();
        user = StorageHelper.getUser(this);
        // The views, the service and the user must already be set here, because the loading task
        // calls the service, reads the user's type and may show the nothing-found views.
        loadNearAidRequests();
    }

    private void loadNearAidRequests() {
        // The location is read on the calling thread and captured as final so the runnable can use
        // it.
        final B2GLocation location = StorageHelper.getLocation(this);
        GuiHelper.handleLoadingTask(this, new Runnable() {
            @Override
            public void run() {
                // Null means the service threw a ServerConnectionException; null and empty both
                // lead to the nothing-found views.
                nearAidRequests = getNearAidRequests(location, user);
                if (nearAidRequests == null || nearAidRequests.isEmpty()) {
                    showNothingFoundInformation();
                } else {
                    initRequestList(nearAidRequests);
                }
            }
        });
    }

    private void showNothingFoundInformation() {
        // View changes are posted to the UI thread because this can be called from the loading
        // task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nothingFoundTextView.setVisibility(View.VISIBLE);
                greyLogo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Filtering can leave the list empty. The adapter is then set with no rows and the
     * nothing-found views are shown.
     */
    private void initRequestList(List<AidRequest> nearAidRequests) {
        // The parameter is replaced by the filtered list, so everything below uses only the
        // requests that passed the category filter.
        nearAidRequests = filterCategories(nearAidRequests, getCategoryIds());
        if (nearAidRequests.isEmpty()) {
            showNothingFoundInformation();
        }
        // keep the displayed list so that item click positions match
        this.nearAidRequests = nearAidRequests;
        // The adapter is built on the current thread; only attaching it to the list view is posted
        // to the UI thread.
        final SearchRequestArrayAdapter adapter = new SearchRequestArrayAdapter(nearAidRequests, this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestListView.setAdapter(adapter);
                requestListView.setOnItemClickListener(SearchRequestsActivity.this);
            }
        });
    }

    private List<Integer> getCategoryIds() {
        // Ids of categories and all their nested subcategories are collected depth-first, e.g.
        // category 5 with subcategories 7 and 9 gives [5, 7, 9].
        List<Category> categories = Categories.getCategories(this, user.getUserType());
        List<Integer> ids = new ArrayList<>();
        for (Category cat : categories) {
            addCategoryIds(ids, cat);
        }
        return ids;
    }

    private void addCategoryIds(List<Integer> ids, Category cat) {
        ids.add(cat.getId());
        // Recurses into each subcategory, so ids at every depth end up in the same list.
        for (Category subCat : cat.getSubCategories()) {
            addCategoryIds(ids, subCat);
        }
    }

    /**
     * Filters a list of aid requests according to the passed categories
     */
    private List<AidRequest> filterCategories(List<AidRequest> nearAidRequests, List<Integer> categories) {
        List<AidRequest> filteredList = new ArrayList<>();
        for (AidRequest aidRequest : nearAidRequests) {
            // A request's subcategory id is matched against both category and subcategory ids;
            // contains scans the list once per request, and the original order is kept.
            if (categories.contains(aidRequest.getSubcategoryId())) {
                filteredList.add(aidRequest);
            }
        }
        return filteredList;
    }

    private List<AidRequest> getNearAidRequests(B2GLocation location, User user) {
        List<AidRequest> list = null;
        try {
            list = aidService.getNearAidRequests(location.getLongitude(),
                                                 location.getLatitude(), DEFAULT_DISTANCE_IN_KM, user);
        } catch (ServerConnectionException e) {
            // nothing to do here, null is returned
        }
        return list;
    }

    /**
     * Closes the activity
     */
    public void close(View view) {
        finish();
    }

    public void acceptAidRequest(int aidRequestId) {
        // Uses the application context, not the activity, for the accept call.
        ServiceHelper.acceptAidRequest(aidService, getApplicationContext(), aidRequestId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the filtered list stored in initRequestList, which is the same list
        // the adapter shows.
        AidRequest aidRequest = nearAidRequests.get(position);
        SubCategory subCategory = Categories.getMatchingSubCategory(this, aidRequest.getSubcategoryId());
        Category category = Categories.getMatchingCategory(this, subCategory.getCategoryId());
        String message;
        // Without additional info the two-argument dialog string is used; otherwise the info
        // becomes a third format argument.
        if (aidRequest.getAdditionalInfo() == null || aidRequest.getAdditionalInfo().isEmpty()) {
            message = String.format(getString(R.string.search_request_dialog),
                                    category.getName(), subCategory.getName());
        } else {
            message = String.format(getString(R.string.search_request_dialog_info),
                                    category.getName(), subCategory.getName(), aidRequest.getAdditionalInfo());
        }
        GuiHelper.showCancelableDialog(this, message, R.string.button_yes, new AcceptRequestCallback(aidRequest), -1);
    }

    /**
     * Keeps the tapped request so that the yes button accepts that request's id; the dialog id is
     * ignored.
     */
    private class AcceptRequestCallback implements CancelableDialogCallback {

        private AidRequest aidRequest;

        /**
         * Callback for handling click on yes button for accepting an AidRequest
         */
        public AcceptRequestCallback(AidRequest aidRequest) {
            this.aidRequest = aidRequest;
        }

        @Override
        public void onPositiveButtonClicked(int dialogId) {
            acceptAidRequest(aidRequest.getId());
        }
    }
}
