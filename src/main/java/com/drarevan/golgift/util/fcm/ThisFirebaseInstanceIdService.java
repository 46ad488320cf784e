/*
 * Receives FCM token refreshes and passes the new token to DeviceManager, which saves it in shared
 * preferences and posts it to the server.
 */
package com.drarevan.golgift.util.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.drarevan.golgift.util.DeviceManager;

public class ThisFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        DeviceManager.instance.sendNewToken(refreshedToken);

    }
}
