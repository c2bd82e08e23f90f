/*
 * Shows the offline map package tree as a drill-down list and records the user's chosen download
 * before closing. Once location and storage permissions are granted, the map engine is initialized
 * and MapLoader is asked for the package tree. Its listener stores the root and calls
 * showPackages. positionStack holds the child indices from the root down to the current level, and
 * titleStack holds the matching breadcrumb titles; the two are always pushed and popped together.
 * Tapping a package with children drills down through openSubPackage, and back pops a level.
 * Tapping a package that is not installed writes its id, title and size into OfflinePreferences
 * and finishes the activity.
 */
package com.evtevan.navigation.ian.offline;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.evtevan.navigation.R;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.FileSizeFormatter;
import com.evtevan.navigation.util.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class MapDownloadActivity extends AppCompatActivity {


    /**
     * Both permissions are needed, because onRequestPermissionsResult closes the screen on any
     * single denial.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    PermissionChecker permissionChecker;


    SettingsPreferences settings;

    OfflinePreferences prefs;


    Toolbar toolbar;
    LinearLayout loadingView;
    RecyclerView recyclerView;

    /**
     * Created on the first loadMapPackages call with mapLoaderListener attached, and detached
     * again in onDestroy.
     */
    private MapLoader mapLoader;
    /**
     * Root of the tree returned by MapLoader. It is null until the first successful package query,
     * and showPackages shows the loading state while it is null.
     */
    private MapPackage rootPackage;
    private List<MapPackage> rootPackages = new ArrayList<>();
    /**
     * Indices into getChildren() for each level, root first, not adapter positions. The adapter
     * list is sorted and may carry an extra whole-area row, so its order differs from the child
     * order.
     */
    private Stack<Integer > positionStack = new Stack<>();
    /**
     * Titles of the opened levels, kept parallel to positionStack and joined into the toolbar
     * subtitle by updateTitle.
     */
    private Stack<String> titleStack = new Stack<>();
    private MapPackageAdapter adapter;


    /**
     * Non-cancelable dialog whose only button closes the activity, so the screen cannot be used
     * without the permissions.
     */
    void showLocationRequiredDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(R.string.permission_location_navigating_required).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Converts an adapter row into a child index. It walks positionStack from rootPackage to the
     * current level, then searches that level's children for the one whose id matches the tapped
     * row, because sorted adapter positions do not follow child order. If no child matches, both
     * stacks stay unchanged and nothing is redrawn.
     */
    public void openSubPackage(int position, String title) {
        // -1 is RecyclerView.NO_POSITION, which getAdapterPosition returns when the row has no
        // current position.
        if (position==-1) return;
        SimpleMapPackage smp = adapter.getItem(position);
        MapPackage mp = rootPackage;
        for (int i=0; i<positionStack.size(); i++) {
            mp = mp.getChildren().get(positionStack.get(i));
        }
        int selPos = -1;
        for (int i=0; i<mp.getChildren().size(); i++) {
            MapPackage tmp = mp.getChildren().get(i);
            if (tmp.getId() == smp.getId()) {
                // The loop does not break, so if several children shared the id the last one would
                // be picked.
                selPos = i;
            }
        }
        if (selPos != -1) {
            positionStack.add(selPos);
            titleStack.add(title);
            showPackages();
        }
    }


    /**
     * Requests only the permissions still missing. When none are missing, it calls
     * onRequestPermissionsResult itself with request code 1 and an all-granted array, so both
     * cases reach initMapEngine through the same path.
     */
    void requestPermissions() {
        List<String> requiredActivationPermissions = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            int permissionStatus = ContextCompat.checkSelfPermission(MapDownloadActivity.this, permission);
            if (permissionStatus!= PackageManager.PERMISSION_GRANTED) {
                requiredActivationPermissions.add(permission);
            }
        }

        if (!requiredActivationPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(MapDownloadActivity.this, requiredActivationPermissions.toArray(new String[requiredActivationPermissions.size()]), 1);
        } else {
            int grantResults[] = new int[REQUIRED_PERMISSIONS.length];

            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, REQUIRED_PERMISSIONS, grantResults);
        }
    }

    /**
     * Starts the asynchronous package query, whose result arrives in
     * mapLoaderListener.onGetMapPackagesComplete. Returns without doing anything if the map engine
     * is not initialized yet.
     */
    void loadMapPackages() {

        if (MapEngine.isInitialized() == false)
            return;

        loadingView.setVisibility(View.VISIBLE);

            // The listener is added only when the loader is first fetched, so repeated calls do
            // not register it twice.
            if (mapLoader==null) {
                mapLoader = MapLoader.getInstance();
                mapLoader.addListener(mapLoaderListener);
                mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews4x3);
                mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews5x3);
            }

            mapLoader.getMapPackages();

    }


    /**
     * Initializes the map engine only when permissionChecker reports the permissions granted. On
     * completion it applies the offline-mode setting and, if there was no error, loads the package
     * list.
     */
    void initMapEngine() {

        if (permissionChecker.hasPermissions()) {
            MapEngine.getInstance().init(((EvteVanApplication) getApplicationContext()).getHereContext(), new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {

                    // Offline mode?
                    if (settings.getOfflineMode().get()) {
                        MapEngine.setOnline(false);
                    } else {
                        MapEngine.setOnline(true);
                    }

                    // On any init error the package list is never requested.
                    if (error == Error.NONE) {
                        loadMapPackages();
                    }

                }
            });
        }

    }

    /**
     * Installs the toolbar as the action bar before updateTitle, which sets the subtitle on it.
     */
    void setupViews() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.ian_download_download_button);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        updateTitle();

        // The adapter keeps this list object, and setItems clears and refills it, so it must be a
        // mutable list.
        adapter = new MapPackageAdapter(this, new ArrayList<SimpleMapPackage>(), prefs);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), RecyclerView.VERTICAL));
    }

    /**
     * Rebuilds the rows for the level named by positionStack. Each child becomes a row, and levels
     * at depth two or more get an extra whole-area row for the level itself. The rows are sorted
     * and then diffed into the adapter. While rootPackage is still null, it only shows the loading
     * view.
     */
    public void showPackages() {
        if (rootPackage != null) {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            MapPackage pack = rootPackage;
            for (int i = 0; i < positionStack.size(); i++) {
                pack = pack.getChildren().get(positionStack.get(i));
            }

            List<SimpleMapPackage> packages = new ArrayList<SimpleMapPackage>();
            if (pack.getChildren().size() > 0) {
                for (MapPackage child : pack.getChildren()) {
                    packages.add(new SimpleMapPackage(child));
                }
            }

            // Depth 0 and 1 get no whole-area row, so the current level itself cannot be
            // downloaded from there.
            if (positionStack.size() >= 2) packages.add(new SimpleMapPackage(pack, SimpleMapPackage.PackageType.WHOLEAREA));

            if (packages.size()>0) {
                // Sort order is the whole-area row first, then rows with children, then leaf rows,
                // each group by title ignoring case. Example: leaf "b", parent "C" with 2
                // children, parent "a" with 3 children and a whole-area row sort as whole-area,
                // "a", "C", "b".
                Collections.sort(packages, new Comparator<SimpleMapPackage>() {
                    @Override
                    public int compare(SimpleMapPackage lhs, SimpleMapPackage rhs) {
                        if (lhs != null && lhs.getType() == SimpleMapPackage.PackageType.WHOLEAREA) {
                            return -1;
                        } else if (rhs != null && rhs.getType() == SimpleMapPackage.PackageType.WHOLEAREA) {
                            return 1;
                        } else if (lhs != null && rhs != null) {
                            int lc = lhs.getChildSize();
                            int rc = rhs.getChildSize();
                            if ((lc > 0 && rc > 0) || (lc == 0 && rc == 0)) {
                                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                            } else if (lc > 0 && rc == 0) {
                                return -1;
                            } else {
                                return 1;
                            }
                        } else {
                            return 0;
                        }
                    }
                });
            }

            adapter.setItems(packages);
            // Each level change jumps back to the top, since the previous scroll offset belongs to
            // another level.
            recyclerView.scrollToPosition(0);

        } else {
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        updateTitle();
    }


    /**
     * Joins titleStack with " » " between entries. For ["A", "B"] the subtitle is "A » B", and an
     * empty stack gives an empty subtitle.
     */
    public void updateTitle() {
        String title = "";
        for (int i=0; i<titleStack.size(); i++) {
            title += titleStack.get(i);
            if (i != titleStack.size()-1) title+=" » ";
        }
        getSupportActionBar().setSubtitle(title);
    }

    /**
     * Back moves up one level and pops both stacks so they stay parallel. Only at the top level
     * does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (positionStack.size()==0) {
            super.onBackPressed();
        } else {
            positionStack.remove(positionStack.size()-1);
            titleStack.remove(titleStack.size()-1);
            showPackages();
        }
    }

    @Override
    protected void onDestroy() {

        // Removing the listener stops package callbacks from reaching this activity after it is
        // destroyed. mapLoader is still null if the packages were never loaded.
        if (mapLoader != null) {
            mapLoader.removeListener(mapLoaderListener);
        }
        super.onDestroy();
    }

    /**
     * The toolbar's home button calls super.onBackPressed directly, skipping the level-by-level
     * handling in onBackPressed, so it closes the screen from any depth.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
            case R.id.home:

                super.onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Only onGetMapPackagesComplete acts; the other callbacks are required by the interface and
     * ignore their events.
     */
    MapLoader.Listener mapLoaderListener = new MapLoader.Listener() {
        @Override
        public void onProgress(int percentage) {

        }

        @Override
        public void onInstallationSize(long diskSize, long networkSize) {

        }

        @Override
        public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onCheckForUpdateComplete(boolean updateAvailable, String currentMapVersion, String newestMapVersion, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onGetMapPackagesComplete(MapPackage rootPackageList, MapLoader.ResultCode resultCode) {

            // Any unsuccessful result closes the screen instead of showing an empty list.
            if (resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL) {

                rootPackage = rootPackageList;

                showPackages();
            } else {
                finish();
            }
        }

    };



    /**
     * Handles request code 1 only. Any denied permission, or empty arrays when the request was
     * interrupted, shows the closing dialog; if all are granted it continues with initMapEngine.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode==1) {
            if (permissions.length > 0 && grantResults.length > 0) {

                // Iteration order does not matter, because the first denial found ends the method.
                for (int i=permissions.length-1; i>=0; i--) {

                    int grantResult = grantResults[i];

                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        showLocationRequiredDialog();
                        return;
                    }

                }

                initMapEngine();

            } else {
                showLocationRequiredDialog();
            }
        }

    }

    /**
     * Shows SimpleMapPackage rows in three forms: a parent that drills down, a whole-area row for
     * the current level, and a leaf. Whole-area rows and leaves show size and installation state,
     * plus a download action when not installed.
     */
    private class MapPackageAdapter extends RecyclerView.Adapter<MapPackageAdapter.PackageViewHolder> {

        /**
         * Holds the row views, looked up once per inflated row so that binding does not search the
         * layout again.
         */
        public class PackageViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView subtitleView;
            public TextView sizeView;
            public ImageButton downloadButton;


            public PackageViewHolder(View v) {
                super(v);

                titleView = v.findViewById(R.id.dlPackageTitle);
                sizeView = v.findViewById(R.id.dlPackageSize);
                subtitleView = v.findViewById(R.id.dlPackageSubtitle);
                downloadButton = v.findViewById(R.id.dlPackageDownload);
            }
        }

        private Context context;
        private List<SimpleMapPackage> items;
        private OfflinePreferences prefs;

        private Context getContext() {
            return context;
        }

        /**
         * Returns null for positions outside the list, -1 included, instead of throwing.
         */
        public SimpleMapPackage getItem(int position) {
            if (position< 0 || position >=items.size()) return null;
            return items.get(position);
        }

        /**
         * Keeps the given list object itself, which setItems later mutates in place.
         */
        public MapPackageAdapter(Context context, List<SimpleMapPackage> items, OfflinePreferences prefs) {
            this.context = context;
            this.items = items;
            this.prefs = prefs;
        }

        @Override
        public MapPackageAdapter.PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View v = inflater.inflate(R.layout.list_mappackage_download, parent, false);

            return new MapPackageAdapter.PackageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MapPackageAdapter.PackageViewHolder holder, int position) {

            final SimpleMapPackage item = items.get(position);

            // Package has children
            if (item.getType() == SimpleMapPackage.PackageType.MAPPACKAGE && item.getChildSize()>0) {

                holder.titleView.setText(item.getTitle());
                // Parent rows show their child count instead of a size and have no download
                // button.
                holder.sizeView.setVisibility(View.GONE);
                holder.subtitleView.setText(getString(R.string.ian_download_item_children, String.valueOf(item.getChildSize())));
                holder.downloadButton.setVisibility(View.GONE);
                // The handler reads getAdapterPosition at click time, so it follows the row after
                // later list updates.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MapDownloadActivity) getContext()).openSubPackage(holder.getAdapterPosition(), item.getTitle());
                    }
                });

            }
            else {
                if (item.getType() == SimpleMapPackage.PackageType.WHOLEAREA) {
                    holder.titleView.setText(getString(R.string.ian_download_item_wholearea, item.getTitle()));
                    // getSize() is multiplied by 1024 before formatting, so it is in units of 1024
                    // bytes. For example, a size of 2048 is formatted from 2,097,152 bytes.
                    holder.sizeView.setText(getString(R.string.ian_download_item_upto, FileSizeFormatter.formatSize(item.getSize() * 1024L, true, false)));
                } else {
                    holder.titleView.setText(item.getTitle());
                    holder.sizeView.setText(FileSizeFormatter.formatSize(item.getSize() * 1024L, true, false));
                }
                holder.sizeView.setVisibility(View.VISIBLE);
                switch (item.getInstallationState()) {
                    case INSTALLED:
                        holder.subtitleView.setText(R.string.ian_download_item_installed);
                        break;
                    case PARTIALLY_INSTALLED:
                        if (item.getType() != SimpleMapPackage.PackageType.WHOLEAREA)
                            holder.subtitleView.setText(R.string.ian_download_item_partially);
                        else
                            holder.subtitleView.setText(R.string.ian_download_item_available);
                        break;

                    default:
                        holder.subtitleView.setText(R.string.ian_download_item_available);
                        break;
                }

                // If not installed, show download button.
                if (item.getInstallationState()== MapPackage.InstallationState.NOT_INSTALLED) {
                    // Only NOT_INSTALLED rows get the download action. Installed and partially
                    // installed rows, whole-area rows included, get none.
                    holder.downloadButton.setVisibility(View.VISIBLE);

                    View.OnClickListener downloadClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Free space is divided by 1024 to match the unit of getSize(). The
                            // download is accepted only if free space is strictly larger than the
                            // package.
                            long minStorage = FileSizeFormatter.getFreeSpace(settings.getNavigationStorageLocation().get()) / 1024L;

                            // Enough space
                            if (minStorage>item.getSize()) {
                                // These fields queue the download in OfflinePreferences before the
                                // activity closes. An action type other than -1 also makes
                                // MapUpdateCheckService skip its check while the value is set.
                                prefs.getDownloadPackageId().put(item.getId());
                                prefs.getDownloadName().put(item.getTitle());
                                prefs.getDownloadActionType().put(0);
                                prefs.getActiveDownloadSize().put(item.getSize());
                                prefs.getActiveDownloadProgress().put(0);

                                ((AppCompatActivity) getContext()).finish();
                            }

                            // Error
                            else {
                                // The dialog title names internal or external storage, depending
                                // on the storage-type setting.
                                new androidx.appcompat.app.AlertDialog.Builder(getContext())
                                        .setTitle(settings.getNavigationStorageTypeInternal().get() ? R.string.ian_download_storage_internal_title : R.string.ian_download_storage_external_title)
                                        .setMessage(getString(R.string.ian_download_notification_error_disk)+".")
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                    };

                    holder.downloadButton.setOnClickListener(downloadClick);
                    holder.itemView.setOnClickListener(downloadClick);

                } else {
                    // INVISIBLE keeps the button's space in the layout. Both listeners are cleared
                    // because a recycled holder would otherwise keep a download listener from an
                    // earlier row.
                    holder.downloadButton.setVisibility(View.INVISIBLE);
                    holder.downloadButton.setOnClickListener(null);
                    holder.itemView.setOnClickListener(null);
                }

            }

        }

        /**
         * The diff is computed before this.items is cleared, because the callback is given
         * this.items and clearing would empty it. After refilling, dispatchUpdatesTo sends per-row
         * changes instead of a full refresh.
         */
        public void setItems(List<SimpleMapPackage> items) {

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SimpleMapPackageDiffCallback(this.items, items));

            this.items.clear();
            this.items.addAll(items);

            diffResult.dispatchUpdatesTo(this);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

}
