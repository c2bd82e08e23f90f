/*
 * Subclass that supplies SearchFragment's collaborators and views and moves some of its calls onto
 * the right thread. onCreate makes this fragment's notifier current while dependencies are set, so
 * the registration in initDependencies lands on it; after onViewCreated that notifier calls
 * onViewChanged, which looks up views through the root view kept by onCreateView and attaches
 * click handlers. requestLocation runs on a background executor, the display methods are posted to
 * the UI thread, and onDestroyView drops every view reference.
 */
package com.evtevan.navigation.editor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.evtevan.navigation.R;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.search.SearchResult;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.LocationSourceFactory;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class SearchFragment_ extends SearchFragment
	implements HasViews, OnViewChangedListener {

	/**
	 * Holds the listeners registered while it is the current notifier and calls them once the
	 * views exist.
	 */
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private View rootView;

	@Override
	public void onCreate(Bundle bundle) {
		// The current notifier is swapped so that registerOnViewChangedListener in
		// initDependencies attaches to this fragment's injector, and the old one is restored after
		// super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
		// Runs before super.onCreate, so settings and the helpers are already assigned when the
		// base onCreate runs.
		initDependencies(bundle);
		super.onCreate(bundle);
		// done initializing
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle bundle) {
		// Keeping the root view is what lets internalFindViewById resolve ids; before this it
		// returns null for every id.
		rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these ties the bound views to the view lifetime, so this fragment holds no
		// destroyed layout and lookups return null until views are bound again.
		this.rootView = null;
		loaderLayout = null;
		permissionsLayout = null;
		mainLayout = null;
		searchField = null;
		clearButton = null;
		categoryLayout = null;
		categoryIcon = null;
		categoryText = null;
		categoryClearButton = null;
		resultsList = null;
		noResultsLayout = null;
		noResultsText = null;
		exploreLayout = null;
		permissionsRetryButton = null;
	}

	@Override
	public void onViewCreated(View view, Bundle bn) {
		super.onViewCreated(view, bn);
		// Views are bound only after the whole base onViewCreated chain has run.
		injector.notifyViewChanged(this);
	}

	@Override
	public void requestLocation(final Runnable pAction) {
		// The base requestLocation runs on a background thread with no delay.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					SearchFragment_.super.requestLocation(pAction);
				} catch (Throwable pLogging) {
					// Anything thrown is handed to the default uncaught-exception handler instead
					// of ending inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), pLogging);
				}
			}
		});
	}

	@Override
	protected void showResults(final List<SearchResult> results) {
		// Results are posted to the main thread, so this may be called from any thread.
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				SearchFragment_.super.showResults(results);
			}
		}, 0);
	}

	@Override
	public void showGpsDialog() {
		// Same main-thread posting as showResults; each display method below wraps its base call
		// this way.
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				SearchFragment_.super.showGpsDialog();
			}
		}, 0);
	}

	@Override
	public void showNoResults(final boolean noResults) {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				SearchFragment_.super.showNoResults(noResults);
			}
		}, 0);
	}

	@Override
	public void showExplore() {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				SearchFragment_.super.showExplore();
			}
		}, 0);
	}

	@Override
	public void updateCategoryBar() {
		UiThreadExecutor.runTask("", new Runnable() {
			public void run() {
				SearchFragment_.super.updateCategoryBar();
			}
		}, 0);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Lookups go through the stored root view, so this returns null before onCreateView and
		// after onDestroyView.
		return (this.rootView == null ? null : (T) this.rootView.findViewById(id));
	}

	private void initDependencies(Bundle bundle) {
		// All collaborators are built from getActivity(), which is set because onCreate runs after
		// the fragment is attached.
		settings = new SettingsPreferences(getActivity());
		// Registers with the notifier made current in onCreate, which is this fragment's injector.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		locationSource = LocationSourceFactory.getInstance(getActivity());
		adapterFactory = PreferenceDistanceConverter.create(getActivity());
		engineHelper = ConnectivityHelper.getInstance(getActivity());
		historyRepository = SharedRouteDatabase.getInstance(getActivity());
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each field is looked up by id and cast; an id absent from the layout leaves that field
		// null.
		loaderLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchLoader);
		permissionsLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchPermissions);
		mainLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchMain);
		searchField = (AppCompatEditText)hasViews.internalFindViewById(R.id.searchField);
		clearButton = (FrameLayout)hasViews.internalFindViewById(R.id.searchClear);
		categoryLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchCategory);
		categoryIcon = (ImageView)hasViews.internalFindViewById(R.id.searchCategoryIcon);
		categoryText = (TextView)hasViews.internalFindViewById(R.id.searchCategoryText);
		categoryClearButton = (FrameLayout)hasViews.internalFindViewById(R.id.searchCategoryClear);
		resultsList = (ListView)hasViews.internalFindViewById(R.id.searchResults);
		noResultsLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchNone);
		noResultsText = (TextView)hasViews.internalFindViewById(R.id.searchNoneText);
		exploreLayout = (LinearLayout)hasViews.internalFindViewById(R.id.searchExplore);
		permissionsRetryButton = (Button)hasViews.internalFindViewById(R.id.searchPermissionsRetry);
		// The explore entries are needed only for their click handlers, so they stay in locals
		// rather than fields.
		View view_20 = hasViews.internalFindViewById(R.id.exploreFuel);
		View view_21 = hasViews.internalFindViewById(R.id.exploreParking);
		View view_22 = hasViews.internalFindViewById(R.id.exploreEatDrink);
		View view_23 = hasViews.internalFindViewById(R.id.exploreAccommodation);
		View view_24 = hasViews.internalFindViewById(R.id.exploreSights);
		View view_25 = hasViews.internalFindViewById(R.id.exploreHospital);
		View view_26 = hasViews.internalFindViewById(R.id.exploreMaintenance);
		View view_27 = hasViews.internalFindViewById(R.id.exploreHistory);
		// Each handler is attached only if its view exists, so a layout lacking some entry still
		// binds the rest.
		if (view_20 != null) {
			view_20.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchFuel();
				}
			});
		}
		if (view_21 != null) {
			view_21.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchParking();
				}
			});
		}
		if (view_22 != null) {
			view_22.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchEatDrink();
				}
			});
		}
		if (view_23 != null) {
			view_23.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchAccommodation();
				}
			});
		}
		if (view_24 != null) {
			view_24.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchSights();
				}
			});
		}
		if (view_25 != null) {
			view_25.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchHospital();
				}
			});
		}
		if (view_26 != null) {
			view_26.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					searchMaintenance();
				}
			});
		}
		if (view_27 != null) {
			view_27.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showHistory();
				}
			});
		}
		if (resultsList != null) {
			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Taps and long presses pass only the row position to the base class.
					public void onItemClick(AdapterView<?> adapterView, View view, final int position, final long id) {
						onResultClick(position);
					}
				});
			resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, final long id) {
						onResultLongClick(position);
						// Returning true consumes the long press, so no ordinary click follows it.
						return true;
					}
				});
		}
		// Permissions are checked last, once every view and listener is bound.
		checkPermissions();
	}
}
