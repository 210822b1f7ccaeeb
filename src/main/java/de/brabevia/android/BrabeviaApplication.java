package de.brabevia.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;

import de.brabevia.android.checkpoint.helpers.CheckpointApi;
import de.brabevia.android.checkpoint.helpers.CheckpointDatabase;
import de.brabevia.android.checkpoint.helpers.CheckpointPreferenceHelper;
import de.brabevia.android.checkpoint.helpers.CheckpointService;
import de.brabevia.android.custom_layout.helper.CustomLayoutApi;
import de.brabevia.android.custom_layout.helper.CustomLayoutDatabase;
import de.brabevia.android.custom_layout.helper.CustomLayoutService;
import de.brabevia.android.downloader.HttpDownloaderFactory;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.image.HeaderImageDownloader;
import de.brabevia.android.downloader.synchronize.SynchronizationHelper;
import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.kiosk.OnScreenOffReceiver;
import de.brabevia.android.qr.helpers.ReceiptApi;
import de.brabevia.android.qr.helpers.ReceiptService;
import de.brabevia.android.schedule.helpers.AssignmentDatabase;
import de.brabevia.android.schedule.helpers.AssignmentSettingsPreferences;
import de.brabevia.android.schedule.helpers.AssignmentsJobService;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.settings.BrabeviaSettingsApi;
import de.brabevia.android.settings.BrabeviaSettingsDatabase;
import de.brabevia.android.settings.BrabeviaSettingsService;
import de.brabevia.android.util.CrashDetector;
import de.brabevia.android.util.ExceptionHelper;
import de.brabevia.android.util.LogBuffer;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.MainThreadBus;
import de.brabevia.zlog.ZLog;

public class BrabeviaApplication extends Application {

    private static Context context;
    private static Bus scheduleCommunicationBus;
    private static Bus checkpointCommunicationBus;
    private static Bus receiptCommunicationBus;
    private static Bus customLayoutCommunicationBus;
    private static Bus brabeviaSettingsCommunicationBus;
    private static SynchronizationHelper syncHelper;
    private static int orientation;
    private static OrientationEventListener orientationEventListener;
    private IDownloaderFactory downloaderFactory;
    private AssignmentsJobService assignmentsJobService;
    private CheckpointService checkpointService;
    private CheckpointDatabase checkpointDatabase;
    private ReceiptService receiptService;
    private CustomLayoutService customLayoutService;
    private boolean isBackground;
    private BrabeviaSettingsService brabeviaSettingsService;
    private BrabeviaSettingsDatabase brabeviaSettingsDatabase;
    private PowerManager.WakeLock wakeLock;
    private KioskManager kioskManager;
    
    // Notification Channel ID for background sync
    public static final String NOTIFICATION_CHANNEL_ID = "brabevia_sync_channel_1";

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Initialize ZLog FIRST
        ZLog.initialize(this, "2.6.17");
        
        // Setup global crash handler to catch ALL uncaught exceptions
        setupGlobalCrashHandler();
        
        // Check if previous session crashed
        CrashDetector.checkForPreviousCrash(this);
        
        // Until the next lines run, getContext() returns null. The steps above are handed this
        // instead.
        ZLog.e("onCreate");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // This is the only place context is set. The static getters return null before onCreate
        // has run.
        BrabeviaApplication.context = getApplicationContext();

        syncHelper = new SynchronizationHelper(getApplicationContext());
        // This one factory is shared by the checkpoint, receipt, custom layout and settings APIs
        // built below. A later setDownloaderFactory call does not reach them.
        downloaderFactory = new HttpDownloaderFactory<>();

        // common bus
        scheduleCommunicationBus = new MainThreadBus();
        // Each feature has its own bus, and each service registers only on its bus. An event
        // posted on another bus never reaches it.
        checkpointCommunicationBus = new MainThreadBus();
        receiptCommunicationBus = new MainThreadBus();
        customLayoutCommunicationBus = new MainThreadBus();
        brabeviaSettingsCommunicationBus = new MainThreadBus();

        // checkpoint 
        checkpointDatabase = new CheckpointDatabase(this);
        // create service with injected API, Database and Preferences
        checkpointService = new CheckpointService(BrabeviaApplication.checkpointCommunicationBus, checkpointDatabase, new CheckpointApi(this), new CheckpointPreferenceHelper(this), downloaderFactory);
        // Registration follows construction, so the service can receive events as soon as it
        // exists.
        checkpointCommunicationBus.register(checkpointService);

