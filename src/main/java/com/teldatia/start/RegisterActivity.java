/*
 * Creates an account from name, email and password and then offers to set a profile picture. A tap
 * on the register view checks all three fields and runs RegisterTask on the thread pool;
 * onPostExecute picks a dialog by the type of the result. On a Session the session and its user
 * are saved. One dialog choice then starts ChangeProfilePictureActivity for a result, and the
 * other sets RESULT_OK and finishes at once. onActivityResult closes this screen with RESULT_OK
 * only for an OK answer to REQUEST_PROFILE_PICTURE; any other answer leaves the user here with the
 * session already saved.
 */
package com.teldatia.start;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.EnterNameEmailPasswordDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.SkipChooseProfilePictureDialog;
import com.teldatia.dialog.UserAlreadyExistsDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.profile.ChangeProfilePictureActivity;

/**
 * Email registration. After the session is stored the user may choose a profile picture; either
 * way RESULT_OK goes back to WelcomeActivity.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Tags the picture screen's answer so onActivityResult can tell it from other results.
     */
    private static final int REQUEST_PROFILE_PICTURE = 1;

    EditText mName;
    EditText mEmailAddress;
    EditText mPassword;
    TextView mRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_register_title));

        mName = (EditText) findViewById(R.id.name);
        mEmailAddress = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mRegister = (TextView) findViewById(R.id.register);

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked; text made of spaces passes.
                if (!mName.getText().toString().isEmpty() && !mEmailAddress.getText().toString().isEmpty() && !mPassword.getText().toString().isEmpty()){
                    // The order name, email, password must match value[0], value[1] and value[2]
                    // in doInBackground.
                    new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mName.getText().toString(), mEmailAddress.getText().toString(), mPassword.getText().toString()});
                } else {
                    new EnterNameEmailPasswordDialog(getContext()).create().show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ChangeProfilePictureActivity returns RESULT_OK only after the upload in the register flow.
        if (requestCode == REQUEST_PROFILE_PICTURE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Register");
    }

    /**
     * Session means registered, EndpointError means the email is taken, null means the call
     * failed.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_register_message));
            mDialog.show();
            // Disabled so a second tap cannot send the same registration while this one runs;
            // onPostExecute enables it again whatever the outcome.
            mRegister.setEnabled(false);
        }

        protected Object doInBackground(String... value) {
            String name = value[0];
            String email = value[1];
            String password = value[2];

            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                result = endpointConnector.userRegister(name, email, password);
            } catch (Exception e) {
                // Any exception leaves result null, which is shown as the generic ErrorDialog.
                Log.d("BaseActivity", "RegisterTask error: " + e.getMessage());
            }

            return result;
        }

        protected void onPostExecute(Object result) {

            mDialog.dismiss();
            mRegister.setEnabled(true);

            if (result instanceof Session) {
                Session session = (Session) result;
                saveSession(session);
                // Session and user are stored before the dialog. Leaving through either choice, or
                // backing out of the picture screen, therefore keeps them saved.
                saveUser(session.getUser());
                sendGoogleAnalyticsEvents("Register", "email", "success");
                new SkipChooseProfilePictureDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), ChangeProfilePictureActivity.class);
                        intent.putExtra(ChangeProfilePictureActivity.EXTRA_FROM_REGISTER, true);
                        // Started for a result, so its OK answer comes back to onActivityResult
                        // under REQUEST_PROFILE_PICTURE.
                        startActivityForResult(intent, REQUEST_PROFILE_PICTURE);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping the picture ends the flow at once with the same RESULT_OK as a
                        // finished upload.
                        setResult(RESULT_OK);
                        finish();
                    }
                }).create().show();
            } else if (result instanceof EndpointError) {
                EndpointError endpointError = (EndpointError) result;
                Log.d("BaseActivity", "RegisterTask error: " + endpointError.getMessage());
                // Every EndpointError is shown as the already-exists dialog, whatever its message;
                // the message only goes to the log.
                new UserAlreadyExistsDialog(getContext()).create().show();
            } else {
                // Reached for null or for any other result type.
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
