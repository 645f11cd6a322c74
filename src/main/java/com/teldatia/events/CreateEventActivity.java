/*
 * Screen for creating a new event, or for editing and deleting an existing one, chosen by whether
 * the launching intent carries a positive event id. In edit mode GetEventTask fetches the event,
 * and init fills the fields, moves the picker start time and reveals the delete row. Tapping the
 * date field chains a date picker into a time picker, and their combined result is stored as a
 * millisecond timestamp. Saving checks the fields and hands them to CreateEventTask or
 * EditEventTask, and deletion runs DeleteEventTask. Each task treats a thrown exception or an
 * EndpointError as failure and shows the same error dialog.
 */
package com.teldatia.events;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.DeleteEventDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.EventEnterNameLocationDateDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateEventActivity extends BaseActivity {

	/**
	 * Intent key for the id of the event to edit; if it is absent or zero, a new event is being
	 * created.
	 */
	public static final String EXTRA_EVENT_ID = "eventId";
	
	TextView mEventDate;
	EditText mEventName;
	EditText mEventLocation;
	EditText mEventParticipants;
	
	/**
	 * Start values for the pickers: set to the current time in onCreate and replaced by the loaded
	 * event's time in init.
	 */
	Calendar mNow;
    TimePickerDialog mTimePickerDialog;
    DatePickerDialog mDatePickerDialog;
    SimpleDateFormat mSimpleDateFormat;
    /**
     * Date and time parts collected across the two picker callbacks; the date part is stored first
     * and read again when the time is picked.
     */
    int mYear, mMonthOfYear, mDayOfMonth, mHourOfDay, mMinute, mSecond;
	
	/**
	 * Zero, the default when the extra is missing, selects create mode; any positive value selects
	 * edit mode and is sent to the server as a string.
	 */
	long mEventId;
	/**
	 * Chosen event time in epoch milliseconds; it stays 0 until a time is picked or an event is
	 * loaded, and save is refused while it is not positive.
	 */
	long mTimestampEvent = 0l;
	
	TextView mDeleteEvent;

	/**
	 * Captured in onCreateOptionsMenu; the create and edit tasks disable it while they run, which
	 * works because save can only be reached through the built menu.
	 */
	MenuItem mSaveMenuItem;
	
	LinearLayout mDeleteLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_event);

		mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0l);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		
		if (mEventId > 0) {
			getSupportActionBar().setTitle(getResources().getString(R.string.activity_create_event_title));
		} else {
			getSupportActionBar().setTitle(getResources().getString(R.string.activity_create_event_new_event_title));
		}
		
		mDeleteEvent = (TextView)findViewById(R.id.event_delete);
		mDeleteLayout = (LinearLayout)findViewById(R.id.delete_layout);
		mEventName = (EditText)findViewById(R.id.event_name);
		mEventParticipants = (EditText)findViewById(R.id.event_participants);
		mEventLocation = (EditText)findViewById(R.id.event_location);
		mEventDate = (TextView)findViewById(R.id.event_date);
		mNow = Calendar.getInstance();
		// Two-digit day and month, four-digit year, then 24-hour hour and minute; seconds picked
		// in the time dialog stay in the timestamp but are not shown.
		mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		
		mEventDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The date is picked first; its callback saves day, month and year and only then
                // opens the time picker, so the timestamp is built once both halves exist.
                mDatePickerDialog = DatePickerDialog.newInstance(
		        		new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePickerDialog view, int year,
									int monthOfYear, int dayOfMonth) {
		                    	mDayOfMonth = dayOfMonth;
		                    	// Kept in the same form as Calendar.MONTH, which seeded the
		                    	// picker, so it can be passed back to Calendar.set unchanged.
		                    	mMonthOfYear = monthOfYear;
		                    	mYear = year;
		                    	mTimePickerDialog = TimePickerDialog.newInstance(
		                                new TimePickerDialog.OnTimeSetListener() {
		                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
		                                    	mHourOfDay = hourOfDay;
		                                    	mMinute = minute;
		                                    	mSecond = second;
		                                    	
		                                    	// Combines the saved date with the picked time; the
		                                    	// displayed text is formatted from the resulting
		                                    	// timestamp, not from the raw parts.
		                                    	mTimestampEvent = convertDateToTimestamp(mHourOfDay, mMinute, mSecond, mDayOfMonth, mMonthOfYear, mYear);
		                                    	mEventDate.setText(mSimpleDateFormat.format(convertMillisecondsToDate(mTimestampEvent)));
		                                    }
		                                }, mNow.get(Calendar.HOUR_OF_DAY), mNow.get(Calendar.MINUTE), mNow.get(Calendar.SECOND), true);
		                    	mTimePickerDialog.show(getFragmentManager(), "Timepickerdialog");
							}
						}, mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
                mDatePickerDialog.show(getFragmentManager(), "Datepickerdialog");				
			}
		});
		
		mDeleteEvent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DeleteEventDialog(getContext(), new DialogInterface.OnClickListener() {
										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id is checked again so a delete request is only sent for an event
						// opened in edit mode.
						if (mEventId > 0) {
							new DeleteEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
						}
					}
					
				}).create().show();
			}
		});
		
		// Only edit mode loads an existing event; a new event starts with empty fields.
		if (mEventId > 0) {
			new GetEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_create_event, menu);
		mSaveMenuItem = menu.findItem(R.id.action_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean value = true;
		
		int id = item.getItemId();
		
		if (id == R.id.action_save) {
			// Name, location and a picked time are required; participants may be empty.
			if (mEventName.getText().toString().isEmpty() || mEventLocation.getText().toString().isEmpty() || mTimestampEvent <= 0) {
				new EventEnterNameLocationDateDialog(getContext()).create().show();
			} else {
				if (mEventId > 0) {
					// Parameters go in the order name, participants, location, which is the order
					// the tasks read them back by index.
					new EditEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {mEventName.getText().toString(), mEventParticipants.getText().toString(), mEventLocation.getText().toString()});					
				} else {
					new CreateEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {mEventName.getText().toString(), mEventParticipants.getText().toString(), mEventLocation.getText().toString()});
				}
			}
		} else {
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}				
	
	/**
	 * Deletes the event behind mEventId while a progress dialog is shown; doInBackground returns
	 * the endpoint's result, or null if the call threw.
	 */
	private class DeleteEventTask extends AsyncTask<String, Integer, Object> {

		ProgressDialog mDialog;
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getContext());
			mDialog.setMessage(getResources().getString(R.string.progress_dialog_delete_event_message));
			mDialog.show();
		}

		@Override
		protected Object doInBackground(String... value) {
			Object returnEvent = null;
			try {
				returnEvent = new EndpointConnector().deleteEvent(getSessionKey(getContext()), String.valueOf(mEventId));
			} catch (Exception e) {
				Log.d("BaseActivity", "DeleteEventTask error: " + e.getMessage());					
			}
			
			return returnEvent;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			// Only an Event result counts as success; an EndpointError, or a null result from a
			// thrown exception, ends in the generic error dialog.
			if (result != null) {
				if (result instanceof Event) {
					// ok
					Intent i = new Intent();
					// RESULT_OK is set only here, on deletion; a caller such as ShowEventActivity
					// uses it to close as well, because the event it shows is gone.
					setResult(RESULT_OK, i);
					finish();
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d("BaseActivity", "DeleteEventTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}

	}		
	
	/**
	 * Sends the edited fields and the stored timestamp for mEventId. On success the screen closes
	 * without setting a result, so the caller sees the default RESULT_CANCELED and stays open.
	 */
	private class EditEventTask extends AsyncTask<String, Integer, Object> {

		ProgressDialog mDialog;
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getContext());
			mDialog.setMessage(getResources().getString(R.string.progress_dialog_edit_event_message));
			mDialog.show();
			// Disabled so repeated taps cannot start a second request; onPostExecute re-enables it
			// first, whatever the outcome.
			mSaveMenuItem.setEnabled(false);
		}

		@Override
		protected Object doInBackground(String... value) {
			Object returnEvent = null;
			
			String eventName = value[0];
			String participants = value[1];
			String eventLocation = value[2];

			try {
				// The timestamp is sent as decimal epoch milliseconds, the same value shown in the
				// date field.
				returnEvent = new EndpointConnector().editEvent(getSessionKey(), String.valueOf(mEventId), eventName, participants, eventLocation, String.valueOf(mTimestampEvent));
			} catch (Exception e) {
				Log.d("BaseActivity", "EditEventTask error: " + e.getMessage());					
			}
			
			return returnEvent;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mSaveMenuItem.setEnabled(true);
			mDialog.dismiss();
			if (result != null) {
				if (result instanceof Event) {
					// ok
					finish();
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d("BaseActivity", "EditEventTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
	}	
	
	/**
	 * Builds epoch milliseconds from separate parts. It starts from the current time and
	 * overwrites hour, minute, second, day, month and year; the millisecond field is not set, so
	 * it carries over from the moment of the call. Fields are resolved only at getTimeInMillis, so
	 * setting the day before the month does not clamp it: day 31 with month index 0 gives the 31st
	 * of January.
	 */
	public long convertDateToTimestamp(int hour, int minute, int seconds, int day, int month, int year) {
		Calendar calStartDate = Calendar.getInstance();

		calStartDate.set(Calendar.HOUR_OF_DAY, hour);
		calStartDate.set(Calendar.MINUTE, minute);
		calStartDate.set(Calendar.SECOND, seconds);
		calStartDate.set(Calendar.DAY_OF_MONTH, day);
		calStartDate.set(Calendar.MONTH, month);
		calStartDate.set(Calendar.YEAR, year);

		long time = calStartDate.getTimeInMillis();
		
		return time;
	}
	
	/**
	 * Wraps epoch milliseconds in a Date for the formatter; the Calendar round trip keeps the same
	 * instant.
	 */
	public Date convertMillisecondsToDate(long time) {
		Calendar calStartDate = Calendar.getInstance();
		calStartDate.setTimeInMillis(time);
		Date date = calStartDate.getTime();
		return date;
	}	

	/**
	 * Creates a new event from the form fields and the stored timestamp. No id is sent, and on
	 * success the screen simply closes.
	 */
	private class CreateEventTask extends AsyncTask<String, Integer, Object> {

		ProgressDialog mDialog;
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getContext());
			mDialog.setMessage(getResources().getString(R.string.progress_dialog_create_event_message));
			mDialog.show();
			mSaveMenuItem.setEnabled(false);
		}

		@Override
		protected Object doInBackground(String... value) {
			Object returnEvent = null;
			
			String eventName = value[0];
			String participants = value[1];
			String eventLocation = value[2];
			
			try {
				returnEvent = new EndpointConnector().createEvent(getSessionKey(), eventName, participants, eventLocation, String.valueOf(mTimestampEvent));
			} catch (Exception e) {
				Log.d("BaseActivity", "CreateEventTask error: " + e.getMessage());					
			}
			
			return returnEvent;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mSaveMenuItem.setEnabled(true);
			mDialog.dismiss();
			if (result != null) {
				if (result instanceof Event) {
					// ok
					finish();
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d("BaseActivity", "CreateEventTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
	}	
	
	/**
	 * Fetches the event in edit mode without a progress dialog; on failure the fields stay empty
	 * and the error dialog is shown.
	 */
	private class GetEventTask extends AsyncTask<String, Integer, Object> {

		@Override
		protected void onPreExecute() {				
		}

		@Override
		protected Object doInBackground(String... value) {
			Object returnEvent = null;
			try {
				returnEvent = new EndpointConnector().getEvent(getSessionKey(getContext()), String.valueOf(mEventId));
			} catch (Exception e) {
				Log.d("BaseActivity", "GetEventTask error: " + e.getMessage());					
			}
			
			return returnEvent;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				if (result instanceof Event) {
					Event e = (Event)result;
					init(e);
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d("BaseActivity", "GetEventTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
	}
	
	/**
	 * Copies a loaded event into the form. mNow is replaced so the pickers open at the event's
	 * time, and mTimestampEvent is set so saving works without picking again. The delete row is
	 * revealed only here, that is, once an existing event has loaded.
	 */
	public void init(Event e) {
		Calendar calStartDate = Calendar.getInstance();
		calStartDate.setTimeInMillis(e.getEventTimestamp());
		mNow = calStartDate;
		
		mEventName.setText(e.getName());
		mEventLocation.setText(e.getLocation());
		// The long is formatted directly, because the formatter accepts a Number as epoch
		// milliseconds.
		mEventDate.setText(mSimpleDateFormat.format(e.getEventTimestamp()));
		mEventParticipants.setText(e.getParticipants());
		mTimestampEvent = e.getEventTimestamp();
		
		mDeleteLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // The screen-view name follows the same id test that onCreate uses for the title.
	    if (mEventId > 0) {
	    	sendGoogleAnalyticsScreenView("Event Edit");
	    } else {
	    	sendGoogleAnalyticsScreenView("Event Create");	    	
	    }
	}		

}
