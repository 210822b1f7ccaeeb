package de.brabevia.android;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.util.Session;

/**
 * Robolectric takes this in place of BrabeviaApplication (by its name). It does the host's part:
 * each start is a fresh process (Robolectric keeps static state from test to test, so it is
 * cleared here), and WorkManager is set up as Android's initialising providers do before the app
 * starts, on a device that is online. Then the app starts as it is.
 */
public class TestBrabeviaApplication extends BrabeviaApplication {

    @Override
    public void onCreate() {
        freshProcess();
        online();
        // the previous start's work would otherwise run on into this one
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) {
            try {
                previous.cancelAllWork().getResult().get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        super.onCreate();
    }

    private static void freshProcess() {
        Session.userid = -1;
        Session.userorg = 0;
        Session.username = Session.password = Session.prefcode = null;
        Session.modelUser = null;
        Session.userLicense = null;
        IHttpRequest.resetToDefaultUrl();
        MainActivity.mainActivity = null;
        MainActivity.toastBus = null;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        set("de.brabevia.android.util.LogBuffer", "instance", null);
        set("de.brabevia.android.database.LogDatabase", "instance", null);
        set("de.brabevia.zlog.ZLog", "logBuffer", null);
        set("de.brabevia.zlog.ZLog", "addLogEntryMethod", null);
        // FileProvider caches each authority's roots, which lie in the previous start's data dir
        set("androidx.core.content.FileProvider", "sCache", new HashMap<>());
        set("de.brabevia.android.MainActivity", "appInBackground", true);
    }

    /**
     * A connected network that Android has validated (WorkManager's network constraint asks for
     * both); Robolectric's default network is neither.
     */
    private void online() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static void set(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
