/*
 * Configures an AlertDialog.Builder with the dialog_event_enter_name_location_date strings and one
 * positive button that has no listener.
 */
package com.teldatia.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.teldatia.R;

public class EventEnterNameLocationDateDialog extends AlertDialog.Builder {
    public EventEnterNameLocationDateDialog(Context context) {
        super(context);
        setTitle(context.getResources().getString(R.string.dialog_event_enter_name_location_date_title));
        setMessage(context.getResources().getString(R.string.dialog_event_enter_name_location_date_message));
        // With a null listener the button only closes the dialog, so no caller code runs on the
        // click.
        setPositiveButton(context.getResources().getString(R.string.dialog_event_enter_name_location_date_positive_button), null);
    }
}
