/*
 * Configures an AlertDialog.Builder with the dialog_user_already_exists strings and one positive
 * button that has no listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class UserAlreadyExistsDialog extends AlertDialog.Builder {
    public UserAlreadyExistsDialog(Context context) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_user_already_exists_title));
        setMessage(context.getResources().getString(R.string.dialog_user_already_exists_message));
        // With a null listener the button only closes the dialog, so no caller code runs on the
        // click.
        setPositiveButton(context.getResources().getString(R.string.dialog_user_already_exists_positive_button), null);
    }
}
