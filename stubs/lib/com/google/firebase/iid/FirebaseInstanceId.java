// Stand-in written for this project for the push instance id library's FirebaseInstanceId; holds only what the app calls.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out one random token, made on first use and kept for the life of the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Never null here, unlike the library, whose token can be null until registration ends.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
