package de.brabevia.android.checkpoint.helpers;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import de.brabevia.android.checkpoint.events.AddEventEvent;
import de.brabevia.android.checkpoint.events.AllCheckpointsEvent;
import de.brabevia.android.checkpoint.events.AvailableCheckpointsEvent;
import de.brabevia.android.checkpoint.events.CheckpointProceededEvent;
import de.brabevia.android.checkpoint.events.CheckpointScannedEvent;
import de.brabevia.android.checkpoint.events.EventAddedEvent;
import de.brabevia.android.checkpoint.events.EventSavedEvent;
import de.brabevia.android.checkpoint.events.FinishTourEvent;
import de.brabevia.android.checkpoint.events.GetCheckpointsEvent;
import de.brabevia.android.checkpoint.events.LoadAvailableCheckpointsEvent;
import de.brabevia.android.checkpoint.events.LogoutEvent;
import de.brabevia.android.checkpoint.events.NoTourForCheckpointEvent;
import de.brabevia.android.checkpoint.events.OccasionsSavedEvent;
import de.brabevia.android.checkpoint.events.TourFinishedEvent;
import de.brabevia.android.checkpoint.events.TourTimePassedEvent;
import de.brabevia.android.checkpoint.events.ToursDownloadedEvent;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTimeSchedule;
import de.brabevia.android.checkpoint.models.ModelTour;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.RequestCheckpoints;
import de.brabevia.android.downloader.response.ResponseCheckpoints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Otto bus subscriber that caches tours and available checkpoints from the database. The caches
 * are dropped on tour finish, logout, a failed download or an expired schedule, and are reloaded
 * lazily on next access.
 */
public class CheckpointService {
	private Bus bus;
	private CheckpointDatabase checkpointDatabase;
	private CheckpointApi api;
	private List<ModelTour> tours;
	private ArrayList<ModelCheckpointDetails> availableCheckpoints;
	private CheckpointPreferenceHelper prefs;
	private List<ModelCheckpoint> allCheckpoints;
	private IDownloader<ResponseCheckpoints> checkpointsDownloader;
	private IDownloaderFactory downloaderFactory;
	
	public CheckpointService(Bus $bus, 
			CheckpointDatabase $checkpointDatabase, 
			CheckpointApi $api,
			CheckpointPreferenceHelper $prefsHelper,
			IDownloaderFactory $downloaderFactory) {
		bus = $bus;
		checkpointDatabase = $checkpointDatabase;
		api = $api;
		prefs = $prefsHelper;
		downloaderFactory = $downloaderFactory;
	}
	
	@Subscribe
	public void onLoadAvailableCheckpointsEvent(LoadAvailableCheckpointsEvent event) {
		// If the schedule has ended, validateToursActive has already closed the tours and posted
		// TourTimePassedEvent, so no list is posted.
		if (!validateToursActive()) return;
		
		ArrayList<ModelCheckpointDetails> available = getAvailableCheckpoints();
		
		bus.post(new AvailableCheckpointsEvent(available));
	}
	
	@Subscribe
	public void onTourFinishEvent(FinishTourEvent event) {
		availableCheckpoints = null;
		tours = null;
		checkpointDatabase.setTourAsFinished();
		checkpointDatabase.deleteAllToursDetails();
	}
	
