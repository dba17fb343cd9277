/*
 * getInstance here lazily creates a bare object with no FirebaseApp check, unlike Firebase, which
 * throws when no default app is initialized.
 */
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served): a
 * sign-in service, not rebuilt here. Holds only the member the app calls.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }
}
