/*
 * Turns a list of categories into list rows and keeps a map, keyed by category id, of whether each
 * one is selected. Rows without subcategories get a circle icon. For refugee users the icon
 * follows stored aid requests; for other users it follows the stored selection. Rows with
 * subcategories show styled text only. swapItemChecked flips a flag, sends an add or remove
 * request through UserService with a CategoryChangeCallback, and redraws. That callback later
 * updates local storage and may call showSuccessfulSaveImage, which finds the row through the
 * fragment's ListView.
 */
package de.tornevan.beto.gui.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends ArrayAdapter<Category> {
	
	/**
	 * Backing rows in display order; positions used by getView, swapItemChecked and getPosition
	 * index into this list.
	 */
	private final List<Category> categories;
	/**
	 * Holds an entry for every category in the list, so lookups by a listed id never return null.
	 */
	private Map<Integer, Boolean> selectedSubCategories;
	private final UserService userService;
    /**
     * Read once at construction and passed to every add or remove request.
     */
    private User user;

    private ImageView sendSuccessImage;
    /**
     * Supplies the ListView that the saved-icon methods search for a row.
     */
    private CategoryFragment categoryFragment;
    /**
     * True when at least one row is a leaf; it decides whether parent rows also get the normal
     * text format.
     */
    private boolean leafCategoriesInList;

    private Toast successToast;


    public CategoryAdapter(final Context context, final List<Category> categories, final UserService userService, CategoryFragment categoryFragment) {
		super(context, R.layout.list_item_category, R.id.category_text, categories);
		this.categoryFragment = categoryFragment;
		// Computed once, so later changes to the list do not update this flag.
		this.leafCategoriesInList = hasLeafCategories(categories);
		this.categories = categories;
		this.userService = userService;
        this.user = StorageHelper.getUser(getContext());
		initSelectedMap();
	}

    /**
     * Returns true as soon as one category has no subcategories; an empty list gives false.
     */
    private boolean hasLeafCategories(List<Category> categories) {
        for (Category c : categories) {
            if (!c.hasSubCategories()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored selections whose ids are not in this list are ignored. For example, list ids 3 and 4
     * with stored ids 4 and 9 give {3=false, 4=true}.
     */
    private void initSelectedMap() {
		// initialize mapping
		selectedSubCategories = new HashMap<>();
		for( final Category category : categories) {
			selectedSubCategories.put(category.getId(), false);
		}

		// read locally saved subcategories
		final List<SubCategory> selectedSubCategoryList = StorageHelper.getSelectedSubCategories(getContext());
		for( final SubCategory subCategory : selectedSubCategoryList ) {
			// use only subcategories belonging to this category group
			if( selectedSubCategories.get(subCategory.getId()) != null ) {
				selectedSubCategories.put(subCategory.getId(), true);
			}
		}
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The ArrayAdapter call inflates or reuses the row and fills R.id.category_text; the code
		// below only adjusts the icon and styling.
		convertView = super.getView(position, convertView, parent);
		
		final Category category = categories.get(position);
		final ImageView image = (ImageView) convertView.findViewById(R.id.category_image);
		final TextView textView = (TextView)convertView.findViewById(R.id.category_text);

        if (! category.hasSubCategories()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(getImageResourceId(category));
            textView.setTextColor(Color.BLACK);
            setTextFormatNormal(textView);
        } else {
            // A recycled leaf row loses the leaf's icon and colour.
            image.setVisibility(View.GONE);
            textView.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            // In a list of parent rows only, the text keeps the layout's own size and gravity.
            if (leafCategoriesInList) {
                setTextFormatNormal(textView);
            }
        }
		return convertView;
	}

    /**
     * getDimension already returns pixels, so the size is set in px units to avoid scaling it
     * twice.
     */
    private void setTextFormatNormal(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_little_small));
        textView.setGravity(Gravity.START);
        // setTextAlignment exists only from API 17, so older devices rely on gravity alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Refugees: a pending aid request gives the accent circle, a sent request gives the filled
     * circle, and otherwise the circle is empty. Other users: the accent circle when selected,
     * otherwise empty.
     */
    private int getImageResourceId(Category category) {
        return isRefugee() ?
                hasPendingAidRequest(category) ? R.drawable.ic_circle_accent
                : hasAidRequest(category) ? R.drawable.ic_circle_filled
                : R.drawable.ic_circle_accent_empty
                : selectedSubCategories.get(category.getId()) ? R.drawable.ic_circle_accent
                : R.drawable.ic_circle_accent_empty;
    }

    private boolean hasPendingAidRequest(Category category) {
        return StorageHelper.hasPendingAidRequest(getContext(), category.getId());
    }

    private boolean hasAidRequest(Category category) {
        return StorageHelper.hasAidRequest(getContext(), category.getId());
    }

    private boolean isRefugee() {
        // Reads the user from storage on every call rather than using the cached field.
        return StorageHelper.getUser(getContext()).getUserType() == UserType.REFUGEE;
    }

    /**
     * Picks the checked item and saves this on the server and local device.
     *
     * @param position Position of the item, which is checked.
     */
	public void swapItemChecked(final int position) {
		// update selectedSubcategories list in memory
		final SubCategory subCategory = (SubCategory) categories.get(position);
        // The item at position must be a SubCategory; the cast above fails for any other row type.
        int subCategoryId = subCategory.getId();
        boolean check = !selectedSubCategories.get(subCategoryId);
		selectedSubCategories.put(subCategory.getId(), check);
        // Example: id 12 stored as false becomes true, so an "Add#12" request is sent.
        if (check) {
            addSubCategory(subCategory);
        } else {
            removeSubCategory(subCategory);
        }
		notifyDataSetChanged();
	}

    private void removeSubCategory(SubCategory subCategory) {
        // Hides the saved icon at once. An add shows it only after the server confirms, in
        // CategoryChangeCallback.
        userService.removeCategory(subCategory, user, new CategoryChangeCallback(this, getContext().getApplicationContext()), String.format(CategoryChangeCallback.REQUEST_ID_REMOVE, subCategory.getId()));
        hideSuccessfulSaveImage(subCategory.getId());
    }

    private void addSubCategory(SubCategory subCategory) {
        userService.addCategory(subCategory, user, new CategoryChangeCallback(this, getContext().getApplicationContext()), String.format(CategoryChangeCallback.REQUEST_ID_ADD, subCategory.getId()));
	}

    /**
     * The icon is shown only if the row is still selected when the response arrives, so a row
     * unticked in the meantime stays unmarked.
     */
    public void showSuccessfulSaveImage(int categoryId) {
        int position = getPosition(categoryId);
        // The row may be a fresh detached view (see getViewByPosition), in which case the
        // visibility change does not reach the screen.
        View v = getViewByPosition(position, categoryFragment.getCategoryListView());
        View icon = v.findViewById(R.id.category_image_saved);
        if (icon != null && selectedSubCategories.get(categoryId)) {
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void hideSuccessfulSaveImage(int categoryId) {
        int position = getPosition(categoryId);
        View v = getViewByPosition(position, categoryFragment.getCategoryListView());
        View icon = v.findViewById(R.id.category_image_saved);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with the first visible position 5 and 4 children, positions 5 to 8 return child pos
     * - 5. Position 10 gets a newly built view from the adapter.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }


    /**
     * Linear search by id; an id not in this list throws IllegalArgumentException.
     */
    private int getPosition(int categoryId) {
        for (int i = 0; i < this.categories.size(); i++) {
            if (this.categories.get(i).getId() == categoryId) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }

    public void cancelToast() {
        if (successToast != null) {
            successToast.cancel();
        }
    }
}
