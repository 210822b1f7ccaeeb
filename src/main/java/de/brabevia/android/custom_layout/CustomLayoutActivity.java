package de.brabevia.android.custom_layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.helpers.OnJobSelectedCallback;
import de.brabevia.android.custom_layout.event.GetLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.event.GotLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.nfc.JobSearchFragment;
import de.brabevia.android.util.PreferenceHelper;

import java.util.ArrayList;

public class CustomLayoutActivity extends AppCompatActivity
		implements IToolbarHostActivity,
		OnJobSelectedCallback,
		LayoutDefinitionsFragment.OnCustomLayoutSelected, CustomLayoutFragment.OnLayoutSavedListener {

	public static final String EXTRA_JOB = "extra_job";
	public static final String EXTRA_CHECKPOINT = "extra_checkpoint";
	public static final String EXTRA_CHECKPOINT_TOUR_SORT = "extra_checkpoint_tour_sort";
	public static final String NO_BACK_BUTTON = "no_back_button";

	private static final String SAVE_DIALOG_VISIBLE = "save_dialog_visible";
	private static final String SAVE_SELECTED_JOB = "save_selected_job";
	private static final String SAVE_CHECKPOINT = "save_checkpoint";
	private static final String SAVE_CHECKPOINT_TOUR_SORT = "save_checkpoint_tour_sort";

	private static final String TAG_JOB = "tag_job";
	private static final String TAG_DEFS = "tag_defs";
	private static final String TAG_LAYOUT = "tag_layout";
	private static final String TAG_EVENT = "tag_event";

	private Dialog loadingDialog;

	private boolean isDialogVisible;
	private boolean noBackButton;
	private int jobId;
	private int checkpointId;
	private int checkpointTourSort;
	private View root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_layout);

		root = findViewById(R.id.fragment_container);
		// -1 means no job was passed in, which opens the job search instead of loading layouts.
		jobId = getIntent().getIntExtra(EXTRA_JOB, -1);
		checkpointId = getIntent().getIntExtra(EXTRA_CHECKPOINT, -1);
		checkpointTourSort = getIntent().getIntExtra(EXTRA_CHECKPOINT_TOUR_SORT, -1);
		noBackButton = getIntent().getBooleanExtra(NO_BACK_BUTTON, false);

		if (savedInstanceState == null) {
			// We can be a bit hacky and directly show the menu.
			// TODO: Implement a selector mode, so we can skip the loading.
			if (jobId > -1) {
				loadJobLayouts();
			} else {
				// Show the search fragment!
				JobSearchFragment fragment = new JobSearchFragment();
				fragment.setOnJobSelectedListener(this);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, fragment, TAG_JOB)
						.addToBackStack(TAG_JOB)
						.commit();
			}
		} else {
			JobSearchFragment fragment = (JobSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_JOB);
			if (fragment != null) fragment.setOnJobSelectedListener(this);

			// Saved state overrides the intent extras read above, so a job picked via search
			// survives recreation.
			isDialogVisible = savedInstanceState.getBoolean(SAVE_DIALOG_VISIBLE, false);
			jobId = savedInstanceState.getInt(SAVE_SELECTED_JOB, -1);
			checkpointId = savedInstanceState.getInt(SAVE_CHECKPOINT, -1);
			checkpointTourSort = savedInstanceState.getInt(SAVE_CHECKPOINT_TOUR_SORT, -1);

			// The request was still pending when the activity was recreated, so the dialog is
			// shown again to keep accepting its reply.
			if (isDialogVisible) {
				showLoadingDialog();
			}
		}

		// The bus must be registered for onGotLayoutDefinitionEvent to receive replies. It is
		// unregistered in onDestroy.
		BrabeviaApplication.getCustomLayoutCommunicationBus().register(this);
	}

	@Override
	protected void onDestroy() {
		// Otto throws IllegalArgumentException when unregistering an object that is not
		// registered.
		try {
			BrabeviaApplication.getCustomLayoutCommunicationBus().unregister(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		hideLoadingDialog();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVE_DIALOG_VISIBLE, isDialogVisible);
		outState.putInt(SAVE_SELECTED_JOB, jobId);
		outState.putInt(SAVE_CHECKPOINT, checkpointId);
		outState.putInt(SAVE_CHECKPOINT_TOUR_SORT, checkpointTourSort);
	}

	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(CustomLayoutActivity.this, null, getString(R.string.layouts_loading), true);
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				JobSearchFragment fragment = (JobSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_JOB);
				// Without a search fragment there is nothing to return to, so cancelling leaves
				// the screen.
				if (fragment == null) {
					// No search before, so go back.
					onBackPressed();
				}
			}
		});
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancelling also dismisses, so this is where a user-aborted load becomes ignored.
				isDialogVisible = false;
				loadingDialog = null;
			}
		});

		// Backup dialog state
		isDialogVisible = true;
		loadingDialog.show();
	}

	private void hideLoadingDialog() {
		// The flag is cleared before dismissing, so the state stays consistent even if dismiss
		// throws.
		isDialogVisible = false;
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Ignore..
				// Happens e.g. when the activity is in the background.
				// Also android seems to have issues even if you check if the window is valid.
				e.printStackTrace();
			} finally {
				loadingDialog = null;
			}
		}
	}

	private void loadJobLayouts() {
		showLoadingDialog();
		BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutDefinitionEvent(jobId));
	}

	@Override
	public void onJobSelected(ModelJob job) {
		// Set before loading so the reply's job id matches the check in
		// onGotLayoutDefinitionEvent.
		jobId = job.getId();
		loadJobLayouts();
	}

	@Override
	public void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	@Override
	public void onBackPressed() {
		final FragmentManager manager = getSupportFragmentManager();
		// This blocks every back path, including the toolbar home button, which routes here.
		if (noBackButton) {
			Toast.makeText(this, R.string.warning_description_empty, Toast.LENGTH_LONG).show();
		} else {
			// One entry left means that leaving this fragment ends the activity rather than
			// popping back to an earlier one.
			if (manager.getBackStackEntryCount() == 1) {
				// We are in some fragment and the search is still loaded.
				if (manager.findFragmentByTag(TAG_LAYOUT) != null) {
					// We are in the layout fragment (with search too!), the back press hurts!
					// This should only happen when AlertDialogs are opened.
					final CustomLayoutFragment fragment = (CustomLayoutFragment) manager.findFragmentByTag(TAG_LAYOUT);
					// With no description and no photos nothing would be lost, so the activity
					// closes without asking.
					if (fragment.descriptionView.getText().toString().isEmpty() && fragment.photoContainer.getChildCount() == 0) {
						finish();
						// TODO: Open the selected menu item within the navigation drawer.
						return;
					}

					// Handle layout fragment back action.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.warning_title));
					builder.setMessage(getString(R.string.warning_back_message));
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							// TODO: Open the selected menu item within the navigation drawer.
						}
					});
					builder.setNegativeButton(android.R.string.no, null);
					builder.show();
				} else {
					// No layout fragment? We are directly in the search, so we might be opened directly.
					finish();
					// Reset navigation drawer, otherwise just the menu would be active but not a fragment.
					MainActivity.mainActivity.getNavigationManager().homeButtonClicked();
				}
			} else if (manager.findFragmentByTag(TAG_LAYOUT) != null) {
				// We are in the layout fragment, the back press hurts!
				final CustomLayoutFragment fragment = (CustomLayoutFragment) manager.findFragmentByTag(TAG_LAYOUT);
				// Nothing entered, so the layout entry is popped without a confirmation.
				if (fragment.descriptionView.getText().toString().isEmpty() && fragment.photoContainer.getChildCount() == 0) {
					// INCLUSIVE pops the TAG_LAYOUT entry itself too, not only the entries above
					// it.
					manager.popBackStack(TAG_LAYOUT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				}

				// Handle layout fragment back action.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.warning_title));
				builder.setMessage(getString(R.string.warning_back_message));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						manager.popBackStack(TAG_LAYOUT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			} else if (manager.findFragmentByTag(TAG_DEFS) != null) {
				// We are in the layout definitions selection, just get rid of it.
				manager.popBackStack(TAG_DEFS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else if (manager.findFragmentByTag(TAG_EVENT) != null) {
				// Huh, can this happen? Whatever, just close it.
				manager.popBackStack(TAG_EVENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onCustomLayoutSelected(ModelLayoutDefinition layout) {
		// Replace leaves only the layout fragment in the container. Its back stack entry restores
		// whatever was there before.
		CustomLayoutFragment fragment = CustomLayoutFragment.instance(jobId, layout, checkpointId, checkpointTourSort);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment, TAG_LAYOUT)
				.addToBackStack(TAG_LAYOUT)
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar up arrow follows the same rules as the back key, including the
				// unsaved-input warning.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Subscribe
	public void onGotLayoutDefinitionEvent(GotLayoutDefinitionEvent event) {
		// Only the reply for the job currently being loaded counts. Cancelling the dialog clears
		// isDialogVisible, so a reply that arrives late, or one for another job, is dropped.
		if (isDialogVisible && jobId == event.getJobId()) {
			hideLoadingDialog();

			if (event.isSuccess()) {
				// An empty list skips the selection screen and opens the default layout directly.
				if (event.getLayouts().size() == 0) {
					// Worst case?
					onCustomLayoutSelected(ModelLayoutDefinition.DEFAULT);
				} else {
					// Display a list of possible layouts.
					// TODO: Display model even if only 1?
					LayoutDefinitionsFragment fragment = LayoutDefinitionsFragment.instance(new ArrayList<>(event.getLayouts()));
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment, TAG_DEFS)
							.addToBackStack(TAG_DEFS)
							.commitAllowingStateLoss();
				}
			} else {
				Snackbar.make(root, R.string.error_unknown, Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLayoutSaved(int dialogDebitorId) {
		// Close the activity.
		finish();

		// Close the navigation drawer if we actually came from warnings.
		FEATURE secondToLastFeature = PreferenceHelper.getSecondToLastSelectedFeature();
		// The drawer is reset only when the previous selection was the warnings feature.
		if (secondToLastFeature == FEATURE.WARNING) {
			MainActivity.mainActivity.getNavigationManager().homeButtonClicked();
		}
	}
}