        // Receipt
        receiptService = new ReceiptService(new ReceiptApi(downloaderFactory), receiptCommunicationBus);
        receiptCommunicationBus.register(receiptService);

        // Schedule
        assignmentsJobService = new AssignmentsJobService(new AssignmentDatabase(this),
                new AssignmentUpdateStarter(this), new AssignmentUpdatePreferences(this), new AssignmentSettingsPreferences(this));
        // The schedule service is not given its bus; it is only subscribed to it.
        BrabeviaApplication.scheduleCommunicationBus.register(assignmentsJobService);

        //Custom Layout
        customLayoutService = new CustomLayoutService(BrabeviaApplication.customLayoutCommunicationBus, new CustomLayoutApi(downloaderFactory, new CustomLayoutDatabase(this.getContentResolver())));
        customLayoutCommunicationBus.register(customLayoutService);

        //BrabeviaSettings
        brabeviaSettingsDatabase = new BrabeviaSettingsDatabase(this.getContentResolver());
        brabeviaSettingsService = new BrabeviaSettingsService(BrabeviaApplication.brabeviaSettingsCommunicationBus, new BrabeviaSettingsApi(downloaderFactory, brabeviaSettingsDatabase));
        brabeviaSettingsCommunicationBus.register(brabeviaSettingsService);

        // config ui image loader
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration
                .Builder(this)
                .imageDownloader(new HeaderImageDownloader(this))
                .build();

        // The image loader is configured once per process. Every load goes through
        // HeaderImageDownloader.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        
        // This reads the static context, so it must stay after context is assigned.
        startKioskServices();
        
        // Create notification channel for background sync
        createNotificationChannel();
        
        // Initialize log synchronization if enabled
        initializeLogSync();
        
        // Register lifecycle observer for automatic log flushing on app background
        try {
            // If registration fails, the only remaining background flush is in onTrimMemory.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new LogLifecycleObserver());
        } catch (Exception e) {
            ZLog.w("Failed to register LogLifecycleObserver: " + e.getMessage());
        }
        
