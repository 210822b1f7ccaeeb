/*
 * Bridges bus requests to the network layer. It subscribes to GetLayoutDefinitionEvent and
 * GetLayoutEvent, starts the matching download through CustomLayoutApi, and posts a Got event on
 * the same bus when the callback fires. Success posts the response payload; error posts null so
 * subscribers see isSuccess as false. The id from the request event is copied into the reply,
 * letting listeners match replies to requests. With Otto, the instance must be registered on the
 * bus before the Subscribe methods receive events.
 */
package de.brabevia.android.custom_layout.helper;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.custom_layout.event.GetLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.event.GetLayoutEvent;
import de.brabevia.android.custom_layout.event.GotLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.event.GotLayoutEvent;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.response.ResponseLayout;
import de.brabevia.android.downloader.response.ResponseLayoutDefinitions;

public class CustomLayoutService {

	private CustomLayoutApi api;
	private Bus bus;
	
	public CustomLayoutService(Bus bus, CustomLayoutApi api) {
		this.api = api;
		this.bus = bus;
	}
	
	@Subscribe
	public void onGetLayoutDefinitionEvent(final GetLayoutDefinitionEvent event) {
		
		// The event is final so the anonymous callback can still read its job id after this
		// handler has returned.
		IDownloaderCallback<ResponseLayoutDefinitions> callback = new IDownloaderCallback<ResponseLayoutDefinitions>() {

			@Override
			public void onDownloadSuccess(ResponseLayoutDefinitions result) {
				// Posts the response's list as is, so a null list from a successful download also
				// reads as failure to subscribers.
				bus.post(new GotLayoutDefinitionEvent(event.getJobId(), result.getLayouts()));
			}

			@Override
			public void onDownloadError(ResponseLayoutDefinitions result) {
				bus.post(new GotLayoutDefinitionEvent(event.getJobId(), null));
			}
		};
		
		api.downloadLayoutDefinitions(event.getJobId(), callback);
	}
	
	@Subscribe
	public void onGetLayoutEvent(final GetLayoutEvent event) {
		
		// Mirrors the definitions handler, keyed by layout id instead of job id.
		IDownloaderCallback<ResponseLayout> callback = new IDownloaderCallback<ResponseLayout>() {

			@Override
			public void onDownloadSuccess(ResponseLayout result) {
				bus.post(new GotLayoutEvent(event.getLayoutId(), result.getLayout()));
			}

			@Override
			public void onDownloadError(ResponseLayout result) {
				bus.post(new GotLayoutEvent(event.getLayoutId(), null));
			}
		};
		
		api.downloadLayout(event.getLayoutId(), callback);
	}
}
