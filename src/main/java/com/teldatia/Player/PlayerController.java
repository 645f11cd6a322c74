package com.teldatia.Player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.teldatia.BaseActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.listener.MediaPlayerIsReadyListener;
import com.teldatia.listener.MiniPlayerRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for controlling the media player.
 */
public class PlayerController implements MediaPlayer.OnErrorListener {

    private static final String TAG = "PlayerController";

    MediaPlayer mPlayer;
    ArrayList<Audio> mPlayList;
    boolean mIsPlayerPlaying;
    int mCurrentTrack = 0;
    int mCurrentPlayerPosition = 0;
    Context mContext;
    Audio mCurrentAudio;
    MediaPlayerIsReadyListener mMediaPlayerIsReadyListener;
    MiniPlayerRefreshListener mMiniPlayerRefreshListener;
    Handler mHandler;
    Runnable mRunnable;
    WifiManager.WifiLock mWifiLock;


    /**
     * Construction acquires a Wi-Fi lock through initializeMediaPlayer, and it stays held until
     * releseMediaPlayer is called.
     */
    public PlayerController(Context context) {

        mContext = context;
        initializeMediaPlayer();
        mPlayList = new ArrayList<Audio>();

        mHandler = new Handler();
        // Posted 5000 ms after a track becomes ready. It reports whichever audio is in
        // mCurrentAudio when it runs.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                new CountAudioPlayRask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    private void initializeMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.release();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // audio stream type
        mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK); // allows playback when screen's off
        mPlayer.setOnErrorListener(this);
        // The lock keeps the network up for streaming while the screen is off. It is held for the
        // controller's whole life and paired with the release in releseMediaPlayer.
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "myWifiLock");
        mWifiLock.acquire();
    }

    /**
     * Check error.
     * @param mp  mediaplayer.
     * @param what error.
     * @param extra extra.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "what: " + what);
        Log.d(TAG, "extra: " + extra);

        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // OnCompletionListener if one is set.
        return false;
    }

    /**
     * Start player.
     */
    public void startPlaying() {
        try {

            if (mMiniPlayerRefreshListener != null) {
                mMiniPlayerRefreshListener.onMediaPlayerPlay();
            }

            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "play", "Audio");

            // Resumes the track at mCurrentTrack. An empty list or out-of-range index throws here
            // and is only logged, after the listener and analytics event have already fired.
            mCurrentAudio = mPlayList.get(mCurrentTrack);

            mPlayer.reset();

            mPlayer.setDataSource(this.mPlayList.get(mCurrentTrack).getAudioUrlHigh());
            mPlayer.prepareAsync();
            mIsPlayerPlaying = true;

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {

                    // mCurrentPlayerPosition is the millisecond offset saved by stopPlaying. A
                    // nonzero value means seek back to it once started.
                    if (mCurrentPlayerPosition == 0) {
                        mPlayer.start();
                        mIsPlayerPlaying = true;
                    } else {
                        mPlayer.start();
                        mPlayer.seekTo(mCurrentPlayerPosition);
                        mIsPlayerPlaying = true;
                    }
                }
            });


        } catch (Exception e) {
            Log.d(TAG, "Start Playing Error: " + e.getMessage());
        }
    }

    /**
     * Start player.
     * @param audio  audio.
     * @param playList playlist of audios.
     */
    public void startPlaying(Audio audio, List<Audio> playList) {


        // An empty list does nothing and keeps the existing playlist, track and resume offset.
        if (!playList.isEmpty()) {

            // The resume offset is cleared even when the requested audio is already current, so a
            // later startPlaying() begins at zero.
            mCurrentPlayerPosition = 0;

            addPlayList(playList);
            getPlaylistPosition(audio, playList);

            // When the ids match, nothing restarts; playlist and track index follow the new list.
            if (mCurrentAudio != null) {
                if (mCurrentAudio.getId() != audio.getId()) {
                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "play", "Audio");

                    // getPlaylistPosition also sets mCurrentTrack. An id not in the list yields
                    // index 0 and leaves mCurrentTrack unchanged.
                    mCurrentAudio = playList.get(getPlaylistPosition(audio, playList));
                    playSong(playList.get(getPlaylistPosition(audio, playList)).getAudioUrlHigh());
                }
            } else {
                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "play", "Audio");

                mCurrentAudio = playList.get(getPlaylistPosition(audio, playList));
                playSong(playList.get(getPlaylistPosition(audio, playList)).getAudioUrlHigh());
            }
        }


    }

    /**
     * Stop player.
     */
    public void stopPlaying() {

        // Acts while audio is playing or flagged as playing while it still prepares; reset also
        // cancels a pending prepare, so the prepared listener does not start playback.
        if (mPlayer.isPlaying() || mIsPlayerPlaying) {

            if (mMiniPlayerRefreshListener != null) {
                mMiniPlayerRefreshListener.onMediaPlayerStop();
            }

            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "stop", "Audio");

            // Read before reset() so startPlaying() can seek back to this point. A player still
            // preparing keeps the point it was to seek to.
            if (mPlayer.isPlaying()) {
                mCurrentPlayerPosition = mPlayer.getCurrentPosition();
            }
            mIsPlayerPlaying = false;
            mPlayer.reset();
        }
    }

    /**
     * Skip previous audio.
     */
    public void skipPrevious() {

        if (!this.mPlayList.isEmpty()) {
            // Wraps around at the start, e.g. with 5 audios, index 0 goes to 4.
            if (mCurrentTrack > 0) {
                mCurrentPlayerPosition = 0;
                mIsPlayerPlaying = false;

                mCurrentTrack--;
                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "previous", "Audio");
                mCurrentAudio = mPlayList.get(mCurrentTrack);
                playSong(this.mPlayList.get(mCurrentTrack).getAudioUrlHigh());
            } else {
                mCurrentPlayerPosition = 0;
                mIsPlayerPlaying = false;

                mCurrentTrack = this.mPlayList.size() - 1;
                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "previous", "Audio");
                mCurrentAudio = mPlayList.get(mCurrentTrack);
                playSong(this.mPlayList.get(mCurrentTrack).getAudioUrlHigh());
            }
        }
    }

    /**
     * Skip next audio.
     */
    public void skipNext() {


        if (!this.mPlayList.isEmpty()) {
            // Wraps around at the end, e.g. with 5 audios, index 4 goes to 0.
            if (mCurrentTrack < this.mPlayList.size() - 1) {
                mCurrentPlayerPosition = 0;
                mIsPlayerPlaying = false;

                mCurrentTrack++;
                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "next", "Audio");
                mCurrentAudio = mPlayList.get(mCurrentTrack);
                playSong(this.mPlayList.get(mCurrentTrack).getAudioUrlHigh());
            } else {
                mCurrentPlayerPosition = 0;
                mIsPlayerPlaying = false;

                mCurrentTrack = 0;
                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Player", "next", "Audio");
                mCurrentAudio = mPlayList.get(mCurrentTrack);
                playSong(this.mPlayList.get(mCurrentTrack).getAudioUrlHigh());
            }
        }
    }

    /**
     * Play song.
     * @param trackUrl link to audio.
     */
    private void playSong(String trackUrl) {
        // Failures from reset, setDataSource or prepareAsync are logged and leave the player
        // flagged as not playing.
        try {
            if (mMiniPlayerRefreshListener != null) {
                mMiniPlayerRefreshListener.onMiniPlayerRefresh(mCurrentAudio);
            }

            // A count still pending for the previous track is dropped.
            mHandler.removeCallbacks(mRunnable);

            // reset returns the player to idle, so setDataSource is allowed whatever state the
            // previous track left it in.
            mPlayer.reset();

            mPlayer.setDataSource(trackUrl);
            mPlayer.prepareAsync();

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {


                    mPlayer.start();
                    mIsPlayerPlaying = true;

                    if (mMediaPlayerIsReadyListener != null) {
                        mMediaPlayerIsReadyListener.onMediaPlayerIsReady();
                    }

                    if (mMiniPlayerRefreshListener != null) {
                        mMiniPlayerRefreshListener.onMediaPlayerIsReady();
                    }

                    if (mHandler != null && mRunnable != null) {
                        // Only one count is ever pending. A track skipped within 5000 ms of
                        // becoming ready is never counted.
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, 5000);
                    }
                }
            });


        } catch (Exception e) {
            Log.d(TAG, "Play Song Error: " + e.getMessage());
            mIsPlayerPlaying = false;
        }
    }

    /**
     * Get media player.
     * @return MediaPlayer mPlayer.
     */
    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Set media player.
     * @param mPlayer  mPlayer.
     */
    public void setmPlayer(MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * Get playlist.
     * @return ArrayList<Audio> mPlayList.
     */
    public ArrayList<Audio> getPlayList() {
        // Returns the live list, so changes by a caller alter what the skip methods walk.
        return mPlayList;
    }

    /**
     * Add playlist.
     * @param audios  list fo audios.
     */
    public void addPlayList(List<Audio> audios) {
        if (audios != null) {
            // Replaces the playlist rather than appending to it. A null argument leaves the
            // current list as it is.
            this.mPlayList.clear();
            this.mPlayList.addAll(audios);
        }
    }

    /**
     * Get audio position from start of play list.
     * @return int mCurrentTrack.
     */
    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Set audio position from start of play list.
     * @param currentTrack  currentTrack.
     */
    public void setCurrentTrack(int currentTrack) {
        // Not bounds-checked. startPlaying() and the skip methods use it directly as a list index.
        this.mCurrentTrack = currentTrack;
    }

    /**
     * Get player position.
     * @return int mCurrentPlayerPosition.
     */
    public int getCurrentPlayerPosition() {
        return mCurrentPlayerPosition;
    }

    /**
     * Set player position.
     * @param currentPlayerPosition  currentPlayerPosition.
     */
    public void setCurrentPlayerPosition(int currentPlayerPosition) {
        this.mCurrentPlayerPosition = currentPlayerPosition;
    }

    /**
     * Set MediaPlayer is ready.
     * @param mediaPlayerIsReadyListener  mediaPlayerIsReadyListener.
     */
    public void setMediaPlayerIsReadyListener(MediaPlayerIsReadyListener mediaPlayerIsReadyListener) {
        this.mMediaPlayerIsReadyListener = mediaPlayerIsReadyListener;
    }

    /**
     * Remove MediaPlayer is ready.
     */
    public void removeMediaPlayerIsReadyListener() {
        this.mMediaPlayerIsReadyListener = null;
    }

    /**
     * Set MiniPlayerRefreshListener.
     * @param miniPlayerRefreshListener  miniPlayerRefreshListener.
     */
    public void setMiniPlayerRefreshListener(MiniPlayerRefreshListener miniPlayerRefreshListener) {
        this.mMiniPlayerRefreshListener = miniPlayerRefreshListener;
    }


    /**
     * @return boolean mIsPlayerPlaying.
     */
    public boolean isPlayerPlaying() {
        return mIsPlayerPlaying;
    }

    /**
     * Set player is playing.
     * @param isplaying  isplaying.
     */
    public void setIsPlayerPlaying(boolean isplaying) {
        this.mIsPlayerPlaying = isplaying;
    }

    /**
     * @return Audio mCurrentAudio.
     */
    public Audio getCurrentAudio() {
        return mCurrentAudio;
    }

    /**
     * Dispose player.
     */
    public void releseMediaPlayer() {
        Log.d(TAG,"releseMediaPlayer");
        // Frees both resources taken in initializeMediaPlayer. The player is not recreated, so the
        // controller cannot play afterwards.
        mPlayer.release();
        mWifiLock.release();
    }

    /**
     * Get position by audio object.
     * @param audio  audio.
     * @param playList  playList.
     * @return int index.
     */
    public int getPlaylistPosition(Audio audio, List<Audio> playList) {
        // Ids are compared with ==, and the first match wins. No match returns 0, which is
        // indistinguishable from a match at the first position.
        int index = 0;
        for (Audio a : playList) {
            if (a.getId() == audio.getId()) {
                mCurrentTrack = playList.indexOf(a);
                index = playList.indexOf(a);
                break;
            }
        }

        return index;
    }

    /**
     * Concurrent counter of audio plays.
     */
    private class CountAudioPlayRask extends AsyncTask<Void, Integer, Object> {

        // Taken on the main thread when the count is started.
        Audio mAudio = mCurrentAudio;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Void... value) {
            Object object = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                // Runs on a pool thread with the audio taken when the task was created.
                object = endpointConnector.countAudioPlay(BaseActivity.getSessionKey(mContext), String.valueOf(mAudio.getId()));

            } catch (Exception e) {
                Log.d(TAG, "CountAudioPlayRask error: " + e.getMessage());
            }

            // Null on exception. onPostExecute then does nothing.
            return object;
        }

        @Override
        protected void onPostExecute(Object object) {

            if (object != null) {
                if (object instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) object;
                    Log.d(TAG, "CountAudioPlayRask error: " + endpointError.getMessage());
                }
            }
        }
    }
}
