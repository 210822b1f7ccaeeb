/*
 * Collects a user name and password, sends them as a login request through an asynchronous
 * downloader, and on success fills the static Session, starts background updates and switches to
 * MainActivity. One callback, loginCallback, handles both the first request and a retry. When the
 * server names a webservice URL, or a stored one exists after a failure, the retry goes to that
 * URL. The progress dialog stays open across the retry, and cancelling it cancels both requests.
 * Any NFC tag from the launching intent is passed on to MainActivity.
 */
package de.brabevia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.request.RequestLogin;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.gcm.GcmEvent;
import de.brabevia.android.gcm.GcmRegistrationService;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.util.Set;

public class LoginActivity extends Activity {

	private ProgressDialog progDialog;
	/**
	 * Downloader for the first request; cleared once a result is handled so a later cancel does
	 * not touch it.
	 */
	private IDownloader<ResponseLogin> loginDownloader;
	/**
	 * Downloader for the retry against the server-named URL, kept apart so the cancel listener can
	 * stop it separately.
	 */
	private IDownloader<ResponseLogin> loginDownloaderRedirect;
	private IDownloaderCallback<ResponseLogin> loginCallback;

	private EditText loginEdit;
	private EditText passEdit;

	/**
	 * Time of the last accepted login press; presses within 1000 ms of it are ignored, so a second
	 * tap 400 ms after the first starts nothing.
	 */
	private long lastLoginStartedMillis = 0;

	// NFC parcelable
	private Parcelable nfcParcelable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZLog.d("onCreate");

		// The return comes before setContentView, so no views or callback are created when a
		// session already exists.
		if (Session.isLoggedIn()) {
			changeToMainActivity();
			return;
		}

		setContentView(R.layout.activity_login);

