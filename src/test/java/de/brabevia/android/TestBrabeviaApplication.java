package de.brabevia.android;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * Robolectric takes this in place of BrabeviaApplication (by its name). It does the host's part
 * that Android's initialising providers do before the app starts: WorkManager is set up, then the
 * app starts as it is.
 */
public class TestBrabeviaApplication extends BrabeviaApplication {

    @Override
    public void onCreate() {
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        super.onCreate();
    }
}