	/**
	 * Wird aufgerufen wenn ein Checkpoint gescannt wird. Mit dem Scan sind prinzipiell 2 
	 * Aktionen verbunden, zum einen wird der Checkpoint als gescannt markiert, zum anderen werden 
	 * Kandidaten-Touren ggf. anhand der bereits gescannten Checkpoints gesucht. Hierbei sind 2 Szenarien
	 * berücksichtig, zum einen die, dass noch mehrere Touren vorhanden sind und hier versucht die korrekte
	 * Tour anhand der gescannten Checkpoints zu ermitteln, zum anderen, dass noch die Ausgangssituation
	 * vorhanden ist und gar keine Touren geladen sind, diese somit erst einmal per API geholt werden müssen.
	 * Außerdem wird bei einer erfolgreichen Ermittelten Tour ebendiese als alleinig verfügbare Tour gesetzt.
	 * Neben den Touren werden damit ebenfalls die Details der übrigen Touren gelöscht.
	 */
	@Subscribe
	public void onCheckpointScannedEvent(CheckpointScannedEvent event) {
		if (!validateToursActive()) return;
		
		ModelOccasion occasion = new ModelOccasion(
				event.getCheckpointId(), Calendar.getInstance().getTime(), event.getType());
		/*
		 * Wenn noch keine Touren vorhanden sind, Anfrage an den Server schicken
		 * Ansonsten Prüfung ob die aktuell verfügbaren Touren mit den Checkpoints 
		 * korreliert
		 */
		if (getTours().size() == 0) {
			// The result arrives later as a ToursDownloadedEvent that carries this occasion.
			api.downloadTours(occasion);
			return;
		} else {
			// Holds the already scanned ids plus the current one.
			List<Integer> scannedIds = getScannedCheckpoints(occasion.getCheckpointId());
			List<Integer> invalidIds = new ArrayList<Integer>();
			int res = 0;
			int tourId = -1;
			boolean wrongOrder = false;
			
			for (ModelTour tour : this.getTours()) {
				// A result of 0 rejects the tour. Any other value keeps it, and 2 also flags a
				// wrong order.
				res = tour.isCorrectForOccasions(scannedIds);
				
				if (res == 0) {
					invalidIds.add(tour.getId());
				} else {
					// A tour counts as complete when its checkpoint count equals the scanned
					// count. If several tours match, the last one wins.
					if (tour.getCheckpoints().size() == scannedIds.size()) tourId = tour.getId();
					if (res == 2) wrongOrder = true;
				}
			}

			// - Es gibt keine Tour für den Checkpoint und die bereits gescannten Touren
			// - Die gescannten Checkpoints gehören zu einer Tour, sind somit alle korrekt
			// - Oder aber, es kristallisiert sich ein Tour raus (gibt also invalide ids)
			if (this.getTours().size() == invalidIds.size()) {
				// Every tour was rejected, so the occasion is only reported and never saved.
				bus.post(new NoTourForCheckpointEvent(occasion));
			} else if (tourId > -1) {
				// The list is rebuilt so that every tour except the completed one is dropped.
				invalidIds.clear();
				for (ModelTour tour : this.getTours()) {
					if (tour.getId() != tourId) { 
						invalidIds.add(tour.getId());
					}
				}
				checkpointDatabase.deleteToursDetails(invalidIds);
				deleteIncorrectTours(invalidIds);
				
				boolean added = false;
				for (ModelCheckpointDetails db :  this.getAvailableCheckpoints()) {
					// Only the first unscanned match fills sort, job and occasion id, so a
					// checkpoint that appears twice takes its next open slot.
					if (db.getCheckpoint().getCheckpointId() == occasion.getCheckpointId() && !db.isScanned() && !added) {
						occasion.setCheckpointSort(db.getCheckpoint().getSort());
						occasion.setJobId(db.getCheckpoint().getJobId());
						occasion.setOccId(db.getCheckpoint().getOccId());
						added = true;
					}
				}

				checkpointDatabase.saveOccasion(occasion);
				// Runs after saveOccasion so the new occasion also gets the tour id.
				checkpointDatabase.setTourIdToOccasions(tourId);
				
				api.saveOccasions();

				// renew=true reloads from the database so the new scan shows as scanned.
				bus.post(new TourFinishedEvent(this.getAvailableCheckpoints(true)));
			}
			else {
				checkpointDatabase.deleteToursDetails(invalidIds);
				deleteIncorrectTours(invalidIds);
				
				boolean added = false;
				for (ModelCheckpointDetails db :  this.getAvailableCheckpoints()) {
					if (db.getCheckpoint().getCheckpointId() == occasion.getCheckpointId() && !db.isScanned() && !added) {
						occasion.setCheckpointSort(db.getCheckpoint().getSort());
						occasion.setJobId(db.getCheckpoint().getJobId());
						occasion.setOccId(db.getCheckpoint().getOccId());
						added = true;
					}
				}

				checkpointDatabase.saveOccasion(occasion);
								
				CheckpointProceededEvent e = new CheckpointProceededEvent(this.getAvailableCheckpoints(true));
				
				// Wenn nur noch eine Tour vorhanden ist, diese übernehmen
				if (getTours().size() == 1) {
					// Exactly one candidate is left, so it is taken as the tour. A wrong-order
					// warning is only shown in this case, and only for status 1.
					int id = getTours().get(0).getId();
					checkpointDatabase.setTourIdToOccasions(id);
					api.saveOccasions();
					
					if (occasion.getStatus() == 1)
						e.showOrderWarning(wrongOrder);
				}
				
				bus.post(e);
			}
		}
	}
	
	/**
	 * Es wird eine Liste der bereits gescannten Checkpoints angelegt, um damit 
	 * Kandidaten für die Tour ermitteln zu können
	 */
	private List<Integer> getScannedCheckpoints(Integer checkpointId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ModelCheckpointDetails db : this.getAvailableCheckpoints()) {
			if (db.isScanned())
				ids.add(db.getCheckpointId());
		}
		// Added even if it was already scanned, so the list can hold duplicates.
		ids.add(checkpointId);
		
