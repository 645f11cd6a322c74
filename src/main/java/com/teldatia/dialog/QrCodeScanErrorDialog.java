/*
 * Configures an AlertDialog.Builder with the dialog_qr_code_scan_error strings and one positive
 * button that triggers the caller's ok listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teldatia.R;

public class QrCodeScanErrorDialog extends AlertDialog.Builder {
    public QrCodeScanErrorDialog(Context context, DialogInterface.OnClickListener ok) {
        // Strings are resolved at construction, so the context must be usable here, not only when
        // the dialog is shown.
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_qr_code_scan_error_title));
        setMessage(context.getResources().getString(R.string.dialog_qr_code_scan_error_message));
        setPositiveButton(context.getResources().getString(R.string.dialog_qr_code_scan_error_positive_button), ok);
    }
}
