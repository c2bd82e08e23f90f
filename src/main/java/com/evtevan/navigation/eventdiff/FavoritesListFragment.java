/*
 * Shows the user's favorites in a RecyclerView, keeps a local store in step with the server, and
 * lets the user open or delete entries. A refresh fetches the server's list, and syncFavorites
 * adds, replaces or drops stored rows to match it. showFavorites then sorts the stored rows by
 * name and passes them to the adapter, which applies only the differences. A tap opens the stored
 * copy through the selection listener, and a long press offers Open or Delete. A confirmed delete
 * goes to the server or the upload job queue, then to the store, then to a snackbar and a reload.
 * refresh and deleteFavorite take server responses as direct return values, which is why
 * FavoritesArchiveFragment runs them off the UI thread.
 */
package com.evtevan.navigation.eventdiff;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.incoming.FavoritesResponse;
import com.evtevan.navigation.api.incoming.GenericResponse;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesListFragment extends EventListFragment {
    /**
     * Created in setUpViews; it is null until the view has been set up.
     */
    FavoritesAdapter adapter;
    /**
     * Receives the stored copy of a tapped favorite. With none set, taps do nothing.
     */
    private FavoriteSelectionListener selectionListener;
    /** Takes the long-press "Open" when set; otherwise it opens like a tap. */
    private FavoriteSelectionListener openListener;

    /**
     * Keeps the displayed favorites in one list that updateFavorites refills in place, so the list
     * given to the constructor must be mutable.
     */
    private class FavoritesAdapter extends StartScreenAdapter {
        private List<FavoriteLocal> favorites;

        FavoritesAdapter(List<FavoriteLocal> list) {
            super();
            this.favorites = list;
        }

        Favorite getFavorite(int position) {
            return this.favorites.get(position);
        }

        @Override
        public void onBindViewHolder(final StartScreenViewHolder startScreenViewHolder, int position) {
            final Favorite favorite = this.favorites.get(position);
            // Backgrounds alternate by position parity, which is why the diff callbacks report a
            // change of parity as a content change.
            if (position % 2 == 0) {
                startScreenViewHolder.itemView.setBackgroundResource(R.drawable.list_background_light);
            } else {
                startScreenViewHolder.itemView.setBackgroundResource(R.drawable.list_background_white);
            }
            startScreenViewHolder.textView.setText(favorite.getName());
            startScreenViewHolder.leftIcon.setImageResource(R.drawable.icon_star);
            startScreenViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not captured at bind time,
                    // because diff updates can move a row without rebinding it.
                    FavoritesListFragment.this.openFavorite(startScreenViewHolder.getAdapterPosition());
                }
            });
            startScreenViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    FavoritesListFragment.this.showItemOptions(startScreenViewHolder.getAdapterPosition());
                    return true;
                }
            });
        }

        void updateFavorites(List<FavoriteLocal> list) {
            // The diff must be computed before the clear. The callback holds this same list as its
            // old list, so clearing first would diff against an empty list.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FavoritesDiffCallback(this.favorites, list));
            this.favorites.clear();
            this.favorites.addAll(list);
            // Notifies the RecyclerView of only the inserts, removals, moves and changes found,
            // once the backing list already holds the new items.
            diffResult.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return this.favorites.size();
        }
    }

    public interface FavoriteSelectionListener {
        void onFavoriteSelected(Favorite favorite);
    }

    @Override
    void refresh() {
        dismissSnackbar();
        FavoritesResponse response = api.service.getFavorites();
        // Example: a null response only stops the refresh indicator, while a response whose status
        // is not "success" also shows a server error. Only a successful response goes on to sync.
        if (response == null || !response.getStatus().equals("success")) {
            stopRefreshing();
            if (response != null) {
                showServerError();
            }
            return;
        }
        syncFavorites(response.getFavorites());
    }

    void syncFavorites(List<Favorite> list) {
        // For each server favorite, one missing locally is added. A stored one whose server copy
        // has a newer creation or update time is replaced, unless the server copy reports
        // shouldBeKept, in which case the stored row stays as it is.
        for (Favorite favorite : list) {
            FavoriteLocal storedFavorite = eventStore.getFavoriteByServerId(favorite.getServerID());
            if (storedFavorite == null) {
                this.eventStore.addFavorite(favorite);
                Log.d("FavoritesAdapter", "Added " + favorite + " since it was not already found.");
            } else if (storedFavorite.getDateCreated() < favorite.getDateCreated()
                    || storedFavorite.getLastUpdated() < favorite.getLastUpdated()) {
                if (!favorite.shouldBeKept()) {
                    this.eventStore.deleteFavorite(storedFavorite);
                    this.eventStore.addFavorite(favorite);
                }
            }
        }
        // Drop stored favorites that the server no longer lists
        for (FavoriteLocal favoriteLocal : this.eventStore.getAllFavorites()) {
            // The store is read again after the first loop, so favorites just added are checked
            // too and are always found. Example: the server lists IDs 4 and 7 and the store holds
            // 4, 7 and 9, so 9 is deleted unless its own shouldBeKept is true.
            boolean found = false;
            for (Favorite favorite : list) {
                if (favorite.getServerID() == favoriteLocal.getServerID()) {
                    found = true;
                }
            }
            if (!found && !favoriteLocal.shouldBeKept()) {
                Log.i("FavoritesListFragment", "Deleting " + favoriteLocal.toString());
                this.eventStore.deleteFavorite(favoriteLocal);
            }
        }
        // Shows what the store now holds rather than the server list, so kept local rows stay
        // visible.
        showFavorites(this.eventStore.getAllFavorites());
    }

    void showFavorites(List<FavoriteLocal> list) {
        // Skipped entirely when there is no activity or it is finishing, so a late result touches
        // no views; the refresh indicator is then left as it is.
        if (getActivity() != null && !getActivity().isFinishing()) {
            this.progressBar.setVisibility(View.GONE);
            if (list.size() == 0) {
                this.recyclerView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.recyclerView.setVisibility(View.VISIBLE);
                this.emptyView.setVisibility(View.GONE);
            }
            // Sorts the caller's list in place by name, ignoring case, before it is diffed.
            Collections.sort(list, new Comparator<Favorite>() {
                @Override
                public int compare(Favorite favorite, Favorite favorite2) {
                    return favorite.getName().compareToIgnoreCase(favorite2.getName());
                }
            });
            // Checked before the update. If the first row was visible, the list scrolls back to
            // the top afterwards, so items inserted above it stay in view.
            boolean atTop = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
            this.adapter.updateFavorites(list);
            if (atTop) {
                this.recyclerView.smoothScrollToPosition(0);
            }
            stopRefreshing();
        }
    }

    void reloadFavorites() {
        showFavorites(this.eventStore.getAllFavorites());
    }

    void openFavorite(int position) {
        // NO_POSITION comes from a holder whose position is no longer known. Such clicks are
        // ignored, as are clicks while a refresh is running.
        if (position == RecyclerView.NO_POSITION) return;
        if (!this.swipeRefresh.isRefreshing()) {
            Favorite selected = this.adapter.getFavorite(position);
            if (selected != null) {
                // The favorite is looked up again by server ID so the listener gets the stored
                // row. Nothing happens if that row is gone or no listener is set.
                FavoriteLocal storedFavorite = this.eventStore.getFavoriteByServerId(selected.getServerID());
                if (storedFavorite != null && this.selectionListener != null) {
                    this.selectionListener.onFavoriteSelected(storedFavorite);
                }
            }
        }
    }

    void confirmDelete(final Favorite favorite) {
        // Only Yes deletes; No has no listener and just closes the dialog.
        new AlertDialog.Builder(getContext()).setTitle(favorite.getName()).setMessage(R.string.delete_favorite).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                FavoritesListFragment.this.deleteFavorite(favorite);
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    void deleteFavorite(Favorite favorite) {
        boolean deleted;
        showLoadingDialog(R.string.deleting_favorite, favorite.getName());
        // Example: a favorite with server ID 0 makes no server call. With a context it counts as
        // deleted and the queued "UploadFavorite" job for that ID is removed; without a context
        // the delete fails.
        if (favorite.getServerID() != 0) {
            GenericResponse response = this.api.service.deleteFavorite(favorite.getServerID());
            // A null response, or any status other than "success", leaves deleted false unless the
            // check below applies.
            deleted = response != null && response.getStatus().equals("success");
            // These failures still count as a completed delete
            if (response != null && response.getStatus().equals("failed") && response.getError() != null && (response.getError().equals("db") || response.getError().equals("owner"))) {
                deleted = true;
            }
        } else if (getContext() == null) {
            deleted = false;
        } else {
            deleted = true;
            new JobQueue(getContext()).removeJob("UploadFavorite", favorite.getServerID());
        }
        // The loading dialog closes in every case. The stored row is deleted only on success, and
        // showDeleteResult reports either outcome.
        dismissLoadingDialog();
        if (!deleted) {
            showDeleteResult(favorite, false);
        } else {
            this.eventStore.deleteFavorite(favorite);
            showDeleteResult(favorite, true);
        }
    }

    void showDeleteResult(Favorite favorite, boolean deleted) {
        if (deleted) {
            // On success the list is reloaded from the store, which no longer holds the favorite.
            // On failure the store is untouched and only an error snackbar appears.
            this.snackbar = Snackbar.make(this.swipeRefresh, getString(R.string.deleted_favorite, favorite.getName()), Snackbar.LENGTH_LONG);
            reloadFavorites();
        } else {
            this.snackbar = Snackbar.make(this.swipeRefresh, R.string.error_communicating_server, Snackbar.LENGTH_LONG);
        }
        this.snackbar.show();
    }

    void showItemOptions(final int position) {
        if (position == RecyclerView.NO_POSITION) return;
        if (!this.swipeRefresh.isRefreshing()) {
            Favorite selected = this.adapter.getFavorite(position);
            if (selected != null) {
                final Favorite storedFavorite = this.eventStore.getFavoriteByServerId(selected.getServerID());
                if (storedFavorite != null) {
                    // Item 0 is Open and item 1 is Delete; any choice other than 1 opens.
                    new AlertDialog.Builder(getContext()).setTitle(storedFavorite.getName()).setItems(new CharSequence[]{getString(R.string.file_open), getString(R.string.file_delete_server)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            if (which != 1) {
                                if (openListener != null) {
                                    openListener.onFavoriteSelected(storedFavorite);
                                } else {
                                    // When called from here, openFavorite checks the position and
                                    // the refreshing state again.
                                    FavoritesListFragment.this.openFavorite(position);
                                }
                            } else {
                                FavoritesListFragment.this.confirmDelete(storedFavorite);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            }
        }
    }

    public void setSelectionListener(FavoriteSelectionListener favoriteSelectionListener) {
        this.selectionListener = favoriteSelectionListener;
    }

    public void setOpenListener(FavoriteSelectionListener favoriteOpenListener) {
        this.openListener = favoriteOpenListener;
    }

    public void setUpViews() {
        this.emptyIcon.setImageResource(R.drawable.icon_favorite_star);
        this.emptyTitle.setText(getText(R.string.no_favorites_found));
        this.emptyMessage.setText(R.string.no_favorites_cta);
        // A fresh mutable list, because the adapter clears and refills it on every update.
        this.adapter = new FavoritesAdapter(new ArrayList<>());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Stored favorites are shown first. A server refresh then starts only if the network is
        // available; offline, a snackbar appears only when showErrors is set.
        reloadFavorites();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refresh();
        } else if (this.showErrors) {
            this.snackbar = Snackbar.make(this.swipeRefresh, R.string.network_unavailable, Snackbar.LENGTH_LONG);
            this.snackbar.show();
        }
    }
}
