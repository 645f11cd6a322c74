/*
 * Loads and shows one user's profile: the user record, their audios and their events, all in one
 * sectioned list. onCreate reads the user id from the launching intent and wires the list adapter
 * to the app-wide player controller. Each onResume starts three independent background requests
 * that fill the shared adapter as they finish. Row clicks either start playback of an audio or
 * open the clicked event's screen.
 */
package com.teldatia.profile;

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
import com.teldatia.adapter.UserAudiosHeaderListAdapter;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.User;
import com.teldatia.events.ShowEventActivity;

public class ShowProfileActivity extends BaseActivity {

    private static final String TAG = "ShowProfileActivity";

    public static final String EXTRA_USER_ID = "userId";

    /**
     * Read once in onCreate from the intent; 0 when the extra is missing, and onResume only loads
     * data when it is above 0.
     */
    long mUserId;
    /**
     * The application-wide controller; it is handed to the adapter as well, so rows and clicks
     * drive the same player.
     */
    PlayerController mPlayerController;

    HeaderListView mUserAudiosList;
    UserAudiosHeaderListAdapter mUserAudiosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_show_profile_title));

        // For example, an intent without EXTRA_USER_ID gives 0, so no request is ever sent and the
        // list stays empty.
        mUserId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        mPlayerController = getMyApplication().getPlayerController();

        mUserAudiosList = (HeaderListView) findViewById(R.id.user_audios_list);
        mUserAudiosAdapter = new UserAudiosHeaderListAdapter(getContext());
        mUserAudiosList.setAdapter(mUserAudiosAdapter);
        mUserAudiosAdapter.setPlayerController(mPlayerController);

        // Dispatches on the runtime type of the clicked row item, since audio and event rows share
        // one adapter.
        mUserAudiosAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
            @Override
            public void onRowItemClick(View view, int sectionNumber, int rowNumber) {
                Object object = mUserAudiosAdapter.getRowItem(sectionNumber, rowNumber);
                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                    if (mPlayerController != null
                            && audio != null) {
                        // The adapter's whole audio list goes along with the clicked audio, so the
                        // player gets the surrounding list and not just one track.
                        mPlayerController.startPlaying(audio, mUserAudiosAdapter.getAudios());
                    }
                }
                if (object instanceof Event) {
                    Event myEvent = (Event) object;
                    if (myEvent != null) {
                        Intent intent = new Intent(getContext(), ShowEventActivity.class);
                        // These extra keys are plain strings that must match what
                        // ShowEventActivity reads; the owner id is only added when the event
                        // carries a user.
                        intent.putExtra("eventId", myEvent.getId());
                        if (myEvent.getUser() != null) {
                            intent.putExtra("eventUserId", myEvent.getUser().getId());
                        }
                        startActivity(intent);
                    }
                }
                // Runs after every click, including clicks on rows that are neither an audio nor
                // an event.
                mUserAudiosAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_report_user:
                // Reporting here only sends an analytics event and consumes the selection; nothing
                // else is done with the user.
                sendGoogleAnalyticsEvents("User", "report", "");
                ret = true;
                break;
            default:
                // Any other item, such as the up arrow, is left to the base class.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The requests run on every resume, so returning from an event screen reloads the profile
        // data.
        if (mUserId > 0) {
            // The thread pool executor lets the three requests run at the same time instead of one
            // after another, so their results can arrive in any order; each task updates its own
            // part of the adapter.
            new GetUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetUserAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
            new GetUserEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
        }

        sendGoogleAnalyticsScreenView("User Profile");
    }

    /**
     * Fetches the user record; the background result is a User, an EndpointError, or null when the
     * call threw.
     */
    private class GetUserTask extends AsyncTask<Void, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Void... param) {

            Object response = null;

            try {

                EndpointConnector endpoint = new EndpointConnector();
                // The numeric id is sent as its decimal string, e.g. 42 becomes "42".
                response = endpoint.getUser(getSessionKey(getContext()), String.valueOf(mUserId));

            } catch (Exception e) {
                Log.d(TAG, "GetUserTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            // onPostExecute runs on the main thread, which is why the adapter is only touched here
            // and not in doInBackground.
            if (response != null) {

                if (response instanceof User) {
                    User user = (User) response;
                    mUserAudiosAdapter.addUser(user);
                    mUserAudiosAdapter.notifyDataSetChanged();
                }

                // An endpoint error is only logged; the error dialog is shown only for a null
                // result.
                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d(TAG, "GetUserTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Fetches the events the user created and fills the event section.
     */
    private class GetUserEventsTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            Object response = null;

            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.getEventsFromUser(getSessionKey(), String.valueOf(mUserId));

            } catch (Exception e) {
                Log.d(TAG, "GetEventsTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                if (response instanceof Events) {
                    Events events = (Events) response;

                    // The section is emptied before adding because this task runs again on every
                    // resume.
                    mUserAudiosAdapter.clearEvents();
                    mUserAudiosAdapter.addEvents(events);
                    mUserAudiosAdapter.notifyDataSetChanged();
                }

                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d(TAG, "GetEventsTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Fetches the user's audios; these rows also become the playback list passed on when an audio
     * is clicked.
     */
    private class GetUserAudiosTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            Object response = null;

            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.getUserAudios(getSessionKey(getContext()), String.valueOf(mUserId));

            } catch (Exception e) {
                Log.d(TAG, "GetUserAudiosTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                if (response instanceof Audios) {
                    Audios audios = (Audios) response;
                    // Emptied first for the same reason as the events: the task repeats on each
                    // resume.
                    mUserAudiosAdapter.clearAudios();
                    mUserAudiosAdapter.addAudios(audios);
                    mUserAudiosAdapter.notifyDataSetChanged();
                }

                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d(TAG, "GetUserAudiosTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

}
