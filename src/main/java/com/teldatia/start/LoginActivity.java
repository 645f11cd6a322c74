/*
 * Signs a user in with email and password. A tap on the login view checks that both fields hold
 * text and runs LoginTask on the thread pool. The task calls userLogin off the UI thread, and
 * onPostExecute, back on the UI thread, picks a dialog by the type of the result. On a Session the
 * session and its user are saved first, and only the success dialog's button then sets RESULT_OK
 * and closes the screen. The forgot-password view opens ResetPasswordActivity without waiting for
 * a result.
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
import com.teldatia.dialog.EnterEmailPasswordDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.InvalidEmailPasswordDialog;
import com.teldatia.dialog.LoginSuccessfullyDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.password.ResetPasswordActivity;

/**
 * Email login. Returns RESULT_OK to WelcomeActivity once the session is stored.
 */
public class LoginActivity extends BaseActivity {

    EditText mEmailAddress;
    EditText mPassword;
    TextView mLogin;
    TextView mForgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_login_title));

        mEmailAddress = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mLogin = (TextView) findViewById(R.id.login);
        mForgotPassword = (TextView) findViewById(R.id.forgot_password);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, so a field of spaces passes and is sent as typed.
                if (!mEmailAddress.getText().toString().isEmpty() && !mPassword.getText().toString().isEmpty()){
                    // The array order, email then password, is what doInBackground reads as
                    // value[0] and value[1]. THREAD_POOL_EXECUTOR lets the task run alongside
                    // other AsyncTasks instead of waiting behind them on the serial executor.
                    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mEmailAddress.getText().toString(), mPassword.getText().toString()});
                } else {
                    new EnterEmailPasswordDialog(getContext()).create().show();
                }
            }
        });

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ResetPasswordActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the reset screen reports the screen view
        // again.
        sendGoogleAnalyticsScreenView("Login");
    }

    /**
     * Session means logged in, EndpointError means wrong email or password, null means the call
     * failed.
     */
    private class LoginTask extends AsyncTask<String, Integer, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_login_message));
            mDialog.show();
            // Disabling the login view keeps a second tap from starting another login while this
            // one runs; onPostExecute enables it again whatever the outcome.
            mLogin.setEnabled(false);
        }

        protected Object doInBackground(String... value) {
            String email = value[0];
            String password = value[1];

            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                result = endpointConnector.userLogin(email, password);
            } catch (Exception e) {
                Log.d("BaseActivity", "LoginTask error: " + e.getMessage());
            }

            return result;
        }

        protected void onPostExecute(Object result) {

            mDialog.dismiss();
            mLogin.setEnabled(true);

            if (result instanceof Session) {
                Session session = (Session) result;
                // Both are stored before the dialog, so the caller finds them saved once RESULT_OK
                // arrives.
                saveSession(session);
                saveUser(session.getUser());
                sendGoogleAnalyticsEvents("Login", "email", "success");
                new LoginSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }).create().show();
            } else if (result instanceof EndpointError) {
                EndpointError endpointError = (EndpointError) result;
                Log.d("BaseActivity", "LoginTask error: " + endpointError.getMessage());
                new InvalidEmailPasswordDialog(getContext()).create().show();
            } else {
                // Reached for null and for any result that is neither a Session nor an
                // EndpointError.
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
