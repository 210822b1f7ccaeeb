/*
 * Asks the user whether to install the update described by the ResponseUpdateInfo in the launching
 * intent. Cancel just closes the activity; confirming logs the user out, starts
 * UpdateDownloaderActivity with the download URL and finishes.
 */
package de.brabevia.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.brabevia.android.R;
import de.brabevia.android.downloader.response.ResponseUpdateInfo;
import de.brabevia.android.util.LogoutHelper;

public class UpdateNotificationActivity extends Activity
{

	public static final String INTENT_VERSION = "de.brabevia.update_version";
	private ResponseUpdateInfo updateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// onCreate relies on this extra being set, as checkUpdates does, because updateInfo is
		// used right after without a check.
		updateInfo = (ResponseUpdateInfo) intent.getSerializableExtra(INTENT_VERSION);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.update_dialog_title, updateInfo.getNewVersionNumber()));

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.setPositiveButton(R.string.update_dialog_update, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				updateApp();
			}
		});
		builder.show();
	}

	public void updateApp()
	{
		LogoutHelper logoutHelper = new LogoutHelper(this);
		// The user is logged out before the download starts.
		logoutHelper.onLogout();
		Intent intent = new Intent(this, UpdateDownloaderActivity.class);
		// CLEAR_TASK together with NEW_TASK clears the task, so the downloader becomes its only
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(UpdateDownloaderActivity.EXTRA_URL, updateInfo.getDownloadUrl());
		startActivity(intent);
		finish();
	}
}
