/*
 * Full-screen entry screen that loops a bundled video behind three sign-in routes: email
 * registration, email login and Facebook login. The two email routes open child activities with
 * request code 1, and a RESULT_OK from either replaces this screen with MainActivity. Facebook
 * login runs through the SDK's LoginManager: onActivityResult forwards every result to
 * mCallbackManager, whose success callback passes the access token to FacebookLoginTask. That task
 * exchanges the token with the backend on a pool thread while the progress dialog shows, and
 * mIsInProcess stops a second exchange from starting until the first one finishes.
 */
package com.teldatia.start;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.teldatia.BaseActivity;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.FacebookLoginDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.utils.VideoView_V2;

import java.util.Arrays;

public class WelcomeActivity extends BaseActivity {

    Button mRegisterButton,mLoginWithFacebook;
    TextView mLoginTextView;
    VideoView_V2 mVideoView;
    CallbackManager mCallbackManager;
    LoginManager mLoginManager;
    /**
     * Set when a token exchange starts and cleared in onPostExecute, so a success callback that
     * arrives while a task is running does not start another one.
     */
    boolean mIsInProcess;
    /**
     * Created once in onCreate, then shown and dismissed by FacebookLoginTask around the backend
     * call.
     */
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the title bar and the status bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features and flags are set before super.onCreate and setContentView because
        // requestWindowFeature fails once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        getSupportActionBar().hide();
        getSupportActionBar().setTitle("");
        mRegisterButton = (Button) findViewById(R.id.register_with_email);
        mLoginWithFacebook = (Button) findViewById(R.id.login_with_facebook);
        mLoginTextView = (TextView) findViewById(R.id.login_with_email);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.progress_dialog_facebook_load_message));
        mVideoView = (VideoView_V2)findViewById(R.id.video);
        playVideo();

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is shared with the login screen, so onActivityResult treats a
                // RESULT_OK from either screen as a finished sign-in.
                startActivityForResult(new Intent(getContext(),RegisterActivity.class),1);
            }
        });

        mLoginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getContext(),LoginActivity.class),1);
            }
        });


        // START Facebook

        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        mLoginManager = LoginManager.getInstance();
        // Clears any Facebook session left from earlier, so the button does not reuse a previous
        // Facebook login.
        mLoginManager.logOut();
        mLoginWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGoogleAnalyticsEvents("Login","facebook","started");
                mLoginManager.logInWithReadPermissions(WelcomeActivity.this, Arrays.asList("public_profile,email"));
            }
        });


        mLoginManager.registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only a non-empty token string starts the exchange; a null result, a null
                        // token or an empty string is ignored and the user gets no feedback.
                        if(loginResult!= null && loginResult.getAccessToken()!= null && loginResult.getAccessToken().getToken() != null && !loginResult.getAccessToken().getToken().isEmpty()){
                            if(!mIsInProcess){
                                mIsInProcess = true;
                                // THREAD_POOL_EXECUTOR lets the task run alongside other
                                // AsyncTasks instead of queuing behind them on the default serial
                                // executor.
                                new FacebookLoginTask().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, loginResult.getAccessToken().getToken());
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d("BaseActivity","onCancel Facebook");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("BaseActivity","onError");
                    }
                });

        // END Facebook

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what delivers the Facebook login result to the callback registered in
        // onCreate; it runs for every result, including those from the request-code-1 screens.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code leaves the user on this screen.
        if(requestCode == 1 && resultCode == RESULT_OK){
            finish();
            startActivity(new Intent(getContext(),MainActivity.class));
        }
    }

    public void playVideo() {
        // The android.resource URI built from the package name and the raw resource id makes the
        // video load from the app's own resources.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video);
        mVideoView.setVideoURI(video);
        mVideoView.setLoopingVideo(true);
        mVideoView.setViewScale(3, 3);
        mVideoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Welcome");
        // Playback restarts when the screen returns, and onPause pauses it so the video does not
        // play while the screen is hidden.
        if(mVideoView != null){
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mVideoView != null){
            mVideoView.pause();
        }
    }

    // START Facebook

    private class FacebookLoginTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
            Log.d("BaseActivity","FacebookLoginTask onPreExecute ******************");
            // show runs inside a try because it can throw when the activity's window is no longer
            // valid.
            try {
                if (mDialog != null) {
                    mDialog.show();
                }
            } catch (Exception e) {
                Log.d("BaseActivity","Error FacebookLoginTask = "+e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(String... token) {
            // Any exception leaves this null, and onPostExecute then shows the error dialog.
            Object object = null;
            try {
                // The return value is passed on unchanged; onPostExecute acts only on a Session or
                // an EndpointError.
                object = new EndpointConnector().UserLoginFacebook(token[0]);
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared first so that another Facebook attempt can start whatever the outcome.
            mIsInProcess = false;
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if(result!=null) {
                // A non-null result that is neither a Session nor an EndpointError shows no dialog
                // and leaves the user on this screen.
                if (result instanceof Session) {
                    Session session = (Session) result;
                    // The session and its user go to the inherited saveSession and saveUser before
                    // the confirmation dialog appears.
                    saveSession(session);
                    saveUser(session.getUser());
                    new FacebookLoginDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Navigation to MainActivity waits until the user dismisses the
                            // confirmation dialog.
                            finish();
                            startActivity(new Intent(getContext(), MainActivity.class));
                        }
                    }).create().show();
                }
                if (result instanceof EndpointError) {
                    EndpointError error = (EndpointError) result;
                    // Logs out of Facebook so the next tap asks for a new token rather than
                    // reusing the one that led to this error.
                    FacebookSdk.sdkInitialize(getContext());
                    LoginManager.getInstance().logOut();
                    Log.d("BaseActivity", "GetUserTask error: " + error.getMessage());
                    new ErrorDialog(getContext()).create().show();
                }
            }else{
                Log.d("BaseActivity","FacebookLoginTask error: result is null");
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    // END Facebook

}
