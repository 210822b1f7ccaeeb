/*
 * Downloads an APK from the URL passed in the launching intent and installs it. onCreate reads the
 * URL and calls updateApp, which shows a progress dialog and, on a worker thread, has UpdateHelper
 * download the file. On Android Q and later it streams the APK into a PackageInstaller session; on
 * older releases it hands the content URI to the system installer activity. The installer reports
 * back with an intent carrying PACKAGE_INSTALLED_ACTION addressed to this activity, which
 * onNewIntent handles. The Handler created in onCreate is how the worker thread gets dialog and
 * finish calls back onto the UI thread.
 */
package de.brabevia.android.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import de.brabevia.android.R;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateDownloaderActivity extends Activity
{

	/**
	 * Extra key for the APK download URL; without it onCreate starts no download.
	 */
	public static final String EXTRA_URL = "de.brabevia.android.url";
	private String downloadUrl;
	private Handler updateHandler;

	/**
	 * Action that marks intents carrying installer status, so onNewIntent can tell them from other
	 * intents.
	 */
	private static final String PACKAGE_INSTALLED_ACTION =
			"de.brabevia.android.android.apis.content.SESSION_API_PACKAGE_INSTALLED";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		downloadUrl = intent.getStringExtra(EXTRA_URL);

		// Created in onCreate, so it is tied to the main thread's looper and runnables posted from
		// the worker run there.
		updateHandler = new Handler();

		if (downloadUrl != null) {
			updateApp();
		}
	}

	public void updateApp()
	{
		// Shown on the UI thread before the worker starts; the success path and the catch block
		// both dismiss it.
		final ProgressDialog dialog = UiHelper.createProgressDialog(this, R.string.update_updating);
		dialog.show();
		// run on background thread.
		Thread thread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				UpdateHelper updateHelper = new UpdateHelper(getApplicationContext());
				try {

					// Blocking network and file I/O, which is why this runs on the worker thread;
					// a non-200 response throws instead of returning.
					Uri apkPath = updateHelper.downloadNewApk(downloadUrl);

					if (apkPath != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							PackageInstaller.Session session = null;
							try {
								PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
								int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(
										PackageInstaller.SessionParams.MODE_FULL_INSTALL));
								session = packageInstaller.openSession(sessionId);
								// The whole APK must be written into the session before commit,
								// because commit starts the install.
								addApkToInstallSession(apkPath, session);

								// Create an install status receiver.
								Context context = UpdateDownloaderActivity.this;
								Intent intent = new Intent(UpdateDownloaderActivity.this, UpdateDownloaderActivity.class);
								intent.setAction(PACKAGE_INSTALLED_ACTION);
								// The status comes back by relaunching this activity; from S on a
								// mutability flag is required, and FLAG_MUTABLE lets the installer
								// add the status extras.
								PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
								IntentSender statusReceiver = pendingIntent.getIntentSender();

								// Commit the session (this actually installs it.)
								session.commit(statusReceiver);
							} catch (IOException e) {
								// Abandoning releases the half-built session before the error is
								// rethrown to the outer catch, which dismisses the dialog.
								if (session != null) {
									session.abandon();
								}
								throw new RuntimeException("Couldn't install package", e);
							} catch (RuntimeException e) {
								if (session != null) {
									session.abandon();
								}
								throw e;
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
							intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
							intent.setDataAndType(apkPath, "application/vnd.android.package-archive");
							// The read grant lets the installer open the FileProvider URI;
							// NEW_TASK is needed because the installer runs in its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						}
						updateHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// run on UI thread.
								dialog.dismiss();
								// From Q on the activity must stay alive to receive the installer
								// status, so only older releases finish here.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
									finish();
								}
							}
						});
					}

				} catch (Exception e) {
					// Download and install errors are only printed; the dialog is dismissed but
					// the activity is left open.
					e.printStackTrace();
					updateHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// run on UI thread.
							dialog.dismiss();
						}
					});
				}
			}
		});
		thread.start();

	}

	private void addApkToInstallSession(Uri apk, PackageInstaller.Session session) throws IOException {
		// Offset 0 and length -1 write the entry "package" with its size not known in advance.
		try (OutputStream packageInSession = session.openWrite("package", 0, -1);
			 InputStream in = getApplicationContext().getContentResolver().openInputStream(apk)) {
			byte[] buffer = new byte[16384];
			int n;
			// read returns -1 at end of stream; a 0 return just repeats the loop.
			while ((n = in.read(buffer)) >= 0) {
				packageInSession.write(buffer, 0, n);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Extract installation status.
		Bundle extras = intent.getExtras();
		if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
			int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

			switch (status) {
				// The installer needs the user to confirm; the wrapped intent opens the system
				// prompt, and another status arrives after the user answers.
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The user has to confirm the install.
					Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
					startActivity(confirmIntent);
					break;
				case PackageInstaller.STATUS_SUCCESS:
					ZLog.e("Install succeeded!");
					finish();
					break;
				// Every failure code is logged with the installer's message and closes the
				// activity, as success does.
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					ZLog.e("Install failed! " + status + ", " + message);
					finish();
					break;
				default:
					ZLog.e("Unrecognized status received from installer: " + status);
					finish();
					break;
			}
		}
	}
}
