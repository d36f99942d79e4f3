// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid). The served package
// is built on AndroidX and gets its token from Google's servers; here the token is a random UUID
// made on the first getToken() and kept for the life of the process. FCM would then hand it to the
// app's token service (the one whose manifest action is com.google.firebase.INSTANCE_ID_EVENT); a
// run plays that part by starting that service, which reads the token back through getToken().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
