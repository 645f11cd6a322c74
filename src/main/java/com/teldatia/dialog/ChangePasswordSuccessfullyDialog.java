/*
 * Configures an AlertDialog.Builder with the dialog_change_password_successfully strings and one
 * positive button, so a caller only has to show it.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class ChangePasswordSuccessfullyDialog extends AlertDialog.Builder {
    public ChangePasswordSuccessfullyDialog(Context context, DialogInterface.OnClickListener ok) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_change_password_successfully_title));
        setMessage(context.getResources().getString(R.string.dialog_change_password_successfully_message));
        // The ok listener runs on this button; pass null to make the button just close the dialog.
        setPositiveButton(context.getResources().getString(R.string.dialog_change_password_successfully_positive_button), ok);
    }
}