		final Button loginButton = (Button) findViewById(R.id.button_login);
		loginEdit = (EditText) findViewById(R.id.login);
		passEdit = (EditText) findViewById(R.id.password);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final long currentTimeMillis = System.currentTimeMillis();
				ZLog.d("Millis since last login button press: " + (currentTimeMillis - lastLoginStartedMillis));
				if (currentTimeMillis - lastLoginStartedMillis > 1000) {
					lastLoginStartedMillis = currentTimeMillis;
					doLogin();
				}
			}
		});
		loginEdit.setText(PreferenceHelper.getUsername());
		passEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent ev) {
				// Enter on the password field goes through the button's click path, so the same
				// one-second guard applies.
				if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PrefsActivity.class);
				startActivity(intent);
			}
		});

		// used to determine if Activity was launched via NFC
		nfcParcelable = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// create callback for evaluating response of the login downloader
		loginCallback = new IDownloaderCallback<ResponseLogin>() {

			@Override
			public void onDownloadSuccess(ResponseLogin result) {
				// The server named a webservice URL. It is stored, and login is retried there
				// unless a self-hosted URL is already active; then this answer logs in. The return
				// leaves the dialog open for the retried request.
				if (result.getWebserviceUrl() != null && !result.getWebserviceUrl().equals("")) {
					PreferenceHelper.setWebserviceUrl(result.getWebserviceUrl());
					if (! IHttpRequest.isSelfHostedWebServiceUrl()) {
						applyWebServiceUrlAndRunLogin(result.getWebserviceUrl());
						return;
					}
				}

				// Clears the dialog and both downloader references so the cancel listener has
				// nothing left to cancel after a finished login.
				if (progDialog != null && progDialog.isShowing()) {
					progDialog.dismiss();
				}
				progDialog = null;
				loginDownloader = null;
				loginDownloaderRedirect = null;

				Session.userid = result.getUserId();
				Session.setUserFeatures(result.getAppFeatures());
				Session.userorg = result.getUserOrg();
				Session.modelUser = result.getUser();

				// A login counts only if the license grants at least one feature; otherwise the
				// session is cleared and the user stays on the form.
				if (Session.userLicense.getUserFeatures().size() > 0) {
					// The session is persisted only when the save-password preference is on.
					if (PreferenceHelper.savePass()) {
						Session.saveSession();
					}
					registerDataUpdates();
					getBrabeviaSettings();
					changeToMainActivity();
				} else {
					Session.clearSession();
					UiHelper.createErrorToast(LoginActivity.this, R.string.main_error_no_features);
				}
			}

			@Override
			public void onDownloadError(ResponseLogin result) {

				// Retries at a stored webservice URL unless a self-hosted URL is already active;
				// the return keeps the dialog open for that retry.
				if (PreferenceHelper.getWebserviceUrl() != null && !PreferenceHelper.getWebserviceUrl().equals("") && ! IHttpRequest.isSelfHostedWebServiceUrl()) {
					applyWebServiceUrlAndRunLogin(PreferenceHelper.getWebserviceUrl());
					return;
				}

				synchronized (this) {
					if (progDialog != null) {
						progDialog.dismiss();
						progDialog = null;
					}
				}
				loginDownloader = null;

				// A null result means no usable reply and gets the connection error toast.
				// Otherwise the error code picks the message: codes 1 and 2 share one text, code 2
				// also opens the preferences, and unlisted codes show nothing.
				if (result == null) {
					UiHelper.createErrorToast(LoginActivity.this, R.string.error_connection);
				} else {
					final int errorCode = result.getError().getCode();
					switch (errorCode) {

						case 1:
							UiHelper.createErrorToast(LoginActivity.this, R.string.main_code_incorrect);
							break;
						case 2:
							UiHelper.createErrorToast(LoginActivity.this, R.string.main_code_incorrect);
							Intent i = new Intent(LoginActivity.this, PrefsActivity.class);
							startActivity(i);
							break;
						case 3:
							UiHelper.createErrorToast(LoginActivity.this, R.string.main_pass_incorrect);
							break;
						case 4:
							UiHelper.createErrorToast(LoginActivity.this, R.string.main_error_no_features);
							break;
						default:
							break;
					}
				}
			}
		};

	}// end onCreate

	// login-onclick
	// lädt parameter und startet downloader
	public void doLogin() {
		// Each attempt starts from the default URL, so a URL set by an earlier redirect does not
		// carry over to a new press.
		IHttpRequest.resetToDefaultUrl();

		// read credentials and preference code
		Session.username = loginEdit.getText().toString();
		Session.password = passEdit.getText().toString();
		Session.prefcode = PreferenceHelper.getPrefCode();

		// Validation stops before any dialog or request is created; each field's error mark is
		// cleared once it passes.
		if (TextUtils.isEmpty(Session.username)) {
			loginEdit.setError(getString(R.string.main_login_empty));
			return;
		}
		loginEdit.setError(null);

		if (TextUtils.isEmpty(Session.password)) {
			passEdit.setError(getString(R.string.main_pass_empty));
			return;
		}
		passEdit.setError(null);

		progDialog = UiHelper.createProgressDialog(this, R.string.main_login_wait);
		// Cancelling the dialog cancels whichever requests are in flight and drops their
		// references.
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				progDialog = null;
				if (loginDownloader != null) {
					loginDownloader.cancel();
					loginDownloader = null;
				}
				if (loginDownloaderRedirect != null) {
					loginDownloaderRedirect.cancel();
					loginDownloaderRedirect = null;
				}
			}
		});
		progDialog.show();

		BrabeviaApplication dispoApp = (BrabeviaApplication) getApplication();

		// create downloader to login user on server
		loginDownloader = dispoApp.getDownloaderFactory().getAsyncDownloader(loginCallback, ResponseLogin.class);

		// The request uses the values just stored in Session, which applyWebServiceUrlAndRunLogin
		// reuses for the retry.
		RequestLogin request = new RequestLogin(Session.username, Session.password, Session.prefcode);
		loginDownloader.download(request);
	}// end doLogin

	// starte die MainActivity mit den rohen nfc daten
	public void changeToMainActivity() {
		final Intent intent = new Intent(this, MainActivity.class);

		// pass parcelable an the MainActivity
		if (nfcParcelable != null) {
			intent.putExtra(NfcAdapter.EXTRA_TAG, nfcParcelable);
		}

		startActivity(intent);
		// Finishing removes the login screen from the back stack, so Back in MainActivity does not
		// return here.
		finish();// destroy activity!
	}// end changeToMainActivity

	/**
	 * Switches requests to the given URL and resends the same credentials through a new
	 * downloader, whose result reaches loginCallback again.
	 */
	private void applyWebServiceUrlAndRunLogin(String webServiceUrl) {
		IHttpRequest.setSelfHostedWebServiceUrl(webServiceUrl);

		// create downloader to login user on server
		this.loginDownloaderRedirect = ((BrabeviaApplication) getApplication()).getDownloaderFactory().getAsyncDownloader(loginCallback, ResponseLogin.class);

		final RequestLogin request = new RequestLogin(Session.username, Session.password, Session.prefcode);
		this.loginDownloaderRedirect.download(request);
	}

	/**
	 * Sets the alarm only when AlarmUpdater asks for it. An assignment update is forced only with
	 * either time-schedule feature, and GCM registration happens only when the license lists
	 * events.
	 */
	private void registerDataUpdates() {
		// register alarm update
		final AlarmUpdater alarmUpdater = new AlarmUpdater(this);
		if (alarmUpdater.shouldStartAlarm()) {
			alarmUpdater.setAlarm();
		}

		// start update of assignments
		final boolean hasTimeScheduleUser = Session.userLicense.hasFeature(FEATURE.TIME_SCHEDULE_USER);
		final boolean hasTimeScheduleJob = Session.userLicense.hasFeature(FEATURE.TIME_SCHEDULE_JOB);
		if (hasTimeScheduleUser || hasTimeScheduleJob) {
			final AssignmentUpdateStarter updater = new AssignmentUpdateStarter(this);
			updater.forceUpdate();
		}
		
		// register to GCM if the license has any GCM events
		final Set<GcmEvent> gcmEnabledEvents = Session.userLicense.getGcmEvents();
		if (gcmEnabledEvents.size() > 0) {
			GcmRegistrationService.registerToGcm(this, gcmEnabledEvents);
		}
	}

	/**
	 * Asks the application's settings service to fetch the settings after a successful login.
	 */
	private void getBrabeviaSettings() {
		BrabeviaApplication dispoApp = (BrabeviaApplication) getApplication();
		dispoApp.getBrabeviaSettingsService().onGetBrabeviaSettings();
	}
}
