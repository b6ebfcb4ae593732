// Stand-in for Firebase Authentication's user (com.google.firebase:firebase-auth). The auth
// stand-in never signs anyone in, so no instance of it is ever handed out.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract boolean isAnonymous();

    public abstract String getUid();
}
