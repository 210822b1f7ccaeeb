/*
 * Acts as the view of CheckpointListPresenter, showing scanned checkpoints and forwarding user
 * actions and NFC tags to the presenter. The presenter is created in onActivityCreated, after
 * onCreateView has built the views, and is started and stopped with onStart and onStop. A tag from
 * setNfcTag is only stored and is handed to the presenter once, in the next onResume. Buttons let
 * the user finish the tour or type a checkpoint id by hand. The presenter calls back into the show
 * and hide methods for dialogs about progress, no tour, several tours and missed checkpoints. Most
 * of these dialogs are tracked in checkpointDialog so a later one can dismiss them.
 */
package de.brabevia.android.checkpoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.events.ToursDownloadedEvent;
import de.brabevia.android.checkpoint.helpers.CheckpointApi;
import de.brabevia.android.checkpoint.helpers.CheckpointDatabase;
import de.brabevia.android.checkpoint.helpers.CheckpointMainAdapter;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTour;
import de.brabevia.android.checkpoint.presenters.CheckpointListPresenter;
import de.brabevia.android.custom_layout.CustomLayoutActivity;
import de.brabevia.android.downloader.response.ResponseTours;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.settings.BrabeviaSettingsDatabase;
import de.brabevia.android.settings.ModelSettings;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.DividerItemDecoration;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Checkpoint Presentation
 * <p/>
 * The Presentation displays the scanned checkpoints and allows to end tours.
 * In addition the user might interact with NFC Tags
 */
public class CheckpointListFragment extends Fragment implements INfcCallback {

    //The Presenter handling the View
    private CheckpointListPresenter presenter;

    //RecycleView displaying the currently scanned Checkpoints
    private RecyclerView scannedList;

    //The current Dialog showing NFC Progress or Error information
    private Dialog checkpointDialog;

    /**
     * Set by setNfcTag, consumed once in onResume and then cleared.
     */
    private Tag tag;
    private View root;
    private ImageView backgroundView;
    private FloatingActionButton finishTour;
    private FloatingActionButton addChkTour;
    /**
     * Text from the manual id dialog; reset to "" each time that dialog opens.
     */
    private String sText;

