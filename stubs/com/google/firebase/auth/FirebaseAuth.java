// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
// is not rebuilt here. No user is ever signed in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    /**
     * Does nothing, unlike Firebase, which clears the signed-in user.
     */
    public void signOut() {
    }
}
