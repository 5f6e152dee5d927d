package de.tornevan.beto.gui.main;

import android.content.Context;
import android.widget.Toast;

import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.SubCategory;

import java.util.List;

/**
 * Add and remove requests both use this class; the action is read from the request id rather than
 * held in a field.
 */
public class CategoryChangeCallback implements RestRequestCallback<Void> {

    /**
     * The add and remove patterns are filled with the subcategory id; the _START prefixes pick the
     * branch in the handlers.
     */
    public static final String REQUEST_ID_ADD = "Add#%d";
    public static final String REQUEST_ID_ADD_START = "Add";
    public static final String REQUEST_ID_REMOVE = "Remove#%d";
    public static final String REQUEST_ID_REMOVE_START = "Remove";

    /** To update the view */
    private CategoryAdapter categoryAdapter;
    private Context context;

    private Toast successToast;

    public CategoryChangeCallback(CategoryAdapter categoryAdapter, Context context) {
        this.categoryAdapter = categoryAdapter;
        this.context = context;
    }

    @Override
    public void onRequestSuccess(Void result, String requestId) {
        // Example: "Remove#12" splits into "Remove" and "12", giving id 12. An id without '#'
        // throws ArrayIndexOutOfBoundsException.
        int categoryId = Integer.parseInt(requestId.split("#")[1]);
        if (requestId.startsWith(REQUEST_ID_ADD_START)) {
            addLocal(Categories.getMatchingSubCategory(context, categoryId));
            safeShowToast(categoryId);
        } else if (requestId.startsWith(REQUEST_ID_REMOVE_START)) {
            removeLocal(Categories.getMatchingSubCategory(context, categoryId));
        }
    }

    /**
     * Any NullPointerException or IndexOutOfBoundsException from the adapter's view lookup is
     * swallowed, so a failed icon update does not affect the stored data.
     */
    private void safeShowToast(int categoryId) {
        try {
            categoryAdapter.showSuccessfulSaveImage(categoryId);
        } catch(NullPointerException | IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        // A failed request applies the opposite local change: a failed add is removed from storage
        // and a failed remove is stored again.
        int categoryId = Integer.parseInt(requestId.split("#")[1]);
        if (requestId.startsWith(REQUEST_ID_ADD_START)) {
            removeLocal(Categories.getMatchingSubCategory(context, categoryId));
        } else if (requestId.startsWith(REQUEST_ID_REMOVE_START)) {
            addLocal(Categories.getMatchingSubCategory(context, categoryId));
        }
    }

    private void removeLocal(final SubCategory subCategory) {
        final List<SubCategory> selectedSubCategoryList = StorageHelper.getSelectedSubCategories(context);
        // Removal depends on SubCategory equality; if nothing matches, the list is saved
        // unchanged.
        selectedSubCategoryList.remove(subCategory);
        StorageHelper.saveSelectedSubCategories(context, selectedSubCategoryList);
    }

    private void addLocal(final SubCategory subCategory) {
        final List<SubCategory> selectedSubCategoryList = StorageHelper.getSelectedSubCategories(context);
        // A remove that failed on the server finds the entry still stored, so it is not added twice.
        if (!selectedSubCategoryList.contains(subCategory)) {
            selectedSubCategoryList.add(subCategory);
        }
        StorageHelper.saveSelectedSubCategories(context, selectedSubCategoryList);
    }
}
