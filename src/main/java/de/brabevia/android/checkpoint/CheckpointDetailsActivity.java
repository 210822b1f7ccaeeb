/*
 * Shows one checkpoint passed in as a serialized extra and lists its occasions, loaded
 * asynchronously by checkpoint id into a RecyclerView. onCreate reads the extra and calls
 * fillViews, which fills the header and starts the first download. onResume reloads the list each
 * time the screen returns to the front. While the activity lives, it is registered on the
 * checkpoint bus, and any new event for this checkpoint is put at the top of the list. The add
 * button opens CustomLayoutActivity, and tapping a stored occasion opens EventDetailsActivity.
 */
package de.brabevia.android.checkpoint;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.events.EventAddedEvent;
import de.brabevia.android.checkpoint.helpers.CheckpointDetailAdapter;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.custom_layout.CustomLayoutActivity;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestOccasions;
import de.brabevia.android.downloader.response.ResponseOccasions;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckpointDetailsActivity extends AppCompatActivity implements CheckpointDetailAdapter.OnOccasionsClickedListener {

	/**
	 * Key under which callers put the Serializable ModelCheckpointDetails that onCreate reads.
	 */
	public static final String EXTRA_CHECKPOINT = "de.brabevia.android.checkpoint_extra";
	private TextView checkpointName;
	private TextView checkpointDescription;
	private TextView checkpointDate;
	private TextView checkpointStatus;
	private ProgressBar progressBarOccasions;
	/**
	 * The same list instance is handed to the adapter, so every change to it here must be followed
	 * by a matching notify call.
	 */
	private List<ModelOccasion> occasions;

	private RecyclerView occasionsParent;

	/**
	 * Holds only the downloader from the latest downloadOccasions call, so onDestroy cancels only
	 * that one.
	 */
	IDownloader<ResponseOccasions> downloader;
	private View button;
	/**
	 * Null when the intent lacks the extra; fillViews then shows an error and finishes.
	 */
	private ModelCheckpointDetails checkpointDetails;
	private CheckpointDetailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ZLog.e("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkpoint_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		checkpointName = (TextView) findViewById(R.id.checkpoint_name);
		checkpointDescription = (TextView) findViewById(R.id.checkpoint_description);
		checkpointDate = (TextView) findViewById(R.id.checkpoint_date);
		checkpointStatus = (TextView) findViewById(R.id.checkpoint_special);
		button = findViewById(R.id.checkpoint_add_occasion);
		occasionsParent = (RecyclerView) findViewById(R.id.checkpoint_occasions_parent);
		progressBarOccasions = (ProgressBar) findViewById(R.id.checkpoint_occ_loader);

		occasions = new ArrayList<>();
		adapter = new CheckpointDetailAdapter(this, occasions, this);
		occasionsParent.setLayoutManager(new LinearLayoutManager(this));
		occasionsParent.setAdapter(adapter);

		// checkpointDetails is read at click time, so the listener can be set before the extra is
		// read a few lines below.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent
						resultIntent = new Intent(CheckpointDetailsActivity.this, CustomLayoutActivity.class);
				resultIntent.putExtra("extra_checkpoint", checkpointDetails
						.getCheckpointId());
				resultIntent.putExtra("extra_job", checkpointDetails.getJobId());
				resultIntent.putExtra("extra_checkpoint_tour_sort", checkpointDetails.getCheckpoint().getSort());
				startActivity(resultIntent);
			}
		});

		checkpointDetails = (ModelCheckpointDetails) getIntent().getSerializableExtra(EXTRA_CHECKPOINT);

		fillViews();

		// Registered after the views and adapter exist, because onEventAddedEvent touches both; it
		// is unregistered in onDestroy.
		BrabeviaApplication.getCheckpointBus().register(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending occasions request before leaving the bus and destroying the
		// activity.
		if (downloader != null) {
			downloader.cancel();
		}
		BrabeviaApplication.getCheckpointBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-out animation for the screen being closed.
		overridePendingTransition(R.anim.in_left, R.anim.out_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		ZLog.d("onResume");
		// Reloads the list on every return to the front, for example after CustomLayoutActivity
		// has added an occasion.
		downloadOccasions();
	}

	private void fillViews() {
		// Without the extra, nothing can be shown, so an error toast appears and the activity
		// closes.
		if (checkpointDetails == null) {
			UiHelper.createErrorToast(this, R.string.error_unknown);
			finish();
			return;
		}

		setTitle("");
		checkpointName.setText(checkpointDetails.getCheckpointName());
		checkpointDescription.setText(checkpointDetails.getCheckpointDescription());
		// Lets a long description scroll inside its TextView.
		checkpointDescription.setMovementMethod(new ScrollingMovementMethod());


		if (checkpointDetails.isScanned()) {
			checkpointDate.setVisibility(View.VISIBLE);
			checkpointStatus.setVisibility(View.VISIBLE);

			// Shows only the time of day of the scan, in the device locale, for example 14:05:09.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			checkpointDate.setText(sdf.format(checkpointDetails.getScanTime()));
			// Status 1 is shown as scanned and 2 as missed; any other value leaves the status view
			// as the layout defines it.
			switch (checkpointDetails.getStatus()) {
				case 1:
					checkpointStatus.setTextColor(getResources().getColor(R.color.checkpoint_scanned));
					checkpointStatus.setText(R.string.checkpoint_status_scanned);
					break;
				case 2:
					checkpointStatus.setTextColor(getResources().getColor(R.color.checkpoint_missed));
					checkpointStatus.setText(R.string.checkpoint_status_missed);
					break;
			}
		} else {
			checkpointStatus.setVisibility(View.GONE);
			checkpointDate.setVisibility(View.GONE);
		}

		downloadOccasions();

	}


	/**
	 * Builds a new callback and downloader on each call and requests the occasions of this
	 * checkpoint's id.
	 */
	private void downloadOccasions() {
		BrabeviaApplication app = (BrabeviaApplication) getApplication();
		IDownloaderCallback<ResponseOccasions> callback = new IDownloaderCallback<ResponseOccasions>() {
			@Override
			public void onDownloadSuccess(ResponseOccasions response) {
				progressBarOccasions.setVisibility(View.GONE);
				// Reports a removal of the old range and then an insertion of the new range; for
				// example, 3 old and 5 new items give remove(0,3) then insert(0,5).
				int oldSize = occasions.size();
				occasions.clear();
				adapter.notifyItemRangeRemoved(0, oldSize);
				occasions.addAll(response.getOccasions());
				adapter.notifyItemRangeInserted(0, occasions.size());
			}

			@Override
			public void onDownloadError(ResponseOccasions response) {
				// On error the list keeps whatever it showed before.
				progressBarOccasions.setVisibility(View.GONE);
			}
		};
		downloader = app.getDownloaderFactory().getAsyncDownloader(callback, ResponseOccasions.class);
		downloader.download(new RequestOccasions(checkpointDetails.getCheckpointId()));
	}

	@Subscribe
	public void onEventAddedEvent(EventAddedEvent event) {
		// Accepts only events for this checkpoint and puts them at index 0, so the newest occasion
		// is on top and scrolled into view.
		if (event.getEvent() != null && event.getEvent().getCheckpointId() == checkpointDetails.getCheckpointId()) {
			occasions.add(0, event.getEvent());
			occasionsParent.scrollToPosition(0);
			adapter.notifyItemInserted(0);
		}
	}

	@Override
	public void onOccasionsClicked(int position) {
		ZLog.e("on Clicked");
		ModelOccasion occasion = occasions.get(position);
		// Null entries, checkpoint entries and entries without a positive occasion id do not open
		// a detail screen.
		if (occasion == null || occasion.isCheckpoint() || occasion.getOccasionId() <= 0) {
			return;
		}

		Intent resultIntent = new Intent(this, EventDetailsActivity.class);
		resultIntent.putExtra("de.brabevia.android.check.event", occasion);
		resultIntent.putExtra("de.brabevia.android.check.name", checkpointDetails.getCheckpointName());
		startActivity(resultIntent);
	}
}
