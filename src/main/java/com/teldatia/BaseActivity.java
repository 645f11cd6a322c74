/*
 * Keeps the signed-in session key and user id in a private preferences store, and gives subclasses
 * shared back navigation, Google Analytics helpers, a Play Services check and SHA-512 hashing.
 * onCreate opens the store, caches the session key and user id in fields, and takes the
 * application's tracker. saveUser, saveSession and doLogout use the mPreferences field directly,
 * so they need onCreate to have run first. onResume and onPause set a static flag that every
 * subclass shares.
 */
package com.teldatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.teldatia.MyApplication.MyApplication;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.math.BigDecimal;

public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = "BaseActivity";
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "startedFromNotification";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so one value covers every activity that extends this class: true after any onResume,
     * false after any onPause.
     */
    private static boolean isApplicationVisible = false;
    /**
     * Preferences
     */
    public static final String PREFERENCES_NAME = "sonikSettings";
    public static final String SIMPLEDATEFORMAT = "dd.MM.yyyy HH:mm";

    private static final String KEY_SESSION_KEY = "session";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_VERSION_CODE = "appVersionCode";
    SharedPreferences mPreferences;
    MyApplication mMyApplication;
    /**
     * Holds 0 when no user id has been stored, because 0 is the default that loadPreferences
     * reads.
     */
    long mUserId;
    String mSessionKey;
    Context mContext;
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /***
     * Analytics
     */
    Tracker mTracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_24dp);
        }

        mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Runs after mPreferences is assigned, so the getter inside loadPreferences returns this
        // same store.
        loadPreferences();

        mMyApplication = (MyApplication) getApplication();
        // Can end up null, so the instance analytics methods check for null before they send
        // anything.
        mTracker = mMyApplication.getDefaultTracker();
    }


    public MyApplication getMyApplication() {
        if (mMyApplication == null)
            mMyApplication = (MyApplication) getApplication();
        return mMyApplication;
    }

    public SharedPreferences getSharedPreferences() {
        if (mPreferences == null) {
            mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected boolean isLoggedIn() {
        // Both null (nothing stored) and an empty string count as signed out.
        return mSessionKey != null && !mSessionKey.isEmpty();
    }

    public int getSavedAppVersion() {
        return getSharedPreferences(this).getInt(KEY_VERSION_CODE, 0);
    }

    protected void loadPreferences() {
        mUserId = getSharedPreferences().getLong(KEY_USER_ID, 0);
        // Defaults to null rather than an empty string, so isLoggedIn stays false until
        // saveSession has stored a key.
        mSessionKey = getSharedPreferences().getString(KEY_SESSION_KEY, null);
    }

    public String getSessionKey() {
        // Never returns null: turns a missing key into an empty string for callers.
        return mSessionKey != null ? mSessionKey : "";
    }

    public static String getSessionKey(final Context context) {
        // Reads the store on each call instead of a cached field, so it reflects the latest
        // saveSession or doLogout even when no activity instance is at hand.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_SESSION_KEY, "");
    }

    /**
     * Returns the value cached by the last loadPreferences; saveUser writes only to the store, so
     * this value stays unchanged until loadPreferences runs again.
     */
    public long getUserId_2() {
        return mUserId;
    }

    public static long getUserId(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(KEY_USER_ID, 0);
    }

    /***
     * Misc
     */
    public Context getContext() {
        if (mContext == null) {
            mContext = this;
        }
        return mContext;
    }

    public void doLogout() {
        // Initializes the SDK first so that the LoginManager call below can work even if the SDK
        // was not set up earlier in this process.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();

        mSessionKey = null;
        mUserId = 0;
        // Clears the cached fields and the stored keys together, so the static getters and
        // isLoggedIn agree afterwards; apply writes to disk in the background.
        mPreferences.edit().remove(KEY_SESSION_KEY).remove(KEY_USER_ID).apply();
        Intent returnIntent = new Intent();
        // RESULT_OK tells the activity that started this one that a logout happened, before this
        // activity closes.
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /*** Homepage navIigation as up_home button and custom back_up_home everywhere else ***/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        goBack();
    }


    public boolean goBack() {

        // False when the extra is absent, so a normal launch just finishes.
        boolean startedFromNotification = getIntent().
                getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        Log.d(TAG, EXTRA_STARTED_FROM_NOTIFICATION + startedFromNotification);

        if (startedFromNotification) {
            // Uses the parent declared for this activity, so leaving a screen opened from a
            // notification lands inside the app instead of closing it; with no declared parent it
            // simply finishes.
            final Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                Log.d(TAG, "Parent Activity: " + upIntent.toUri(0));
                startActivity(upIntent);
                finish();
            } else finish();

        } else finish();
        // Always true, whichever branch ran.
        return true;
    }
    /*** Session Saving ***/

    protected boolean saveUser(User user) {
        if (user == null)
            return false;
        Log.d(TAG, "saveUser() -> " + user.getName());
        mPreferences.edit().putLong(KEY_USER_ID, user.getId()).apply();
        return true;
    }

    protected boolean saveSession(Session session) {
        // Rejects a missing key, but an empty key is stored and then reads as signed out.
        if (session == null || session.getSessionKey() == null) return false;
        Log.d(TAG, "saveSession()");
        mPreferences.edit().putString(KEY_SESSION_KEY, session.getSessionKey()).apply();
        return true;
    }


    /*** Converting Location coordinates to certain Digit ***/
    public static double convertLocationCordinates(double dLocationCordinates) {
        // toPlainString avoids exponent notation such as 1.0E-5, so the cut below works on digits.
        String strLocationCordinates = BigDecimal.valueOf(dLocationCordinates).toPlainString();
        // Truncates rather than rounds, and the 10 characters include any sign and the decimal
        // point: 48.137154321 becomes 48.1371543, and -122.4194155 becomes -122.41941.
        if (strLocationCordinates.length() > 10) {
            strLocationCordinates = strLocationCordinates.substring(0, 10);
            dLocationCordinates = Double.parseDouble(strLocationCordinates);
        }
        return dLocationCordinates;
    }

    public void sendGoogleAnalyticsScreenView(String screenName) {
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else
            Log.d(TAG, "mTracker is NULL");
    }

    /**
     * Does nothing, not even a log line, when the tracker is null.
     */
    public void sendGoogleAnalyticsEvents(String catagory, String action, String data) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(catagory)
                    .setAction(action)
                    .setLabel(data)
                    .build());
        }
    }

    public static void sendGoogleAnalyticsEvents(Context context, String catagory, String action, String data) {
        // Uses the application's one tracker, so this works without an activity instance.
        Tracker tracker = ((MyApplication) context.getApplicationContext()).getDefaultTracker();
        // Turns on exception reporting for the shared tracker each time it is called.
        tracker.enableExceptionReporting(true);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(catagory)
                .setAction(action)
                .setLabel(data)
                .build());
    }

    public void sendGoogleAnalyticsEvents(String catagory, String action, String data, long value) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(catagory)
                    .setAction(action)
                    .setLabel(data)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Check to make sure that Google Play Services are installed and enabled
     *
     * @return Boolean true is GoolePlay Services are set, false if not
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS means the services are missing, disabled or out of date.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // The dialog lets the user repair the problem; request code 9000 identifies its
                // result when it comes back to this activity.
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // Closes the activity when the user cannot resolve the problem, and false is still
                // returned to the caller.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the hex-encoded SHA-512 hash of the given string.
     */
    public static String hashString(String str) {
        // DigestUtils hashes the UTF-8 bytes of str, and encodeHex turns the 64-byte digest into
        // 128 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.sha512(str)));
    }

    private void setApplicationVisibility(boolean isApplicationVisible) {
        BaseActivity.isApplicationVisible = isApplicationVisible;
    }

    public static boolean isApplicationVisible() {
        return isApplicationVisible;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Between one activity pausing and the next resuming, the flag is briefly false.
        setApplicationVisibility(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setApplicationVisibility(true);
    }


}
