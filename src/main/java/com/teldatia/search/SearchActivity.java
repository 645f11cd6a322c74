/*
 * Runs a four-way search over locations, artists, audios and events and shows the results in one
 * sectioned list. When the screen is created it fills the location section with an empty query,
 * then each search action from the keyboard sends the typed text to all four endpoints at once.
 * Each background task replaces only its own section of the shared adapter when it finishes.
 * Clicking a row opens a city, a profile or an event screen, or starts playback through the
 * app-wide player controller.
 */
package com.teldatia.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.SonikCity.SonikCityActivity;
import com.teldatia.adapter.SearchHeaderListAdapter;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.Location;
import com.teldatia.endpoint.objects.Locations;
import com.teldatia.endpoint.objects.User;
import com.teldatia.endpoint.objects.Users;
import com.teldatia.events.ShowEventActivity;
import com.teldatia.profile.ShowProfileActivity;

public class SearchActivity extends BaseActivity {

    EditText mSearchEditText;
    HeaderListView mSearchList;
    SearchHeaderListAdapter mSearchHeaderListAdapter;

    PlayerController mPlayerController;

    boolean mLoadedSonikCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_search_title));

        mPlayerController = getMyApplication().getPlayerController();

        mSearchEditText = (EditText) findViewById(R.id.search);
        mSearchList = (HeaderListView) findViewById(R.id.search_list);

        mSearchHeaderListAdapter = new SearchHeaderListAdapter(getContext());
        mSearchList.setAdapter(mSearchHeaderListAdapter);
        // The adapter gets the same controller used for clicks below, so row state and playback
        // come from one player.
        mSearchHeaderListAdapter.setPlayerController(mPlayerController);

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled; any other action returns false and
                // keeps the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // With empty text no request is sent, yet the action still counts as handled,
                    // so the keyboard does nothing further.
                    if (!mSearchEditText.getText().toString().isEmpty()) {
                        // The keyboard is hidden before the requests start, so the results are not
                        // covered.
                        closeKeyboard();
                        // The same query goes to four tasks on the thread pool, so they run
                        // together and finish in any order; each one only clears and refills its
                        // own section.
                        new GetSonikLocationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mSearchEditText.getText().toString() });
                        new SearchArtistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mSearchEditText.getText().toString() });
                        new SearchAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mSearchEditText.getText().toString() });
                        new SearchEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mSearchEditText.getText().toString() });
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mSearchHeaderListAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
            @Override
            public void onRowItemClick(View view, int sectionNumber, int rowNumber) {
                Object object = mSearchHeaderListAdapter.getRowItem(sectionNumber, rowNumber);
                // The checks are independent ifs on the item's runtime type; a row item matches at
                // most one of these types in practice.
                if (object instanceof Location) {
                    Location location = (Location) object;
                    if (location != null) {
                        Intent intent = new Intent(getContext(), SonikCityActivity.class);
                        // SonikCityActivity is opened by city name under the plain key "cityName",
                        // not by an id.
                        intent.putExtra("cityName", location.getName());
                        startActivity(intent);
                    }
                }
                if (object instanceof User) {
                    User user = (User) object;
                    if (user != null) {
                        Intent intent = new Intent(getContext(), ShowProfileActivity.class);
                        // Uses the profile screen's own constant, so the key matches what
                        // ShowProfileActivity reads.
                        intent.putExtra(ShowProfileActivity.EXTRA_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }
                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                    if (mPlayerController != null
                            && audio != null) {
                        // The adapter's current audio search results are passed as the list the
                        // clicked audio belongs to.
                        mPlayerController.startPlaying(audio, mSearchHeaderListAdapter.getAudios());
                    }
                }
                if (object instanceof Event) {
                    Event myEvent = (Event) object;
                    if (myEvent != null) {
                        // The extra keys must match what ShowEventActivity reads; the owner id is
                        // only sent when the event has a user.
                        Intent intent = new Intent(getContext(), ShowEventActivity.class);
                        intent.putExtra("eventId", myEvent.getId());
                        if (myEvent.getUser() != null) {
                            intent.putExtra("eventUserId", myEvent.getUser().getId());
                        }
                        startActivity(intent);
                    }
                }
                // Refreshes the list after any click, whatever the row type.
                mSearchHeaderListAdapter.notifyDataSetChanged();
            }
        });

        // Before anything is typed, the location section is filled by a request with an empty
        // query.
        new GetSonikLocationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
    }

    /**
     * Focus is cleared first, then the soft keyboard is hidden through the field's window token
     * with no flags.
     */
    public void closeKeyboard() {
        mSearchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getApplicationWindowToken(), 0);
    }

    /**
     * Used both for the initial empty-query load in onCreate and for each typed search.
     */
    private class GetSonikLocationsTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            String q = "";

            Object response = null;
            // Each caller passes exactly one string, so the first element is the whole query.
            q = searchQuerys[0];

            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.getSonikLocations(getSessionKey(getContext()), q);

            } catch (Exception e) {
                Log.d("BaseActivity", "GetSonikLocationsTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                if (response instanceof Locations) {
                    Locations locations = (Locations) response;
                    // Clearing before adding makes a new search replace the previous locations
                    // instead of appending to them.
                    mSearchHeaderListAdapter.clearLocations();
                    mSearchHeaderListAdapter.addLocations(locations);
                    mSearchHeaderListAdapter.notifyDataSetChanged();
                }

                // Endpoint errors are only logged, so the section keeps its previous rows.
                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d("BaseActivity", "GetSonikLocationsTask error: " + endpointError.getMessage());
                }
            } else {
                // Each of the four tasks shows its own dialog on a null result, so one failed
                // search can open up to four dialogs.
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Searches users by the query; the matches fill the artist section.
     */
    private class SearchArtistTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            Object response = null;

            String q = searchQuerys[0];
            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.searchArtists(getSessionKey(getContext()), q);

            } catch (Exception e) {
                Log.d("BaseActivity", "SearchArtistTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                // Only a Users result touches the adapter; any other non-null type is ignored.
                if (response instanceof Users) {
                    Users artists = (Users) response;
                    mSearchHeaderListAdapter.clearArtists();
                    mSearchHeaderListAdapter.addArtists(artists);
                    mSearchHeaderListAdapter.notifyDataSetChanged();
                }

                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d("BaseActivity", "SearchArtistTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Searches audios; the results become the list handed to the player when an audio row is
     * clicked.
     */
    private class SearchAudiosTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            Object response = null;

            String q = searchQuerys[0];
            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.searchAudios(getSessionKey(getContext()), q);

            } catch (Exception e) {
                Log.d("BaseActivity", "SearchAudiosTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                if (response instanceof Audios) {
                    Audios audios = (Audios) response;
                    // Replacing the audios also changes the list that later audio clicks send to
                    // the player.
                    mSearchHeaderListAdapter.clearAudios();
                    mSearchHeaderListAdapter.addAudios(audios);
                    mSearchHeaderListAdapter.notifyDataSetChanged();
                }

                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d("BaseActivity", "SearchAudiosTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Searches events by the query and fills the event section.
     */
    private class SearchEventsTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... searchQuerys) {

            Object response = null;

            String q = searchQuerys[0];
            try {

                EndpointConnector endpoint = new EndpointConnector();
                response = endpoint.searchEvents(getSessionKey(getContext()), q);

            } catch (Exception e) {
                Log.d("BaseActivity", "SearchEventsTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (response != null) {

                if (response instanceof Events) {
                    Events events = (Events) response;
                    // As with the other sections, old event results are cleared so each search
                    // shows only its own matches.
                    mSearchHeaderListAdapter.clearEvents();
                    mSearchHeaderListAdapter.addEvents(events);
                    mSearchHeaderListAdapter.notifyDataSetChanged();
                }

                if (response instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) response;
                    Log.d("BaseActivity", "SearchEventsTask error: " + endpointError.getMessage());
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

}
