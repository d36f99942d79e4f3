// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid): the service
// through which a new token reaches the app. The served package is built on AndroidX; here a run
// plays FCM's part by starting the service, and each start calls onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
