/*
 * Lets the user choose a storage from a list fetched through the application's async downloader,
 * and hands that choice back to the calling activity. onCreate builds a callback, then starts a
 * storage-list download; on success the callback hides the loading view, shows the list and fills
 * it with a StorageAdapter. Pull-to-refresh starts another download only when none is pending.
 * storageDownloader serves as the pending marker, because both callback paths and onStop clear it.
 * Tapping a row starts a content download for that storage with no callback, saves the selection
 * in preferences, returns it under EXTRA_STORAGE and finishes.
 */
package de.brabevia.android.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestStorageContent;
import de.brabevia.android.downloader.request.RequestStorageList;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.downloader.response.ResponseStorageList;
import de.brabevia.android.qr.helpers.StorageAdapter;
import de.brabevia.android.qr.models.ModelStorage;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.UiHelper;

public class StorageActivity extends AppCompatActivity {

    /**
     * Key of the result extra that carries the chosen ModelStorage back to the caller.
     */
    public static final String EXTRA_STORAGE = "de.brabevia.android.selectedstorage";

    private ListView storagesList;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout refLayout;
    /**
     * Non-null only while a list download is pending; onCreate and the refresh listener check it
     * so that a second request is not started on top of the first.
     */
    private IDownloader<ResponseStorageList> storageDownloader;
    private IDownloaderCallback<ResponseStorageList> storageCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storages);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.qr_storage_title);

        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        refLayout = (SwipeRefreshLayout) findViewById(R.id.loadingContainer);
        refLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_red_light);
        refLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a pending download is ignored, and its spinner keeps running
                // until that download's callback calls setRefreshing(false).
                if(storageDownloader == null) {
                    storageDownloader = ((BrabeviaApplication)getApplication()).getDownloaderFactory().getAsyncDownloader(
                            storageCallback, ResponseStorageList.class);
                    storageDownloader.download(new RequestStorageList());
                }
            }
        });
        storagesList = (ListView) findViewById(R.id.storageList);
        storagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast relies on the list adapter holding ModelStorage objects, as the
                // StorageAdapter built from getStorages() is expected to.
                ModelStorage selectedStorage = (ModelStorage) storagesList.getItemAtPosition(i);

                BrabeviaApplication application = (BrabeviaApplication) getApplication();
                // Passing a null callback means nothing in this activity reacts to this content
                // download; it is only started, just before the activity finishes.
                IDownloader<ResponseStorageContent> downloader = application.getDownloaderFactory()
                        .getAsyncDownloader(null, ResponseStorageContent.class);
                downloader.download(new RequestStorageContent(selectedStorage.getId()));

                Intent intent = new Intent();
                PreferenceHelper.setSelectedStorage(selectedStorage);
                intent.putExtra(EXTRA_STORAGE, selectedStorage);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // One callback serves both the first load and every refresh, so both paths reset the same
        // views and the same pending marker.
        if(storageCallback == null) {
            storageCallback = new IDownloaderCallback<ResponseStorageList>() {
                @Override
                public void onDownloadSuccess(ResponseStorageList responseStorageList) {
                    loadingLayout.setVisibility(View.GONE);
                    storagesList.setVisibility(View.VISIBLE);
                    // Clearing the marker lets the next swipe start a fresh download.
                    storageDownloader = null;
                    refLayout.setRefreshing(false);

                    StorageAdapter adapter = new StorageAdapter(StorageActivity.this,
                            responseStorageList.getStorages());
                    // Each success builds a new adapter from the full response, so a refresh
                    // replaces the whole list rather than merging rows into it.
                    storagesList.setAdapter(adapter);
                }

                @Override
                public void onDownloadError(ResponseStorageList response) {
                    loadingLayout.setVisibility(View.GONE);
                    storagesList.setVisibility(View.VISIBLE);
                    storageDownloader = null;
                    refLayout.setRefreshing(false);

                    // A null response shows the connection-error toast, and any non-null error
                    // response shows the unknown-error toast.
                    if(response == null) {
                        UiHelper.createErrorToast(StorageActivity.this, R.string.error_connection);
                    } else {
                        UiHelper.createErrorToast(StorageActivity.this, R.string.error_unknown);
                    }
                }
            };
        }

        if(storageDownloader == null) {
            BrabeviaApplication application = (BrabeviaApplication) getApplication();
            storageDownloader = application.getDownloaderFactory().getAsyncDownloader(
                    storageCallback, ResponseStorageList.class);

            storageDownloader.download(new RequestStorageList());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts like Back, so the activity ends without calling setResult
        // and the caller receives Android's default RESULT_CANCELED.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Cancels a pending list download when the activity leaves the screen, and clears the
        // marker so that a later swipe can start a new request.
        if(storageDownloader != null) {
            storageDownloader.cancel();
            storageDownloader = null;
        }

        super.onStop();
    }
}
