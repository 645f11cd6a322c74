/*
 * Configures an AlertDialog.Builder with the dialog_logout strings and a positive and a negative
 * button; the caller still has to call create() or show().
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class LogoutDialog extends AlertDialog.Builder {
    public LogoutDialog(Context context, DialogInterface.OnClickListener logout) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_logout_title));
        setMessage(context.getResources().getString(R.string.dialog_logout_message));
        // The logout listener runs only on the positive button.
        setPositiveButton(context.getResources().getString(R.string.dialog_logout_positive_button), logout);
        // A null listener leaves the negative button doing nothing beyond closing the dialog.
        setNegativeButton(context.getResources().getString(R.string.dialog_logout_negative_button), null);
    }
}
