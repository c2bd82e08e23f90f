package com.evtevan.navigation.editor.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evtevan.navigation.R;

public class SearchFragment extends com.evtevan.navigation.search.BaseSearchFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_heresearch, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hide search bar
		View searchLayout = (View)(view.findViewById(R.id.searchField).getParent());
		searchLayout.setVisibility(View.GONE);

		// Reduce category margins
		View category = view.findViewById(R.id.searchCategory);
		// The cast requires the category view's parent to be a LinearLayout; otherwise it throws
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)category.getLayoutParams();
		params.topMargin = 0;
		params.bottomMargin = 0;
		category.setLayoutParams(params);

		// Reduce explore title padding
		View exploreTitle = view.findViewById(R.id.searchExploreTitle);
		exploreTitle.setPadding(exploreTitle.getPaddingLeft(), 0,
				exploreTitle.getPaddingRight(), 0);

		// Clear dark background
		View darkerBG = view.findViewById(R.id.darkerbg);
		darkerBG.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

		// Runs after the layout changes above so the category bar starts from its default state.
		resetCategory();
	}

	/**
	 * The fragment's own (hidden) search field is driven by the editor's search field through these.
	 */
	public Editable getCurrentFieldText() {
		return searchField.getText();
	}

	public void setCurrentFieldText(CharSequence text) {
		searchField.setText(text);
	}

	/**
	 * Drops the query and the category, so the explore view shows again.
	 */
	public void clear() {
		searchField.setText("");
		resetCategory();
	}
}
