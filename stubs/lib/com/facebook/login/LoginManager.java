// Stand-in for com.facebook.login.LoginManager (Facebook SDK, a sign-in service): signs in through
// an activity that answers like the Facebook app, with the access token in the result.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    /** Intent action of the sign-in activity (the one the Facebook app answers). */
    public static final String ACTION_LOGIN = "com.facebook.katana.ProxyAuth";
    /** Request code of the sign-in activity result. */
    public static final int REQUEST_CODE = 64206;
    /** Result extra holding the access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    /** Request extra holding the read permissions, comma separated. */
    public static final String EXTRA_SCOPE = "scope";

    private static LoginManager sInstance;

    private CallbackManager mCallbackManager;
    private FacebookCallback<LoginResult> mCallback;
    private AccessToken mCurrentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_SCOPE, TextUtils.join(",", permissions));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (mCallback != null) {
                mCallback.onError(new FacebookException("No sign-in activity: " + e.getMessage()));
            }
        }
    }

    public void logOut() {
        mCurrentAccessToken = null;
    }

    /** Called by the CallbackManager for a result with REQUEST_CODE. */
    public boolean onActivityResult(CallbackManager callbackManager, int resultCode, Intent data) {
        if (callbackManager != mCallbackManager || mCallback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            mCallback.onCancel();
            return true;
        }
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (token == null || token.isEmpty()) {
            mCallback.onError(new FacebookException("The sign-in result has no access token"));
            return true;
        }
        mCurrentAccessToken = new AccessToken(token);
        mCallback.onSuccess(new LoginResult(mCurrentAccessToken));
        return true;
    }
}
