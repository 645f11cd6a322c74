/*
 * Collects an email, the current password and a new password typed twice, checks them locally,
 * asks the user to confirm, and then sends the change to the endpoint on a background thread. The
 * click listener validates in a fixed order: first that all four fields are non-empty, then that
 * the two new-password fields match. Only then does it show the confirmation dialog, whose button
 * starts ChangePasswordTask. The task disables the change button while it runs and maps its
 * outcome to one of three dialogs: a server rejection, a success that closes the screen, or a
 * failure with no result.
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
import com.teldatia.dialog.ChangePasswordDialog;
import com.teldatia.dialog.ChangePasswordSuccessfullyDialog;
import com.teldatia.dialog.EnterEmailPasswordChangePasswordDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.InvalidEmailPasswordChangePasswordDialog;
import com.teldatia.dialog.PasswordsNotEqualDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Bound in onCreate and read again only when the confirmation is accepted, so edits made while
     * that dialog is open are what gets sent.
     */
    EditText mEmailAddress;
    EditText mOldPassword;
    EditText mNewPassword;
    EditText mNewPasswordRepeat;
    /**
     * Clickable text that starts the flow; the task disables it while the request runs and enables
     * it again in onPostExecute.
     */
    TextView mChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_change_password_title));

        mEmailAddress = (EditText) findViewById(R.id.email);
        mOldPassword = (EditText) findViewById(R.id.old_password);
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mNewPasswordRepeat = (EditText) findViewById(R.id.new_password_repeat);
        mChangePassword = (TextView) findViewById(R.id.change_password);
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are checked as typed, with no trimming, so a field holding only spaces
                // passes this test.
                if (!mEmailAddress.getText().toString().isEmpty() && !mOldPassword.getText().toString().isEmpty() && !mNewPassword.getText().toString().isEmpty() && !mNewPasswordRepeat.getText().toString().isEmpty()){
                    // Exact, case-sensitive comparison; for example "abc" and "abc " differ and
                    // lead to the mismatch dialog.
                    if (mNewPassword.getText().toString().equals(mNewPasswordRepeat.getText().toString())){
                        new ChangePasswordDialog(getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Parameters go in the fixed order email, old password, new
                                // password, which doInBackground unpacks by index 0 to 2.
                                new ChangePasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mEmailAddress.getText().toString(), mOldPassword.getText().toString(), mNewPassword.getText().toString()});
                            }
                        }).create().show();
                    } else {
                        new PasswordsNotEqualDialog(getContext()).create().show();
                    }
                } else {
                    new EnterEmailPasswordChangePasswordDialog(getContext()).create().show();
                }
            }
        });
    }

    /**
     * The result type is Object because the connector's return is told apart by type: an
     * EndpointError or some other value.
     */
    private class ChangePasswordTask extends AsyncTask<String, Integer, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_change_password_message));
            mDialog.show();
            mChangePassword.setEnabled(false);
        }

        /**
         * Any exception is logged and leaves result null, which onPostExecute reports as a generic
         * error rather than a rejected password.
         */
        protected Object doInBackground(String... value) {
            String email = value[0];
            String oldPassword = value[1];
            String newPassword = value[2];

            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                result = endpointConnector.changePassword(email, oldPassword, newPassword);
            } catch (Exception e) {
                Log.d("BaseActivity", "ResetPasswordTask error: " + e.getMessage());
            }

            return result;
        }

        protected void onPostExecute(Object result) {

            mDialog.dismiss();
            mChangePassword.setEnabled(true);

            // Three outcomes: null means the call threw or returned nothing, an EndpointError
            // means the server refused the email or old password, and any other non-null value
            // counts as success.
            if (result != null) {
                if (result instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) result;
                    Log.d("BaseActivity", "GetMeTask error: " + endpointError.getMessage());

                    new InvalidEmailPasswordChangePasswordDialog(getContext()).create().show();
                } else {
                    new ChangePasswordSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity closes only after the user acknowledges the success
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
