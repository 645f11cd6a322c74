/*
 * Configures an AlertDialog.Builder with the dialog_reset_password strings and a positive and a
 * negative button; the caller still calls create() or show().
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class ResetPasswordDialog extends AlertDialog.Builder {
    public ResetPasswordDialog(Context context, DialogInterface.OnClickListener delete) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_reset_password_title));
        setMessage(context.getResources().getString(R.string.dialog_reset_password_message));
        // The listener passed as delete runs on the positive button.
        setPositiveButton(context.getResources().getString(R.string.dialog_reset_password_positive_button), delete);
        // A null listener leaves the negative button doing nothing beyond closing the dialog.
        setNegativeButton(context.getResources().getString(R.string.dialog_reset_password_negative_button), null);
    }
}
