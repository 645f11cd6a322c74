/*
 * Configures an AlertDialog.Builder with the dialog_enter_name strings and one positive button
 * that has no listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class EnterNameDialog extends AlertDialog.Builder {
    public EnterNameDialog(Context context) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_enter_name_title));
        setMessage(context.getResources().getString(R.string.dialog_enter_name_message));
        // With a null listener the button only closes the dialog, so no caller code runs on the
        // click.
        setPositiveButton(context.getResources().getString(R.string.dialog_enter_name_positive_button), null);
    }
}
