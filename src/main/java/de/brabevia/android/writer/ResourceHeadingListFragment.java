/*
 * Shows the resource headings as a list fed from a content provider, which a network download
 * refreshes. A download starts when the list is first shown or on a swipe, and runs through
 * headingsDownloader. Its shared callback hides the loading view, stops the refresh spinner and
 * starts the cursor loader, which queries the provider sorted by name. A non-null
 * headingsDownloader marks a download in flight and blocks a second one until a callback clears
 * it. Tapping a row opens ResourceListActivity for that row's _id.
 */
package de.brabevia.android.writer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestResourcesHeadings;
import de.brabevia.android.downloader.response.ResponseResourcesHeadings;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.writer.database.ProviderResourceHeading;
import de.brabevia.android.writer.helpers.ResourceHeadingAdapter;

public class ResourceHeadingListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private LinearLayout loadingLayout;
	private SwipeRefreshLayout refLayout;
	private ListView resourcesList;
	/**
	 * Non-null only while a download runs; both callbacks set it back to null.
	 */
	private IDownloader<ResponseResourcesHeadings> headingsDownloader;
	private IDownloaderCallback<ResponseResourcesHeadings> headingsCallback;
	private ResourceHeadingAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_headings_list,
				container, false);

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		refLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.loadingContainer);
		refLayout
				.setColorSchemeResources(R.color.holo_blue_light,
						R.color.holo_green_light, R.color.holo_purple,
						R.color.holo_red_light);
		refLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Swipes are ignored while a download is already running; the spinner
						// stays on until that download's callback stops it.
						if (headingsDownloader == null) {
							// Empties the list while the new download runs.
							adapter.swapCursor(null);

							headingsDownloader = ((BrabeviaApplication) getActivity()
									.getApplication()).getDownloaderFactory()
									.getAsyncDownloader(headingsCallback,
											ResponseResourcesHeadings.class);
							headingsDownloader
									.download(new RequestResourcesHeadings());
						}
					}
				});

		resourcesList = (ListView) view.findViewById(R.id.resourceList);
		adapter = new ResourceHeadingAdapter(getActivity(), null);
		resourcesList.setAdapter(adapter);

		resourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor item = (Cursor) adapter.getItem(position);

				// The tapped heading's _id is what ResourceListActivity reads under INTENT_RES_ID
				// to choose which resources to list.
				int resId = item.getInt(item.getColumnIndex("_id"));
				Intent in = new Intent(getActivity(),
						ResourceListActivity.class);
				in.putExtra(ResourceListActivity.INTENT_RES_ID, resId);
				startActivity(in);
			}
		});

		// The callback is built once per fragment instance and kept when the view is rebuilt; it
		// reads the view fields when it fires, so it acts on the current views.
		if (headingsCallback == null) {
			headingsCallback = new IDownloaderCallback<ResponseResourcesHeadings>() {

				@Override
				public void onDownloadSuccess(ResponseResourcesHeadings response) {
					headingsDownloader = null;

					// Only the first finished download swaps out the loading view; later refreshes
					// find it already gone.
					if (loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
						resourcesList.setVisibility(View.VISIBLE);
					}

					refLayout.setRefreshing(false);
					// Loader id 0 is created on the first call and reused on later calls, so
					// repeated downloads do not stack loaders.
					getLoaderManager().initLoader(0, null,
							ResourceHeadingListFragment.this);
				}

				@Override
				public void onDownloadError(ResponseResourcesHeadings response) {
					headingsDownloader = null;

					if (loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
						resourcesList.setVisibility(View.VISIBLE);
					}
					refLayout.setRefreshing(false);
					// Restores the stored headings that were cleared when the refresh began.
					getLoaderManager().initLoader(0, null,
							ResourceHeadingListFragment.this);
					// getActivity() is null once the fragment is detached, and then no toast is
					// shown.
					if (getActivity() != null) {
						UiHelper.createErrorToast(getActivity(),
								R.string.error_connection);
					}
				}
			};
		}

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.feature_writer);
		((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the first download unless one from before is still running.
		if (headingsDownloader == null) {
			headingsDownloader = ((BrabeviaApplication) getActivity()
					.getApplication()).getDownloaderFactory()
					.getAsyncDownloader(headingsCallback,
							ResponseResourcesHeadings.class);
			headingsDownloader.download(new RequestResourcesHeadings());
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a running download so its callback does not touch views that are being torn down.
		if (headingsDownloader != null) {
			headingsDownloader.cancel();
		}

		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the available columns of every heading, ordered by name ignoring case, so
		// "alpha" sorts before "Beta".
		return new CursorLoader(getActivity(),
				ProviderResourceHeading.CONTENT_URI,
				ProviderResourceHeading.available, null, null, "name"
						+ " COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// moveToFirst() is true only for a non-empty result, so an empty table keeps the loading
		// view up; moveToPrevious() then puts the cursor back before the first row for the
		// adapter.
		if (data.moveToFirst()
				&& loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
			resourcesList.setVisibility(View.VISIBLE);
			data.moveToPrevious();
		}

		adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the list holds no reference to data the loader is
		// releasing.
		adapter.swapCursor(null);

	}
}
