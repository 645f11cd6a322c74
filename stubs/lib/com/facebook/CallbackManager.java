// Stand-in for com.facebook.CallbackManager (Facebook SDK, a sign-in service): passes the sign-in
// result to the callback registered with LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LoginManager.REQUEST_CODE) {
                        return false;
                    }
                    return LoginManager.getInstance().onActivityResult(this, resultCode, data);
                }
            };
        }
    }
}
