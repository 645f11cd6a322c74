/*
 * Shows a player playlist in a ListView through ArrayAdapter, drawing each Audio with its title,
 * artist line, favorite star and overflow menu. getCount and getItem read the ArrayAdapter's own
 * list, which is the playlist given to the constructor. mAudios is a separate list holding the
 * same Audio objects, and only getAudios and addAudios use it. Each bind colours the title of the
 * audio the PlayerController is playing and rebinds the favorite and menu listeners. Favorite taps
 * flip the local flag and then send the change through AsyncTasks on the serial executor. The
 * Context must be an Activity, because inflation casts it to one.
 */
package com.teldatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class PlayerPlaylistAdapter extends ArrayAdapter<Audio> {

    /**
     * The only type getItemViewType returns; getLayoutRes maps it to the playlist row layout.
     */
    public static final int ROW_TYPE_FAVORITE = 0;

    Context mContext;
    List<Audio> mAudios;

    /**
     * Optional; while it is null every title is drawn white.
     */
    PlayerController mPlayerController;


    /**
     * The playlist goes to the ArrayAdapter base and backs the rows. mAudios is a new ArrayList
     * filled with the same Audio references, so later changes to one list do not add or remove
     * items in the other.
     */
    public PlayerPlaylistAdapter(Context context, ArrayList<Audio> playlist) {
        super(context, 0, playlist);
        mContext = context;

        mAudios = new ArrayList<>();
        mAudios.addAll(playlist);
    }

    public void setPlayerController(PlayerController playerController) {
        this.mPlayerController = playerController;
    }

    /**
     * Returns the live mAudios list, not the list the rows are drawn from.
     */
    public List<Audio> getAudios() {
        return mAudios;
    }

    /**
     * Clears and refills only mAudios; getCount and getItem still read the base adapter's list,
     * which this method leaves untouched.
     */
    public void addAudios(ArrayList<Audio> audios) {
        mAudios.clear();
        mAudios.addAll(audios);
    }

    /**
     * Delegates to ArrayAdapter, so the row count is the size of the constructor's playlist.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Audio getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns 0 for every position, so only one of the two declared types is
        // used.
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        Holder holder = null;
        final Audio audio = getItem(position);
        // A view is inflated only when convertView is null. Otherwise its tag is taken as a
        // Holder; that holds because the views this adapter hands back always carry one.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(getLayoutRes(type), parent, false);
            holder = new Holder();

            holder.mAudioTitle = (TextView) convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView) convertView.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView) convertView.findViewById(R.id.more);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A null item leaves a recycled view showing whatever its previous row set.
        if (audio != null) {
            if (type == ROW_TYPE_FAVORITE) {

                // The accent colour is used only when a controller exists, has a current audio and
                // that audio's id matches this row's; every other path sets white, which clears
                // any colour left by a previous binding.
                if (mPlayerController != null) {
                    if (mPlayerController.getCurrentAudio() != null) {
                        if (mPlayerController.getCurrentAudio().getId() == audio.getId()) {
                            holder.mAudioTitle.setText(audio.getTitle());
                            holder.mAudioTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                        } else {
                            holder.mAudioTitle.setText(audio.getTitle());
                            holder.mAudioTitle.setTextColor(Color.WHITE);
                        }
                    } else {
                        holder.mAudioTitle.setText(audio.getTitle());
                        holder.mAudioTitle.setTextColor(Color.WHITE);
                    }
                } else {
                    holder.mAudioTitle.setText(audio.getTitle());
                    holder.mAudioTitle.setTextColor(Color.WHITE);
                }


                // With a genre the line reads "Name • Genre • Location", with "-" for a missing
                // location; without a genre only the artist name is shown.
                if (audio.getUser().getArtistGenre() != null) {
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " • " + audio.getUser().getArtistGenre().getName() + " • " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                } else {
                    holder.mAudioArtistName.setText(audio.getUser().getName());
                }

                // Reset on each bind so that a recycled view does not keep another audio's star.
                if (audio.isFavorite()) {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                } else {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                // Listeners are rebound every time so they capture this position's audio rather
                // than the one the view showed before.
                final Holder finalHolder = holder;
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle is local first: the icon and flag change at once, and the
                        // server call follows without rolling anything back on failure.
                        if (audio.isFavorite()) {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // Runs on the serial executor so quick toggles reach the server in
                            // tap order.
                            new RemoveFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));

                            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "remove", "Audio");

                        } else {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                            audio.setFavorite(true);
                            new AddFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));

                            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "add", "Audio");
                        }
                    }
                });

                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The menu is rebuilt on each tap, and the owner-only settings entry is
                        // shown only when audio.isOwner() is true.
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
                        if (audio.isOwner()) {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                int id = item.getItemId();
                                if (id == R.id.show_artist) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    // The profile screen receives the artist id under "userId",
                                    // and the edit screen below receives the audio id under
                                    // "audioId".
                                    intent.putExtra("userId", audio.getUser().getId());
                                    mContext.startActivity(intent);
                                }
                                if (id == R.id.share_song) {
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }
                                if (id == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }
                                if (id == R.id.song_settings) {
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(intent);
                                }
                                // Every item click is reported as handled.
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Posts a favorite addition for the audio id passed as the first parameter. An exception is
     * logged and gives a null result, which onPostExecute ignores.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... value) {
            String audioId = value[0];
            Object returnable = null;
            try {
                EndpointConnector connector = new EndpointConnector();
                returnable = connector.addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
            }
            return returnable;
        }

        /**
         * Runs on the main thread; an Audio result is unused and an EndpointError is only logged.
         */
        @Override
        protected void onPostExecute(Object object) {
            if (object != null) {
                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                }

                if (object instanceof EndpointError) {
                    EndpointError error = (EndpointError) object;
                    Log.d(TAG, "AddFavoriteTask error: " + error.getMessage());
                }
            }
        }
    }


    /**
     * Mirror of AddFavoriteTask calling removeAudioFromFavorite, with the same null-on-exception
     * result and log-only result handling.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... value) {
            String audioId = value[0];
            Object returnable = null;
            try {
                EndpointConnector connector = new EndpointConnector();
                returnable = connector.removeAudioFromFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
            }
            return returnable;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (object != null) {
                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                }

                if (object instanceof EndpointError) {
                    EndpointError error = (EndpointError) object;
                    Log.d(TAG, "AddFavoriteTask error: " + error.getMessage());
                }
            }
        }
    }


    /**
     * Caches the four row views looked up at inflation so rebinding does not search the layout
     * again.
     */
    static class Holder {
        TextView mAudioTitle;
        TextView mAudioArtistName;
        ImageView mFavorite;
        ImageView mMore;
    }

    @Override
    public int getItemViewType(int position) {
        return ROW_TYPE_FAVORITE;
    }

    /**
     * Any type other than ROW_TYPE_FAVORITE maps to 0, which is not a valid layout id.
     */
    private int getLayoutRes(int type) {
        return type == ROW_TYPE_FAVORITE ? R.layout.listview_player_playlist_row : 0;
    }

    private static final String TAG = "AudioFavoriteAdapter";
}
