/*
 * Shows the list of resources that belong to one id. It starts a download request for that id when
 * the activity is created and again on each swipe-to-refresh. A successful download starts a
 * cursor loader on the resource content provider, and the loader's cursor feeds the list adapter.
 * The resourceDownloader field is shared by the lifecycle methods and the callbacks: it is
 * non-null only while a request is pending. Tapping a row builds a ModelResource and hands it to
 * the host activity.
 */
package de.brabevia.android.writer;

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
import de.brabevia.android.downloader.request.RequestResourcesList;
import de.brabevia.android.downloader.response.ResponseResourcesList;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderResource;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.writer.helpers.OnResourceSelectedListener;
import de.brabevia.android.writer.helpers.ResourceAdapter;
import de.brabevia.zlog.ZLog;

public class ResourceListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Set when a request starts, in onActivityCreated or onRefresh, and set back to null by both
	 * callbacks and by onDestroyView.
	 */
	private IDownloader<ResponseResourcesList> resourceDownloader;	
	/**
	 * Created once in onCreateView and then reused, so every request started by this fragment
	 * reports to the same callback.
	 */
	private IDownloaderCallback<ResponseResourcesList> resourceCallback;
	private int resId;	
	
	private SwipeRefreshLayout refLayout;
	private LinearLayout loadingLayout;	
	private ListView resourcesList;
	private ResourceAdapter adapter;
	
	/**
	 * The id is kept in the arguments and a field and used both for the request and for the
	 * respcs_id filter of the query.
	 */
	public static ResourceListFragment getInstance(int id) {
		ResourceListFragment fragment = new ResourceListFragment();
		fragment.resId = id;
		Bundle args = new Bundle();
		args.putInt("resId", id);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment recreated by the system is built with the no-argument constructor, so resId
		// is 0 until it is read back from the arguments. The current field value is only the
		// default when the key is absent.
		if(getArguments() != null)
			resId = getArguments().getInt("resId", resId);
		View view = inflater.inflate(R.layout.fragment_headings_list, container, false);
		loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);		
		refLayout = (SwipeRefreshLayout)view.findViewById(R.id.loadingContainer);		
		refLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_purple, R.color.holo_red_light);		
		refLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// A non-null downloader marks a request as started. While it is set, further
				// swipes start nothing. A finished or cancelled download clears it.
				if(resourceDownloader == null) {				
					// Empties the list while the new download runs.
					adapter.swapCursor(null);
					resourceDownloader = ((BrabeviaApplication)getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(resourceCallback, ResponseResourcesList.class);		
					resourceDownloader.download(new RequestResourcesList(resId));
				}
			}
		});
		
		resourcesList = (ListView)view.findViewById(R.id.resourceList);
		adapter = new ResourceAdapter(getActivity(), null);
		resourcesList.setAdapter(adapter);		
		resourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is cast to a Cursor and its columns are looked up by name, so they must
				// match the projection in onCreateLoader.
				Cursor c = (Cursor)adapter.getItem(position);
				int idxId = c.getColumnIndex("_id");
				int idxName = c.getColumnIndex("name");
				int idxNfc = c.getColumnIndex("nfc_num");
				
				ModelResource model = new ModelResource(c.getInt(idxId), resId, c.getString(idxName), c.getString(idxNfc), false, 0);
				
				// If the host activity does not implement the listener, the click has no effect.
				if(getActivity() instanceof OnResourceSelectedListener)					
					((OnResourceSelectedListener)getActivity()).onResourceSelected(model);				
			}			
		});
		
		// The null check keeps the callback already built when the view is recreated on the same
		// fragment instance.
		if(resourceCallback == null) {
			resourceCallback = new IDownloaderCallback<ResponseResourcesList>() {				
				@Override
				public void onDownloadSuccess(ResponseResourcesList obj) {
					resourceDownloader = null;
					ZLog.e("onSuccess");
					
					// The loading layout is swapped for the list only the first time a callback
					// fires. Later refreshes show progress through the swipe indicator instead.
					if(loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
						resourcesList.setVisibility(View.VISIBLE);
					}				
					
					refLayout.setRefreshing(false);
					// initLoader with id 0 creates the CursorLoader on the first success. On later
					// successes it reuses the existing loader, whose content observer reloads when
					// the provider data changes.
					getLoaderManager().initLoader(0, null, ResourceListFragment.this);
				}
				
				@Override
				public void onDownloadError(ResponseResourcesList obj) {
					resourceDownloader = null;
					ZLog.e("onError");
					if(loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
						resourcesList.setVisibility(View.VISIBLE);
					}					
					refLayout.setRefreshing(false);
					UiHelper.createErrorToast(getActivity(), R.string.error_connection);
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
		
		// This runs after onCreateView, so resourceCallback is already set here. The guard
		// prevents a second request while one is still pending.
		if(resourceDownloader == null) {
			resourceDownloader = ((BrabeviaApplication)getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(resourceCallback, ResponseResourcesList.class);		
			resourceDownloader.download(new RequestResourcesList(resId));
		}
	}
	
	@Override
	public void onDestroyView() {		
		// Cancels a pending request and clears the marker, so the next view creation starts a
		// fresh download.
		if(resourceDownloader != null) 
			resourceDownloader.cancel();		
		resourceDownloader = null;
		
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Selects the rows whose respcs_id equals resId, sorted by name ascending without regard
		// to case.
		return new CursorLoader(getActivity(), ProviderResource.CONTENT_URI, 
				new String[] {"_id", "name", "nfc_num"}, 
				"respcs_id=?", new String[] {String.valueOf(resId)}, "name COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// moveToFirst is true only when at least one row exists. An empty result therefore leaves
		// the loading layout as the download callbacks left it.
		if(cursor.moveToFirst() && loadingLayout.getVisibility() == View.VISIBLE) {			
			loadingLayout.setVisibility(View.GONE);
			resourcesList.setVisibility(View.VISIBLE);
			
			// Moves the cursor back to before the first row, undoing the moveToFirst call before
			// the adapter receives it.
			cursor.moveToPrevious();
		}		
		
		adapter.swapCursor(cursor);
		ZLog.e("onLoadFinished: " + cursor.getCount());
	}	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		ZLog.e("onLoadFinished");
		// Drops the adapter's reference to the cursor that the loader is about to release.
		adapter.swapCursor(null);
	}
}
