/*
 * Loads the signed-in user's profile content into one sectioned HeaderListView: the user (added
 * only for artists), published audios, not published audios and events. onCreateView builds the
 * adapter and the row-click handler, then starts four AsyncTasks. Each task calls
 * EndpointConnector with the session key in the background and, back on the main thread, updates
 * the adapter and calls notifyDataSetChanged; refresh starts the same four again. The
 * PlayerController must be supplied through setmPlayerController before onCreateView, because the
 * adapter is handed the field only there, while row clicks read the field on every tap. A null
 * task result shows an ErrorDialog; an EndpointError is only logged.
 */
package com.teldatia.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.adapter.MyAudiosHeaderListAdapter;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.User;
import com.teldatia.events.ShowEventActivity;

public class ProfileFragment extends Fragment{

    private static final String TAG = "ProfileFragment";

    HeaderListView mMyAudiosListView;
    MyAudiosHeaderListAdapter mMyAudiosHeaderListAdapter;
    /**
     * Null until setmPlayerController is called; while it is null, tapping an audio row starts
     * nothing.
     */
    PlayerController mPlayerController;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_profile, container, false);

        mMyAudiosListView = (HeaderListView) fragment.findViewById(R.id.my_audios_list);
        // A new adapter is built with each view, so rows loaded into an earlier view are not
        // carried over; the tasks started below fill this one.
        mMyAudiosHeaderListAdapter = new MyAudiosHeaderListAdapter(getContext());
        mMyAudiosListView.setAdapter(mMyAudiosHeaderListAdapter);

        // Copies the current controller reference into the adapter; a controller set after this
        // line reaches the click handler below but not the adapter.
        mMyAudiosHeaderListAdapter.setPlayerController(mPlayerController);

        mMyAudiosHeaderListAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
            @Override
            public void onRowItemClick(View view, int section, int row) {

                // Rows hold different item types, so the handler dispatches on the runtime class:
                // Audio rows start playback, Event rows open the event screen, and anything else
                // only triggers the redraw at the end.
                Object item = mMyAudiosHeaderListAdapter.getRowItem(section, row);
                if(item instanceof Audio) {
                    final Audio audio = (Audio) item;

                    // section 2 lists the not published audios, section 1 the published ones
                    if(section == 2) {
                        if(mPlayerController != null && audio != null) {
                            // Passes the tapped audio together with the adapter's whole
                            // not-published list, so playback receives the list of the section the
                            // tap came from.
                            mPlayerController.startPlaying(audio, mMyAudiosHeaderListAdapter.getNotPublishedAudios());
                        }
                    }

                    // Audio rows in any section other than 1 or 2 fall through both checks and
                    // play nothing.
                    if(section == 1) {
                        if(mPlayerController != null && audio != null) {
                            mPlayerController.startPlaying(audio, mMyAudiosHeaderListAdapter.getPublishedAudios());
                        }
                    }
                }

                if(item instanceof Event) {
                    Event event = (Event) item;
                    if(event != null) {
                        Intent intent = new Intent(getContext(), ShowEventActivity.class);
                        // ShowEventActivity receives the event id under "eventId" and, only when
                        // the event carries a user, that user's id under "eventUserId".
                        intent.putExtra("eventId", event.getId());
                        if(event.getUser() != null) {
                            intent.putExtra("eventUserId", event.getUser().getId());
                        }
                        startActivity(intent);
                    }
                }

                // Runs after every tap whatever the item type, so the list redraws even when
                // nothing was started.
                mMyAudiosHeaderListAdapter.notifyDataSetChanged();
            }
        });

        // THREAD_POOL_EXECUTOR lets the four requests run at the same time instead of one after
        // another on AsyncTask's default serial executor; results can therefore arrive in any
        // order, and each onPostExecute calls only the adapter methods for its own kind of data.
        new GetMeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyPublishedAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyNotPublishedAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return fragment;
    }

    /**
     * An AsyncTask instance can run only once, so fresh instances of all four tasks are created on
     * each call.
     */
    public void refresh() {
        new GetMeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyPublishedAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyNotPublishedAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMyEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only stores the reference; call it before the view is created if the adapter is to receive
     * the controller too.
     */
    public void setmPlayerController(PlayerController mPlayerController) {
        this.mPlayerController = mPlayerController;
    }

    /**
     * Fetches the current user; like the other three tasks, doInBackground logs any exception and
     * returns null, and onPostExecute treats null as a failure and shows an ErrorDialog.
     */
    private class GetMeTask extends AsyncTask<Void, Integer, Object> {
        @Override
        protected void onPreExecute() {}

        protected Object doInBackground(Void... voids) {

            Object result = null;
            try {
                result = new EndpointConnector().getMe(BaseActivity.getSessionKey(getContext()));
            } catch (Exception e) {
                Log.d(TAG, "GetMeTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if(result != null) {
                if (result instanceof User) {
                    User user = (User) result;
                    // Non-artist users are not added, so for them this task leaves the adapter
                    // unchanged.
                    if(user.isArtist()) {
                        // Unlike the three list tasks, this task clears nothing before adding.
                        mMyAudiosHeaderListAdapter.addUser(user);
                        mMyAudiosHeaderListAdapter.notifyDataSetChanged();
                    }
                }
                // An EndpointError is a non-null result, so it is only logged and never leads to
                // the ErrorDialog that a thrown exception causes.
                if (result instanceof EndpointError) {
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "GetMeTask error: " + error.getMessage());
                }
            } else {
                ErrorDialog errorDialog = new ErrorDialog(getContext());
                errorDialog.create().show();
            }
        }
    }

    /**
     * Same shape as GetMeTask, but loads the published audios that the row-click handler plays
     * from for section 1.
     */
    private class GetMyPublishedAudiosTask extends AsyncTask<Void, Integer, Object> {

        @Override
        protected void onPreExecute() {}

        protected Object doInBackground(Void... voids) {

            Object result = null;
            try {
                result = new EndpointConnector().getMyPublishedAudios(BaseActivity.getSessionKey(getContext()));
            } catch (Exception e) {
                Log.d(TAG, "GetPublishedAudiosTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if(result != null) {
                if (result instanceof Audios) {
                    Audios audios = (Audios) result;
                    // Clearing first means a repeated load or refresh replaces the published list
                    // rather than appending to it.
                    mMyAudiosHeaderListAdapter.clearPublishedAudios();
                    mMyAudiosHeaderListAdapter.addPublishedAudios(audios);
                    mMyAudiosHeaderListAdapter.notifyDataSetChanged();
                }

                if (result instanceof EndpointError) {
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "GetPublishedAudiosTask error: " + error.getMessage());
                }
            } else {
                ErrorDialog errorDialog = new ErrorDialog(getContext());
                errorDialog.create().show();
            }
        }
    }

    /**
     * Loads the not published audios that the row-click handler plays from for section 2.
     */
    private class GetMyNotPublishedAudiosTask extends AsyncTask<Void, Integer, Object> {

        @Override
        protected void onPreExecute() {}

        protected Object doInBackground(Void... voids) {

            Object result = null;
            try {
                result = new EndpointConnector().getMyNotPublishedAudios(BaseActivity.getSessionKey(getContext()));
            } catch (Exception e) {
                Log.d(TAG, "GetMyNotPublishedAudiosTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if(result != null) {
                if (result instanceof Audios) {
                    Audios audios = (Audios) result;
                    // The same clear-then-add replacement as the published task, applied to the
                    // not published list.
                    mMyAudiosHeaderListAdapter.clearNotPublishedAudios();
                    mMyAudiosHeaderListAdapter.addNotPublishedAudios(audios);
                    mMyAudiosHeaderListAdapter.notifyDataSetChanged();
                }
                if (result instanceof EndpointError) {
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "GetMyNotPublishedAudiosTask error: " + error.getMessage());
                }
            } else {
                ErrorDialog errorDialog = new ErrorDialog(getContext());
                errorDialog.create().show();
            }
        }
    }

    /**
     * Loads the user's events, whose rows open ShowEventActivity when tapped.
     */
    private class GetMyEventsTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {}

        protected Object doInBackground(String... s) {

            Object result = null;
            try {
                result = new EndpointConnector().getMyEvents(BaseActivity.getSessionKey(getContext()));
            } catch (Exception e) {
                Log.d(TAG, "GetEventsTask error: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if(result != null) {
                if (result instanceof Events) {
                    Events events = (Events) result;
                    // Clearing first means a refresh replaces the event rows instead of adding a
                    // second copy of them.
                    mMyAudiosHeaderListAdapter.clearEvents();
                    mMyAudiosHeaderListAdapter.addEvents(events);
                    mMyAudiosHeaderListAdapter.notifyDataSetChanged();
                }
                if (result instanceof EndpointError) {
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "GetEventsTask error: " + error.getMessage());
                }
            } else {
                ErrorDialog errorDialog = new ErrorDialog(getContext());
                errorDialog.create().show();
            }
        }
    }
}
