/*
 * Configures an AlertDialog.Builder with the dialog_skip_choose_profile_picture strings and two
 * buttons, each bound to its own caller-supplied listener; the caller still calls create() or
 * show().
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class SkipChooseProfilePictureDialog extends AlertDialog.Builder {
    public SkipChooseProfilePictureDialog(Context context, DialogInterface.OnClickListener choose, DialogInterface.OnClickListener skip) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_skip_choose_profile_picture_title));
        setMessage(context.getResources().getString(R.string.dialog_skip_choose_profile_picture_message));
        // The choose listener is bound to the positive button.
        setPositiveButton(context.getResources().getString(R.string.dialog_skip_choose_profile_picture_positive_button), choose);
        // The skip listener is bound to the negative button; unlike the other two-button dialogs
        // here, this one runs caller code on the negative click.
        setNegativeButton(context.getResources().getString(R.string.dialog_skip_choose_profile_picture_negative_button), skip);
    }
}
