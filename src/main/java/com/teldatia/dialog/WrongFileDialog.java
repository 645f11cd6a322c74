/*
 * Builds a one-button alert whose title, message and button label all come from string resources;
 * the button has no listener, so pressing it only closes the dialog.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class WrongFileDialog extends AlertDialog.Builder {

	public WrongFileDialog(Context context) {
		super(context);
        this.setTitle(context.getResources().getString(R.string.dialog_wrong_file_title));
        this.setMessage(context.getResources().getString(R.string.dialog_wrong_file_message));
        this.setPositiveButton(context.getResources().getString(R.string.dialog_wrong_file_positive_button), null);
	}
}
