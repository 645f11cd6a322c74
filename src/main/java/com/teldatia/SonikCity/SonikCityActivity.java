/*
 * Shows a city's hottest artists, newest audios and newest events in one sectioned list, filling
 * each section from its own background task. If the intent carries a non-empty city name, onCreate
 * starts the three tasks at once and they query by name. Otherwise, once the location client
 * connects and fine-location permission is held, the last known location drives coordinate-based
 * queries, and a reverse-geocoded locality replaces the title. Each task chooses the nearby or the
 * by-name endpoint by whether mLastLocation is set, then replaces its adapter section on the main
 * thread. The client connects in onStart and disconnects in onStop, and a granted permission
 * forces a reconnect so onConnected runs again.
 */
package com.teldatia.SonikCity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.adapter.SonikCityHeaderListAdapter;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.Users;
import com.teldatia.events.ShowEventActivity;

import java.util.List;
import java.util.Locale;

public class SonikCityActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra key for the city name; leaving it out or passing an empty string switches the
     * screen to location mode.
     */
    public static final String EXTRA_CITY_NAME = "cityName";
    /**
     * Request code checked in onRequestPermissionsResult to recognise the answer to the
     * fine-location request.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_CODE = 100;

    String mCityName;
    HeaderListView mCityHeaderListView;
    SonikCityHeaderListAdapter mSonikCityHeaderListAdapter;
    PlayerController mPlayerController;
    /**
     * Set only in onConnected and read by the tasks on worker threads; while it is null they query
     * by mCityName, once set they query by coordinates.
     */
    Location mLastLocation;
    /**
     * Built once in onCreate, then connected in onStart and disconnected in onStop, so onConnected
     * can fire again each time the activity returns to the foreground.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sonik_city);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        // Null when the extra is absent; that case and the empty string both defer loading to
        // onConnected.
        mCityName = getIntent().getStringExtra(EXTRA_CITY_NAME);

        mPlayerController = getMyApplication().getPlayerController();

        getSupportActionBar().setTitle(mCityName);

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }


        mCityHeaderListView = (HeaderListView) findViewById(R.id.hottest_artist_newest_audios_list);
        mSonikCityHeaderListAdapter = new SonikCityHeaderListAdapter(getContext());

        mCityHeaderListView.setAdapter(mSonikCityHeaderListAdapter);
        mSonikCityHeaderListAdapter.setPlayerController(mPlayerController);

        // A tapped Audio row starts playback and a tapped Event row opens ShowEventActivity; rows
        // of any other type only trigger the redraw at the end.
        mSonikCityHeaderListAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
            @Override
            public void onRowItemClick(View view, int section, int row) {
                Object oRowItem = mSonikCityHeaderListAdapter.getRowItem(section, row);

                if(oRowItem instanceof Audio) {
                    Audio audio = (Audio)oRowItem;

                    if(mPlayerController != null && audio != null) {
                        // Hands the player the adapter's current newest-audio list together with
                        // the tapped item.
                        mPlayerController.startPlaying(audio,
                                    mSonikCityHeaderListAdapter.getNewestAudios());
                    }
                }

                if(oRowItem instanceof Event) {
                    Event event = (Event)oRowItem;

                    if(event != null) {
                        Intent showEventIntent = new Intent(getContext(), ShowEventActivity.class);
                        showEventIntent.putExtra("eventId", event.getId());
                        // Events without a user are opened with only the event id, so the user-id
                        // extra is simply absent.
                        if(event.getUser() != null)
                            showEventIntent.putExtra("eventUserId", event.getUser().getId());
                        startActivity(showEventIntent);
                    }
                }

                // Redraws the list after every click, whatever the row type.
                mSonikCityHeaderListAdapter.notifyDataSetChanged();
            }
        });

        // Name mode: the three tasks run in parallel on the thread-pool executor, so their results
        // can arrive in any order; each one touches only its own adapter section.
        if(mCityName != null && !mCityName.isEmpty()) {
            new GetCityHottestArtistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetCityNewestAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetCityNewestEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The location path runs only when no city name, or an empty one, was passed in; with a
        // name, connecting has no effect on what is shown.
        if(mCityName == null || mCityName.isEmpty()) {
            // Without the permission nothing loads yet; the request's answer arrives in
            // onRequestPermissionsResult, which reconnects so this method runs again.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_CODE);

            }
            else {
                // Returns null when no location is cached, and then no task is started and the
                // list stays empty.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if(mLastLocation != null) {
                    // Geocoding runs alongside the three tasks and only sets the title; the tasks
                    // use the coordinates, not a city name.
                    getCityName();
                    new GetCityHottestArtistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new GetCityNewestAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new GetCityNewestEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("BaseActivity", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("BaseActivity", "onConnectionFailed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Requests with any other code fall through without effect.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(mGoogleApiClient != null) {
                        // Disconnecting first makes the following connect produce a fresh
                        // onConnected callback, which now passes the permission check and loads by
                        // location.
                        mGoogleApiClient.disconnect();
                        mGoogleApiClient.connect();
                    }
                }
            }
        }
    }

    public void getCityName() {
        new ConvertGeoCoordinatesToLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStart() {
        // Connecting is asynchronous; loading in location mode happens later in onConnected.
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Because onConnected starts the tasks, location mode reloads all three sections after
        // every stop and start cycle.
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onStop();
    }

    private class ConvertGeoCoordinatesToLocationTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            String cityName = null;

            // The locality comes back in the device's default locale.
            Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
            List<Address> addresses;
            try {
                // Asks for at most one address; the lookup blocks, which is why it runs in
                // doInBackground, and any exception it throws is logged and yields null.
                addresses = gcd.getFromLocation(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude(), 1);

                if (addresses.size() > 0) {
                    // getLocality can itself be null, for example when the address has no town,
                    // and then the title stays as it was.
                    cityName = addresses.get(0).getLocality();
                }
            }
            catch(Exception e) {
                Log.d("BaseActivity", "ConvertGeoCoordinatesToLocationTask error: " + e.getMessage());
            }

            return cityName;
        }

        @Override
        protected void onPostExecute(String cityName) {
            // A null name, from an error or a missing locality, keeps the current title instead of
            // blanking it.
            if(cityName != null) {
                getSupportActionBar().setTitle(cityName);
            }
        }
    }

    private class GetCityHottestArtistTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;

            try {
                // The location path wins whenever a fix exists, even if a city name was also
                // passed in.
                if(mLastLocation != null) {
                    result = new EndpointConnector().getNearbyHottestArtist(getSessionKey(getContext()),
                                            mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
                else {
                    result = new EndpointConnector().getCityHottestArtist(getSessionKey(getContext()),
                                            mCityName);
                }
            }
            catch(Exception e) {
                Log.d("BaseActivity", "LoginTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            // A null result means the call threw, and only that case shows the error dialog; an
            // EndpointError is only logged, and any other result type is ignored.
            if(oResult != null) {
                if(oResult instanceof Users) {
                    Users users = (Users)oResult;

                    // Clearing before adding makes a reload, such as after a reconnect, replace
                    // the section rather than append duplicates.
                    mSonikCityHeaderListAdapter.clearHottestArtists();
                    mSonikCityHeaderListAdapter.addHottestArtists(users);
                    mSonikCityHeaderListAdapter.notifyDataSetChanged();
                }

                if(oResult instanceof EndpointError) {
                    EndpointError error = (EndpointError)oResult;
                    Log.d("BaseActivity", "GetHottestArtistTask error: "+error.getMessage());
                }
            }
            else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }

    private class GetCityNewestEventsTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;

            try {
                // Same choice as the other tasks: coordinates when a fix exists, otherwise the
                // city name from the intent.
                if(mLastLocation != null) {
                    result = new EndpointConnector().getNearbyNewestEvents(getSessionKey(getContext()),
                            mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
                else {
                    result = new EndpointConnector().getCityNewestEvent(getSessionKey(getContext()),
                            mCityName);
                }
            }
            catch(Exception e) {
                Log.d("BaseActivity", "GetEventsTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            // A null result shows the error dialog and an EndpointError is only logged, as in the
            // artist task.
            if(oResult != null) {

                if(oResult instanceof Events) {
                    Events events = (Events)oResult;

                    // Replaces the event section, so repeated loads do not pile up duplicate rows.
                    mSonikCityHeaderListAdapter.clearEvents();
                    mSonikCityHeaderListAdapter.addEvents(events);
                    mSonikCityHeaderListAdapter.notifyDataSetChanged();
                }

                if(oResult instanceof EndpointError) {
                    EndpointError error = (EndpointError)oResult;
                    Log.d("BaseActivity", "GetEventsTask error: "+error.getMessage());
                }
            }
            else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }

    private class GetCityNewestAudiosTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;

            try {
                // Coordinates take precedence over the city name whenever mLastLocation is set.
                if(mLastLocation != null) {
                    result = new EndpointConnector().getNearbyNewestAudios(getSessionKey(getContext()),
                                mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
                else {
                    result = new EndpointConnector().getCityNewestAudios(getSessionKey(getContext()),
                                mCityName);
                }
            }
            catch(Exception e) {
                Log.d("BaseActivity", "LoginTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            // A null result shows the error dialog and an EndpointError is only logged, matching
            // the other two tasks.
            if(oResult != null) {
                if(oResult instanceof Audios) {
                    Audios audios = (Audios)oResult;

                    // Replaces the newest-audio section; the row click passes this same list to
                    // the player, so later taps use the refreshed list.
                    mSonikCityHeaderListAdapter.clearNewestAudios();
                    mSonikCityHeaderListAdapter.addNewestAudios(audios);
                    mSonikCityHeaderListAdapter.notifyDataSetChanged();
                }

                if(oResult instanceof EndpointError) {
                    EndpointError error = (EndpointError)oResult;
                    Log.d("BaseActivity", "GetNewestAudiosTask error: "+error.getMessage());
                }
            }
            else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }
}
