// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: the push token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String mToken;

    public InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
