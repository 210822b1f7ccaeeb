/*
 * Keeps a persisted set of synchronizer class names and turns each into WorkManager work.
 * Registering stores the class name in private shared preferences and, on a real addition, enables
 * SynchronizationReceiver and starts a repeating handler task. synchronize re-creates each class
 * by reflection and enqueues its request, with unique-work policies for the scan picture and
 * checkpoint types. The handler task and the receiver call synchronize(false), which is throttled
 * by the in-memory last run time. Removing the last class or clearing the preferences disables the
 * receiver and stops the handler loop.
 */
package de.brabevia.android.downloader.synchronize;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import de.brabevia.android.R;
import de.brabevia.android.checkpoint.helpers.CheckpointsHelper;
import de.brabevia.android.schedule.updater.net.AssignmentsSynchronizer;
import de.brabevia.android.util.ExceptionHelper;
import de.brabevia.zlog.ZLog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SynchronizationHelper {

    /**
     * The only key this class writes here is PREFS_SYNCHRONIZERS, so clearing the whole file in
     * removeRegisteredSynchronizers drops just the registrations.
     */
    private static final String PREFS_NAME = "de.brabevia.android.down.synch.name";
    private static final String PREFS_SYNCHRONIZERS = "de.brabevia.android.down.synch.synchronizers";
    private static final int NOTIF_ID = 101;
    /**
     * 120,000 ms; used both as the handler repeat delay and as the minimum gap between unforced
     * synchronize runs.
     */
    private static final int SYNC_INTERVAL = 1000 * 60 * 2; // sync every 2 minutes

    private Context context;
    private NotificationManager manager;
    /**
     * Created with the no-argument constructor, so handlerTask runs on the looper of the thread
     * that built this helper; that thread must have a looper.
     */
    private Handler handler;

    /**
     * synchronize returns without doing anything while this is nonzero; the constructor sets it to
     * 0.
     */
    private int runningServices;
    /**
     * Wall-clock milliseconds of the last run, held only in memory, so each new helper starts at 0
     * and its first unforced synchronize is not throttled.
     */
    private long lastSyncRunTicks = 0;

    public SynchronizationHelper(Context context) {
        handler = new Handler();
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        runningServices = 0;
    }

    /**
     * Registers scan picture, NFC and assignment synchronizers, adds the checkpoint one only when
     * an unsaved checkpoint exists, then forces a run past the interval check. This method does
     * not remove a checkpoint synchronizer stored by an earlier call, so it can still run when
     * nothing is unsaved.
     */
    public void synchronizePlanning() {
        registerSynchronizer(new ScanPictureSynchronizator());
        registerSynchronizer(new ServiceNfcSynchronizator());
        registerSynchronizer(new AssignmentsSynchronizer());

        if (CheckpointsHelper.isUnsavedCheckpoint(context)) {
            registerSynchronizer(new CheckpointSynchronizator());
        }

        synchronize(true);
    }

    /**
     * Only the class name is stored, so any state on the passed instance is lost and synchronize
     * later builds a fresh instance through its public no-argument constructor; a name already
     * present is ignored.
     */
    public void registerSynchronizer(ISynchronizator synchclass) {
        ZLog.d("Register synchronizer: " + synchclass.getClass().getName());
        // work on a copy, the set returned by getStringSet must not be modified
        Set<String> set = new TreeSet<String>();
        set.addAll(getRegisteredSynchronizers());
        int size = set.size();

        String classname = synchclass.getClass().getName();
        if (!set.contains(classname)) {
            set.add(classname);
            saveSynchronizers(set);
        }
        // The sizes differ only when the name was new, so re-registering an existing class neither
        // re-enables the receiver nor posts another handlerTask.
        if (size != set.size()) {
            registerReceiver();
        }
    }

    /**
     * Writes the set back only when the name was present, but stops the receiver and handler
     * whenever the resulting set is empty, even if this class was never registered.
     */
    public void unregisterSynchronizer(ISynchronizator synchclass) {
        Set<String> set = new TreeSet<String>();
        set.addAll(getRegisteredSynchronizers());

        String classname = synchclass.getClass().getName();
        if (set.contains(classname)) {
            set.remove(classname);
            saveSynchronizers(set);
        }

        if (set.size() < 1) {
            unregisterReceiver();
        }
    }

    public void synchronize(boolean force) {

        if (runningServices != 0) {
            return;
        }

        // Example: last run at 1,000,000 ms; an unforced call at 1,100,000 sees 1,120,000 >
        // 1,100,000 and returns, while a call at 1,120,000 no longer passes the check and runs.
        if (!force && (getLastSyncRunTicks() + SYNC_INTERVAL) > System.currentTimeMillis()) {
            return;
        }

        Set<String> prefSet = getRegisteredSynchronizers();
        for (String classstr : prefSet) {
            ZLog.d("Registered synchronizer: " + classstr);
        }

        // With nothing registered the receiver and handler are switched off here as well, and
        // lastSyncRunTicks stays unchanged.
        if (prefSet.size() == 0) {
            unregisterReceiver();
            return;
        }

        for (String classstr : prefSet) {
            try {
                // The class must be loadable, have a public no-argument constructor and implement
                // ISynchronizator; otherwise an exception goes to the catch below, which logs it
                // and continues with the next class.
                Class<?> cls = Class.forName(classstr);
                ISynchronizator synchronizator = (ISynchronizator) cls.getConstructor().newInstance();
                
                // Use unique work for ScanPictureSynchronizator to ensure only one runs at a time
                if (synchronizator instanceof ScanPictureSynchronizator) {
                    ZLog.d("Enqueueing ScanPictureSynchronizator with unique work policy");
                    // KEEP leaves any unfinished scan work under this name in place and drops the
                    // new request.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                            ScanPictureSynchronizator.UNIQUE_WORK_NAME,
                            ExistingWorkPolicy.KEEP,
                            synchronizator.getSyncronizationWorkRequest()
                        );
                } else if (synchronizator instanceof CheckpointSynchronizator) {
                    ZLog.d("Enqueueing CheckpointSynchronizator with APPEND_OR_REPLACE policy");
                    // Use unique work for CheckpointSynchronizator to avoid duplicates
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                            "CheckpointIntentService_unique",
                            ExistingWorkPolicy.APPEND_OR_REPLACE,
                            synchronizator.getSyncronizationWorkRequest()
                        );
                } else {
                    // For other synchronizers, use individual work requests
                    WorkManager.getInstance(context)
                        .enqueue(synchronizator.getSyncronizationWorkRequest());
                }
            } catch (Exception e) {
                ZLog.e("Error occurred during running background worker! Exception: " + ExceptionHelper.getExceptionMessageForLog(e));
            }
        }
        // Set after the loop even when some or all classes failed, so failures still restart the
        // interval.
        setLastSyncRunTicks(System.currentTimeMillis());
    }

    /**
     * Triggers an immediate scan picture synchronization.
     * This method directly enqueues the ScanPictureSynchronizator work without checking intervals or other registered synchronizers.
     */
    public void triggerImmediateScanSync() {
        // Ensure the scan synchronizator is registered
        if (!getRegisteredSynchronizers().contains(ScanPictureSynchronizator.class.getName())) {
            // registerSynchronizer also enables the receiver and posts handlerTask when it adds
            // the name, so this call can start periodic sync.
            ZLog.d("ScanPictureSynchronizator not registered, registering it now");
            // Register the scan synchronizer directly
            registerSynchronizer(new ScanPictureSynchronizator());
        }
        
        // Check if a scan picture sync is already running or queued
        try {
            // The result arrives asynchronously, so the status check and enqueue happen inside the
            // listener and this method may return before they run.
            ListenableFuture<List<WorkInfo>> workInfosFuture = 
                WorkManager.getInstance(context).getWorkInfosForUniqueWork(ScanPictureSynchronizator.UNIQUE_WORK_NAME);
            
            // Runnable::run executes the listener on whichever thread completes the future, or
            // immediately on this thread if it is already done.
            workInfosFuture.addListener(() -> {
                try {
                    // get() does not block here because the listener fires only after completion;
                    // its failures reach the outer catch of the lambda.
                    List<WorkInfo> workInfos = workInfosFuture.get();
                    boolean isWorkRunningOrQueued = false;
                    
                    for (WorkInfo workInfo : workInfos) {
                        // Only RUNNING and ENQUEUED entries block a new trigger; succeeded,
                        // failed, cancelled or blocked entries do not.
                        if (workInfo.getState() == WorkInfo.State.RUNNING || 
                            workInfo.getState() == WorkInfo.State.ENQUEUED) {
                            isWorkRunningOrQueued = true;
                            break;
                        }
                    }
                    
                    // When work already exists the method returns without enqueuing and without
                    // touching lastSyncRunTicks.
                    if (isWorkRunningOrQueued) {
                        ZLog.d("Scan picture sync already running or queued, skipping immediate trigger");
                        return;
                    }
                    
                    ZLog.d("Triggering immediate scan picture synchronization");
                    try {
                        // Create a new scan synchronizator and enqueue it with unique work
                        ScanPictureSynchronizator scanSynchronizator = new ScanPictureSynchronizator();
                        // KEEP still applies, so a request enqueued between the status check and
                        // this call is kept and this one is dropped; the following timestamp
                        // update makes the next unforced synchronize wait a full interval.
                        WorkManager.getInstance(context)
                            .enqueueUniqueWork(
                                ScanPictureSynchronizator.UNIQUE_WORK_NAME,
                                ExistingWorkPolicy.KEEP,
                                scanSynchronizator.getSyncronizationWorkRequest()
                            );
                        
                        // Update last sync run time
                        setLastSyncRunTicks(System.currentTimeMillis());
                    } catch (Exception e) {
                        ZLog.e("Error triggering immediate scan sync: " + ExceptionHelper.getExceptionMessageForLog(e));
                    }
                } catch (Exception e) {
                    ZLog.e("Error checking work status: " + ExceptionHelper.getExceptionMessageForLog(e));
                }
            }, Runnable::run);
        } catch (Exception e) {
            // Catches failures from getting the WorkManager instance or attaching the listener;
            // errors inside the listener are handled by its own catches.
            ZLog.e("Error in triggerImmediateScanSync: " + ExceptionHelper.getExceptionMessageForLog(e));
        }
    }

    public void onServiceFinished() {
    }

    /**
     * Returns the stored set, or a new empty TreeSet when the key is absent; callers copy it
     * before changing it.
     */
    private Set<String> getRegisteredSynchronizers() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getStringSet(PREFS_SYNCHRONIZERS, new TreeSet<String>());
    }

    private void saveSynchronizers(Set<String> set) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes to disk synchronously on the calling thread, and its success result is
        // ignored.
        prefs.edit().putStringSet(PREFS_SYNCHRONIZERS, set).commit();
    }

    private void showNotification() {
        ZLog.i("Showing synchronization notification");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "brabevia_sync_channel_1")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(context.getText(R.string.checkpoint_notif_title))
                        .setContentText(context.getText(R.string.checkpoint_notif_desc));

        manager.notify(NOTIF_ID, mBuilder.build());

    }

    private void removeNotification() {
        manager.cancel(NOTIF_ID);
    }

    /**
     * Enables SynchronizationReceiver without killing the app and starts handlerTask after one
     * SYNC_INTERVAL; unregisterReceiver reverses both.
     */
    private void registerReceiver() {
        ComponentName receiver = new ComponentName(context, SynchronizationReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // register handler
        handler.postDelayed(handlerTask, SYNC_INTERVAL);
    }

    /**
     * removeCallbacks drops every pending post of handlerTask, which ends the loop because the
     * task reschedules itself only when it runs.
     */
    private void unregisterReceiver() {
        ComponentName receiver = new ComponentName(context, SynchronizationReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // stop handler
        handler.removeCallbacks(handlerTask);
    }

    /**
     * call to delete completely the sync-mechanics
     */
    public void removeRegisteredSynchronizers() {
        // clear() removes every key in the file and commit applies it synchronously; afterwards
        // only a new registration restarts automatic sync.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        unregisterReceiver();
    }

    public long getLastSyncRunTicks() {
        return lastSyncRunTicks;
    }

    /**
     * Setting 0 lets the next unforced synchronize run immediately; a time in the future delays
     * it.
     */
    public void setLastSyncRunTicks(long lastSyncRunTicks) {
        this.lastSyncRunTicks = lastSyncRunTicks;
    }

    /**
     * Reposts itself after every run whether or not the network check passes, so it keeps running
     * until unregisterReceiver removes it.
     */
    private Runnable handlerTask = new Runnable() {

        @Override
        public void run() {
            boolean internetAvailable = SynchronizationReceiver.hasInternetAvailable(context);
            if (internetAvailable) {
                // Unforced, so the interval and runningServices checks in synchronize still apply,
                // the same as for the receiver.
                synchronize(false); // try sync
            }
            handler.postDelayed(handlerTask, SYNC_INTERVAL); // repeat after 2 minutes
        }
    };
}
