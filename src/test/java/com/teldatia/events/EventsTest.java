/*
 * Tests event screens end to end against the backend: showing an event from the events tab,
 * editing and deleting it as its owner, viewing someone else's event, and creating one through the
 * date and time pickers. Events are created through EndpointConnector with the fixed timestamp
 * WHEN and reached by name through MainActivity's events tab. Saved values are read back with
 * getEvent or getMyEvents and compared through the DATE pattern. Pickers are found by their
 * fragment tags and confirmed with tapOk, which idles the main looper so the next picker or field
 * update exists before the test goes on.
 */
package com.teldatia.events;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.profile.ShowProfileActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class EventsTest extends AppSupport {

    /**
     * Epoch milliseconds for created events. It is passed to createEvent as a decimal string and
     * expected back unchanged from getEventTimestamp.
     */
    private static final long WHEN = 1900000000000L;
    /**
     * Formats in the JVM's default time zone to the minute, as the event row and date field are
     * expected to show.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Reads the item's visibility from the toolbar with id action_bar, not from the options menu.
     */
    private static boolean menuShows(Activity activity, int itemId) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(itemId).isVisible();
    }

    /**
     * Finds the event's row by name in the events tab and returns the screen the tap started.
     */
    private static ShowEventActivity openFromEventsTab(String name) {
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_events);
        tapRow((ListView) main.findViewById(R.id.events_list), name);
        return (ShowEventActivity) follow(main);
    }

    private static Object event(Session session, long id) {
        return new EndpointConnector().getEvent(session.getSessionKey(), String.valueOf(id));
    }

    @Test
    public void ownerSeesTheEventEditsItAndDeletesIt() throws Exception {
        Session me = logIn("Host");
        String name = "Party " + me.getUser().getId();
        // Adds a published audio by the host, so the event page also lists it as a row.
        audio(me, "Opener " + name, true).getId();
        // Creates the event on the server with band "Band A" and location Bonn. Its id is kept to
        // read it back after editing and after deleting.
        long id = ((Event) new EndpointConnector().createEvent(me.getSessionKey(), name, "Band A", "Bonn", "" + WHEN)).getId();
        ShowEventActivity show = openFromEventsTab(name);
        ListView list = (ListView) show.findViewById(R.id.show_event_list);
        // The first row joins the name, a flag character with the location, the formatted time and
        // the band, separated by " | ".
        awaitRow(list, name + " | \u2691 Bonn | " + DATE.format(WHEN) + " | Band A");
        awaitRow(list, "Opener " + name);
        // The edit item shows only for the owner and may appear after loading, so it is awaited
        // rather than checked at once.
        await(() -> menuShows(show, R.id.edit_event));

        shadowOf(show).clickMenuItem(R.id.edit_event);
        CreateEventActivity edit = (CreateEventActivity) follow(show);
        // Waits until the form shows the stored name before replacing it.
        await(() -> name.contentEquals(((TextView) edit.findViewById(R.id.event_name)).getText()));
        type(edit, R.id.event_name, "Late " + name);
        type(edit, R.id.event_location, "Cologne");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        await(edit::isFinishing);
        Event saved = (Event) event(me, id);
        // Joined into one string so a single assertion checks the new name, the new location and
        // that the timestamp stayed WHEN.
        assertEquals("Late " + name + " Cologne " + WHEN, saved.getName() + " " + saved.getLocation() + " " + saved.getEventTimestamp());

        shadowOf(show).clickMenuItem(R.id.edit_event);
        // Peeks at the request without consuming it before follow, so the delete screen's result
        // can later be delivered back to the same request.
        Intent request = shadowOf(show).peekNextStartedActivityForResult().intent;
        CreateEventActivity delete = (CreateEventActivity) follow(show);
        // The delete section is awaited because it shows only when the form edits an existing
        // event.
        await(() -> delete.findViewById(R.id.delete_layout).isShown());
        tap(delete, R.id.event_delete);
        click(awaitDialog(R.string.dialog_delete_event_title), BUTTON_POSITIVE);
        await(delete::isFinishing);
        assertFalse(event(me, id) instanceof Event);
        // Robolectric does not pass results between activities by itself, so the delete screen's
        // result code and data are handed over here. The show screen must then finish.
        shadowOf(show).receiveResult(request, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertTrue(show.isFinishing());
    }

    @Test
    public void othersEventCanBeReportedAndLeadsToItsArtistButIsNotEditable() {
        Session host = logIn("Other host");
        String name = "Concert " + host.getUser().getId();
        new EndpointConnector().createEvent(host.getSessionKey(), name, "", "Bonn", "" + WHEN);
        logIn("Guest");
        ShowEventActivity show = openFromEventsTab(name);
        // Waiting for the row first means the screen has loaded the event before the edit item is
        // checked as hidden.
        awaitRow((ListView) show.findViewById(R.id.show_event_list), name);
        assertFalse(menuShows(show, R.id.edit_event));

        // The analytics record for Event/report must be absent before the tap, so the later check
        // shows the tap sent it.
        assertFalse(analyticsEvent("Event", "report"));
        shadowOf(show).clickMenuItem(R.id.action_report_event);
        assertTrue(analyticsEvent("Event", "report"));
        shadowOf(show).clickMenuItem(R.id.action_show_artist);
        // Show artist opens a profile whose EXTRA_USER_ID is the host's id; 0 would mean the extra
        // is missing.
        assertEquals(host.getUser().getId(), follow(show).getIntent().getLongExtra(ShowProfileActivity.EXTRA_USER_ID, 0));
    }

    @Test
    public void newEventNeedsNameLocationAndPickedDateAndTime() {
        Session me = logIn("Planner");
        String name = "Picnic " + me.getUser().getId();
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_new_event);
        CreateEventActivity create = (CreateEventActivity) follow(main);
        shadowOf(create).clickMenuItem(R.id.action_save);
        // Saving with nothing filled, and again with only name and location, gives the same
        // missing-fields dialog both times, so a picked date and time is required as well.
        click(awaitDialog(R.string.dialog_event_enter_name_location_date_title), BUTTON_POSITIVE);
        type(create, R.id.event_name, name);
        type(create, R.id.event_location, "Park");
        shadowOf(create).clickMenuItem(R.id.action_save);
        click(awaitDialog(R.string.dialog_event_enter_name_location_date_title), BUTTON_POSITIVE);

        tap(create, R.id.event_date);
        // The picker is a fragment found by its tag, and onDayOfMonthSelected picks the day as a
        // tap would. Calendar.MAY is month index 4, which the field later shows as 05.
        DatePickerDialog date = (DatePickerDialog) create.getFragmentManager().findFragmentByTag("Datepickerdialog");
        date.onDayOfMonthSelected(2031, Calendar.MAY, 17);
        tapOk(date);
        // The time picker exists only after the date picker's OK was handled, which tapOk ensures
        // by idling the looper.
        DialogFragment time = (DialogFragment) create.getFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.time_picker)).setTime(new Timepoint(20, 30, 0));
        tapOk(time);
        // The field shows day.month.year hour:minute, so 17 May 2031 at 20:30 reads 17.05.2031
        // 20:30.
        assertEquals("17.05.2031 20:30", ((TextView) create.findViewById(R.id.event_date)).getText().toString());

        shadowOf(create).clickMenuItem(R.id.action_save);
        await(create::isFinishing);
        // Takes the first of this user's events; this Planner created only the one event during
        // the test.
        Event event = ((Events) new EndpointConnector().getMyEvents(me.getSessionKey())).get(0);
        // Formatting the stored timestamp with DATE checks that it matches the picked local date
        // and time to the minute.
        assertEquals(name + " Park 17.05.2031 20:30", event.getName() + " " + event.getLocation() + " " + DATE.format(event.getEventTimestamp()));
    }

    /**
     * Clicks the picker's OK button, then runs pending main-thread work so the dialog's callback
     * has been handled on return.
     */
    private static void tapOk(DialogFragment picker) {
        picker.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
