package com.teldatia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.teldatia.Player.PlayerController;
import com.teldatia.Player.PlayerPlaylistActivity;
import com.teldatia.SonikCity.SonikCityActivity;
import com.teldatia.adapter.AudioFavoriteAdapter;
import com.teldatia.adapter.EventsAdapter;
import com.teldatia.adapter.FeedHeaderListAdapter;
import com.teldatia.bottomBar.BottomBar;
import com.teldatia.bottomBar.OnMenuTabClickListener;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.LogoutDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.Users;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.events.ShowEventActivity;
import com.teldatia.fragments.ProfileFragment;
import com.teldatia.legalStuff.LegalStuffActivity;
import com.teldatia.listener.MiniPlayerRefreshListener;
import com.teldatia.password.ChangePasswordActivity;
import com.teldatia.profile.PreviewProfilePictureActivity;
import com.teldatia.profile.ProfileSettingsActivity;
import com.teldatia.search.SearchActivity;
import com.teldatia.start.WelcomeActivity;

import java.util.ArrayList;

/**
 * Launcher and main screen: feed, events, favorites and profile tabs, the options menu and a mini
 * player. Logged-out users are sent to WelcomeActivity.
 */
public class MainActivity extends BaseActivity implements OnMenuTabClickListener,
        MiniPlayerRefreshListener {

    private static final String TAG = "MainActivity";

    PlayerController mPlayerController;
    BottomBar mBottomBar;
    int mSelectedTabId;
    boolean mReloadOnResume;

    HeaderListView mFeedList;
    FeedHeaderListAdapter mFeedHeaderListAdapter;
    ListView mEventsList;
    EventsAdapter mEventsAdapter;
    ListView mFavoritesList;
    AudioFavoriteAdapter mAudioFavoriteAdapter;
    View mProfileContainer;
    ProfileFragment mProfileFragment;

    View mMiniPlayer;
    TextView mMiniPlayerTitle, mMiniPlayerArtist;
    Button mMiniPlayerPrevious, mMiniPlayerPlayPause, mMiniPlayerNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isLoggedIn()) {
            startActivity(new Intent(getContext(), WelcomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        mPlayerController = getMyApplication().getPlayerController();

        mFeedList = (HeaderListView) findViewById(R.id.feed_list);
        mFeedHeaderListAdapter = new FeedHeaderListAdapter(getContext());
        mFeedList.setAdapter(mFeedHeaderListAdapter);
        mFeedHeaderListAdapter.setPlayerController(mPlayerController);
        mFeedHeaderListAdapter.setOnRowItemClickListener(new SectionAdapter.OnRowItemClickListener() {
            @Override
            public void onRowItemClick(View view, int section, int row) {
                Object oRowItem = mFeedHeaderListAdapter.getRowItem(section, row);
                if (oRowItem instanceof Audio && mPlayerController != null) {
                    mPlayerController.startPlaying((Audio) oRowItem, mFeedHeaderListAdapter.getNewestAudios());
                }
                mFeedHeaderListAdapter.notifyDataSetChanged();
            }
        });

        mEventsList = (ListView) findViewById(R.id.events_list);
        mEventsAdapter = new EventsAdapter(getContext(), new ArrayList<Event>());
        mEventsList.setAdapter(mEventsAdapter);
        mEventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event event = mEventsAdapter.getItem(position);
                if (event != null) {
                    Intent intent = new Intent(getContext(), ShowEventActivity.class);
                    intent.putExtra("eventId", event.getId());
                    if (event.getUser() != null) {
                        intent.putExtra("eventUserId", event.getUser().getId());
                    }
                    startActivity(intent);
                }
            }
        });

        mFavoritesList = (ListView) findViewById(R.id.favorites_list);
        mAudioFavoriteAdapter = new AudioFavoriteAdapter(getContext(), new ArrayList<Audio>());
        mFavoritesList.setAdapter(mAudioFavoriteAdapter);
        mAudioFavoriteAdapter.setPlayerController(mPlayerController);
        mFavoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Audio audio = mAudioFavoriteAdapter.getItem(position);
                if (mPlayerController != null && audio != null) {
                    mPlayerController.startPlaying(audio, mAudioFavoriteAdapter.getAudios());
                }
                mAudioFavoriteAdapter.notifyDataSetChanged();
            }
        });

        mProfileContainer = findViewById(R.id.profile_container);

        mMiniPlayer = findViewById(R.id.mini_player);
        mMiniPlayerTitle = (TextView) findViewById(R.id.mini_player_title);
        mMiniPlayerArtist = (TextView) findViewById(R.id.mini_player_artist);
        mMiniPlayerPrevious = (Button) findViewById(R.id.mini_player_previous);
        mMiniPlayerPlayPause = (Button) findViewById(R.id.mini_player_play_pause);
        mMiniPlayerNext = (Button) findViewById(R.id.mini_player_next);

        mMiniPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), PlayerPlaylistActivity.class));
            }
        });
        mMiniPlayerPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerController.skipPrevious();
            }
        });
        mMiniPlayerPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerController.isPlayerPlaying()) {
                    mPlayerController.stopPlaying();
                } else {
                    mPlayerController.startPlaying();
                }
            }
        });
        mMiniPlayerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerController.skipNext();
            }
        });

        // Selects the first tab, which shows and loads it.
        mBottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        mBottomBar.setItemsFromMenu(R.menu.menu_main_tabs, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have finished this screen for a logged-out user.
        if (isFinishing()) return;
        sendGoogleAnalyticsScreenView("Main");

        mPlayerController.setMiniPlayerRefreshListener(this);
        refreshMiniPlayer(mPlayerController.isPlayerPlaying());

        // Reloads after another screen was shown, so edits made there appear.
        if (mReloadOnResume) {
            loadTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReloadOnResume = true;
    }

    @Override
    public void onMenuTabSelected(@IdRes int menuItemId) {
        mSelectedTabId = menuItemId;
        mFeedList.setVisibility(menuItemId == R.id.tab_feed ? View.VISIBLE : View.GONE);
        mEventsList.setVisibility(menuItemId == R.id.tab_events ? View.VISIBLE : View.GONE);
        mFavoritesList.setVisibility(menuItemId == R.id.tab_favorites ? View.VISIBLE : View.GONE);
        mProfileContainer.setVisibility(menuItemId == R.id.tab_profile ? View.VISIBLE : View.GONE);
        loadTab();
    }

    @Override
    public void onMenuTabReSelected(@IdRes int menuItemId) {
        loadTab();
    }

    /**
     * Loads the selected tab's content. The profile fragment is added the first time; it loads
     * itself when its view is made and is refreshed afterwards.
     */
    private void loadTab() {
        if (mSelectedTabId == R.id.tab_feed) {
            new GetHottestArtistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetNewestAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mSelectedTabId == R.id.tab_events) {
            new GetEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mSelectedTabId == R.id.tab_favorites) {
            new GetMyFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mSelectedTabId == R.id.tab_profile) {
            if (mProfileFragment == null) {
                mProfileFragment = ProfileFragment.newInstance();
                mProfileFragment.setmPlayerController(mPlayerController);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.profile_container, mProfileFragment).commit();
            } else {
                mProfileFragment.refresh();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startActivity(new Intent(getContext(), SearchActivity.class));
        } else if (id == R.id.action_nearby) {
            startActivity(new Intent(getContext(), SonikCityActivity.class));
        } else if (id == R.id.action_new_event) {
            startActivity(new Intent(getContext(), CreateEventActivity.class));
        } else if (id == R.id.action_edit_profile) {
            startActivity(new Intent(getContext(), ProfileSettingsActivity.class));
        } else if (id == R.id.action_profile_picture) {
            startActivity(new Intent(getContext(), PreviewProfilePictureActivity.class));
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(getContext(), ChangePasswordActivity.class));
        } else if (id == R.id.action_terms) {
            showLegalPage(R.string.main_action_terms, R.string.main_terms_url);
        } else if (id == R.id.action_privacy) {
            showLegalPage(R.string.main_action_privacy, R.string.main_privacy_url);
        } else if (id == R.id.action_logout) {
            new LogoutDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doLogout();
                    startActivity(new Intent(getContext(), WelcomeActivity.class));
                }
            }).create().show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showLegalPage(int titleResource, int urlResource) {
        Intent intent = new Intent(getContext(), LegalStuffActivity.class);
        intent.putExtra(LegalStuffActivity.PUT_EXTRA_TITLE, getResources().getString(titleResource));
        intent.putExtra(LegalStuffActivity.PUT_EXTRA_URL, getResources().getString(urlResource));
        startActivity(intent);
    }

    /**
     * Mini player: shown while there is a current audio.
     */
    private void refreshMiniPlayer(boolean isPlaying) {
        Audio audio = mPlayerController.getCurrentAudio();
        mMiniPlayer.setVisibility(audio != null ? View.VISIBLE : View.GONE);
        if (audio != null) {
            mMiniPlayerTitle.setText(audio.getTitle());
            mMiniPlayerArtist.setText(audio.getUser().getName());
        }
        mMiniPlayerPlayPause.setText(isPlaying ? R.string.main_mini_player_pause : R.string.main_mini_player_play);
    }

    @Override
    public void onMiniPlayerRefresh(Audio audio) {
        refreshMiniPlayer(mPlayerController.isPlayerPlaying());
        // The lists mark the current audio.
        mFeedHeaderListAdapter.notifyDataSetChanged();
        mAudioFavoriteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPlayerIsReady() {
        refreshMiniPlayer(true);
    }

    // Called before the player starts or stops, so the new state is passed in.
    @Override
    public void onMediaPlayerPlay() {
        refreshMiniPlayer(true);
    }

    @Override
    public void onMediaPlayerStop() {
        refreshMiniPlayer(false);
    }

    private class GetHottestArtistTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;
            try {
                result = new EndpointConnector().getHottestArtist(getSessionKey());
            } catch (Exception e) {
                Log.d(TAG, "GetHottestArtistTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            if (oResult != null) {
                if (oResult instanceof Users) {
                    mFeedHeaderListAdapter.clearHottestArtists();
                    mFeedHeaderListAdapter.addHottestArtists((Users) oResult);
                    mFeedHeaderListAdapter.notifyDataSetChanged();
                }
                if (oResult instanceof EndpointError) {
                    Log.d(TAG, "GetHottestArtistTask error: " + ((EndpointError) oResult).getMessage());
                }
            } else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }

    private class GetNewestAudiosTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;
            try {
                result = new EndpointConnector().getNewestAudios(getSessionKey());
            } catch (Exception e) {
                Log.d(TAG, "GetNewestAudiosTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            if (oResult != null) {
                if (oResult instanceof Audios) {
                    mFeedHeaderListAdapter.clearNewestAudios();
                    mFeedHeaderListAdapter.addNewestAudios((Audios) oResult);
                    mFeedHeaderListAdapter.notifyDataSetChanged();
                }
                if (oResult instanceof EndpointError) {
                    Log.d(TAG, "GetNewestAudiosTask error: " + ((EndpointError) oResult).getMessage());
                }
            } else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }

    private class GetEventsTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;
            try {
                result = new EndpointConnector().getEvents(getSessionKey());
            } catch (Exception e) {
                Log.d(TAG, "GetEventsTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            if (oResult != null) {
                if (oResult instanceof Events) {
                    mEventsAdapter.clear();
                    mEventsAdapter.addAll((Events) oResult);
                }
                if (oResult instanceof EndpointError) {
                    Log.d(TAG, "GetEventsTask error: " + ((EndpointError) oResult).getMessage());
                }
            } else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }

    private class GetMyFavoritesTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... strings) {
            Object result = null;
            try {
                result = new EndpointConnector().getMyFavorites(getSessionKey());
            } catch (Exception e) {
                Log.d(TAG, "GetMyFavoritesTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            if (oResult != null) {
                if (oResult instanceof Audios) {
                    Audios audios = (Audios) oResult;
                    // Rows come from addAll, the play queue from addAudios.
                    mAudioFavoriteAdapter.clear();
                    mAudioFavoriteAdapter.addAll(audios);
                    mAudioFavoriteAdapter.addAudios(audios);
                }
                if (oResult instanceof EndpointError) {
                    Log.d(TAG, "GetMyFavoritesTask error: " + ((EndpointError) oResult).getMessage());
                }
            } else {
                (new ErrorDialog(getContext())).create().show();
            }
        }
    }
}
