/*
 * Shows the user a list of aid categories, lets them drill into subcategories and step back, and
 * acts on a leaf item: refugees send or delete an aid request for it, other users toggle its
 * checked state. The fields categories (the list on screen, null meaning "load the top level") and
 * selectedCategory (non-null while a subcategory level is shown) drive everything, and
 * refreshContent rebuilds the header, list and buttons from them after every change. Sending a
 * request goes from the item click to a loading task that resolves the location string, then back
 * to the UI thread for the dialog, then to a second loading task that calls the aid service and
 * stores the result. A one-shot global layout listener is added on each refresh so the header can
 * be repositioned once real view positions are known.
 */
package de.tornevan.beto.gui.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.exception.ErrorCode;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.OpenSettingsCallback;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.activities.SearchRequestsActivity;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.aid.NewAidRequest;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own list, button, layout and dialog callback, so every listener registration
 * passes this.
 */
public class CategoryFragment extends AbstractMainFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, CancelableDialogCallback {

    private ListView categoryListView;
    private Button searchRequestButton;
    private ImageButton backButton;
    private TextView headerTextView;
    private CategoryAdapter adapter;
    private View view;
    private AidService aidService;
    private UserService userService;
    /**
     * Replaced wholesale on each navigation step; set to null to make loadCategories fetch the
     * top-level categories for userType on the next refresh.
     */
    private List<Category> categories;
    /**
     * Null at the top level; otherwise the category whose children are listed, or the leaf item
     * chosen for a request, whose id and name the request dialog and the new request use.
     */
    private Category selectedCategory;
    /**
     * Updated in initHeader on every refresh, which runs before loadCategories and before any
     * click handling, so both see the stored user's current type.
     */
    private UserType userType;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_category, container, false);
    }

    @Override
    public void onViewCreated(final View currentView, Bundle b) {
        super.onViewCreated(currentView, b);
        // Each service gets its own ConnectivityRetryManager built from the fragment's context.
        this.userService = new UserServiceImpl(new ConnectivityRetryManager(getContext()));
        this.aidService = new AidServiceImpl(new ConnectivityRetryManager(getContext()));
        setFields(currentView);
        // Must be set before refreshContent, which registers the layout listener on this view.
        this.view = currentView;
        searchRequestButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refreshContent();
    }

    /*------------------------------------------------------------GUI STUFF-----------------------------------------------------------------*/
    /* This method gets the relevant views from the view */
    private void setFields(View currentView) {
        this.categoryListView = (ListView) currentView.findViewById(R.id.main_category_list);
        this.searchRequestButton = (Button) currentView.findViewById(R.id.main_category_search_button);
        this.backButton = (ImageButton) currentView.findViewById(R.id.main_category_back_button);
        this.headerTextView = (TextView) currentView.findViewById(R.id.main_category_header);
    }

    /* This method refreshes the content of the view */
    private void refreshContent() {
        initHeader();
        initListView();
        updateButtonVisibility();
        // Positions are only valid after the next layout pass, so the overlap check runs in
        // onGlobalLayout, which removes the listener again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /* This method checks if the header text view overlaps the back button */
    private void checkOverlap() {
        // If the centred header would start left of the back button's right edge, the two overlap,
        // so the header is moved next to the button instead, where it starts at that edge.
        if (headerTextView.getLeft() <= backButton.getRight()) {
            setHeaderTextViewRight();
        } else {
            setHeaderTextViewCenter();
        }
    }

    /* This method sets the head text view to the center */
    private void setHeaderTextViewCenter() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerTextView.getLayoutParams();
        // Passing 0 as the anchor clears the RIGHT_OF rule on versions where removeRule does not
        // exist; removeRule and END_OF are only available from API 17.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.END_OF);
            layoutParams.removeRule(RelativeLayout.RIGHT_OF);
        }
        // Centring only applies once the anchoring rules above are gone; otherwise the header
        // would stay pinned next to the button.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerTextView.setLayoutParams(layoutParams);
    }

    /* This method sets the head text view to the right next to the back button */
    private void setHeaderTextViewRight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerTextView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // END_OF is added as well on API 17 and later so the placement follows the start/end
            // direction of the layout.
            layoutParams.addRule(RelativeLayout.END_OF, backButton.getId());
        }
        headerTextView.setLayoutParams(layoutParams);
    }

    /* Shows the right buttons */
    private void updateButtonVisibility() {
        // The search button is hidden for refugees and at any subcategory level; the back button
        // is shown only at a subcategory level, where back() can go up.
        if (isRefugee() || isShowingSubcategories()) {
            searchRequestButton.setVisibility(View.GONE);
        } else {
            searchRequestButton.setVisibility(View.VISIBLE);
        }
        if (isShowingSubcategories()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /* This method checks if this is a refugee */
    private boolean isRefugee() {
        return StorageHelper.getUserType(getContext()) == UserType.REFUGEE;
    }

    /* This method checks if subcategories are shown */
    private boolean isShowingSubcategories() {
        return selectedCategory != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
    }

    /* This method initializes the heading text */
    private void initHeader() {
        // Reloaded from storage here, and read by loadCategories and doCategoryAction later in the
        // same refresh or click.
        userType = StorageHelper.getUser(getContext()).getUserType();
        if (selectedCategory != null) {
            headerTextView.setText(getHeaderCategory().getName());
        } else if (userType == UserType.REFUGEE) {
            headerTextView.setText(R.string.main_aid_need);
        } else if (userType == UserType.VOLUNTEER) {
            headerTextView.setText(R.string.main_aid_offer);
        } else {
            headerTextView.setText(R.string.main_aid_offer_organization);
        }
    }

    /* This method returns the category for the header */
    private Category getHeaderCategory() {
        Category headerCategory;
        // A leaf subcategory, for example one picked for a request, puts its parent's name in the
        // header: a leaf with getCategoryId 3 shows category 3's name; any other selection shows
        // its own name.
        if (!selectedCategory.hasSubCategories() && selectedCategory instanceof SubCategory) {
            int parentId = ((SubCategory) selectedCategory).getCategoryId();
            headerCategory = Categories.getMatchingCategory(getContext(), parentId);
        } else {
            headerCategory = selectedCategory;
        }
        return headerCategory;
    }

    /* This method initializes the listview */
    private void initListView() {
        loadCategories();
        // A new adapter is built on every refresh from the current categories, with the user
        // service and this fragment as its callback.
        adapter = new CategoryAdapter(getContext(), categories, userService, this);
        categoryListView.setAdapter(adapter);
        categoryListView.setOnItemClickListener(this);
    }
    /*-------------------------------------------------------BUTTON FUNCTIONS---------------------------------------------------------------*/
    /* This method goes back to the top category */
    private void backToTop() {
        // Clearing both fields makes the next refresh load the top level with no back button.
        categories = null;
        selectedCategory = null;
        refreshContent();
    }

    /* This method goes back one step */
    public boolean back() {
        // Returns true when the fragment handled the step by going up a level, and false at the
        // top level so the caller can handle back itself.
        cancelToast();
        boolean backPossible;
        if (isShowingSubcategories()) {
            try {
                goOneCategoryUp();
            } catch (IllegalArgumentException e) {
                categories = null;
                selectedCategory = null;
            }
            refreshContent();
            backPossible = true;
        } else {
            backPossible = false;
        }
        return backPossible;
    }

    /* This method goes one category up */
    private void goOneCategoryUp() {
        // The first shown item must be a SubCategory, and its getCategoryId is its parent's id;
        // the parent is then looked up as a SubCategory so the parent's own siblings can be
        // listed.
        Category category = categories.get(0);
        int parentCatId = ((SubCategory) category).getCategoryId();
        SubCategory parent = Categories.getMatchingSubCategory(getContext(), parentCatId);
        categories = getCategoryList(Categories.getSubCategoriesByCategory(getContext(), parent.getCategoryId()));
        // The header then names the category that owns those siblings, and selectedCategory stays
        // non-null so the back button remains.
        selectedCategory = Categories.getMatchingCategory(getContext(), parent.getCategoryId());
    }

    /* This method loads the categories */
    private void loadCategories() {
        // Keeps an already chosen subcategory list across refreshes; only a null list loads the
        // top level for the current user type.
        if (categories == null) {
            categories = Categories.getCategories(getContext(), userType);
        }
    }

    /*-------------------------------------------------------CATEGORY FUNCTIONS---------------------------------------------------------------*/
    @Override
    // This method makes the item click listener work
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Stored for both branches, since the subcategory header and the request dialog read
        // selectedCategory.
        selectedCategory = categories.get(position);
        if (selectedCategory.hasSubCategories()) {
            cancelToast();
            showSubCategoryList(selectedCategory);
        } else {
            doCategoryAction(position);
        }
    }

    /* This method checks if location and languages exist, if not it offers the system settings; otherwise refugees send or delete a request and others toggle the item */
    private void doCategoryAction(int position) {
        // Without a stored location or language no action proceeds; the dialog offers the system
        // settings, and -1 is passed as the dialog id because no request is involved.
        if (ServiceHelper.isLocationOrLanguageMissing(getContext())) {
            // Show Dialog with system settings entries
            GuiHelper.showCancelableDialog(getActivity(),
                    getString(R.string.dialog_location_language_missing),
                    R.string.button_yes, new OpenSettingsCallback(getContext()), -1);
        } else if (userType == UserType.REFUGEE) {
            // One pending request per category id decides the action: an existing request offers
            // deletion, otherwise a new request is offered.
            int categoryId = categories.get(position).getId();
            if (StorageHelper.hasPendingAidRequest(getContext(), categoryId)) {
                showDeleteRequestDialog(StorageHelper.getPendingAidRequest(getContext(), categoryId));
            } else {
                showSendAidRequestDialog(position);
            }
        } else {
            // Non-refugee users only mark the item as checked or unchecked in the adapter.
            adapter.swapItemChecked(position);
        }
    }

    /* This method shows the delete request dialog */
    private void showDeleteRequestDialog(AidRequestInfo pendingAidRequest) {
        // The request id becomes the dialog id and comes back as onPositiveButtonClicked's
        // argument.
        GuiHelper.showCancelableDialog(getActivity(),
                getString(R.string.category_delete_request_dialog_message),
                R.string.button_yes, this, pendingAidRequest.getRequestId());
    }

    /*-------------------------------------------------------SUBCATEGORY FUNCTIONS---------------------------------------------------------------*/
    /* This method shows the sub categories */
    private void showSubCategoryList(Category category) {
        // selectedCategory is already set by onItemClick, so the refresh shows its name and the
        // back button.
        categories = getCategoryList(category.getSubCategories());
        refreshContent();
    }

    /* This method returns a list of categories based on an input of subcategories */
    private List<Category> getCategoryList(List<SubCategory> subCategories) {
        // Copies into a List<Category> because a List<SubCategory> cannot be used as one; the
        // field is replaced and the same list returned.
        categories = new ArrayList<>();
        for (SubCategory subCategory : subCategories) {
            categories.add(subCategory);
        }
        return categories;
    }

    /*------------------------------------------------------CREATION OF REQUEST STUFF-----------------------------------------------------------------*/
    /* This method shows the aid req for refugees */
    private void showSendAidRequestDialog(int position) {
        selectedCategory = adapter.getItem(position);
        // Resolving the location into text runs as a loading task; the dialog itself is shown
        // later on the UI thread.
        final B2GLocation location = StorageHelper.getLocation(getContext());
        showCreateRequestDialogInBackground(location, position);
    }

    /* This method shows the dialog for creating a request */
    private void showCreateRequestDialogInBackground(final B2GLocation location, final int position) {
        GuiHelper.handleLoadingTask(getActivity(), new Runnable() {
            @Override
            public void run() {
                String locationString = ServiceHelper.getLocationString(
                        getContext(), location.getLatitude(), location.getLongitude());
                Category category = categories.get(position);
                // Only subcategory items open the dialog; a top-level category without children
                // does nothing on this path.
                if (category instanceof SubCategory) {
                    showAskSendRequestDialog(locationString, (SubCategory) category);
                }
            }
        });
    }

    /* This method asks the user to send a request */
    private void showAskSendRequestDialog(final String locationString, SubCategory subCategory) {
        // The context is null if the fragment was detached while the location was resolved; then
        // no dialog is shown.
        if (getContext() != null) {
            int categoryId = subCategory.getCategoryId();
            final Category parentCategory = Categories.getMatchingCategory(getContext(), categoryId);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCreateRequestDialog(parentCategory, locationString);
                }
            });
        }
    }

    /* This method actually shows the dialog for creating a request */
    private void showCreateRequestDialog(Category parentCategory, final String locationString) {
        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.setContentView(R.layout.send_request_dialog_layout);
        // Not cancelable, so only the yes and cancel buttons close it.
        alertDialog.setCancelable(false);

        TextView contentText = (TextView) alertDialog.findViewById(R.id.dialog_request_content);
        // The message names the parent category and the chosen item, and the lines below add the
        // language and location that will go into the request.
        contentText.setText(getString(R.string.main_request_dialog_message, parentCategory.getName(), selectedCategory.getName()));
        TextView languageText = (TextView) alertDialog.findViewById(R.id.dialog_request_language);
        languageText.setText(getString(R.string.main_request_dialog_language, getAddInfoLanguageText()));
        TextView locationText = (TextView) alertDialog.findViewById(R.id.dialog_request_location);
        locationText.setText(getString(R.string.main_request_dialog_location, locationString));

        final EditText input = (EditText) alertDialog.findViewById(R.id.dialog_request_input);

        setDialogActions(alertDialog, input);

        alertDialog.show();
    }

    /* This method uses the buttons of the dialog for creating a request */
    private void setDialogActions(final Dialog alertDialog, final EditText input) {
        Button yes = (Button) alertDialog.findViewById(R.id.dialog_request_button_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent as typed, including an empty string when nothing was entered.
                String additionalInfo = input.getText().toString();
                createAidRequest(additionalInfo);
                alertDialog.dismiss();
            }
        });

        Button cancel = (Button) alertDialog.findViewById(R.id.dialog_request_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /* This method gets the Text of the languages */
    private String getAddInfoLanguageText() {
        return Languages.getStringOfLanguage(getContext(), getAddInfoLanguage());
    }

    /* Prefers English, then German, otherwise the first stored language */
    private Language getAddInfoLanguage() {
        // Picks English, then German, then the first stored language: stored [French, German]
        // gives German. An empty list makes get(0) throw IndexOutOfBoundsException.
        List<Language> languages = StorageHelper.getLanguages(getContext());

        Language addInfoLanguage;
        if (languages.contains(Languages.ENGLISH)) {
            addInfoLanguage = Languages.ENGLISH;
        } else if (languages.contains(Languages.GERMAN)) {
            addInfoLanguage = Languages.GERMAN;
        } else {
            addInfoLanguage = languages.get(0);
        }

        return addInfoLanguage;
    }
    /*------------------------------------------------------GO TO REQUEST VIEW-----------------------------------------------------------------*/
    @Override
    /* Onclick listener */
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view is told apart by id.
        if (v.getId() == searchRequestButton.getId()) {
            openSearchRequestsActivity();
        } else if (v.getId() == backButton.getId()) {
            back();
        }
    }

    /* This method opens the search requests activity */
    private void openSearchRequestsActivity() {
        // Location and language are checked first, then connectivity; the search screen only opens
        // when both checks pass.
        if (ServiceHelper.isLocationOrLanguageMissing(getContext())) {
            // Show Dialog with system settings entries
            GuiHelper.showCancelableDialog(getActivity(),
                    getString(R.string.dialog_location_language_missing),
                    R.string.button_yes, new OpenSettingsCallback(getContext()), -1);
        } else if (!GuiHelper.isInternetAvailable(getContext())) {
            GuiHelper.showMessageDialog(getActivity(), getString(R.string.dialog_no_internet_connection));
        } else {
            Intent myIntent = new Intent(getActivity(), SearchRequestsActivity.class);
            startActivity(myIntent);
        }
    }
    /*-------------------------------------------------------DELETE REQUEST FUNCTIONS---------------------------------------------------------------*/
    @Override
    /* This method deletes the request after positive click */
    public void onPositiveButtonClicked(int chatId) {
        // The id is the request id given to the dialog in showDeleteRequestDialog.
        deleteAidRequest(chatId);
    }

    /* This method deletes an aid request */
    private void deleteAidRequest(final int chatId) {
        // Local request info and chat are removed before the server call, and the refresh
        // afterwards rebuilds the list so the item no longer counts as pending.
        StorageHelper.deleteAidRequestInfo(getContext(), chatId);
        StorageHelper.deleteChat(getContext(), chatId, false);
        aidService.deleteAidRequest(chatId, StorageHelper.getUser(getContext()));
        refreshContent();
    }
    /*-------------------------------------------------------CREATE REQUEST FUNCTIONS---------------------------------------------------------------*/
    /* This method creates an aid request */
    private void createAidRequest(String additionalInfo) {
        final User user = StorageHelper.getUser(getContext());
        final B2GLocation location = StorageHelper.getLocation(getContext());

        // Built from the chosen leaf's id, the stored user and location, the typed text and the
        // code of the same language the dialog showed.
        final NewAidRequest newAidRequest = new NewAidRequest(selectedCategory.getId(),
                user.getId(), location.getLatitude(), location.getLongitude(),
                additionalInfo, getAddInfoLanguage().getCode());

        GuiHelper.handleLoadingTask(getActivity(), getCreateRequestRunnable(user, newAidRequest));
    }

    @NonNull
    /* This method creates a runnable for creating a request */
    private Runnable getCreateRequestRunnable(final User user, final NewAidRequest newAidRequest) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // On ServerConnectionException nothing is stored and no refresh happens; only
                    // the error dialog is shown.
                    AidRequestInfo aidRequestInfo = aidService.createAidRequest(newAidRequest, user);
                    StorageHelper.addAidRequestInfo(getContext(), aidRequestInfo);
                    // The list can only be rebuilt on the UI thread, so the refresh is posted
                    // there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshContent();
                        }
                    });
                    notifyUserAboutRequestCreation();
                } catch (ServerConnectionException e) {
                    handleCreationError(e);
                }
            }
        };
    }

    /* This method notifies the user about the request creation */
    private void notifyUserAboutRequestCreation() {
        // While the flag is unset, a dialog tied to the flag key explains the creation; once it is
        // set, a short toast is shown instead.
        boolean storeSendRequestFlag = StorageHelper.getFlag(getActivity(), StorageConstants.SEND_REQUEST_FLAG);
        if (!storeSendRequestFlag) {
            GuiHelper.showMessageDialogWithFlag(getActivity(),
                    getString(R.string.category_request_created_dialog), StorageConstants.SEND_REQUEST_FLAG);
        } else {
            GuiHelper.toast(getActivity(), getString(R.string.category_request_created_toast));
        }
    }

    /* This method handles creation errors */
    private void handleCreationError(ServerConnectionException e) {
        // A missing server connection gets its own message; every other error code gets the
        // generic failure text.
        if (e.getErrorCode() == ErrorCode.NO_SERVER_CONNECTION) {
            GuiHelper.showMessageDialog(getActivity(), getString(R.string.main_aid_creation_failed_no_connection));
        } else {
            GuiHelper.showMessageDialog(getActivity(), getString(R.string.main_aid_creation_failed_unknown));
        }
    }

    @Override
    public void onGlobalLayout() {
        // The check runs once per refresh because the listener removes itself right after.
        checkOverlap();
        removeOnGlobalLayoutListener();
    }

    // Removes the listener again; it is added anew on the next refresh
    private void removeOnGlobalLayoutListener() {
        // API 16 renamed the removal method; older versions need the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Gives callers access to the list view.
     */
    public ListView getCategoryListView() {
        return categoryListView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any toast still showing from the adapter is cancelled when the fragment leaves the
        // screen.
        cancelToast();
    }

    private void cancelToast() {
        // The adapter is null until the first initListView, so back() or onPause before then does
        // nothing.
        if (adapter != null) {
            adapter.cancelToast();
        }
    }
}
