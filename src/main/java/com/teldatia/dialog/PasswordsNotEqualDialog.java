/*
 * Configures an AlertDialog.Builder with the dialog_passwords_not_equal strings and one positive
 * button that has no listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class PasswordsNotEqualDialog extends AlertDialog.Builder {
    public PasswordsNotEqualDialog(Context context) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_passwords_not_equal_title));
        setMessage(context.getResources().getString(R.string.dialog_passwords_not_equal_message));
        // With a null listener the button only closes the dialog, so no caller code runs on the
        // click.
        setPositiveButton(context.getResources().getString(R.string.dialog_passwords_not_equal_positive_button), null);
    }
}
