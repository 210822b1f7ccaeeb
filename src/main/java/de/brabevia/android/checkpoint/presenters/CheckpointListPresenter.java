/*
 * Connects the checkpoint list fragment to an Otto bus. onFragmentStart registers the presenter
 * and requests the available checkpoints, and the @Subscribe handlers replace, sort and show that
 * list, or show dialogs and errors. A scanned NFC tag runs an NfcReaderTask whose callbacks manage
 * the dialogs and post a CheckpointScannedEvent. A long click on an unscanned entry leads, through
 * CheckpointMissed, to the same event with an extra argument of 2.
 */
package de.brabevia.android.checkpoint.presenters;

import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.R;
import de.brabevia.android.checkpoint.CheckpointDetailsActivity;
import de.brabevia.android.checkpoint.CheckpointListFragment;
import de.brabevia.android.checkpoint.CheckpointWarningActivity;
import de.brabevia.android.checkpoint.events.AvailableCheckpointsEvent;
import de.brabevia.android.checkpoint.events.CheckpointProceededEvent;
import de.brabevia.android.checkpoint.events.CheckpointScannedEvent;
import de.brabevia.android.checkpoint.events.FinishTourEvent;
import de.brabevia.android.checkpoint.events.LoadAvailableCheckpointsEvent;
import de.brabevia.android.checkpoint.events.MultipleToursEvent;
import de.brabevia.android.checkpoint.events.NoTourForCheckpointEvent;
import de.brabevia.android.checkpoint.events.TourFinishedEvent;
import de.brabevia.android.checkpoint.events.TourTimePassedEvent;
import de.brabevia.android.checkpoint.helpers.CheckpointMainAdapter;
import de.brabevia.android.checkpoint.helpers.nfc.INfcReaderCallback;
import de.brabevia.android.checkpoint.helpers.nfc.NfcContent;
import de.brabevia.android.checkpoint.helpers.nfc.NfcReaderTask;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelEvent;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class CheckpointListPresenter implements INfcReaderCallback, CheckpointMainAdapter.OnCheckpointClickListener {

	private CheckpointListFragment parent;
	
	/**
	 * This pattern is handed to parent.vibrate for both a tag scan and a manual miss.
	 */
	public static final long VIBRATE_SCAN[] = new long[]{0, 500};
    /**
     * Stays null until the first event arrives, and each event replaces it rather than changing
     * it. Its sorted order is what the adapter positions in onClick and onLongClick refer to.
     */
    private List<ModelCheckpointDetails> availableCheckpoints;

    private Bus communicationBus;

    
    public CheckpointListPresenter(CheckpointListFragment parent, Bus communicationBus ){
        this.parent = parent;
        this.communicationBus = communicationBus;
    }
    
    
    @Subscribe
    public void onAvailableCheckpointsEvent( AvailableCheckpointsEvent event ){
        ZLog.i("CheckpointListPresenter|onAvailableCheckpointsEvent: event.errorCode = " + event.getErrorCode());
        parent.hideProgressDialog();

        if( event.isSuccess() ){
            availableCheckpoints = event.getCheckpoints();
            // A null list is treated as empty, so the finish check and setListData get a real
            // list.
            if( availableCheckpoints == null ) availableCheckpoints = new ArrayList<>();
            sortAvailableCheckpoints();

            if( !availableCheckpoints.isEmpty() || isTourReadyForFinish()){
                parent.showFinishButton();
            }

            parent.setListData( availableCheckpoints, this );
            if( !availableCheckpoints.isEmpty() ){
                // The background is hidden only when there are entries, and the finish button
                // likewise appears only when the list is not empty.
                parent.setBackgroundVisibility( View.GONE );
            }
        }else if( event.getErrorCode() == 1
                || event.getErrorCode() == 2
                || event.getErrorCode() == 3 ){
            ModelOccasion occasion = event.getOccasion();
            if( occasion != null ){
                parent.showCreateEventDialog( occasion );
            }else if( event.getErrorCode() == 3 ){
                parent.showError( R.string.checkpoint_error_wrong_order );
            }
        }else {
            parent.showError( R.string.error_unknown );
        }
    }
    
    @Subscribe
    public void onNoTourForCheckpointsEvent( NoTourForCheckpointEvent event ){
    	parent.hideProgressDialog();
        // create new event
    	if( event.getOccasion().getStatus() == 1 ){
    		parent.showCreateEventDialog( event.getOccasion() );
    	}else{
    		parent.showError( R.string.checkpoint_error_wrong_order );
    	}
    }
    
    @Subscribe
    public void onMultipleToursEvent( MultipleToursEvent event ){
    	parent.hideProgressDialog();
    	parent.showMultiTourEventDialog( event.getTours(), event.getOccasion() );
    }
    
    @Subscribe
    public void onCheckpointProceededEvent( CheckpointProceededEvent event ){
        parent.hideProgressDialog();

    	// update list
    	availableCheckpoints = event.getCheckpoints();
        // The new list is sorted before it is shown, and the order warning comes after the list
        // update.
        sortAvailableCheckpoints();
        parent.setListData( availableCheckpoints, this );
    	if( event.showOrderWarning() ){
    		parent.showWarning( R.string.checkpoint_warning_bad_order );
    	}
    }

    @Subscribe
    public void onTourFinishedEvent( TourFinishedEvent event ){
        parent.hideProgressDialog();

        availableCheckpoints = event.getCheckpoints();
        sortAvailableCheckpoints();
        parent.setListData( availableCheckpoints, this );

        parent.showFinishButton();
        parent.showWarning( R.string.checkpoint_warning_finish );
    }
    
    public void onTourFinished(){
        // Clears the local list before posting FinishTourEvent, so the shown list empties at once.
        availableCheckpoints = new ArrayList<>();
        parent.setListData( availableCheckpoints, this );
        communicationBus.post( new FinishTourEvent() );
    }
	
    public void onScannedCheckpoint( int checkpointId ){
    	communicationBus.post( new CheckpointScannedEvent( checkpointId ) );
    }
    

	@Subscribe
    public void onTourTimePassedEvent( TourTimePassedEvent event ){
        parent.hideProgressDialog();
        
        // When the tour time has passed, the list is emptied and the background is shown again.
        availableCheckpoints = new ArrayList<>( 0 );
        parent.setListData( availableCheckpoints, this );
        parent.setBackgroundVisibility( View.VISIBLE );
        parent.showWarning( R.string.checkpoint_error_time_passed );
    }
	
	public void createNewEvent( ModelOccasion occasion ){
		// Wraps the occasion in a ModelEvent and passes it as a serializable extra to the warning
		// activity.
		Bundle bundle = new Bundle(1);
		ModelEvent event = new ModelEvent(occasion);
		bundle.putSerializable( "de.brabevia.android.occasion.intent", event );
		parent.startActivity( CheckpointWarningActivity.class, bundle );
	}

	
	////////////////////////
	// NFC read interface //
	////////////////////////
	
	private NfcReaderTask tagReaderTask;
	
	// cancel NFC read (dialog closed)
	public void onCheckpointReadDialogCanceled(){
		if( tagReaderTask != null ){
			// Cancels with interruption allowed and drops the reference, so a later cancel does
			// nothing.
			tagReaderTask.cancel( true );
			tagReaderTask = null;
		}
	}

	public void proceedNfcTag( Tag nfcTag ){

		// New scans are blocked while every listed checkpoint is scanned but the user has not
		// finished the tour.
		if( isTourReadyForFinish() ){
			ZLog.e( "tour is finished but not ended by user" );
			parent.showWarning( R.string.checkpoint_error_finish_tour );
			return;
		}

		ZLog.e( "create new NdefReaderTask()" );
		// A new task is made for each tag, and its reference is kept so that closing the dialog
		// can cancel it.
		tagReaderTask = new NfcReaderTask( this );
		tagReaderTask.execute( nfcTag );
	}
	
	private boolean isTourReadyForFinish(){

        // An empty list never counts as ready, so it neither blocks scans nor shows the finish
        // button.
        if( availableCheckpoints.size() == 0 ) return false;
		
		for( ModelCheckpointDetails checkpoint : availableCheckpoints ){
			if( !checkpoint.isScanned() ) return false;
		}
		return true;
	}

	@Override
	public void onNfcReadDone( NfcContent result ) {
        parent.hideProgressDialog();
		// Drops the finished task, swaps the reading dialog for the processing dialog and
		// vibrates, then reports the tag value through the bus.
		tagReaderTask = null;
		parent.showProgressDialog( R.string.checkpoing_process );
		parent.vibrate( VIBRATE_SCAN );
		
		// report the scanned tag value
		communicationBus.post( new CheckpointScannedEvent( result.getValue() ) );
	}

	@Override
	public void onNfcReadStart() {
		parent.showProgressDialog( R.string.scan_tag_reading );
	}

	@Override
	public void onNfcReadCanceled() {
		tagReaderTask = null;
	}

	@Override
	public void onNfcReadFailed() {
		parent.hideProgressDialog();
		parent.showError( R.string.checkpoint_error_nfc_read );
		tagReaderTask = null;
	}
	
	
	@Override
	public void onLongClick( int position ) {
		// position indexes the sorted list last passed to setListData. Only unscanned checkpoints
		// open the missed dialog.
		ModelCheckpointDetails checkpoint = availableCheckpoints.get(position);
		
		if( checkpoint != null && !checkpoint.isScanned() ){
			parent.hideProgressDialog();
			parent.showCheckpointMissedDialog( checkpoint );
		}
	}
	
	
	@Override
	public void onClick( int position ) {
		
		ModelCheckpointDetails checkpoint = availableCheckpoints.get(position);

		ZLog.e( "onClick position " + position + ", id " + checkpoint.getCheckpointId() );

		Bundle bundle = new Bundle(1);
		bundle.putSerializable( "de.brabevia.android.checkpoint_extra", checkpoint );
		parent.startActivity( CheckpointDetailsActivity.class, bundle );
	}
	
	public void CheckpointMissed( ModelCheckpointDetails checkpoint ){
		parent.showProgressDialog( R.string.checkpoing_process );
		parent.vibrate( VIBRATE_SCAN );
		
		// Unlike a tag scan, which posts the id alone, this passes 2 as a second argument.
		CheckpointScannedEvent event = new CheckpointScannedEvent( checkpoint.getCheckpointId(), 2 );
		communicationBus.post( event );
	}


	public void onFragmentStart() {
        // Registration comes before the request, so this presenter can receive the
        // AvailableCheckpointsEvent that answers it.
        communicationBus.register(this);
        communicationBus.post( new LoadAvailableCheckpointsEvent() );
    }


	public void onFragmentStop() {
        // Once unregistered, no handler runs, so events posted while the fragment is stopped are
        // not received here.
        communicationBus.unregister(this);
    }


	private void sortAvailableCheckpoints(){
        if( availableCheckpoints != null ){
            // Sorts ascending by the checkpoint's sort value, for example 3,1,2 becomes 1,2,3.
            // Integer.compare avoids the overflow that subtracting the values could cause.
            availableCheckpoints.sort((o1, o2) -> {
                ModelCheckpoint c1 = (o1).getCheckpoint();
                ModelCheckpoint c2 = (o2).getCheckpoint();
                return Integer.compare( c1.getSort(), c2.getSort() );
            });
        }
    }
	

}