	/**
	 * Settings store read by showCheckpointMissedDialog; set in onActivityCreated.
	 */
	private BrabeviaSettingsDatabase database;
	/**
	 * Both flags are recomputed from the settings on every showCheckpointMissedDialog call.
	 */
	private boolean markCheckpointsAsMissed;
	private boolean occurrenceNecessary;

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so the presenter finds the list, background
        // and buttons in place.
        presenter = new CheckpointListPresenter(this, BrabeviaApplication.getCheckpointBus());
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        // Warns only when the device has NFC and it is switched off; devices without NFC get no
        // message.
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            Toast.makeText(getActivity(), R.string.scan_nfc_off, Toast.LENGTH_LONG).show();
        }
	    database = ((BrabeviaApplication) getActivity().getApplication()).getdisponicsettingsDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_checkpoint_list, container, false);
        // The adapter is set later, by setListData, once the presenter supplies data.
        scannedList = (RecyclerView) root.findViewById(R.id.scannedList);
        scannedList.setLayoutManager(new LinearLayoutManager(getActivity()));
        scannedList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.default_divider));

        backgroundView = (ImageView) root.findViewById(R.id.nfc_background);

        // setActionBar casts the host to MainActivity, so this fragment must live in that
        // activity.
        setActionBar(root);

        //Finish Tour Button
        finishTour = (FloatingActionButton) root.findViewById(R.id.tour_finish);
        finishTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirmation, the finish button is hidden, the presenter ends the tour, and
                // the empty-list background is shown; "no" does nothing.
                AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), R.string.checkpoint_cancel_tour);
                dialog.setTitle(R.string.checkpoint_cancel_tour_title);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishTour.hide();
                                presenter.onTourFinished();
                                backgroundView.setVisibility(View.VISIBLE);
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                // Kept so showProgressDialog or hideProgressDialog can dismiss it later.
                checkpointDialog = dialog;
                checkpointDialog.show();
            }
        });

        //Add Checkpoint Tour Button
        addChkTour = (FloatingActionButton) root.findViewById(R.id.tour_addchk);
        addChkTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sText = "";
                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Checkpoint ID:");

                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.text_add_chk, null);
                final EditText  input = (EditText) dialogView.findViewById(R.id.input);

                alert.setView(dialogView);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before the dialog closes so it does not stay open
						// over the list.
						imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						dialog.dismiss();
						sText = input.getText().toString();
						try {
							// For example, "42" scans checkpoint 42, while "", "4a" or a number
							// beyond the int range throws NumberFormatException and nothing is
							// scanned.
							presenter.onScannedCheckpoint(Integer.parseInt(sText));
						} catch (NumberFormatException e) {
							//Empty or non-numeric id entered, nothing to scan
						}
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });

        return root;
    }

    private void setActionBar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The toolbar is created by this fragment but handed to MainActivity to act as its action
        // bar.
        toolbar.setTitle(getString(R.string.checkpoint_title));
        ((MainActivity) getActivity()).setToolbar(toolbar);
    }


    @Override
    public void onResume() {
        super.onResume();
        ZLog.d("onResume");
        // A tag that arrived while the fragment was not resumed is processed here, then cleared so
        // a later resume does not process it again.
        if (tag != null) {
            presenter.proceedNfcTag(tag);
            tag = null;
        }
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
        ZLog.d("setNfcTag");
        // Only stores the tag; the intent type is not used, and processing waits for onResume.
        this.tag = tag;
    }

    /**
     * Shows the progress Dialog
     *
     * @param messageId The String resource used for representing the current progress
     */
    public void showProgressDialog(int messageId) {
        // Dismisses any dialog still tracked so that only one is tracked at a time.
        if (checkpointDialog != null) {
            checkpointDialog.dismiss();
        }
        checkpointDialog = UiHelper.createProgressDialog(getActivity(), messageId);
        // Cancelling with back or by touching outside tells the presenter and drops the reference.
        checkpointDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                presenter.onCheckpointReadDialogCanceled();
                checkpointDialog = null;
            }
        });
        checkpointDialog.show();
    }

    /**
     * Hides the progress Dialog if visible
     */
    public void hideProgressDialog() {
        if (checkpointDialog != null) {
            // An IllegalArgumentException from dismiss is swallowed, and the reference is cleared
            // either way.
            try {
                checkpointDialog.dismiss();
            } catch (IllegalArgumentException e) {
                //Must be enough, if dialog is closed
            }
            checkpointDialog = null;
        }
    }

    /*
     * BEGIN NO TOUR ==============================================================================
     */

    public void showCreateEventDialog(final ModelOccasion occasion) {
        // Offered when a scan has no tour; "yes" opens CustomLayoutActivity for the scanned
        // checkpoint.
        AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), R.string.checkpoint_error_notms_msg);
        dialog.setTitle(R.string.checkpoint_error_notour_title);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), CustomLayoutActivity.class);
                            // The job extra is added only for a positive job id, so the receiver
                            // sees no job extra otherwise.
                            if (occasion.getJobId() > 0){
                           		intent.putExtra("extra_job", occasion.getJobId());
                            }
                            intent.putExtra("extra_checkpoint", occasion.getCheckpointId());
                            startActivity(intent);
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        checkpointDialog = dialog;
        checkpointDialog.show();

    }

    /*
     * BEGIN MULTIPLE TOURS =======================================================================
     */

    public void showMultiTourEventDialog(final ResponseTours tours, final ModelOccasion occasion){
        int iNumTours = 0;
        // Names are kept in tour-list order, so the clicked index maps straight back to
        // tours.getTours().
        String[] saTours = new String[tours.getTours().size()];
        for (iNumTours = 0; iNumTours < tours.getTours().size(); iNumTours++) {
        	saTours[iNumTours] = tours.getTours().get(iNumTours).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.checkpoint_multiple_tours);
        builder.setItems(saTours, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            // The 'item' argument contains the index position
            // of the selected item
            final String selectedTour = Arrays.asList(saTours).get(item);
            List<ModelTour> modelTours = new ArrayList<>();
            modelTours.add(tours.getTours().get(item));
            // The chosen tour's id goes on the occasion; the first checkpoint of that tour with
            // the occasion's checkpoint id supplies sort, occ id and the new-tour flag, and bFound
            // makes later matches be ignored. If none matches, only the tour id is set.
            occasion.setTourId(tours.getTours().get(item).getId());
            boolean bFound = false;
            for (ModelCheckpoint chkpnt:tours.getTours().get(item).getCheckpoints()){
                if (chkpnt.getCheckpointId() == occasion.getCheckpointId() && !bFound){
                    occasion.setCheckpointSort(chkpnt.getSort());
                    occasion.setNewTourStarted(true);
                    occasion.setOccId(chkpnt.getOccId());
                    bFound = true;
                }
            }
            // Saves only the chosen tour, saves occasions through CheckpointApi, stores this
            // occasion, then posts a ToursDownloadedEvent carrying the one-tour list.
            new CheckpointDatabase(BrabeviaApplication.getContext()).saveTours(modelTours);
            new CheckpointApi(BrabeviaApplication.getContext()).saveOccasions();
            ((BrabeviaApplication) getActivity().getApplication()).getCheckpointDatabase().saveOccasion(occasion);
            BrabeviaApplication.getCheckpointBus().post(new ToursDownloadedEvent(modelTours));
            }
        });
        AlertDialog dialog = builder.create();
        // Cannot be dismissed without choosing, so the occasion always gets a tour before anything
        // else happens.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

	/**
	 * Without matching settings, missed checkpoints are marked and no occurrence screen is opened;
	 * a later setting with the same name overrides an earlier one. When marking is off, no dialog
	 * appears.
	 */
	public void showCheckpointMissedDialog(final ModelCheckpointDetails checkpoint){
		markCheckpointsAsMissed = true;
		occurrenceNecessary = false;
		for (ModelSettings setting:database.getSettings()){
			if (setting.getProp().equals("MarkCheckpointsAsMissed")){
				markCheckpointsAsMissed = setting.getValbit();
			}
			if (setting.getProp().equals("OccurrenceNecessary")){
				occurrenceNecessary = setting.getValbit();
			}
		}
		if (markCheckpointsAsMissed) {
			AlertDialog dialog = UiHelper.createWarningDialog(getActivity(), R.string.checkpoint_status_missed_msg);
			dialog.setTitle(R.string.checkpoint_status_missed_title);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The presenter records the miss first; if the occurrence setting is
							// on, CustomLayoutActivity then opens with no_back_button set to true.
							presenter.CheckpointMissed(checkpoint);
							if (occurrenceNecessary) {
								Intent
										intent = new Intent(getActivity(), CustomLayoutActivity.class);
								intent.putExtra("extra_checkpoint", checkpoint
										.getCheckpointId());
								intent.putExtra("extra_job", checkpoint.getJobId());
								intent.putExtra("extra_checkpoint_tour_sort", checkpoint
										.getCheckpoint().getSort());
								intent.putExtra("no_back_button", true);
								startActivity(intent);
							}
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			checkpointDialog = dialog;
			checkpointDialog.show();
		}
	}

    /**
     * Opens the given activity class with the bundle's entries copied into the intent extras.
     */
    public void startActivity(Class activityClass, Bundle bundle) {
        Intent activityIntent = new Intent(getActivity(), activityClass);
        activityIntent.putExtras(bundle);
        startActivity(activityIntent);
    }


    /*
     * BEGIN LIFECYCLE EVENTS =====================================================================
     */

    @Override
    public void onStart() {
        super.onStart();
        // The presenter starts after the fragment becomes visible and is stopped before
        // super.onStop.
        presenter.onFragmentStart();
    }

    @Override
    public void onStop() {
        presenter.onFragmentStop();
        super.onStop();
    }

    /*
     * BEGIN VIEW INTERACTIONS ==================================================================
     */

    public void setListData(List<ModelCheckpointDetails> newData, CheckpointMainAdapter.OnCheckpointClickListener listener) {
        // A new adapter is built on each call; null or empty data shows the background and hides
        // the finish button. Non-empty data does not show the button; showFinishButton does that.
        CheckpointMainAdapter adapter = new CheckpointMainAdapter(getActivity(), newData, listener);
        scannedList.setAdapter(adapter);
        if (newData == null || newData.size() == 0) {
            backgroundView.setVisibility(View.VISIBLE);
            finishTour.hide();
        }
    }

    public void setBackgroundVisibility(int v) {
        // Expects a View visibility constant such as View.VISIBLE or View.GONE.
        backgroundView.setVisibility(v);

    }

    public void vibrate(long[] pattern) {
        // The pattern is passed unchanged to UiHelper.vibrate.
        UiHelper.vibrate((getActivity()), pattern);
    }

    public void showWarning(int resStringId) {
        // The snackbar is anchored on the fragment's root view.
        UiHelper.createSnackbar(root, resStringId);
    }

    public void showError(int resStringId) {
        UiHelper.createErrorToast(getActivity(), resStringId);
    }

    public void showFinishButton() {
        // Posting to the button makes show() run on the UI thread, even when this is called from
        // another thread.
        finishTour.post(new Runnable() {
            @Override
            public void run() {
                finishTour.show();
            }
        });

    }

}
