/*
 * Lets the user request a password reset for an email address. The click handler checks that the
 * field is non-empty, asks for confirmation, and then runs ResetPasswordTask on the thread pool.
 * The task shows a progress dialog, disables the button and calls the endpoint with the email.
 * When it finishes, it shows an invalid-email dialog for an EndpointError, a success dialog that
 * closes the screen for any other non-null result, or a generic error dialog when no result came
 * back.
 */
package com.teldatia.password;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.EnterEmailDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.InvalidEmailDialog;
import com.teldatia.dialog.ResetPasswordDialog;
import com.teldatia.dialog.ResetPasswordSuccessfullyDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;

public class ResetPasswordActivity extends BaseActivity {

    EditText mEmailAddress;
    TextView mResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_reset_password_title));

        mEmailAddress = (EditText) findViewById(R.id.email);
        mResetPassword = (TextView) findViewById(R.id.reset_password);
        mResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the address format is left to the server, whose
                // rejection leads to InvalidEmailDialog.
                if (!mEmailAddress.getText().toString().isEmpty()){
                    new ResetPasswordDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The email is read when the confirmation is accepted, not when the
                            // reset button was tapped.
                            new ResetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mEmailAddress.getText().toString()});
                        }
                    }).create().show();
                } else {
                    new EnterEmailDialog(getContext()).create().show();
                }
            }
        });
    }

    private class ResetPasswordTask extends AsyncTask<String, Integer, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_reset_password_message));
            mDialog.show();
            // Disabling the button keeps a second request from starting while this one is pending.
            mResetPassword.setEnabled(false);
        }

        protected Object doInBackground(String... value) {
            String email = value[0];

            // Stays null when the connector throws, and onPostExecute reports that case with
            // ErrorDialog.
            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                result = endpointConnector.resetPassword(email);
            } catch (Exception e) {
                Log.d("BaseActivity", "ResetPasswordTask error: " + e.getMessage());
            }

            return result;
        }

        protected void onPostExecute(Object result) {

            // The dialog is dismissed and the button re-enabled before branching, so every outcome
            // leaves the screen usable again.
            mDialog.dismiss();
            mResetPassword.setEnabled(true);

            if (result != null) {
                if (result instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) result;
                    Log.d("BaseActivity", "GetMeTask error: " + endpointError.getMessage());

                    new InvalidEmailDialog(getContext()).create().show();
                } else {
                    new ResetPasswordSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen stays open until the user acknowledges the success
                            // dialog.
                            finish();
                        }
                    }).create().show();
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
