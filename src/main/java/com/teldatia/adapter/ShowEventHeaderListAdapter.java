/*
 * Backs a sectioned header list for an event screen: section 0 holds one event header row, section
 * 1 lists the artist's audios, and section 2 always reports zero rows. Callers set the event with
 * addEvent and refill the audios with clearArtistAudios then addArtistAudios; the list then asks
 * for counts, items and views. Each row view is inflated from the layout for its type and cached
 * with a Holder tag. Audio rows highlight the track the PlayerController reports as current. They
 * also flip favorites in place and send the change through serial AsyncTasks, and open a popup
 * menu for profile, share, report or edit. The Context must be an Activity, because inflation
 * casts it to one.
 */
package com.teldatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.joooonho.SelectableRoundedImageView;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.imageloader.ImageLoaderListener;
import com.teldatia.profile.ShowProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowEventHeaderListAdapter extends SectionAdapter {

    private final static String TAG = "ShowEventHeaderAdapter";

    /**
     * Used for inflation (cast to Activity), colors and strings, starting activities, and reading
     * the session key inside the background tasks.
     */
    Context mContext;
    /**
     * The single item of section 0; until addEvent is called it is null, and the header row is
     * bound with all its text fields blank.
     */
    Event mEvent;

    /**
     * View type ids returned by getRowItemViewType; they must stay within 0 to
     * getRowViewTypeCount() - 1, which is 0 and 1 here.
     */
    public static final int ROW_TYPE_HEADER_VIEW = 0;
    public static final int ROW_TYPE_ARTIST_AUDIOS = 1;

    /**
     * Backing list of section 1; getArtistAudios hands out this same list, so edits made through
     * it show up on the next bind.
     */
    List<Audio> mArtistAudios;

    ImageLoader mImageLoader;
    /**
     * Formats event timestamps as day.month.year with a 24-hour hour:minute, using the device's
     * default locale.
     */
    SimpleDateFormat mSimpleDateFormat;
    /**
     * Optional; while null, no audio row is highlighted as playing.
     */
    PlayerController mPlayerController;

    public ShowEventHeaderListAdapter(Context context) {
        mContext = context;
        mImageLoader = new ImageLoader(mContext);
        mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        mArtistAudios = new ArrayList<>();
    }

    public void setPlayerController(PlayerController playerController) {
        mPlayerController = playerController;
    }

    /**
     * Replaces the current event rather than adding to it, since section 0 only ever shows one.
     */
    public void addEvent(Event events) {
        this.mEvent = events;
    }

    public void clearArtistAudios() {
        this.mArtistAudios.clear();
    }

    /**
     * Appends to the existing rows, so calling it twice with the same list duplicates them unless
     * clearArtistAudios runs first.
     */
    public void addArtistAudios(List<Audio> artistAudios) {
        this.mArtistAudios.addAll(artistAudios);
    }

    public List<Audio> getArtistAudios() {
        return mArtistAudios;
    }

    @Override
    public int numberOfSections() {
        // Section 2 has no rows, but hasSectionHeaderView still returns true for it, so its header
        // is drawn with the null text from getSectionHeaderString.
        return 3;
    }

    @Override
    public int numberOfRows(int section) {
        switch (section) {
            case 0:
                return 1;
            case 1:
                return mArtistAudios.size();
        }
        return 0;
    }

    @Override
    public Object getRowItem(int section, int row) {

        // An out-of-range row makes get throw; the exception is swallowed and null is returned,
        // which getRowView treats as an empty row.
        try {
            switch (section) {
                case 0:
                    return mEvent;
                case 1:
                    return mArtistAudios.get(row);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public int getRowViewTypeCount() {
        return 2;
    }

    @Override
    public int getRowItemViewType(int section, int row) {
        switch (section) {
            case 0:
                return ROW_TYPE_HEADER_VIEW;
            case 1:
                return ROW_TYPE_ARTIST_AUDIOS;
            default:
                // Any section other than 1 uses the header layout, matching getLayoutRes's first
                // case.
                return ROW_TYPE_HEADER_VIEW;
        }
    }

    /**
     * Section 0 gets an empty string because its header is hidden in getSectionHeaderView;
     * sections past 1 get null.
     */
    public String getSectionHeaderString(int section) {
        switch (section) {
            case 0:
                return "";
            case 1:
                return mContext.getResources().getString(R.string.adapter_show_event_header_list_artist_audios);
        }
        return null;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Every header reports type 1, so all header views share one recycling pool even though
        // two header types are declared.
        return 1;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        HeaderHolder headerHolder;

        // A recycled view whose tag is not a HeaderHolder comes from another layout and is
        // replaced instead of reused.
        if (convertView == null || !(convertView.getTag() instanceof HeaderHolder)) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_header, parent, false);

            headerHolder = new HeaderHolder();
            headerHolder.headerName = (TextView) convertView.findViewById(R.id.list_header);

            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) convertView.getTag();
        }

        // The section 0 header is made invisible rather than gone, so it still takes its space
        // above the event row but shows nothing.
        if (section == 0) {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            headerHolder.headerName.setText(getSectionHeaderString(section));
            headerHolder.headerName.setVisibility(View.INVISIBLE);
            headerHolder.headerName.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Colors and visibility are set again in this branch because a recycled view may come
            // from the hidden section 0 header.
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            headerHolder.headerName.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            headerHolder.headerName.setText(getSectionHeaderString(section));
            headerHolder.headerName.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        final Holder holder;
        int type = getRowItemViewType(section, row);

        // One Holder type serves both layouts; fields for views the inflated layout lacks stay
        // null and are only used for the matching type.
        if (convertView == null || !(convertView.getTag() instanceof Holder)) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            convertView = inflater.inflate(getLayoutRes(type), parent, false);
            holder = new Holder();

            holder.mArtistPicture = (SelectableRoundedImageView) convertView.findViewById(R.id.artist_picture);
            holder.mEventName = (TextView) convertView.findViewById(R.id.event_name);
            holder.mEventLocation = (TextView) convertView.findViewById(R.id.event_location);
            holder.mEventDate = (TextView) convertView.findViewById(R.id.event_date);
            holder.mEventParticipants = (TextView) convertView.findViewById(R.id.event_participants);

            holder.mAudioTitle = (TextView) convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView) convertView.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView) convertView.findViewById(R.id.more);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Text is cleared first so a recycled row never shows the previous event's values if the
        // event is null.
        if (type == ROW_TYPE_HEADER_VIEW) {
            holder.mEventName.setText("");
            holder.mEventLocation.setText("");
            holder.mEventDate.setText("");
            holder.mEventParticipants.setText("");

            final Event event = (Event) getRowItem(section, row);

            if (event != null) {
                holder.mEventName.setText(event.getName());
                // The location is prefixed with a flag character, for example "⚑ " followed by the
                // location text.
                holder.mEventLocation.setText("\u2691 " + event.getLocation());
                holder.mEventDate.setText(mSimpleDateFormat.format(event.getEventTimestamp()));
                holder.mEventParticipants.setText(event.getParticipants());
                // The picture and its click handler are only set up when the event has a user with
                // a picture.
                if (event.getUser() != null && event.getUser().getPicture() != null) {
                    // The listener hands the image view and bitmap back unchanged, so the picture
                    // is shown as loaded.
                    mImageLoader.DisplayImage(event.getUser().getPicture().getUrlSmall(), holder.mArtistPicture, new ImageLoaderListener() {
                        @Override
                        public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
                            return imageView;
                        }

                        @Override
                        public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
                            return bitmap;
                        }
                    }, 300);

                    holder.mArtistPicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ShowProfileActivity.class);
                            // Opens the event owner's profile, passing their id under the "userId"
                            // extra.
                            intent.putExtra("userId", event.getUser().getId());
                            mContext.startActivity(intent);
                        }
                    });
                }
            }
        }

        if (type == ROW_TYPE_ARTIST_AUDIOS) {
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");

            final Audio audio = (Audio) getRowItem(section, row);

            if (audio != null) {

                // Only an exact id match with the player's current audio gets the accent color;
                // every other case, including no controller or nothing playing, resets to white
                // because recycled rows keep the old color.
                if(mPlayerController != null) {
                    if(mPlayerController.getCurrentAudio() != null) {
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

                // The subtitle joins name, genre and location with bullets, e.g. "Name • Rock • -"
                // when the location is null; without a genre only the name is shown.
                if(audio.getUser().getArtistGenre() != null)
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " \u2022 " + audio.getUser().getArtistGenre().getName() + " \u2022 " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                else
                    holder.mAudioArtistName.setText(audio.getUser().getName());

                // The star icon is set from the model on every bind, so a recycled row cannot keep
                // another audio's state.
                if (audio.isFavorite()) {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                } else {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                // A new listener is attached on each bind so it captures this row's audio and
                // holder. The icon and the model flip before the request is sent, and the task's
                // result does not change the model afterwards.
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (audio.isFavorite()) {
                            holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // Uses the serial executor so that several quick toggles reach the
                            // server one after another, in tap order.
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

                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored to the row's "more" icon and rebuilt on every tap,
                        // so the owner check below always reads the current audio.
                        PopupMenu popup = new PopupMenu(mContext, holder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                        // Only the audio's owner is shown the settings entry that leads to the
                        // edit screen.
                        if (audio.isOwner()) {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                int id = item.getItemId();

                                // Each id check is independent; since the menu ids differ, exactly
                                // one branch can run per click.
                                if (id == R.id.show_artist) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", audio.getUser().getId());

                                    mContext.startActivity(intent);
                                }

                                if (id == R.id.share_song) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    // The share text is the audio's share URL, and the subject
                                    // reads like "Name - Title".
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }

                                if (id == R.id.report_song) {
                                    // Reporting only sends an analytics event from this adapter.
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }

                                if (id == R.id.song_settings) {
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(intent);
                                }

                                // Returning true marks every menu click as handled, including ids
                                // none of the branches above match.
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
     * Maps a row type to its layout; the fallback 0 is never reached, because getRowItemViewType
     * only returns these two types.
     */
    private int getLayoutRes(int type) {
        switch (type) {
            case ROW_TYPE_HEADER_VIEW:
                return R.layout.listview_show_event_header_row;
            case ROW_TYPE_ARTIST_AUDIOS:
                return R.layout.listview_show_event_audios_row;
        }
        return 0;
    }

    /**
     * Sends an add-favorite request off the main thread for the audio id passed to execute. Any
     * exception becomes a null result, and an EndpointError result is only logged.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... value) {
            // The id is passed as a string because the click handler calls String.valueOf on it.
            String audioId = value[0];

            Object response;

            try {
                // The session key is read on every call, so the request always uses the key stored
                // at that moment.
                String sessionId = BaseActivity.getSessionKey(mContext);
                response = new EndpointConnector().addAudioToFavorite(sessionId, audioId);
            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (object != null) {

                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                }

                if (object instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) object;
                    Log.d(TAG, "AddFavoriteTask error: " + endpointError.getMessage());
                }

            }
        }
    }

    /**
     * Same flow as AddFavoriteTask, but it calls the remove-favorite endpoint; failures are logged
     * and the local favorite flag stays as the click set it.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(String... value) {
            String audioId = value[0];

            Object response;

            try {
                String sessionId = BaseActivity.getSessionKey(mContext);
                response = new EndpointConnector().removeAudioFromFavorite(sessionId, audioId);
            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (object != null) {

                if (object instanceof Audio) {
                    Audio audio = (Audio) object;
                }

                if (object instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) object;
                    Log.d(TAG, "AddFavoriteTask error: " + endpointError.getMessage());
                }

            }
        }
    }

    /**
     * Caches the child views of either row layout so getRowView avoids repeated findViewById calls
     * on recycled rows.
     */
    static class Holder {
        SelectableRoundedImageView mArtistPicture;
        TextView mEventName;
        TextView mEventLocation;
        TextView mEventDate;
        TextView mEventParticipants;

        TextView mAudioTitle;
        TextView mAudioArtistName;

        ImageView mFavorite;
        ImageView mMore;
    }

    /**
     * Caches the title view of a section header so recycled header views skip the lookup.
     */
    static class HeaderHolder {
        TextView headerName;
    }

}
