/*
 * Configures an AlertDialog.Builder with the dialog_cant_open_camera strings and one positive
 * button; the caller still has to call create() or show().
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class CantOpenCameraDialog extends AlertDialog.Builder {
    public CantOpenCameraDialog(Context context, DialogInterface.OnClickListener ok) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_cant_open_camera_title));
        setMessage(context.getResources().getString(R.string.dialog_cant_open_camera_message));
        // The caller's ok listener runs when the single button is clicked.
        setPositiveButton(context.getResources().getString(R.string.dialog_cant_open_camera_positive_button), ok);
    }
}
