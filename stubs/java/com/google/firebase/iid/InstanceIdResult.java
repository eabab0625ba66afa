/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult of firebase-iid, which is not served:
 * the answer of FirebaseInstanceId.getInstanceId(), holding the token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The token by which the backend addresses messages to this app instance. */
    String getToken();
}
