/*
 * Stand-in for Firebase's push-token service (com.google.firebase.iid.FirebaseInstanceId), which
 * is neither served by a registry reachable here nor able to run without Google's servers. It
 * holds only what the sign-in screens call; like the real service before it has registered the
 * device, it has no token to give.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always null in this stub, while the real service returns a token once the device has
     * registered.
     */
    public String getToken() {
        return null;
    }
}
