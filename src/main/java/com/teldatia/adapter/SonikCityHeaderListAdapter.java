/*
 * Backs a three-section header list: section 0 is one row holding a horizontal RecyclerView of
 * users, section 1 has one row per audio, and section 2 has one row per event. Callers fill the
 * lists through the clear/add methods. The SectionAdapter base then asks for counts, view types,
 * headers and row views. getRowView inflates a layout per row type, caches its views in a Holder
 * tag, binds the data and attaches click listeners that open popups, start activities or toggle
 * favorites. A favorite toggle updates the Audio object and its icon at once, then runs an
 * AsyncTask against EndpointConnector on the serial executor.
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
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.User;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The ROW_TYPE constants are also the view type indices returned by getRowItemViewType and the
 * keys that getLayoutRes maps to layouts, so they must stay within 0 to getRowViewTypeCount() - 1.
 */
public class SonikCityHeaderListAdapter extends SectionAdapter {

    private static final String TAG = "CityHeaderListAdapter";

    /**
     * The values equal the section indices, and getRowItemViewType and getLayoutRes switch on the
     * literals 0, 1 and 2 rather than on these names, so changing a value here breaks that match.
     */
    public static final int ROW_TYPE_HOTTEST_ARTIST = 0;
    public static final int ROW_TYPE_NEWEST_AUDIOS = 1;
    public static final int ROW_TYPE_EVENTS = 2;

    /**
     * Cast to Activity in getSectionHeaderView and getRowView to reach the layout inflater, so the
     * constructor must be given an Activity or those casts throw ClassCastException.
     */
    Context mContext;
    /**
     * May stay null; it is only read to color the title of the audio that is currently playing.
     */
    PlayerController mPlayerController;

    ImageLoader mImageLoader;

    List<User> mHottestArtists;
    List<Audio> mNewestAudios;
    List<Event> mEvents;

    /**
     * One Calendar shared by every event row; each bind resets it with setTimeInMillis before
     * reading day and month, so nothing carries over between rows.
     */
    Calendar mCalendar;


    /**
     * All three lists start empty, so sections 1 and 2 report zero rows until data is added, while
     * section 0 still reports its single row.
     */
    public SonikCityHeaderListAdapter(Context context){
        this.mContext = context;
        this.mCalendar = Calendar.getInstance(Locale.getDefault());
        this.mImageLoader = new ImageLoader(mContext);
        this.mHottestArtists = new ArrayList<User>();
        this.mNewestAudios = new ArrayList<Audio>();
        this.mEvents = new ArrayList<Event>();

    }

    public void setPlayerController(PlayerController playerController){
        this.mPlayerController = playerController;
    }


    public List<Event> getEvents() {
        return mEvents;
    }

    /**
     * Replaces the list reference instead of appending. The adapter then holds the caller's list,
     * so clearEvents empties that same list, and later changes the caller makes show up in section
     * 2. Passing null makes numberOfRows throw.
     */
    public void addEvents(List<Event> events){
        this.mEvents = events;
    }


    public void clearEvents(){
        this.mEvents.clear();
    }

    public void clearHottestArtists(){
        this.mHottestArtists.clear();
    }

    /**
     * Appends and keeps duplicates; call clearHottestArtists first to replace the set rather than
     * extend it.
     */
    public void addHottestArtists(List<User> mHottestArtists){
        this.mHottestArtists.addAll(mHottestArtists);
    }

    public void clearNewestAudios(){
        this.mNewestAudios.clear();
    }

    /**
     * Appends to the existing list, so a refresh needs clearNewestAudios first or rows repeat.
     */
    public void addNewestAudios(List<Audio> mNewestAudios) {
        this.mNewestAudios.addAll(mNewestAudios);
    }

    /**
     * Returns the live list, not a copy; changes made through it alter section 1 directly.
     */
    public List<Audio> getNewestAudios(){
        return mNewestAudios;
    }

    @Override
    public int numberOfSections() {
        return 3;
    }

    /**
     * Section 0 always has exactly one row, whatever the size of mHottestArtists, so an empty
     * artist list still shows a row with an empty carousel. Example: 5 audios and 2 events give 1,
     * 5 and 2 rows.
     */
    @Override
    public int numberOfRows(int section) {
        int rows = 0;
        switch (section){
            case 0:
                rows = 1;
                break;
            case 1:
                rows = mNewestAudios.size();
                break;
            case 2:
                rows = mEvents.size();
                break;
            default:
                break;
        }
        return rows;
    }

