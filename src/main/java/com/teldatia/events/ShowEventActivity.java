/*
 * Shows one event and its creator's audio tracks in a sectioned list, and lets the user play a
 * track, open the creator's profile, report the event or edit it. Both ids come from the intent.
 * Each onResume starts GetEventTask and GetEventUserAudiosTask in parallel, so the data reloads
 * after returning from the edit screen. The loaded event is kept in mEvent, which controls whether
 * the edit item is visible, and each task pushes its result into the shared adapter when it
 * finishes, in whichever order they complete.
 */
package com.teldatia.events;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.adapter.ShowEventHeaderListAdapter;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.profile.ShowProfileActivity;

public class ShowEventActivity extends BaseActivity {
	
	private static final String TAG = "ShowEventActivity";
	
	ShowEventHeaderListAdapter mShowEventHeaderListAdapter;
	HeaderListView mShowEventListView;
	
	public static final String EXTRA_EVENT_ID = "eventId";
	/**
	 * Intent key for the event owner's user id; both this id and the event id must be positive for
	 * anything to load.
	 */
	public static final String EXTRA_EVENT_USER_ID = "eventUserId";
	
	long mEventId;
	long mEventUserId;
	
	Event mEvent;
	
	/**
	 * Application-wide player, also handed to the adapter so list rows and playback use the same
	 * instance.
	 */
	PlayerController mPlayerController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_event);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_show_event_title));		
		
		mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0l);
		mEventUserId = getIntent().getLongExtra(EXTRA_EVENT_USER_ID, 0l);
		
		mPlayerController = getMyApplication().getPlayerController();
		
		mShowEventListView = (HeaderListView)findViewById(R.id.show_event_list);

		// Create the adapter to convert the array to views
		mShowEventHeaderListAdapter = new ShowEventHeaderListAdapter(getContext());
		
		// Attach the adapter to a ListView
		mShowEventListView.setAdapter(mShowEventHeaderListAdapter);
		mShowEventHeaderListAdapter.setPlayerController(mPlayerController);
		
		mShowEventHeaderListAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
			
			@Override
			public void onRowItemClick(View view, int section, int row) {
				// Rows may hold items that are not Audio; only an Audio starts playback, and the
				// whole artist list is passed along with it.
				Object audioObject = mShowEventHeaderListAdapter.getRowItem(section, row);
				if (audioObject instanceof Audio) {
					Audio audio = (Audio) audioObject;
					if (mPlayerController != null && audio != null) {
						mPlayerController.startPlaying(audio, mShowEventHeaderListAdapter.getArtistAudios());
					}
				}
				// Rows are refreshed after every click, whether or not playback started.
				mShowEventHeaderListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_show_event, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Until the event loads, the edit item keeps the visibility the menu resource gives it.
		// invalidateOptionsMenu in GetEventTask re-runs this method once mEvent is set, and then
		// edit is shown only to the owner.
		if (mEvent != null) {
			if (mEvent.isOwner()) {
				menu.findItem(R.id.edit_event).setVisible(true);				
			} else {
				menu.findItem(R.id.edit_event).setVisible(false);				
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean value = true;
		
		int id = item.getItemId();
		
		if (id == R.id.action_show_artist) {
			// Does nothing when no owner id was passed in.
			if (mEventUserId > 0) {
				Intent i = new Intent(getContext(), ShowProfileActivity.class);
				i.putExtra("userId", mEventUserId);
				startActivity(i);					
			}
		} else if (id == R.id.action_report_event) {
			// Reporting only records an analytics event from this screen.
			sendGoogleAnalyticsEvents("Event", "report", "");
		} else {
			// After launching the editor, the edit item still falls through to the base class;
			// request code 1 is matched in onActivityResult.
			if (id == R.id.edit_event && mEvent != null) {
				Intent i = new Intent(getContext(), CreateEventActivity.class);
				i.putExtra(CreateEventActivity.EXTRA_EVENT_ID, mEvent.getId());
				startActivityForResult(i, 1);
			}
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a deletion in CreateEventActivity sets RESULT_OK, so this closes the screen once
		// its event is gone. After a plain edit the result stays cancelled, and onResume reloads
		// the data.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}	
	
	/**
	 * Loads the owner's audios by mEventUserId.
	 */
	private class GetEventUserAudiosTask extends AsyncTask<String, Integer, Object> {
		
		@Override
		protected void onPreExecute() {				
		}

		@Override
		protected Object doInBackground(String... value) {
			Object userAudios = null;
			try {
				userAudios = new EndpointConnector().getUserAudios(getSessionKey(getContext()), String.valueOf(mEventUserId));
			} catch (Exception e) {
				Log.d(TAG, "GetEventUserAudiosTask error: " + e.getMessage());					
			}
			
			return userAudios;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				if (result instanceof Audios) {
					Audios audios = (Audios)result;
					// Clearing before adding keeps repeated resumes from adding the same tracks
					// again.
					mShowEventHeaderListAdapter.clearArtistAudios();
					mShowEventHeaderListAdapter.addArtistAudios(audios);
					mShowEventHeaderListAdapter.notifyDataSetChanged();
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d(TAG, "GetEventUserAudiosTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}

	}		
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // Runs on every resume, not only the first, and both tasks go to the thread pool so they
	    // run side by side.
	    if (mEventId > 0 && mEventUserId > 0) {
	    	new GetEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	    	new GetEventUserAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		    	
	    }
	}
	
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
				Log.d(TAG, "GetEventTask error: " + e.getMessage());					
			}
			
			return returnEvent;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				if (result instanceof Event) {
					Event e = (Event)result;
					// Stored before the menu is invalidated, because onPrepareOptionsMenu reads
					// mEvent for the owner check.
					mEvent = e;
					invalidateOptionsMenu();
					
					mShowEventHeaderListAdapter.addEvent(e);
					mShowEventHeaderListAdapter.notifyDataSetChanged();
				}
				if (result instanceof EndpointError) {
					EndpointError ee = (EndpointError)result;
					Log.d(TAG, "GetEventTask error: " + ee.getMessage());					
					new ErrorDialog(getContext()).create().show();
				}				
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
	}	

}
