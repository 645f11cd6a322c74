/*
 * Binds Audio items to list rows, reusing recycled rows through a Holder stored as the row's tag.
 * Each row shows the title, an artist line, a star toggle and a popup menu. The title is drawn in
 * the accent colour when it matches the PlayerController's current audio. Tapping the star flips
 * the item's favourite flag and icon at once, then sends the add or remove request on a background
 * AsyncTask and records an analytics event. Call setPlayerController before rows are drawn for the
 * highlight to appear; without it every title is white.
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

public class AudioFavoriteAdapter extends ArrayAdapter<Audio> {

    /**
     * The only value getItemViewType returns, and the one getLayoutRes maps to a layout.
     */
    public static final int ROW_TYPE_FAVORITE = 0;

    private static final String TAG = "AudioFavoriteAdapter";

    /**
     * Cast to Activity in getView to reach its LayoutInflater, so it must be an Activity. It is
     * also used to build popups, start activities and read the session key.
     */
    Context mContext;

    /**
     * A copy of the constructor's list; getAudios and addAudios work on this copy, while getCount
     * and getItem read the list held by ArrayAdapter.
     */
    List<Audio> mAudios;

    /**
     * May be null, in which case getView draws every title in white.
     */
    PlayerController mPlayerController;

    /**
     * The ArrayAdapter base keeps the given list for getCount and getItem. The resource id is 0
     * because getView inflates its own layout.
     */
    public AudioFavoriteAdapter(Context context, ArrayList<Audio> list) {

        super(context, 0, list);

        mContext = context;

        mAudios = new ArrayList<>();

        mAudios.addAll(list);

    }

    public void setPlayerController(PlayerController playerController) {

        mPlayerController = playerController;

    }

    public List<Audio> getAudios() {
        return mAudios;
    }

    /**
     * Replaces the contents of mAudios only; the base list and notifyDataSetChanged are not
     * touched here.
     */
    public void addAudios(ArrayList<Audio> audios) {

        mAudios.clear();

        mAudios.addAll(audios);

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Audio getItem(int position) {
        return super.getItem(position);
    }

    /**
     * The list view keeps its recycled rows by type; every position here reports type 0.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        return ROW_TYPE_FAVORITE;

    }

    /**
     * convertView may be a row last bound to another audio, so every view below is set on each
     * call, not only after inflating, or the row would keep old text, colours or listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        final Audio audio = getItem(position);

        final Holder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached once in a Holder.
        if (convertView == null) {

            LayoutInflater vi = ((Activity) mContext).getLayoutInflater();

            convertView = vi.inflate(getLayoutRes(type), parent, false);

            holder = new Holder();

            holder.mAudioTitle = (TextView) convertView.findViewById(R.id.audio_title);

            holder.mAudioArtistName = (TextView) convertView.findViewById(R.id.audio_artist_name);

            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);

            holder.mMore = (ImageView) convertView.findViewById(R.id.more);

            convertView.setTag(holder);


        } else {

            holder = (Holder) convertView.getTag();

        }

        // A null item leaves the row as inflated or recycled, with its old contents.
        if ((audio != null) && (type == ROW_TYPE_FAVORITE)) {

            // The title gets the accent colour only when the player's current audio has this
            // audio's id. Example: current id 42 colours the row with id 42, while the row with id
            // 7 stays white. A missing controller or no current audio also gives white.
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

            // Cleared first so a recycled row shows no earlier artist when this audio has no user.
            // With a genre the line reads "name • genre • location", and "-" stands in for a null
            // location.
            holder.mAudioArtistName.setText("");

            if (audio.getUser() != null) {

                if (audio.getUser().getArtistGenre() != null) {

                    holder.mAudioArtistName.setText(audio.getUser().getName() + " \u2022 " + audio.getUser().getArtistGenre().getName() + " \u2022 " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));

                } else {

                    holder.mAudioArtistName.setText(audio.getUser().getName());

                }

            }


            // The icon follows the stored favourite flag, so a recycled row is redrawn for this
            // audio.
            if (audio.isFavorite()) {

                holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);

            } else {

                holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);

            }


            // The listener is set again on each bind so it captures this row's audio and holder.
            // Icon and flag change before the request is queued. The UI does not wait for the
            // network, and a failed request does not revert it.
            holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (audio.isFavorite()) {

                        holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);

                        audio.setFavorite(false);

                        // The serial executor runs the requests one at a time in tap order, so
                        // quick repeated taps leave the server with the last tap's state.
                        new RemoveFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));

                        BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "remove", "Audio");

                    } else {

                        holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);

                        audio.setFavorite(true);

                        new AddFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));

                        BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "add", "Audio");

                    }

                }
            });

            // Builds a fresh popup on each tap, so its menu reflects the audio's state at that
            // moment.
            holder.mMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(mContext, holder.mMore);

                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                    // The settings entry is shown only to the audio's owner.
                    if (audio.isOwner()) {

                        popup.getMenu().findItem(R.id.song_settings).setVisible(true);

                    } else {

                        popup.getMenu().findItem(R.id.song_settings).setVisible(false);

                    }

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();

                            // Does nothing when the audio has no user, because there is no id to
                            // pass.
                            if (id == R.id.show_artist && audio.getUser() != null) {

                                Intent profileIntent = new Intent(mContext, ShowProfileActivity.class);

                                profileIntent.putExtra("userId", audio.getUser().getId());

                                mContext.startActivity(profileIntent);

                            }

                            if (id == R.id.share_song) {

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                                sharingIntent.setType("text/plain");

                                // The subject is "name - title" when a user is present, otherwise
                                // just the title.
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, (audio.getUser() != null ? audio.getUser().getName() + " - " : "") + audio.getTitle());

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, audio.getShareUrl());

                                mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));

                            }

                            // Reporting only records an analytics event.
                            if (id == R.id.report_song) {

                                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");

                            }

                            if (id == R.id.song_settings) {

                                Intent audioPlayerIntent = new Intent(mContext, EditAudioActivity.class);

                                audioPlayerIntent.putExtra("audioId", audio.getId());

                                mContext.startActivity(audioPlayerIntent);

                            }

                            // Returns true for every item, so the click always counts as handled.
                            return true;
                        }
                    });

                    popup.show();//showing popup menu

                }
            });

        }

        return convertView;
    }

    /**
     * Returns 0 for any type other than ROW_TYPE_FAVORITE.
     */
    private int getLayoutRes(int type) {

        int res = 0;

        if (type == ROW_TYPE_FAVORITE) {

            res = R.layout.listview_favorite_audios_row;

        }

        return res;

    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    static class Holder {

        TextView mAudioTitle;

        TextView mAudioArtistName;

        ImageView mFavorite;

        ImageView mMore;

    }


    /**
     * Calls addAudioToFavorite off the UI thread with the session key and the id as a string. Any
     * exception is caught and logged, which leaves the result null.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {

        }

        protected Object doInBackground(String... value) {

            // The single argument is the audio id passed to executeOnExecutor.
            String audioId = value[0];

            Object endpointResult = null;

            try {

                EndpointConnector endpointConnector = new EndpointConnector();

                endpointResult = endpointConnector.addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);

            } catch (Exception e) {

                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());

            }

            return endpointResult;

        }

        @Override
        protected void onPostExecute(Object endpointResult) {
            // Null comes from a caught exception. Only an EndpointError is logged, and the local
            // favourite flag stays as the tap set it.
            if (endpointResult != null) {

                if (endpointResult instanceof EndpointError) {

                    EndpointError endpointError = (EndpointError) endpointResult;

                    Log.d(TAG, "AddFavoriteTask error: " + endpointError.getMessage());

                }
            }
        }
    }

    /**
     * Runs removeAudioFromFavorite like AddFavoriteTask, catching and logging exceptions and
     * returning null on failure.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {

        }

        protected Object doInBackground(String... value) {

            String audioId = value[0];

            Object endpointResult = null;

            try {

                EndpointConnector endpointConnector = new EndpointConnector();

                endpointResult = endpointConnector.removeAudioFromFavorite(BaseActivity.getSessionKey(mContext), audioId);

            } catch (Exception e) {

                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());

            }

            return endpointResult;

        }

        @Override
        protected void onPostExecute(Object endpointResult) {
            // An EndpointError is only logged, and the star and flag keep the state set by the
            // tap.
            if (endpointResult != null) {

                if (endpointResult instanceof EndpointError) {

                    EndpointError endpointError = (EndpointError) endpointResult;

                    Log.d(TAG, "AddFavoriteTask error: " + endpointError.getMessage());

                }
            }
        }
    }

}