        // The listener is created but not enabled here. getOrientation() stays 0 until enable() is
        // called on getOrientationEventListener().
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int newOrientation) {
                // ORIENTATION_UNKNOWN (-1) is skipped, so the last known angle (0 to 359) is kept.
                if (newOrientation == ORIENTATION_UNKNOWN) return;
                orientation = newOrientation;
            }
        };

    }

    public static Context getContext() {
        return context;
    }

    public static SynchronizationHelper getSynchronizationHelper(){
        return syncHelper;
    }
    public static void setSynchronizationHelper(SynchronizationHelper synchronizationHelperToStore){
        syncHelper = synchronizationHelperToStore;
    }

    public void setDownloaderFactory(IDownloaderFactory downloaderFactory) {
        this.downloaderFactory = downloaderFactory;
    }

    public IDownloaderFactory getDownloaderFactory() {
        return downloaderFactory;
    }

    public static Bus getScheduleBus() {
        return scheduleCommunicationBus;
    }

    public static Bus getCheckpointBus() {
        return checkpointCommunicationBus;
    }
    
    public static Bus getReceiptBus() {
        return receiptCommunicationBus;
    }

    public static Bus getCustomLayoutCommunicationBus(){
        return customLayoutCommunicationBus;
    }

    public static Bus getBrabeviaSettingsCommunictionBus(){
        return brabeviaSettingsCommunicationBus;
    }

    public AssignmentsJobService getAssignmentsJobService() {
        return assignmentsJobService;
    }

    public BrabeviaSettingsService getBrabeviaSettingsService() {
        return brabeviaSettingsService;
    }

    public CheckpointDatabase getCheckpointDatabase() {
        return checkpointDatabase;
    }

    public BrabeviaSettingsDatabase getdisponicsettingsDatabase(){
        return brabeviaSettingsDatabase;
    }

    public void setCheckpointDatabase(CheckpointDatabase checkpointDatabase) {
        this.checkpointDatabase = checkpointDatabase;
    }

    /**
     * Created lazily on first call and reused afterwards. It is never acquired here; the caller
     * must acquire and release it. With ACQUIRE_CAUSES_WAKEUP, acquiring it turns the screen on.
     */
    public PowerManager.WakeLock getWakeLock() {
        if (null == this.wakeLock) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return this.wakeLock;
    }

    public KioskManager getKioskManager() {
        return this.kioskManager;
    }
    
    /**
     * The overlay and foreground service start only when kiosk mode is enabled. The screen-off
     * receiver is registered in every case.
     */
    private void startKioskServices() {
        this.kioskManager = new KioskManager(context);

        if (kioskManager.isEnabled()) {
            kioskManager.drawTopOverlayView();
            kioskManager.startForegroundService();
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // No reference to this receiver is kept, so it stays registered for the life of the
        // process.
        this.registerReceiver(new OnScreenOffReceiver(), intentFilter);
    }

    /**
     * Runs on every start with a fixed ID. Creating a channel whose ID already exists updates it
     * rather than adding a second one.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                BrabeviaApplication.NOTIFICATION_CHANNEL_ID,
                "[Synchronization]",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("[Required to enable background synchronization.]");

        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public boolean isBackground() {
        return MainActivity.isAppInBackground();
    }
    
    /**
     * Lifecycle observer to flush logs when app goes to background.
     * Automatically flushes buffered logs when app is backgrounded.
     */
    private static class LogLifecycleObserver implements LifecycleObserver {
        /**
         * ProcessLifecycleOwner sends ON_STOP once the last activity stops. The flush is requested
         * asynchronously so this callback does not block.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            try {
                LogBuffer.getInstance(getContext()).requestFlushAsync();
                ZLog.i("LogBuffer flushed on app background");
            } catch (Exception e) {
                // Ignore errors during lifecycle transition
            }
        }
        
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            ZLog.i("App returned to foreground – logging resumed");
        }
    }
    
    /**
     * Clean up resources when app is terminated.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on real devices, so neither the shutdown mark nor the
        // buffer shutdown can be relied on.
        CrashDetector.markAppAsShutdown(this);
        try {
            LogBuffer.getInstance(this).shutdown();
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Flushes buffered logs when the app UI is hidden.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only this level triggers a flush. It can overlap with the ON_STOP flush, so both may
        // request one.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            try {
                LogBuffer.getInstance(this).requestFlushAsync();
                ZLog.i("LogBuffer flushed on TRIM_MEMORY_UI_HIDDEN");
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Last reported angle in degrees, or 0 before any reading.
     */
    public static int getOrientation() {
        return orientation;
    }

    public static OrientationEventListener getOrientationEventListener() {
        return orientationEventListener;
    }
    
    /**
     * Initializes log synchronization if enabled.
     * Called on app startup.
     */
    private void initializeLogSync() {
        try {
            if (LogSyncHelper.isLogSyncEnabled(this)) {
                LogSyncHelper.enableLogSync(this);
                ZLog.i("Log synchronization initialized on app startup");
            }
        } catch (Exception e) {
            ZLog.e("Error initializing log sync: " + e.getMessage());
        }
    }
    
    /**
     * Setup global crash handler to catch ALL uncaught exceptions.
     * The previous default handler is still called afterwards.
     */
    private void setupGlobalCrashHandler() {
        // The previous handler is captured before replacing it, so chaining keeps the normal crash
        // behaviour. A handler installed later wraps this one.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // LOG THE CRASH FIRST!
                CrashDetector.markCrashOccurred(this, thread, throwable);
                ZLog.e("GLOBAL UNCAUGHT EXCEPTION - Thread: " + thread.getName() + 
                      ", Exception: " + throwable.getClass().getSimpleName());
                ZLog.e("UNCAUGHT EXCEPTION!!! " +
                      ExceptionHelper.getExceptionMessageForLog(throwable));
            } catch (Exception e) {
                // Fallback if logging fails
                Log.e("BrabeviaApplication", "Error in crash handler: " + e.getMessage());
            }
            
            // Call default handler to maintain normal crash behavior
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                // With no previous handler, exit code 2 still ends the process instead of leaving
                // it alive without the crashed thread.
                System.exit(2);
            }
        });
        
        ZLog.i("Global crash handler initialized");
    }
}