    /**
     * Section 0 returns the whole artist list and ignores row. In sections 1 and 2 an index out of
     * range is caught and ends as null, which the audio and event branches of getRowView check
     * for.
     */
    @Override
    public Object getRowItem(int section, int row) {
        switch (section){
            case 0:
                try {
                    return mHottestArtists;
                } catch (Exception ex){}
                break;
            case 1:
                try {
                    return mNewestAudios.get(row);
                } catch (Exception ex){}
                break;
            case 2:
                try {
                    return mEvents.get(row);
                } catch (Exception ex){}
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Looks up the header title from string resources; a section outside 0 to 2 yields null.
     */
    public String getSectionHeaderString(int section){
        String headerName = null;
        switch (section){
            case 0:
                headerName = mContext.getResources().getString(R.string.adapter_sonik_city_header_list_hottest_artist);
                break;
            case 1:
                headerName = mContext.getResources().getString(R.string.adapter_sonik_city_header_list_newest_audios);
                break;
            case 2:
                headerName = mContext.getResources().getString(R.string.adapter_sonik_city_header_list_events);
                break;
            default:
                break;
        }
        return headerName;
    }

    @Override
    public int getRowViewTypeCount() {
        return 3;
    }

    /**
     * The view type equals the section number for sections 0 to 2; any other section falls back to
     * type 0.
     */
    @Override
    public int getRowItemViewType(int section, int row) {
        int rowType = 0;
        switch (section){
            case 0:
                break;
            case 1:
                rowType = 1;
                break;
            case 2:
                rowType = 2;
                break;
            default:
                break;
        }
        return rowType;
    }

    /**
     * Two header types are declared, but getSectionHeaderItemViewType returns 1 for every section.
     */
    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        return 1;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    /**
     * The instanceof check makes sure a recycled view really carries a HeaderHolder before it is
     * reused; otherwise the header layout is inflated fresh.
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof HeaderHolder)) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_header, parent, false);
            holder = new HeaderHolder();
            holder.headerName = (TextView)convertView.findViewById(R.id.list_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder)convertView.getTag();
        }
        holder.headerName.setText(getSectionHeaderString(section));
        return convertView;
    }


    @Override
    public View getRowView(final int section, int row, View convertView, ViewGroup parent) {
        Holder holder = null;
        int rowType = getRowItemViewType(section, row);

        if (convertView == null || !(convertView.getTag() instanceof Holder)) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(getLayoutRes(rowType), parent, false);
            holder = new Holder();
            holder.mAudioTitle = (TextView)convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView)convertView.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView)convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView)convertView.findViewById(R.id.more);
            holder.recyclerHottestArtistListView = (RecyclerView)convertView.findViewById(R.id.cheers_user_list);
            holder.layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerViewHottestArtistAdapter = new RecyclerViewHottestArtistAdapter(mContext);
            holder.mEventDay = (TextView)convertView.findViewById(R.id.event_day);
            holder.mEventMonth = (TextView)convertView.findViewById(R.id.event_month);
            holder.mEventTitle = (TextView)convertView.findViewById(R.id.event_title);
            holder.mEventCreator = (TextView)convertView.findViewById(R.id.event_creator);
            holder.mEventMore = (ImageView)convertView.findViewById(R.id.event_more);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }


        // Texts are cleared first so that a recycled row shows nothing from its previous audio if
        // the item lookup returns null.
        if(rowType == ROW_TYPE_NEWEST_AUDIOS){
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");
            final Audio audio = (Audio) getRowItem(section, row);
            if(audio != null){

                // The title turns accent-colored only when a player controller is set, it has a
                // current audio and the ids match. Every other path sets white explicitly, because
                // a recycled view may still carry the accent color.
                if(this.mPlayerController != null){
                    if(this.mPlayerController.getCurrentAudio() != null){
                        if(this.mPlayerController.getCurrentAudio().getId() == audio.getId()){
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

                // Requires audio.getUser() to be non-null. With a genre the line reads "Name •
                // Genre • Location", and a missing location shows "-", e.g. "Name • Genre • -".
                // Without a genre only the name is shown.
                if(audio.getUser().getArtistGenre() != null){
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " " + "\u2022" + " " + audio.getUser().getArtistGenre().getName()+ " " + "\u2022" + " " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                } else {
                    holder.mAudioArtistName.setText(audio.getUser().getName());
                }

                // The icon follows the Audio object's flag. Because the click listener flips that
                // same object, rebinding after a tap shows the new state.
                if(audio.isFavorite()){
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                } else {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                // The anonymous listeners need a final reference to the holder. Listeners are set
                // again on every bind, so a recycled view always acts on the audio it currently
                // shows.
                final Holder finalHolder = holder;
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon and flag change before the server call, and the task's result
                        // is only logged, so the UI keeps the toggled state even when the request
                        // fails.
                        if(audio.isFavorite()){
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // The serial executor runs favorite calls one at a time, in tap
                            // order.
                            new RemoveFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));
                            BaseActivity.sendGoogleAnalyticsEvents(mContext,"Favorite", "remove", "Audio");
                        } else {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                            audio.setFavorite(true);
                            new AddFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));
                            BaseActivity.sendGoogleAnalyticsEvents(mContext,"Favorite", "add", "Audio");
                        }
                    }
                });

                // The popup is built anew on each tap, and the settings item is shown only when
                // audio.isOwner() is true.
                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                        if(audio.isOwner()){
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                if (itemId == R.id.show_artist) {
                                    // User Profile
                                    Intent showProfileIntent = new Intent(mContext, ShowProfileActivity.class);
                                    showProfileIntent.putExtra("userId", audio.getUser().getId());
                                    mContext.startActivity(showProfileIntent);
                                }
                                // Shares plain text with "User - Title" as the subject and the
                                // audio's share URL as the body, through a system chooser.
                                if (itemId == R.id.share_song) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }
                                // Reporting only calls BaseActivity.sendGoogleAnalyticsEvents
                                // here; no endpoint call is made.
                                if (itemId == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext,"Audio", "report", "");
                                }
                                if(itemId == R.id.song_settings) {
                                    Intent editAudioIntent = new Intent(mContext, EditAudioActivity.class);
                                    editAudioIntent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(editAudioIntent);
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                });
            }
        }
        // The users are copied into a new list, so the inner adapter's data does not follow later
        // clear/add calls on mHottestArtists until the next bind. The dataset is cleared before
        // adding, so rebinding does not duplicate users.
        if(rowType == ROW_TYPE_HOTTEST_ARTIST){
            holder.recyclerHottestArtistListView.setLayoutManager(holder.layoutManager);
            holder.recyclerHottestArtistListView.setAdapter(holder.recyclerViewHottestArtistAdapter);
            List<User> users = new ArrayList<User>();
            users.addAll((List)getRowItem(section, row));
            holder.recyclerViewHottestArtistAdapter.clearDataset();
            if(users != null){
                holder.recyclerViewHottestArtistAdapter.addDataset(users);
                holder.recyclerViewHottestArtistAdapter.notifyDataSetChanged();
            }
        }
        // The event texts are cleared first; the creator line stays empty when the event has no
        // user.
        if(rowType == ROW_TYPE_EVENTS){
            holder.mEventDay.setText("");
            holder.mEventMonth.setText("");
            holder.mEventTitle.setText("");
            holder.mEventCreator.setText("");

            final Event event = (Event) getRowItem(section, row);
            if(event != null){
                // The day is zero-padded with a trailing dot, so 7 becomes "07." and 15 becomes
                // "15.". The month is the full name in the default locale, read in the device's
                // default time zone.
                this.mCalendar.setTimeInMillis(event.getEventTimestamp());

                if(this.mCalendar.get(Calendar.DAY_OF_MONTH) < 10){
                    holder.mEventDay.setText("0" + this.mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                } else {
                    holder.mEventDay.setText(this.mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                }

                holder.mEventMonth.setText("" + this.mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

                holder.mEventTitle.setText(event.getName());
                if(event.getUser() != null){
                    if(event.getUser().getArtistGenre() != null){
                        holder.mEventCreator.setText(event.getUser().getName() + " " + "\u2022" + " " + event.getUser().getArtistGenre().getName());
                    } else {
                        holder.mEventCreator.setText(event.getUser().getName());
                    }
                }

                final Holder finalHolder = holder;
                holder.mEventMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mEventMore);
                        popup.getMenuInflater().inflate(R.menu.events_poupup_menu, popup.getMenu());

                        if(event.isOwner()){
                            popup.getMenu().findItem(R.id.edit_event).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.edit_event).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                // The artist profile opens only when the event has a user;
                                // otherwise that menu item does nothing.
                                if (itemId == R.id.show_artist && event.getUser() != null) {
                                    // User Profile
                                    Intent showProfileIntent = new Intent(mContext, ShowProfileActivity.class);
                                    showProfileIntent.putExtra("userId", event.getUser().getId());
                                    mContext.startActivity(showProfileIntent);
                                }
                                if (itemId == R.id.report_event) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext,"Event", "report", "");
                                }
                                // The edit item is visible only for the event's owner. It opens
                                // CreateEventActivity with the event id under "eventId".
                                if (itemId == R.id.edit_event) {
                                    Intent showEditEventIntent = new Intent(mContext, CreateEventActivity.class);
                                    showEditEventIntent.putExtra("eventId", event.getId());
                                    mContext.startActivity(showEditEventIntent);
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
     * Caches the single header TextView so a recycled header view skips findViewById.
     */
    static class HeaderHolder {
        TextView headerName;
    }

    /**
     * Holds view references for all three row layouts plus the per-row carousel adapter and layout
     * manager; which fields are non-null depends on the inflated layout.
     */
    static class Holder {
        TextView mAudioTitle;
        TextView mAudioArtistName;
        ImageView mFavorite;
        ImageView mMore;
        RecyclerView recyclerHottestArtistListView;
        RecyclerViewHottestArtistAdapter recyclerViewHottestArtistAdapter;
        RecyclerView.LayoutManager layoutManager;

        TextView mEventDay;
        TextView mEventMonth;
        TextView mEventTitle;
        TextView mEventCreator;
        ImageView mEventMore;
    }

    /**
     * Maps a row type to its layout resource, reusing the parameter as the result.
     * getRowItemViewType only returns 0 to 2, so the default branch, which returns 0, is not
     * reached from getRowView.
     */
    private int getLayoutRes(int rowType) {
        switch(rowType) {
            case 0:
                rowType = R.layout.recycler_view_hottest_artist_list;
                break;
            case 1:
                rowType = R.layout.listview_newest_audios_row;
                break;
            case 2:
                rowType = R.layout.listview_event_row;
                break;
            default:
                rowType = 0;
        }
        return rowType;
    }

    /**
     * Expects exactly one argument, the audio id as a string. It calls removeAudioFromFavorite in
     * the background, and an exception leaves the result null.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        protected void onPreExecute() {
        }
        protected Object doInBackground(String... value) {
            String audioId = value[0];
            Object result = null;
            try {
                // The session key is read from mContext on the background thread at the time the
                // task runs.
                result = new EndpointConnector().removeAudioFromFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception ex){
                Log.d(TAG, "AddFavoriteTask error: " + ex.getMessage());
            }
            return result;
        }
        /**
         * Runs on the UI thread; an EndpointError result is logged, and null or Audio results
         * cause no UI change.
         */
        protected void onPostExecute(Object result) {
            if(result != null) {
                if(result instanceof Audio) {
                    Audio audio = (Audio) result;
                }
                if(result instanceof EndpointError){
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "AddFavoriteTask error: " + error.getMessage());
                }
            }
        }
    }

    /**
     * Mirrors RemoveFavoriteTask but calls addAudioToFavorite with the same single id argument and
     * the same handling of errors.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        protected void onPreExecute() {
        }
        protected Object doInBackground(String... value) {
            String audioId = value[0];
            Object result = null;
            try {
                result = new EndpointConnector().addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception ex){
                Log.d(TAG, "AddFavoriteTask error: " + ex.getMessage());
            }
            return result;
        }
        /**
         * An EndpointError is logged here; the favorite icon keeps the state set when it was
         * tapped.
         */
        protected void onPostExecute(Object result) {
            if(result != null) {
                if(result instanceof Audio) {
                    Audio audio = (Audio) result;
                }
                if(result instanceof EndpointError){
                    EndpointError error = (EndpointError) result;
                    Log.d(TAG, "AddFavoriteTask error: " + error.getMessage());
                }
            }
        }
    }

}
