/*
 * Runs as a foreground service that keeps the app in front while kiosk mode is on. onStartCommand
 * posts a notification and starts one worker thread, which polls the application's background
 * state every INTERVAL milliseconds. When the app drops to the background, the thread relaunches
 * the main activity once and has the main thread draw the warning overlay; when the app returns,
 * it clears that state and removes the overlay. The loop ends once KioskManager reports kiosk mode
 * off, which stops the service, and onDestroy interrupts the thread.
 */
package de.brabevia.android.kiosk;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.zlog.ZLog;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 
 * Manages the foreground state
 */
public class ForegroundDetectService extends Service {
	
	private Thread thread;
	private Handler handler;
	
	/**
	 * The flag is set on the first start and cleared in onDestroy; volatile makes the change
	 * visible across threads.
	 */
	private volatile boolean running = false; // Race condition guard
	
	/**
	 * Polling period, in milliseconds, for the worker loop.
	 */
	public static final long INTERVAL = 100;

	private KioskManager kioskManager;
	
	private String packageName;

	/**
	 * Stays true from the moment the main activity is relaunched until the app is back in front,
	 * so each spell in the background causes one relaunch and one overlay.
	 */
	private boolean activityRequested;

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		ZLog.i("ForegroundDetectService: onStartCommand");
		
		// Race condition guard - ignore duplicate start commands
		if (running) {
			ZLog.i("ForegroundDetectService: Already running - ignoring duplicate start");
			return START_STICKY;
		}
		// onStartCommand is synchronized, so two starts cannot both pass the check before this
		// line.
		running = true;
		
		// Create foreground notification for background execution
		createForegroundNotification();
		
		final BrabeviaApplication app = (BrabeviaApplication) getApplication();
		packageName = app.getPackageName();
		kioskManager = app.getKioskManager();
		
		// Overlay changes are posted to the main looper because views must be changed on the UI
		// thread, not on the worker.
		handler = new Handler(Looper.getMainLooper());
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The preference is read again on every pass, so switching kiosk mode off ends the
				// loop within about one INTERVAL.
				while (kioskManager.isEnabled()) {
					try {
						boolean isBackground = app.isBackground();
						if (isBackground && !activityRequested) {
							ZLog.i("ForegroundDetectService: Requesting start of main activity");
							kioskManager.startMainActivity();
							activityRequested = true;
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									ZLog.i("ForegroundDetectService: Drawing warning overlay view");
									kioskManager.drawWarningOverlayView();
								}
							});
						}
						else if (!isBackground && activityRequested) {
							ZLog.i("ForegroundDetectService: Removing warning overlay view");
							activityRequested = false;
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									kioskManager.removeWarningOverlayView();
								}
							});
						}

						// Sleeps 100 ms between checks, which gives about ten polls per second.
						Thread.sleep(INTERVAL);
					}
					catch (InterruptedException ex) {
						// The interrupt from onDestroy ends the thread; the service is already
						// being destroyed, so stopSelf is not needed.
						ZLog.e("ForegroundDetectService: InterruptedException");
						return;
					}
				}
				
				ZLog.i("ForegroundDetectService: Stopping service");
				// Reached only when kiosk mode is off; stopSelf leads to onDestroy.
				stopSelf();
			}
		});
		thread.start();
		
		// If the system kills the service, it is not recreated unless new start requests arrive;
		// the duplicate-start path above returns START_STICKY instead.
		return START_NOT_STICKY;
	}
    
    @Override
    public void onDestroy() {
		ZLog.i("ForegroundDetectService: onDestroy - stopping thread");
		// Cleared so that a later start command creates a fresh thread.
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		// Stop foreground mode and detach notification
		stopForeground(Service.STOP_FOREGROUND_DETACH);
		super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    private boolean isInBackground() {
    	String activePackage = getActivePackage();
    	ZLog.i("ForegroundDetectService: isInBackground activePackage="+activePackage);
    	// True when the most recently used package is not this app.
    	return !packageName.equals(activePackage);
    }
    
    private String getActivePackage() {
    	UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
    	long time = System.currentTimeMillis();

    	// Looks back 1000*1000 ms, about 16.7 minutes, over daily usage buckets.
    	List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*1000, time);

    	// Defaults to this app, so with no usage data the app counts as being in the foreground.
    	String activePackage = packageName;
    	if (appList != null && appList.size() > 0) {
            SortedMap<Long, UsageStats> stats = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : appList) {
                // Keyed by last-used time so that lastKey gives the latest entry; of two packages
                // with the same timestamp, only the later one in list order is kept.
                stats.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!stats.isEmpty()) {
                activePackage = stats.get(stats.lastKey()).getPackageName();
            }
    	}
        return activePackage;
    }
    
    private String getActivePackageCompat()
    {
    	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the package of the top activity in the first running task; getRunningTasks(1)
        // returns at most one task.
        String packageName = ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity.getPackageName();
        
        return packageName;
    }
    
    /**
     * Tries the brabevia_sync_channel_1 channel first. If that throws, it creates a low-importance
     * channel and retries with a minimal notification. Failures are only logged.
     */
    private void createForegroundNotification() {
        try {
            // Build minimal notification for foreground service
            android.app.Notification notification = new androidx.core.app.NotificationCompat.Builder(this, "brabevia_sync_channel_1")
                .setContentTitle("Brabevia Kiosk Service")
                .setContentText("Monitoring app in background to maintain kiosk mode")
                .setSmallIcon(android.R.drawable.ic_dialog_info) // Minimal icon
                .setPriority(NotificationCompat.PRIORITY_LOW) // Low priority
                .setOngoing(true) // Keep notification visible
                .setAutoCancel(false) // Don't auto-cancel
                .build();
            
            // Uses notification id 1001; the fallback below posts under the same id.
            startForeground(1001, notification);
            ZLog.i("ForegroundDetectService: Foreground notification created successfully");
        } catch (Exception e) {
            ZLog.e("ForegroundDetectService: Failed to create foreground notification: " + e.getMessage());
            
            // Fallback: Try to create emergency notification channel
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(
                    "brabevia_emergency",
                    "Emergency Service",
                    NotificationManager.IMPORTANCE_LOW
                );
                // Creating a channel that already exists does not fail, so repeated fallbacks are
                // fine here.
                notificationManager.createNotificationChannel(channel);
                
                android.app.Notification emergencyNotification = new androidx.core.app.NotificationCompat.Builder(this, "brabevia_emergency")
                    .setContentTitle("Brabevia Service")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();
                
                startForeground(1001, emergencyNotification);
                ZLog.i("ForegroundDetectService: Emergency fallback notification created");
            } catch (Exception fallbackException) {
                ZLog.e("ForegroundDetectService: Critical error - could not create any notification: " + fallbackException.getMessage());
            }
        }
    }
    
}
