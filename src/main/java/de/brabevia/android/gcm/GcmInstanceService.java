/*
 * Reacts to a new push token by registering the logged-in user's licensed event types with the
 * server again, through the registration service.
 */
package de.brabevia.android.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.Set;

/**
 * 
 * Manages the gcm instance
 */
public class GcmInstanceService extends FirebaseInstanceIdService {
	
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		
		ZLog.d("onTokenRefresh");

		if (Session.isLoggedIn()) {
			ZLog.d("isLoggedIn");

			Set<GcmEvent> gcmEvents = Session.userLicense.getGcmEvents();
			
			// With no events to subscribe, no request is started.
			if (gcmEvents.size() > 0) {
				GcmRegistrationService.registerToGcm(this, gcmEvents);
			}
		}
	}

}
