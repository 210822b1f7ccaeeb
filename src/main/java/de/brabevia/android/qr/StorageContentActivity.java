/*
 * Shows the resources held in one storage and, in pick mode, lets the user choose a resource and a
 * quantity to return to the caller. A content download for the storage id taken from the intent
 * runs first. Its success callback creates a CursorLoader that reads that storage's rows from
 * ProviderStorageContent, and the search box later restarts this loader with a name-prefix filter.
 * storageDownloader is non-null while a request is pending, and downloadCancelled records that
 * onStop cancelled one so that onStart can resend it. In pick mode, tapping a row builds
 * selectedResource from the cursor, then either opens DialogPicker or calls onNumberSelected
 * directly, which returns the respcs id and the chosen count.
 */
package de.brabevia.android.qr;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestStorageContent;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.qr.database.ProviderStorageContent;
import de.brabevia.android.qr.helpers.StorageContentAdapter;
import de.brabevia.android.qr.picker.DialogPicker;
import de.brabevia.android.qr.picker.IPickerListener;
import de.brabevia.android.util.UiHelper;

public class StorageContentActivity extends AppCompatActivity implements IPickerListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra holding the storage id; when it is missing, -1 is used, and that value is still
     * sent in requests and appended to the content URI.
     */
    public static final String EXTRA_STORAGE_ID = "de.brabevia.storage.storage_id";
    /**
     * Result extra carrying the resource's respcs id, not the row's _id column.
     */
    public static final String EXTRA_RES_ID = "de.brabevia.storage.res.id";
    /**
     * Result extra carrying the quantity chosen in the picker, or 1 when only one unit was
     * available.
     */
    public static final String EXTRA_RES_COUNT = "de.brabevia.storage.res.count";
    /**
     * Boolean intent extra that turns on pick mode; when it is absent (false), no click listener
     * is set and the list is read-only.
     */
    public static final String EXTRA_PICK_RES = "de.brabevia.storage.res.pick";

    /**
     * Id of the single content loader, shared by initLoader and restartLoader so that a search
     * replaces the query instead of adding a second loader.
     */
    private static final int LOADER_CONTENT = 101;

    public static final boolean PICK_RES = true;

    private ListView resourcesList;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout refLayout;
    private IDownloader<ResponseStorageContent> storageDownloader;
    private IDownloaderCallback<ResponseStorageContent> storageCallback;

    private int storageId;
    private StorageContentAdapter adapter;
    private ModelResource selectedResource;
    /**
     * Current name-prefix filter for the loader; null means all rows of the storage are shown.
     */
    private String queryString;
    /**
     * Set only when onStop cancels a pending download, and cleared again in onStart when that
     * request is resent.
     */
    private boolean downloadCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_content);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.qr_storage_content);

        storageId = getIntent().getIntExtra(EXTRA_STORAGE_ID, -1);
        boolean pick = getIntent().getBooleanExtra(EXTRA_PICK_RES, false);

        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        refLayout = (SwipeRefreshLayout) findViewById(R.id.loadingContainer);
        refLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);
        refLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(storageDownloader == null) {
                    storageDownloader =  ((BrabeviaApplication)getApplication()).getDownloaderFactory().getAsyncDownloader(
                        storageCallback, ResponseStorageContent.class);
                    storageDownloader.download(new RequestStorageContent(storageId));
                }
            }
        });
        resourcesList = (ListView) findViewById(R.id.resourceList);

        if(pick) {
            resourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each column is looked up by name on every tap, so each name read here must
                    // also appear in the projection built in onCreateLoader.
                    Cursor cursor = (Cursor) adapter.getItem(i);
                    int idx_id = cursor.getColumnIndex("_id");
                    int idx_resspc = cursor.getColumnIndex("respcs_id");
                    int idx_name = cursor.getColumnIndex("name");
                    int idx_nfc = cursor.getColumnIndex("nfc_num");
                    int idx_count = cursor.getColumnIndex("count");
                    int idx_negative = cursor.getColumnIndex("can_be_negative");
                    int idx_stockwarning = cursor.getColumnIndex("stock_warning");
                    // The flag column is stored as an integer, and any non-zero value counts as
                    // true.
                    selectedResource = new ModelResource(cursor.getInt(idx_id),
                            cursor.getInt(idx_resspc),
                            cursor.getString(idx_name),
                            cursor.getString(idx_nfc),
                            cursor.getInt(idx_negative) != 0,
                            cursor.getInt(idx_stockwarning));

                        int availableResources = cursor.getInt(idx_count);

                    // A resource that may go negative opens the picker with 100 when under 100 are
                    // in stock, for example 5 in stock gives 100, while 250 in stock falls through
                    // to the last branch and gives 250. Otherwise 0 shows a toast, 1 returns at
                    // once, and 7 opens the picker with 7.
                    if(selectedResource.canBeNegative() && availableResources < 100) {
                        showDialogPicker(100);
                    } else if(availableResources == 0) {
                        UiHelper.createErrorToast(StorageContentActivity.this, R.string.qr_storage_no_item);
                    } else if(availableResources == 1) {
                        /*
                            directly set the result and finish the activity there's only one item
                            available for selection
                         */
                        onNumberSelected(availableResources);
                    } else {
                        showDialogPicker(availableResources);
                    }
                }
            });
        }

        // The adapter starts without a cursor; rows appear only once onLoadFinished swaps in the
        // first query result.
        adapter = new StorageContentAdapter(this, null);
        resourcesList.setAdapter(adapter);

        if(storageCallback == null) {
            storageCallback = new IDownloaderCallback<ResponseStorageContent>() {
                @Override
                public void onDownloadSuccess(ResponseStorageContent responseStorageContent) {
                    storageDownloader = null;
                    loadingLayout.setVisibility(View.GONE);
                    resourcesList.setVisibility(View.VISIBLE);
                    refLayout.setRefreshing(false);

                    // On the first success initLoader creates the loader; on later successes it
                    // keeps the existing loader and its current query instead of building a new
                    // one.
                    LoaderManager.getInstance(StorageContentActivity.this).initLoader(LOADER_CONTENT, null,
                            StorageContentActivity.this);
                }

                @Override
                public void onDownloadError(ResponseStorageContent responseStorageContent) {
                    storageDownloader = null;
                    loadingLayout.setVisibility(View.GONE);
                    resourcesList.setVisibility(View.VISIBLE);
                    refLayout.setRefreshing(false);

                    // A null response is reported as a connection error, and a non-null error
                    // response as an unknown error.
                    if(responseStorageContent == null) {
                        UiHelper.createErrorToast(StorageContentActivity.this, R.string.error_connection);
                    } else {
                        UiHelper.createErrorToast(StorageContentActivity.this, R.string.error_unknown);
                    }
                }
            };
        }

        // Starts the first content download immediately; the list stays empty until this download
        // succeeds and the loader delivers rows.
        if(storageDownloader == null) {
            storageDownloader = ((BrabeviaApplication)getApplication()).getDownloaderFactory()
                    .getAsyncDownloader(storageCallback, ResponseStorageContent.class);
            storageDownloader.download(new RequestStorageContent(storageId));
        }
    }

    private void showDialogPicker(int availableResources) {
        // Removing any earlier "dialog" fragment in the same transaction keeps only one picker on
        // screen when rows are tapped in quick succession.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
        if(previous != null) {
            transaction.remove(previous);
        }

        DialogPicker.getInstance(this, 1, availableResources).show(transaction, "dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Sets RESULT_CANCELED explicitly before going back, so the caller sees a cancel
            // rather than any earlier result.
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts a content download that was cancelled in onStop.
        if(downloadCancelled && storageDownloader == null) {
            downloadCancelled = false;
            storageDownloader = ((BrabeviaApplication)getApplication()).getDownloaderFactory()
                    .getAsyncDownloader(storageCallback, ResponseStorageContent.class);
            storageDownloader.download(new RequestStorageContent(storageId));
        }
    }

    @Override
    protected void onStop() {
        // Cancels a pending download when the activity leaves the screen, and records this so that
        // onStart resends the same storage request.
        if(storageDownloader != null) {
            storageDownloader.cancel();
            storageDownloader = null;
            downloadCancelled = true;
        }

        super.onStop();
    }

    /**
     * Closing the picker does nothing here, so the activity stays open and selectedResource keeps
     * the last tapped row.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onNumberSelected(int number) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RES_COUNT, number);
        // selectedResource is always set by the row click listener before this method runs,
        // whether it is called directly or from the picker.
        intent.putExtra(EXTRA_RES_ID, selectedResource.getResspcId());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_storage_content, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView, because filtering already
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Empty text clears the filter, so the restarted loader queries every row of the
                // storage again.
                if(TextUtils.isEmpty(s)) {
                    queryString = null;
                } else {
                    queryString = s;
                }

                // restartLoader discards the previous query and calls onCreateLoader again, which
                // reads the updated queryString.
                LoaderManager.getInstance(StorageContentActivity.this).restartLoader(LOADER_CONTENT,
                        null, StorageContentActivity.this);
                return true;
            }
        });
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "storage_id",
                "count",
                "_id",
                "name",
                "nfc_num",
                "respcs_id",
                "can_be_negative",
                "stock_warning"
        };

        String selection = null;
        String[] selectionArgs = null;

        if(queryString != null) {
            // Prefix match: typing "Sc" binds "Sc%", which matches names that start with "Sc".
            selection = "name LIKE ?";
            selectionArgs = new String[] {
                    queryString + "%"
            };
        }

        // The storage id is appended as the last path segment of the content URI, for example
        // storage 7 gives CONTENT_URI/7. A null sort order leaves row order to the provider.
        return new CursorLoader(this, Uri.withAppendedPath(ProviderStorageContent.CONTENT_URI,
                String.valueOf(storageId)), projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished query, whether the first load or a search restart, replaces the cursor the
        // adapter displays.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list no longer reads a cursor
        // that the loader is releasing.
        adapter.swapCursor(null);
    }
}
