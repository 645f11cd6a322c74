/*
 * Backs a sectioned search result list with four fixed sections in this order: cities (Location),
 * artists (User), audios (Audio) and events (Event), each filled by its own clear and add methods.
 * The section index is the key shared by numberOfRows, getRowItem, getSectionHeaderString and
 * getRowItemViewType, so all four must keep the same order. getRowView reuses or inflates a row
 * through a single Holder class covering every row type, then binds only the fields of that type.
 * Audio rows toggle favorites through AddFavoriteTask or RemoveFavoriteTask, and audio and event
 * rows open popup menus that start other activities. The Context must be an Activity, because
 * header and row inflation cast it to one.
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
import com.teldatia.endpoint.objects.Location;
import com.teldatia.endpoint.objects.User;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.imageloader.ImageLoaderListener;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SearchHeaderListAdapter extends SectionAdapter {

    private static final String TAG = "SearchHeaderListAdapter";

    Context mContext;
    /**
     * One Calendar is reused by every event row to split a timestamp into day and month, and each
     * bound row overwrites it.
     */
    Calendar mCalendar;
    ImageLoader mImageLoader;
    /**
     * Optional. When it is null, or when nothing is playing, every audio title is drawn white.
     */
    PlayerController mPlayerController;

    List<Location> mLocations;
    List<User> mArtists;
    List<Audio> mAudios;
    List<Event> mEvents;

    public static final int ROW_TYPE_CITY = 0;
    public static final int ROW_TYPE_ARTIST = 1;
    public static final int ROW_TYPE_AUDIOS = 2;
    public static final int ROW_TYPE_EVENTS = 3;

    public SearchHeaderListAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mCalendar = Calendar.getInstance(Locale.getDefault());
        mImageLoader = new ImageLoader(mContext);

        mLocations = new ArrayList<>();
        mArtists = new ArrayList<>();
        mAudios = new ArrayList<>();
        mEvents = new ArrayList<>();
    }

    public void setPlayerController(PlayerController playerController) {
        this.mPlayerController = playerController;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    /**
     * Swaps in the given list rather than appending to the current one. The adapter then holds the
     * caller's own list, and clearEvents empties that same list.
     */
    public void addEvents(List<Event> events) {
        this.mEvents = events;
    }

    public void clearEvents() {
        mEvents.clear();
    }

    public void clearLocations() {
        mLocations.clear();
    }

    public void addLocations(List<Location> locations) {
        // Appends, so calling it again without clearLocations keeps the earlier results in the
        // section.
        mLocations.addAll(locations);
    }

    public void clearArtists() {
        mArtists.clear();
    }

    public void addArtists(List<User> artists) {
        mArtists.addAll(artists);
    }

    public void clearAudios() {
        mAudios.clear();
    }

    public void addAudios(List<Audio> audios) {
        mAudios.addAll(audios);
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by the caller show up in
     * the audio section.
     */
    public List<Audio> getAudios() {
        return mAudios;
    }

    /**
     * Fixed at four even when lists are empty; an empty section simply has zero rows.
     */
    @Override
    public int numberOfSections() {
        return 4;
    }

    @Override
    public int numberOfRows(int section) {

        // Stays 0 for a section outside 0 to 3.
        int number = 0;

        switch (section) {
            case 0:
                number = mLocations.size();
                break;
            case 1:
                number = mArtists.size();
                break;
            case 2:
                number = mAudios.size();
                break;
            case 3:
                number = mEvents.size();
                break;
        }
        return number;
    }

    @Override
    public Object getRowItem(int section, int row) {

        // An out-of-range row, such as a stale index after a list was cleared, is caught and
        // yields null. getRowView treats null as an empty row.
        try {
            switch (section) {
                case 0:
                    return mLocations.get(row);
                case 1:
                    return mArtists.get(row);
                case 2:
                    return mAudios.get(row);
                case 3:
                    return mEvents.get(row);
            }
        } catch (Exception e) {

        }
        return null;
    }

    public String getSectionHeaderString(int section) {

        String header = null;

        switch (section) {
            case 0:
                header = mContext.getResources().getString(R.string.adapter_search_header_list_city);
                break;
            case 1:
                header = mContext.getResources().getString(R.string.adapter_search_header_list_artist);
                break;
            case 2:
                header = mContext.getResources().getString(R.string.adapter_search_header_list_audios);
                break;
            case 3:
                header = mContext.getResources().getString(R.string.adapter_search_header_list_events);
        }
        return header;
    }

    @Override
    public int getRowViewTypeCount() {
        return 4;

    }

    @Override
    public int getRowItemViewType(int section, int offset) {

        // Section 0 and any unknown section fall back to ROW_TYPE_CITY, while sections 1, 2 and 3
        // map to the artist, audio and event types, so the type value equals the section number.
        int type = ROW_TYPE_CITY;

        if (section == 1) {
            type = ROW_TYPE_ARTIST;
        }
        if (section == 2) {
            type = ROW_TYPE_AUDIOS;
        }
        if (section == 3) {
            type = ROW_TYPE_EVENTS;
        }

        return type;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Every header uses the same type, matching the single listview_header layout.
        return 1;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        // A recycled header is reused only if its tag is a HeaderHolder. Otherwise a new header is
        // inflated, which needs mContext to be an Activity.
        if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
            holder = (HeaderHolder) convertView.getTag();
        } else {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_header, parent, false);
            holder = new HeaderHolder();
            holder.headerName = (TextView) convertView.findViewById(R.id.list_header);
            convertView.setTag(holder);
        }
        holder.headerName.setText(getSectionHeaderString(section));
        return convertView;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        // The type depends only on the section, so the row index does not affect which layout is
        // used.
        final int type = getRowItemViewType(section, row);

        final Holder holder;

        // A recycled view is reused without checking which row type it was inflated for, so this
        // relies on the list handing back a view of the same type. Fields whose ids are absent
        // from the inflated layout stay null.
        if (convertView != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
        } else {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(getLayoutRes(type), parent, false);

            holder = new Holder();

            //Audios
            holder.mAudioTitle = (TextView) convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView) convertView.findViewById(R.id.audio_artist_name);

            //Artists
            holder.mArtistPicture = (SelectableRoundedImageView) convertView.findViewById(R.id.artist_picture);
            holder.mArtistName = (TextView) convertView.findViewById(R.id.artist_name);
            holder.mArtistLocation = (TextView) convertView.findViewById(R.id.artist_location);

            //Audio favorite and menu
            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView) convertView.findViewById(R.id.more);

            //Cities
            holder.mCityName = (TextView) convertView.findViewById(R.id.city_name);

            //Events
            holder.mEventDay = (TextView) convertView.findViewById(R.id.event_day);
            holder.mEventMonth = (TextView) convertView.findViewById(R.id.event_month);
            holder.mEventTitle = (TextView) convertView.findViewById(R.id.event_title);
            holder.mEventCreator = (TextView) convertView.findViewById(R.id.event_creator);
            holder.mEventMore = (ImageView) convertView.findViewById(R.id.event_more);

            convertView.setTag(holder);
        }

        if (type == ROW_TYPE_CITY) {

            // Cleared first, so a recycled row never keeps the previous city when the item is
            // null.
            holder.mCityName.setText("");

            Location location = (Location) getRowItem(section, row);
            if (location != null) {
                holder.mCityName.setText(location.getName());
            }
        }

        if (type == ROW_TYPE_AUDIOS) {
            // Both lines are blanked so a recycled row shows nothing stale if the audio is null.
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");

            final Audio audio = (Audio) getRowItem(section, row);

            if (audio != null) {

                // The title is drawn in the accent color only when this audio's id equals the id
                // of the audio the player is on. Every other branch draws it white, which also
                // resets a recycled row that was highlighted before.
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

                // With a genre the line reads name • genre • location; for a user with genre Jazz
                // and no location it gives name • Jazz • -. Without a genre only the name is
                // shown.
                if (audio.getUser().getArtistGenre() != null) {
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " • " + audio.getUser().getArtistGenre().getName() + " • " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                } else {
                    holder.mAudioArtistName.setText(audio.getUser().getName());
                }

                // The star reflects the audio object's own favorite flag, which the click handler
                // below flips.
                if (audio.isFavorite()) {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                } else {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                //Favorite/Unfavorite
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon and the flag on the shared Audio object change at once, before
                        // the request is sent. The tasks' onPostExecute only logs, so the star
                        // keeps its tapped state whatever the server returns.
                        if (audio.isFavorite()) {
                            holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // SERIAL_EXECUTOR runs tasks one at a time, so fast repeated taps
                            // send add and remove requests in tap order.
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

                //Popup Menu for Audio
                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The menu is anchored to this row's more icon, and only the audio's owner
                        // sees the song settings entry.
                        PopupMenu popup = new PopupMenu(mContext, holder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                        if (audio.isOwner()) {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                int id = item.getItemId();

                                // Each matched id starts its own action; report_song only records
                                // an analytics event.
                                if (id == R.id.show_artist) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", audio.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                if (id == R.id.share_song) {
                                    // Shares plain text through a chooser, with "artist name -
                                    // title" as subject and the audio's share URL as body.
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }

                                if (id == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }

                                if (id == R.id.song_settings) {
                                    // EditAudioActivity receives the audio id under the "audioId"
                                    // key.
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(intent);
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }

        if (type == ROW_TYPE_ARTIST) {

            // The fields are blanked and the picture set transparent, so a recycled row shows
            // nothing of the previous artist while the new picture loads or when the item is null.
            holder.mArtistName.setText("");
            holder.mArtistLocation.setText("");
            holder.mArtistPicture.setImageResource(android.R.color.transparent);

            final User user = (User) getRowItem(section, row);

            if (user != null) {
                holder.mArtistName.setText(user.getName());
                holder.mArtistLocation.setText(user.getArtistLocation());

                if (user.getPicture() != null) {
                    // The listener passes the view and bitmap back unchanged.
                    mImageLoader.DisplayImage(user.getPicture().getUrlSmall(), holder.mArtistPicture, new ImageLoaderListener() {
                        @Override
                        public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
                            return imageView;
                        }

                        @Override
                        public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
                            return bitmap;
                        }
                    }, 50);
                }

                // Set again on each bind, so a tap opens the profile of the artist currently
                // bound.
                holder.mArtistPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ShowProfileActivity.class);
                        intent.putExtra("userId", user.getId());
                        mContext.startActivity(intent);
                    }
                });

            }
        }

        if (type == ROW_TYPE_EVENTS) {

            holder.mEventDay.setText("");
            holder.mEventMonth.setText("");
            holder.mEventTitle.setText("");
            holder.mEventCreator.setText("");

            final Event event = (Event) getRowItem(section, row);

            if (event != null) {
                // Day and month come from the shared mCalendar, in the device's default time zone
                // and locale.
                mCalendar.setTimeInMillis(event.getEventTimestamp());

                // Pads single-digit days, so day 7 becomes "07." while day 15 stays "15.".
                if (mCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
                    holder.mEventDay.setText("0" + mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                } else {
                    holder.mEventDay.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                }

                // Shows the month as its full name in the default locale, for example March for a
                // timestamp in that month.
                holder.mEventMonth.setText("" + mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

                holder.mEventTitle.setText(event.getName());

                // An event with no user leaves the creator line blank from the reset above.
                if (event.getUser() != null) {
                    if (event.getUser().getArtistGenre() != null) {
                        holder.mEventCreator.setText(event.getUser().getName() + " • " + event.getUser().getArtistGenre().getName());
                    } else {
                        holder.mEventCreator.setText(event.getUser().getName());
                    }
                }

                //Popup Menu for Event
                holder.mEventMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopupMenu popup = new PopupMenu(mContext, holder.mEventMore);
                        popup.getMenuInflater().inflate(R.menu.events_poupup_menu, popup.getMenu());

                        // Only the event's owner sees the edit entry, which opens
                        // CreateEventActivity with the event id under "eventId".
                        if (event.isOwner()) {
                            popup.getMenu().findItem(R.id.edit_event).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.edit_event).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                int id = item.getItemId();

                                // Show artist does nothing when the event has no user.
                                if (id == R.id.show_artist && event.getUser() != null) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", event.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                if (id == R.id.report_event) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Event", "report", "");
                                }

                                if (id == R.id.edit_event) {
                                    Intent intent = new Intent(mContext, CreateEventActivity.class);
                                    intent.putExtra("eventId", event.getId());
                                    mContext.startActivity(intent);
                                }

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
     * Removes an audio from the user's favorites on a background thread, taking the audio id as
     * its only parameter.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... value) {

            // Only the first parameter is read, and both calls in this adapter pass exactly one
            // id.
            String audioId = value[0];

            Object response = null;
            try {
                // Any exception is logged and becomes a null result, which onPostExecute skips.
                response = new EndpointConnector().removeAudioFromFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception e) {
                Log.d(TAG, "RemoveFavoriteTask error: " + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Runs on the UI thread. Only an EndpointError result is logged and nothing in the
            // adapter changes, so the star keeps the state set on tap.
            if (result != null) {

                if (result instanceof Audio) {
                    Audio response = (Audio) result;
                }

                if (result instanceof EndpointError) {
                    EndpointError response = (EndpointError) result;
                    Log.d(TAG, "RemoveFavoriteTask error: " + response.getMessage());
                }
            }
        }
    }

    /**
     * Adds the audio with the given id to the user's favorites, mirroring RemoveFavoriteTask but
     * calling the add endpoint.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... value) {

            String audioId = value[0];

            Object response = null;
            try {
                // The session key is read through mContext on the background thread. An exception
                // is logged and gives a null result.
                response = new EndpointConnector().addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object result) {

            // As in RemoveFavoriteTask, only an EndpointError result is logged.
            if (result != null) {

                if (result instanceof Audio) {
                    Audio response = (Audio) result;
                }

                if (result instanceof EndpointError) {
                    EndpointError response = (EndpointError) result;
                    Log.d(TAG, "AddFavoriteTask error: " + response.getMessage());
                }
            }
        }
    }


    /**
     * Maps each of the four row types to its layout. The 0 default is not reached, because
     * getRowItemViewType returns only those four types.
     */
    private int getLayoutRes(int viewType) {

        switch (viewType) {
            case ROW_TYPE_CITY:
                return R.layout.listview_search_city_row;
            case ROW_TYPE_ARTIST:
                return R.layout.listview_search_artist_row;
            case ROW_TYPE_AUDIOS:
                return R.layout.listview_search_audios_row;
            case ROW_TYPE_EVENTS:
                return R.layout.listview_event_row;
            default:
                return 0;
        }
    }

    /**
     * Caches the header's title view in the header view's tag so a recycled header skips the
     * lookup.
     */
    static class HeaderHolder {
        TextView headerName;
    }

    /**
     * One holder class serves every row type. Only the fields found in the inflated layout are
     * set, and getRowView touches only those of the row's own type.
     */
    static class Holder {

        //Audios
        TextView mAudioTitle;
        TextView mAudioArtistName;

        //Artists
        SelectableRoundedImageView mArtistPicture;
        TextView mArtistName;
        TextView mArtistLocation;

        //Audio favorite and menu
        ImageView mFavorite;
        ImageView mMore;

        //Cities
        TextView mCityName;

        //Events
        TextView mEventDay;
        TextView mEventMonth;
        TextView mEventTitle;
        TextView mEventCreator;
        ImageView mEventMore;

    }
}
