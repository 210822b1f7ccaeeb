package de.brabevia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.checkpoint.CheckpointListFragment;
import de.brabevia.android.custom_layout.OccasionMainFragment;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.navigation.NavigationManager;
import de.brabevia.android.navigation.OnNavigationItemSelected;
import de.brabevia.android.nfc.JobSearchFragment;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.profile.ProfileActivity;
import de.brabevia.android.qr.WorkerSearchFragment;
import de.brabevia.android.schedule.ScheduleJobMainFragment;
import de.brabevia.android.schedule.ScheduleUserInformationFragment;
import de.brabevia.android.schedule.ScheduleUserMainFragment;
import de.brabevia.android.update.UpdateHelper;
import de.brabevia.android.util.LogoutHelper;
import de.brabevia.android.util.MainThreadBus;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.writer.CheckpointWriterFragment;
import de.brabevia.android.writer.ResourceHeadingListFragment;
import de.brabevia.android.writer.ResourceInformationFragment;
import de.brabevia.android.writer.WorkerWriterFragment;
import de.brabevia.zlog.ZLog;

/**
 * Hosts the licensed features in a navigation drawer. The screen of the selected feature fills
 * R.id.fragment_container and hands its toolbar back through setToolbar.
 */
public class MainActivity extends AppCompatActivity implements OnNavigationItemSelected, IToolbarHostActivity {

	public static MainActivity mainActivity;
	/**
	 * Background services post ToastBus events here; they are shown while this activity is resumed.
	 */
	public static Bus toastBus;
	private static boolean appInBackground = true;

	private NavigationManager navigationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session (logged out, or the process was restarted) only the login can follow.
		if (!Session.isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		mainActivity = this;
		if (toastBus == null) {
			toastBus = new MainThreadBus();
		}

		setContentView(R.layout.activity_main);
		navigationManager = new NavigationManager(this, Session.userLicense,
				(DrawerLayout) findViewById(R.id.drawer_layout), (NavigationView) findViewById(R.id.nav_view));
		navigationManager.setNavigationListener(this);
		navigationManager.setUserData(Session.modelUser);
		if (PreferenceHelper.isFbLiked()) {
			navigationManager.setFbButtonVisibility(View.GONE);
		}

		if (savedInstanceState == null) {
			navigationManager.switchToMainFeature();
			new UpdateHelper(this).checkUpdates();
		}
		handleNfcIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNfcIntent(intent);
	}

	/**
	 * A tag that started the app (passed on by LoginActivity) or arrived later goes to the current
	 * feature's screen, if it reads tags.
	 */
	private void handleNfcIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		getSupportFragmentManager().executePendingTransactions();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment instanceof INfcCallback) {
			NfcIntent.INTENT_TYPE type;
			try {
				type = new NfcIntent(intent).getType();
			} catch (NfcIntent.IncorrectIntent e) {
				type = NfcIntent.INTENT_TYPE.UNKNOWN;
			}
			((INfcCallback) fragment).setNfcTag(tag, type);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		appInBackground = false;
		toastBus.register(this);
	}

	@Override
	protected void onPause() {
		toastBus.unregister(this);
		appInBackground = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mainActivity == this) {
			mainActivity = null;
		}
		super.onDestroy();
	}

	@Subscribe
	public void onToast(ToastBus toast) {
		if (toast.getType() == 1) {
			UiHelper.createErrorToast(this, toast.getMessage());
		} else {
			UiHelper.createOkToast(this, toast.getMessage());
		}
	}

	public static boolean isAppInBackground() {
		return appInBackground;
	}

	public NavigationManager getNavigationManager() {
		return navigationManager;
	}

	@Override
	public void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		navigationManager.setToolbar(toolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navigationManager.homeButtonClicked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNavigationItemSelected(FEATURE feature) {
		ZLog.i("Feature selected: " + feature);
		FEATURE last = PreferenceHelper.getLastSelectedFeature();
		if (last != null && last != feature) {
			PreferenceHelper.setSecondToLastSelectedFeature(last);
		}
		PreferenceHelper.setLastSelectedFeature(feature);

		Fragment fragment = createFeatureFragment(feature);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment, feature.name())
					.commit();
		}
	}

	/**
	 * The screen of each feature.
	 */
	private Fragment createFeatureFragment(FEATURE feature) {
		switch (feature) {
			case CHECKPOINT:
				return new CheckpointListFragment();
			case WARNING:
				return new OccasionMainFragment();
			case TIME_SCHEDULE_JOB:
				return new ScheduleJobMainFragment();
			case ROSTER_INFORMATION:
				return new ScheduleUserInformationFragment();
			case TIME_SCHEDULE_USER:
				return new ScheduleUserMainFragment();
			case QR:
				return new WorkerSearchFragment();
			case NFC:
				return new JobSearchFragment();
			case RESOURCE_INFO:
				return new ResourceInformationFragment();
			case NFC_WRITER:
				return new ResourceHeadingListFragment();
			case NFC_WRITER_CHECKPOINT:
				return new CheckpointWriterFragment();
			case NFC_WRITER_WORKER:
				return new WorkerWriterFragment();
			default:
				return null;
		}
	}

	@Override
	public void onNavigationItemLogout() {
		new LogoutHelper(this).onLogout();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	public void onNavigationProfileSelected() {
		startActivity(new Intent(this, ProfileActivity.class));
	}

	@Override
	public void onNavigationFbClicked() {
		// Once the page was opened the button is not offered again.
		PreferenceHelper.setFbLiked(true);
		navigationManager.setFbButtonVisibility(View.GONE);
		openUrl(getString(R.string.facebook_page_url));
	}

	@Override
	public void onNavigationBrabeviaClicked() {
		openUrl("http://" + getString(R.string.profile_web_address));
	}

	private void openUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			ZLog.e("No app to open " + url);
		}
	}
}
