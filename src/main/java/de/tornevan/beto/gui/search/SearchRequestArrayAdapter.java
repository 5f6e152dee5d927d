/*
 * Fills a list with one row per aid request. Each row's main text shows the request's category and
 * subcategory names, and a second text shows the rounded distance from the stored user location.
 * ArrayAdapter inflates and binds each row first; getView then overwrites both texts using the
 * same request list the adapter was given.
 */
package de.tornevan.beto.gui.search;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.SearchRequestsActivity;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.aid.AidRequest;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;

import java.util.List;

public class SearchRequestArrayAdapter extends ArrayAdapter<AidRequest> {

	// Field
	private List<AidRequest> aidRequests;
	private SearchRequestsActivity activity;

	// ----------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------

	public SearchRequestArrayAdapter(List<AidRequest> objects, SearchRequestsActivity activity) {
		super(activity, R.layout.list_item_search_requests, R.id.search_request_help, objects);
		this.aidRequests = objects;
		this.activity = activity;
	}

	// ----------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates list_item_search_requests, reusing convertView when given, and
		// puts the item's toString into search_request_help; initButton then replaces that text.
		View listItemView = super.getView(position, convertView, parent);
		initButton(position, listItemView);
		TextView distanceText = (TextView)listItemView.findViewById(R.id.search_request_distance);
		// The stored location is read again for every row bound, so a newly saved location shows
		// the next time rows are rebound.
		distanceText.setText(getDistanceText(aidRequests.get(position), StorageHelper.getLocation(getContext())));
		return listItemView;
	}

	private void initButton(int position, View listItemView) {
		TextView button = (TextView)listItemView.findViewById(R.id.search_request_help);
		button.setText(getRequestText(aidRequests.get(position)));
	}

	private String getDistanceText(AidRequest request, B2GLocation currentLocation) {
		long distanceInMeter;
		double distance = currentLocation.distanceToInMeter(request.getLatitude(), request.getLongitude());
		// Under 100 m the distance is rounded to tens, otherwise to hundreds: 47 m gives 50m, 95 m
		// rounds up to 100m, and 1234 m gives 1200m.
		if (distance < 100) {
			distanceInMeter = Math.round(distance / 10d) * 10;
		} else {
			distanceInMeter = Math.round(distance / 100d) * 100;
		}
		return String.format("%dm", distanceInMeter);
	}

	@NonNull
	private String getRequestText(AidRequest aidRequest) {
		SubCategory subCategory = Categories
				.getMatchingSubCategory(getContext(), aidRequest.getSubcategoryId());
		Category category = Categories
				.getMatchingCategory(getContext(), subCategory.getCategoryId());
		// The subcategory is looked up by the request's id, then its parent category by the
		// subcategory's category id; both names fill the two_string_connector resource, category
		// first.
		return getContext().getString(R.string.two_string_connector, category.getName(), subCategory.getName());
	}
}
