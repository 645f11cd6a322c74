/*
 * Lists the player controller's current playlist and lets a tap play any entry. The controller's
 * playlist is loaded into the adapter once in onCreate; a tap on an Audio row hands that audio and
 * the adapter's audio list to the controller, then redraws the list.
 */
package com.teldatia.Player;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.adapter.PlayerPlaylistAdapter;
import com.teldatia.endpoint.objects.Audio;

import java.util.ArrayList;

/**
 * Player playlist activity.
 */
public class PlayerPlaylistActivity extends BaseActivity {

    private static final String TAG = "PlayerPlaylistActivity";

    PlayerPlaylistAdapter mPlayerPlaylistAdapter;

    ListView mPlayerPlayList;
    PlayerController mPlayerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_playlist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_player_playlist_title));

        // Taken from the application object and may be null; the click handler and the loading
        // step below check for that.
        mPlayerController = this.getMyApplication().getPlayerController();

        mPlayerPlayList = (ListView) findViewById(R.id.player_playlist);

        // Starts empty and is filled below only when the controller holds a non-empty playlist.
        mPlayerPlaylistAdapter = new PlayerPlaylistAdapter(getContext(), new ArrayList<>());

        mPlayerPlayList.setAdapter(mPlayerPlaylistAdapter);

        mPlayerPlaylistAdapter.setPlayerController(mPlayerController);

        mPlayerPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Object object = mPlayerPlaylistAdapter.getItem(position);

                if (object instanceof Audio) {
                    Audio audio = (Audio) object;

                    if (mPlayerController != null && audio != null) {

                        // startPlaying replaces the controller's playlist with this list and skips
                        // restarting when the tapped audio's id matches the current one; an empty
                        // list changes nothing.
                        mPlayerController.startPlaying(audio, mPlayerPlaylistAdapter.getAudios());
                    }
                }

                // Runs after every tap, even on rows that are not Audio.
                mPlayerPlaylistAdapter.notifyDataSetChanged();

            }
        });

        if (mPlayerController != null && mPlayerController.getPlayList() != null && !mPlayerController.getPlayList().isEmpty()) {
            // Both calls get the same playlist: rows are read back through getItem, while taps
            // pass getAudios on to startPlaying.
            mPlayerPlaylistAdapter.addAll(mPlayerController.getPlayList());
            mPlayerPlaylistAdapter.addAudios(mPlayerController.getPlayList());

            mPlayerPlaylistAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        this.sendGoogleAnalyticsScreenView("Player Upcoming Playlist");
    }
}
