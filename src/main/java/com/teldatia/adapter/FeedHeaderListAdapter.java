/*
 * Feeds a two-section list. Section 0 has a single row that wraps a horizontal RecyclerView of the
 * hottest artists, and section 1 has one row per newest audio. Callers fill the two lists through
 * the clear and add methods. The SectionAdapter base then asks the count and view-type methods
 * before calling getRowView and getSectionHeaderView to build each view. Audio rows highlight the
 * track the PlayerController is playing, toggle favorites locally before sending the change to the
 * server through AsyncTasks, and open a popup menu for profile, share, report and edit actions.
 * The Context must be an Activity, because inflation casts it to one.
 */
package com.teldatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.User;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedHeaderListAdapter extends SectionAdapter {


    /**
     * View-type ids returned by getRowItemViewType and mapped to layouts by getLayoutRes; they
     * must stay within 0 to getRowViewTypeCount() minus one.
     */
    public static final int ROW_TYPE_HOTTEST_ARTIST = 0;
    public static final int ROW_TYPE_NEWEST_AUDIOS = 1;
    /**
     * Optional; while it is null every audio title is drawn white and none is highlighted.
     */
    PlayerController mPlayerController;
    Context mContext;
    ImageLoader mImageLoader;

    /**
     * Both lists are created empty in the constructor and then changed in place, so the references
     * never change.
     */
    List<User> mHottestArtists;
    List<Audio> mNewestAudios;


    public FeedHeaderListAdapter(Context context) {
        this.mContext = context;
        mImageLoader = new ImageLoader(mContext);
        mHottestArtists = new ArrayList<>();
        mNewestAudios = new ArrayList<>();
    }

    public void setPlayerController(PlayerController PlayerController) {
        this.mPlayerController = PlayerController;
    }

    public void clearHottestArtists() {
        mHottestArtists.clear();
    }

    /**
     * Appends without removing duplicates, so adding the same list twice without clearing shows
     * each artist twice.
     */
    public void addHottestArtists(List<User> hottestArtists) {
        mHottestArtists.addAll(hottestArtists);
    }

    public void clearNewestAudios() {
        mNewestAudios.clear();
    }

    public void addNewestAudios(List<Audio> newestAudios) {
        mNewestAudios.addAll(newestAudios);
    }

    /**
     * Returns the live backing list rather than a copy, so changes made through it appear the next
     * time rows are built.
     */
    public List<Audio> getNewestAudios() {
        return mNewestAudios;
    }


    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public int numberOfRows(int section) {
        // Section 0 always reports one row, even when mHottestArtists is empty, so the artist
        // strip is still built with an empty inner adapter. Section 1 follows the list size: five
        // audios give five rows.
        switch (section) {
            case 0: return 1;
            case 1: return mNewestAudios.size();
            default: return 0;
        }
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Section 0 returns the whole artist list as its single item. A bad row in section 1
        // throws IndexOutOfBoundsException, which is swallowed so that null comes back; getRowView
        // checks for that null.
        try {
            switch (section) {
                case 0: return mHottestArtists;
                case 1: return mNewestAudios.get(row);
            }

        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns null for any section other than 0 and 1.
     */
    public String getSectionHeaderString(int section) {
        String header = null;

        switch (section) {
            case 0:
                header = mContext.getResources().getString(R.string.adapter_feed_header_list_hottest_artist_title);
                break;
            case 1:
                header = mContext.getResources().getString(R.string.adapter_feed_header_list_newest_audios_title);
                break;
        }
        return header;
    }

    @Override
    public int getRowViewTypeCount() {
        return 2;
    }

    @Override
    public int getRowItemViewType(int section, int row) {

        // Sections outside 0 and 1 fall back to type 0, the hottest-artist layout.
        switch (section) {
            case 0: return ROW_TYPE_HOTTEST_ARTIST;
            case 1: return ROW_TYPE_NEWEST_AUDIOS;
        }
        return 0;
    }
    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Every header reports the same type, so any recycled header view can be rebound to any
        // section.
        return 1;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }


    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent) {
        HeaderHolder holder;
        // A view whose tag is not a HeaderHolder cannot be rebound, so it is replaced by a freshly
        // inflated header layout.
        if ((view == null) || !(view.getTag() instanceof HeaderHolder)) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate (R.layout.listview_header, parent, false );
            holder = new HeaderHolder();
            holder.headerName = (TextView) view.findViewById(R.id.list_header);
            view.setTag(holder);
        } else {
            holder = (HeaderHolder) view.getTag();
        }
        holder.headerName.setText(getSectionHeaderString(section));
        return view;
    }

    @Override
    public View getRowView(int section, int row, View view, ViewGroup parent) {
        // The type picks both the layout to inflate and which of the two fill branches below runs.
        int type = getRowItemViewType(section, row);

        Holder holder;
        // Only a view whose tag is a Holder is reused. Otherwise a new view is inflated and all
        // ids from both row layouts are looked up, so the ids missing from this layout stay null
        // and each branch uses only its own fields. The layout manager and inner adapter are made
        // once per inflated view and kept for its later reuse.
        if ((view == null) || !(view.getTag() instanceof Holder)) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(getLayoutRes(type), parent, false);
            holder = new Holder();

            holder.mAudioTitle = (TextView) view.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView) view.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView) view.findViewById(R.id.favorite);
            holder.mMore = (ImageView) view.findViewById(R.id.more);
            holder.recyclerHottestArtistListView = (RecyclerView) view.findViewById(R.id.cheers_user_list);
            holder.layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerViewHottestArtistAdapter = new RecyclerViewHottestArtistAdapter(mContext);

            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }

        if (type == ROW_TYPE_NEWEST_AUDIOS) {
            // Cleared first so that a recycled view shows no text from its previous row when the
            // item comes back null.
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");
            final Audio audio = (Audio)getRowItem(section, row);

            if (audio != null) {

                // The accent colour is used only when a controller exists, has a current audio and
                // that audio's id equals this row's id; every other path sets white. Each path
                // sets the colour explicitly because a recycled view keeps the last colour it was
                // given.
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

                // With a genre the line reads, for example, "Name • Rock • Madrid", and "-"
                // replaces a null location; without a genre it shows only the name.
                if (audio.getUser().getArtistGenre() != null) {
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " • " + audio.getUser().getArtistGenre().getName() + " • " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                } else {
                    holder.mAudioArtistName.setText(audio.getUser().getName());
                }

                // Reset on every bind because a recycled view would otherwise keep the previous
                // audio's star.
                if (audio.isFavorite()) {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                } else {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                // Listeners are replaced on each bind and capture this row's audio, so a recycled
                // view acts only on the audio it now shows.
                final Holder finalHolder = holder;
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag and icon flip before the request is sent, so the star changes
                        // without waiting for the network; a failed request is only logged and the
                        // local state stays toggled.
                        if (audio.isFavorite()) {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // SERIAL_EXECUTOR runs favorite requests one at a time in tap order,
                            // so the last tap decides the server's state.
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
                        // The menu is built fresh on each tap. The owner-only settings entry is
                        // shown when audio.isOwner() is true and hidden otherwise, so a reused
                        // menu never keeps a stale visibility.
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
                                    // The profile screen receives the artist's id under the
                                    // "userId" extra.
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", audio.getUser().getId());
                                    mContext.startActivity(intent);
                                }
                                if (id == R.id.share_song) {
                                    // Plain-text share: the subject is "artist - title" and the
                                    // body is the audio's share URL, offered through the system
                                    // chooser.
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }
                                // Reporting only records an analytics event here.
                                if (id == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }
                                if (id == R.id.song_settings) {
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(intent);
                                }

                                // Returning true marks every menu click as handled, including ids
                                // matched by none of the checks above.
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }

        if (type == ROW_TYPE_HOTTEST_ARTIST) {
            // The manager and adapter are attached on each bind. The artists are copied into a new
            // list so the inner adapter never holds mHottestArtists itself. Clearing before adding
            // keeps a rebind from doubling the entries.
            holder.recyclerHottestArtistListView.setLayoutManager(holder.layoutManager);
            holder.recyclerHottestArtistListView.setAdapter(holder.recyclerViewHottestArtistAdapter);
            List<User> hottestArtistList = new ArrayList<>();
            hottestArtistList.addAll((List<User>)getRowItem(section, row));
            holder.recyclerViewHottestArtistAdapter.clearDataset();
            if (hottestArtistList != null) {
                holder.recyclerViewHottestArtistAdapter.addDataset(hottestArtistList);
                holder.recyclerViewHottestArtistAdapter.notifyDataSetChanged();
            }
        }
        return view;
    }

    /**
     * One holder type serves both row layouts; fields whose ids are not in the inflated layout
     * stay null.
     */
    static class Holder {
        TextView mAudioTitle;
        TextView mAudioArtistName;
        ImageView mFavorite;
        ImageView mMore;
        RecyclerView recyclerHottestArtistListView;
        RecyclerView.LayoutManager layoutManager;
        RecyclerViewHottestArtistAdapter recyclerViewHottestArtistAdapter;
    }

    static class HeaderHolder {
        TextView headerName;
    }

    /**
     * Sends one favorite addition per execution, taking the audio id as the first parameter and
     * the session key from BaseActivity.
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
                // Any exception is caught and logged, leaving the result null, so onPostExecute
                // then does nothing.
                returnable = connector.addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);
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
     * Mirror of AddFavoriteTask for removing a favorite; it has the same null-on-exception result
     * and the same log-only handling of the result.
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
                // The session key is read on the background thread each time the task runs.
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
     * Maps a row type to its layout; any unknown type gives 0, which is not a valid layout id.
     */
    private int getLayoutRes(int type) {
        switch (type) {
            case ROW_TYPE_HOTTEST_ARTIST:
                return R.layout.recycler_view_hottest_artist_list;
            case ROW_TYPE_NEWEST_AUDIOS:
                return R.layout.listview_newest_audios_row;
            default:
                return 0;
        }
    }

    private static final String TAG = "CityHeaderListAdapter";
}