		return ids;
	}
	
	@Subscribe
	public void onOccasionsSaved(OccasionsSavedEvent event) {
	}
	
	@Subscribe
	public void onToursDownloaded(ToursDownloadedEvent event) {
		if (event.isSuccess()) {
			tours = event.getTours();
			availableCheckpoints = checkpointDatabase.getAvailableCheckpoints();
			bus.post(new AvailableCheckpointsEvent(availableCheckpoints));
		} else {
			// löschen, damit nicht 'scannen verhindert'
			if (availableCheckpoints != null && event.getErrorCode() == 3) {
				for (ModelCheckpointDetails db :  this.availableCheckpoints) {
					if (db.getCheckpointId() == event.getOccasion().getCheckpointId()) {
						db.setScanTime(null);
						break;
					}
				}
				
				checkpointDatabase.deleteOccasion(event.getOccasion());
				event.setOccasion(null);
			}
			
			// Caches are dropped on any failure, so the next access reloads from the database.
			tours = null;
			availableCheckpoints = null;
			bus.post(new AvailableCheckpointsEvent(event.getErrorCode(), event.getOccasion()));
		}
	}
	
	@Subscribe
	public void onLogoutEvent(LogoutEvent event) {
		tours = null;
		availableCheckpoints = null;
	}
	
	@Subscribe
	public void onAddEventEvent(AddEventEvent event) {
		ModelExtendedEvent e = event.getEvent();
		// The tour id is only attached when exactly one tour remains and the checkpoint id is
		// positive.
		if (this.getTours().size() == 1 && e.getCheckpointId() > 0)
			e.setTourId(getTours().get(0).getId());
		
		checkpointDatabase.saveEvent(e);
		api.saveEvents();
	}
	
	@Subscribe
	public void onEventSavedEvent(EventSavedEvent event) {
		bus.post(new EventAddedEvent(event.isSuccess(), null));
	}
	
	@Subscribe
	public void onGetCheckpointsEvent(GetCheckpointsEvent event) {
		if (event.isForce() || allCheckpoints == null)
			downloadAllCheckpoints();
		else
			bus.post(new AllCheckpointsEvent(allCheckpoints));
	}
	
	private void downloadAllCheckpoints() {
		// Only one download runs at a time. A request made meanwhile posts nothing and waits for
		// the running download's event.
		if (checkpointsDownloader != null)
			return;
		
		(checkpointsDownloader = downloaderFactory
				.getAsyncDownloader(new IDownloaderCallback<ResponseCheckpoints>() {
					@Override
					public void onDownloadSuccess(ResponseCheckpoints response) {
						allCheckpoints = response.getCheckpoints();
						bus.post(new AllCheckpointsEvent(allCheckpoints));
						checkpointsDownloader = null;
					}
					
					@Override
					public void onDownloadError(ResponseCheckpoints response) {
						// The error posts a null list and leaves the cache empty, so the next
						// request downloads again.
						allCheckpoints = null;
						bus.post(new AllCheckpointsEvent(allCheckpoints));
						checkpointsDownloader = null;
					}
				}, ResponseCheckpoints.class)).download(new RequestCheckpoints());
	}
	
	private ArrayList<ModelCheckpointDetails> getAvailableCheckpoints() {
		return getAvailableCheckpoints(false);
	}
	
	private ArrayList<ModelCheckpointDetails> getAvailableCheckpoints(boolean renew) {
		// renew forces a reload even when the cache is filled.
		if (availableCheckpoints == null || renew) {
			availableCheckpoints = checkpointDatabase.getAvailableCheckpoints();
		}
		
		return availableCheckpoints;
	}
	
	/*
	 * Lädt die Touren bei Bedarf aus der Datenbank und liefert diese zurück
	 */
	private List<ModelTour> getTours() {
		if (tours == null)
			tours = checkpointDatabase.getTours();		

		return tours;
	}
	
	/**
	 * Prüft ob die Touren noch aktuell sind, also nicht über die TMS hinausgehen.
	 * Sind keine Touren aktiv, true.
	 * 
	 * Ist dieser Zeitraum überschritten, alle Erfassungszeitpunkt festschreiben und
	 * Touren, Erfassungszwecke etc als abgeschlossen markieren.
	 */
	private boolean validateToursActive() {
		// Without tours, scanning stays allowed so that the first scan can trigger a download.
		if (getTours().size() == 0) return true;

		Calendar now = Calendar.getInstance();
				
		ModelTimeSchedule tms = prefs.getTms();
		Calendar tmsEnd = Calendar.getInstance();
		// If no schedule was saved, the end is epoch 0, so any loaded tours count as expired.
		tmsEnd.setTime(tms.getDateEnd());
		
		if (now.after(tmsEnd)) {
			// Tour bei allen Erfassungszeitpunkten aktualisieren wenn Tour vorhanden
			if (getTours().size() == 1)
				checkpointDatabase.setTourIdToOccasions(getTours().get(0).getId());
			else
				// Keine eindeutige Tour, TourId -1 setzen
				checkpointDatabase.setTourIdToOccasions(-1);
			
			// Runs before the caches are cleared, because getTours above still needs the loaded
			// list.
			checkpointDatabase.setTourAsFinished();
			checkpointDatabase.deleteAllToursDetails();
			api.saveOccasions();
			bus.post(new TourTimePassedEvent());
			availableCheckpoints = null;
			tours = null;
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Entfernt inkorrekte Touren aus der Liste
	 */
	private void deleteIncorrectTours(List<Integer> invalidIds) {
		// Works on the field directly, so the callers load tours through getTours first.
		for (Iterator<ModelTour> iterator = tours.iterator(); iterator.hasNext();) {
			ModelTour tour = iterator.next();
			if (invalidIds.contains(tour.getId())) {
				iterator.remove();
			}
		}
	}
}
