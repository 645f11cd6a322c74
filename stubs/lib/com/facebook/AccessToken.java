// Stand-in for com.facebook.AccessToken (Facebook SDK, a sign-in service): holds the token string.
package com.facebook;

public final class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
