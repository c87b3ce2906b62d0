/*
 * Copies the instance id's push token into a static field on each token refresh, so screens can
 * read it directly.
 */
package com.rendazo.rendazo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    // the push token, null until the first refresh
    public static String refreshedToken = null;

    @Override
    public void onTokenRefresh() {
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }
}
