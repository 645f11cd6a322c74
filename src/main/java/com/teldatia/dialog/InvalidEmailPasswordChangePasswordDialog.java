/*
 * Configures an AlertDialog.Builder with the dialog_invalid_email_password_change_password strings
 * and one positive button that has no listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class InvalidEmailPasswordChangePasswordDialog extends AlertDialog.Builder {
    public InvalidEmailPasswordChangePasswordDialog(Context context) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_invalid_email_password_change_password_title));
        setMessage(context.getResources().getString(R.string.dialog_invalid_email_password_change_password_message));
        // With a null listener the button only closes the dialog, so no caller code runs on the
        // click.
        setPositiveButton(context.getResources().getString(R.string.dialog_invalid_email_password_change_password_positive_button), null);
    }
}
