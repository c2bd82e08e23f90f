/*
 * Base fragment for a swipe-to-refresh list of events, backed by a local RouteDatabase and a REST
 * service. Subclasses implement refresh(), and setupSwipeRefresh sends the pull gesture to it.
 * fetchEvents installs an error handler on the shared service that passes failures to
 * errorListener and clears the progress bar and refresh spinner on the UI thread. The loading
 * dialog, snackbar and spinner are held in fields so the helper methods can close whichever is
 * showing. onDestroy closes the dialog and drops errorListener.
 */
package com.evtevan.navigation.eventdiff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ApiExceptionHandler;
import com.evtevan.navigation.api.ApiHolder;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.RouteDatabase;

import org.androidannotations.rest.spring.api.RestErrorHandler;

import org.springframework.core.NestedRuntimeException;

public abstract class EventListFragment extends Fragment {
    /**
     * EventsFragment checks this before showing its offline snackbar; it is true by default.
     */
    public boolean showErrors = true;
    RouteDatabase eventStore;
    UserPreferences settings;
    ApiHolder api;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout emptyView;
    ImageView emptyIcon;
    TextView emptyTitle;
    TextView emptyMessage;
    ProgressBar progressBar;
    AlertDialog loadingDialog;
    Snackbar snackbar;
    ApiExceptionHandler errorListener;

    /**
     * Does nothing when no dialog was ever created or it is already closed, so it can be called on
     * any exit path.
     */
    void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    void fetchEvents() {
        api.service.setRestErrorHandler(new RestErrorHandler() {
            @Override
            public void onRestClientExceptionThrown(NestedRuntimeException e) {
                // The handler can fire after the screen has gone; with no live activity there is
                // nothing to update or notify.
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (errorListener != null) {
                    errorListener.onRestClientExceptionThrown(e);
                }
                // The error callback may run off the main thread, so view changes are posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // The spinner is reset only when it is actually running.
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * resId names a string with one format argument, which detailMessage fills. The user cannot
     * cancel the dialog, so whoever opens it must close it with dismissLoadingDialog.
     */
    void showLoadingDialog(int resId, String detailMessage) {
        if (getActivity() == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.loading_alert, null);

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        TextView textView = dialogView.findViewById(R.id.loadingAlertTitle);
        textView.setText(getString(resId, detailMessage));

        loadingDialog = dialog.create();
        loadingDialog.show();
    }

    /**
     * The snackbar is anchored on the refresh layout and kept in snackbar so that dismissSnackbar
     * can remove it when the next refresh starts.
     */
    void showServerError() {
        snackbar = Snackbar.make(swipeRefresh, R.string.error_communicating_server, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here keeps it from outliving the fragment. Clearing errorListener
        // stops the REST error handler from forwarding errors to it afterwards.
        dismissLoadingDialog();
        errorListener = null;
        super.onDestroy();
    }

    abstract void refresh();

    /**
     * Shared adapter shell that inflates start_screen_list_item rows into holders with text, an
     * icon and a distance/duration stats block. Subclasses supply the item count and the binding.
     */
    abstract class StartScreenAdapter extends RecyclerView.Adapter<StartScreenAdapter.StartScreenViewHolder> {
        Context context;

        Context getContext() {
            return context;
        }

        @Override
        public StartScreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.start_screen_list_item, parent, false);
            return new StartScreenViewHolder(v);
        }

        class StartScreenViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView leftIcon;
            LinearLayout statsLayout;
            TextView distanceView;
            TextView durationView;

            StartScreenViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text);
                leftIcon = itemView.findViewById(R.id.leftIcon);
                statsLayout = itemView.findViewById(R.id.stats);
                distanceView = itemView.findViewById(R.id.distance);
                durationView = itemView.findViewById(R.id.duration);
            }
        }
    }

}
