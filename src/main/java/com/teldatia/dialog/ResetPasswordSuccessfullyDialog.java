/*
 * Configures an AlertDialog.Builder with the dialog_reset_password_successfully strings and one
 * positive button that triggers the caller's ok listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class ResetPasswordSuccessfullyDialog extends AlertDialog.Builder {
    public ResetPasswordSuccessfullyDialog(Context context, DialogInterface.OnClickListener ok) {
        // Strings are resolved at construction, so the context must be usable here, not only when
        // the dialog is shown.
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_reset_password_successfully_title));
        setMessage(context.getResources().getString(R.string.dialog_reset_password_successfully_message));
        setPositiveButton(context.getResources().getString(R.string.dialog_reset_password_successfully_positive_button), ok);
    }
}
