/*
 * Configures an AlertDialog.Builder with the dialog_edit_profile_successfully strings and one
 * positive button that triggers the caller's ok listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class EditProfileSuccessfullyDialog extends AlertDialog.Builder {
    public EditProfileSuccessfullyDialog(Context context, DialogInterface.OnClickListener ok) {
        // All three strings are read from the context's resources at construction time.
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_edit_profile_successfully_title));
        setMessage(context.getResources().getString(R.string.dialog_edit_profile_successfully_message));
        setPositiveButton(context.getResources().getString(R.string.dialog_edit_profile_successfully_positive_button), ok);
    }
}
