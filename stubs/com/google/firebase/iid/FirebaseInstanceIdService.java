/*
 * Stand-in for the Firebase instance-id service (com.google.firebase.iid), which is not served
 * here. A plain stand-in with only the members the app calls. The real base class calls
 * onTokenRefresh when Firebase hands out a new token; this one calls it when it is started with
 * the INSTANCE_ID_EVENT action, the action the manifest's intent filter names.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.brabevia.zlog.ZLog;

public class FirebaseInstanceIdService extends Service {

    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the token may have changed. Subclasses send the new token to their server.
     */
    public void onTokenRefresh() {
        ZLog.d("token refreshed: " + FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
