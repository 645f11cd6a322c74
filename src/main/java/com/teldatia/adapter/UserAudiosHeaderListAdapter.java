/*
 * Shows an artist's profile as a sectioned list with three fixed sections: a single header row
 * with the artist's details, then the artist's audios, then their events. The list host asks
 * numberOfRows, getRowItem and the view-type methods for each position, then calls
 * getSectionHeaderView and getRowView to build or rebind recycled views through the holder
 * classes. Data comes in through addUser, addAudios and addEvents and must be set before the list
 * is drawn again. Tapping the favorite star updates the audio and its icon at once, then sends the
 * change to the server on a background task. The overflow menus open profile, share, report and
 * edit screens.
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
import com.teldatia.endpoint.objects.User;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.imageloader.ImageLoaderListener;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Section numbers are fixed: 0 is the artist header, 1 the audio list and 2 the event list, and
 * every method below switches on these same three values.
 */
public class UserAudiosHeaderListAdapter extends SectionAdapter {
    private static final String TAG = "UserAudiosHeader";
    /**
     * Row view types, also used to pick a layout in getLayoutRes; they must stay within 0 to
     * getRowViewTypeCount() minus one.
     */
    public static final int ROW_TYPE_HEADER_VIEW = 0;
    public static final int ROW_TYPE_AUDIO = 1;
    public static final int ROW_TYPE_EVENTS = 2;
    /**
     * Optional; while it is null, no audio title is highlighted as currently playing.
     */
    PlayerController mPlayerController;
    //Context
    Context mContext;
    /**
     * One calendar shared by all event rows and overwritten on each bind, so it only holds the
     * date of the row being bound at that moment.
     */
    Calendar mCalendar;
    ImageLoader mImageLoader;
    User mUser;
    List<Audio> mAudios;
    List<Event> mEvents;

    //Constructor
    public UserAudiosHeaderListAdapter(Context context  ) {
        // The context is later cast to Activity to get a layout inflater, so it must be an
        // Activity.
        this.mContext = context;
        this.mCalendar = Calendar.getInstance(Locale.getDefault());
        this.mImageLoader = new ImageLoader(mContext);
        this.mAudios = new ArrayList<>();
        this.mEvents = new ArrayList<>();
    }

    public void setPlayerController(PlayerController playerController){
        mPlayerController = playerController;
    }


    public void addUser(User user) {
        // Replaces the single user shown in section 0; until this is called, the header row binds
        // with a null user and shows empty text.
        this.mUser = user;
    }

    public List<Event> getEvents() {
        return this.mEvents;
    }

    public void addEvents(List<Event> events) {
        // Stores the given list object itself rather than copying it, so later clearEvents calls
        // and outside changes act on that same list, and a null argument would make numberOfRows
        // fail for section 2.
        mEvents = events;
    }

    public void clearEvents() {
        this.mEvents.clear();
    }

    public void clearAudios() {
        // Pairs with addAudios, which appends, so a reload must clear first or the audios are
        // duplicated.
        this.mAudios.clear();
    }

    public void addAudios(List<Audio> audios) {
        this.mAudios.addAll(audios);
    }

    public List<Audio> getAudios() {
        return this.mAudios;
    }

    @Override
    public int numberOfSections() {
        // Always three, even when the audio or event list is empty; an empty section still gets
        // its header view.
        return 3;
    }

    @Override
    public int numberOfRows(int section) {
        switch (section) {
            case 0:
                // The header section always has one row, even before addUser is called.
                return 1;
            case 1:
                return mAudios.size();
            case 2:
                return mEvents.size();
        }
        // Only reached for a section outside 0 to 2.
        return 0;
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Rows that cannot be resolved yield null
        try {
            switch (section) {
                case 0:
                    // May be null before addUser, and getRowView handles that by leaving the
                    // fields blank.
                    return mUser;
                case 1:
                    // An out-of-range row throws here and is turned into null by the catch below.
                    return mAudios.get(row);
                case 2:
                    return mEvents.get(row);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public String getSectionHeaderString(int section) {
        switch (section) {
            case 0:
                // Section 0 has an empty title; its header view is also hidden in
                // getSectionHeaderView.
                return "";
            case 1:
                return mContext.getResources().getString(R.string.adapter_user_audios_header_list_audio);
            case 2:
                return mContext.getResources().getString(R.string.adapter_user_audios_header_list_event);
        }

        return null;
    }

    @Override
    public int getRowViewTypeCount() {
        // Must match the three ROW_TYPE constants, since the list uses the returned type as an
        // index into its recycling pools.
        return 3;
    }

    @Override
    public int getRowItemViewType(int section, int row) {
        switch (section) {
            case 0:
                return ROW_TYPE_HEADER_VIEW;
            case 1:
                return ROW_TYPE_AUDIO;
            case 2:
                return ROW_TYPE_EVENTS;
        }
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Every header uses the same type, value 1, which lies inside the range 0 to 1 that
        // getSectionHeaderViewTypeCount allows.
        return ROW_TYPE_AUDIO;
    }

    @Override
    public boolean hasSectionHeaderView (int section) {
        return true;
    }

    @Override
    public View getSectionHeaderView (int section, View convertView, ViewGroup parent) {
        HeaderHolder holder;

        // A recycled view is rebuilt if its tag is not a HeaderHolder, so a view from a row layout
        // is never bound as a header.
        if(convertView == null || !(convertView.getTag() instanceof HeaderHolder)) {
            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.listview_header, parent, false);
            holder = new HeaderHolder();
            holder.headerName = (TextView) convertView.findViewById(R.id.list_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // Section 0 still gets a header view, but it is invisible and transparent; INVISIBLE keeps
        // its layout space while hiding the empty text.
        if(section == 0) {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.headerName.setText(getSectionHeaderString(section));
            holder.headerName.setVisibility(View.INVISIBLE);
            holder.headerName.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Both the container and the text get the header color, so they match after a recycled
            // view was used for the transparent section 0 header.
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            holder.headerName.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            holder.headerName.setText(getSectionHeaderString(section));
            holder.headerName.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public View getRowView(int section, final int row, View convertView, ViewGroup parent) {
        // The view type depends only on the section, so every row of one section shares the same
        // layout.
        int type = getRowItemViewType(section, row);

        Holder holder;

        // Any Holder passes this check, so a reused view is assumed to have been inflated for the
        // same row type.
        if(convertView == null || !(convertView.getTag() instanceof Holder)) {
            // inflate the layout
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            convertView = inflater.inflate(getLayoutRes(type), parent, false);

            // well set up the ViewHolder
            holder = new Holder();

            // All ids of all three layouts are looked up whatever the type, and findViewById gives
            // null for ids the inflated layout lacks; each bind block below therefore touches only
            // the fields of its own type.
            holder.mArtistPicture = (SelectableRoundedImageView) convertView.findViewById(R.id.artist_picture);
            holder.mArtistName = (TextView) convertView.findViewById(R.id.artist_name);
            holder.mArtistLocation = (TextView) convertView.findViewById(R.id.artist_location);
            holder.mArtistDetails = (TextView) convertView.findViewById(R.id.artist_details);
            holder.mArtistLikeCount = (TextView) convertView.findViewById(R.id.artist_like_count);
            holder.mArtistDescription = (TextView) convertView.findViewById(R.id.artist_description);

            //Audio
            holder.mAudioTitle = (TextView)convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView)convertView.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView)convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView)convertView.findViewById(R.id.more);

            //Events
            holder.mEventDay = (TextView)convertView.findViewById(R.id.event_day);
            holder.mEventMonth = (TextView)convertView.findViewById(R.id.event_month);
            holder.mEventTitle = (TextView)convertView.findViewById(R.id.event_title);
            holder.mEventCreator = (TextView)convertView.findViewById(R.id.event_creator);
            holder.mEventMore = (ImageView)convertView.findViewById(R.id.event_more);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if(type == ROW_TYPE_HEADER_VIEW)  {
            //Header View

            //Clear all views before reuse
            holder.mArtistName.setText("");
            holder.mArtistLocation.setText("");
            holder.mArtistDetails.setText("");
            holder.mArtistLikeCount.setText("");
            holder.mArtistDescription.setText("");

            User user = (User) getRowItem(section, row);
            if(user != null){
                holder.mArtistName.setText(user.getName());

                if(user.getArtistLocation() != null){
                    // A missing location is shown as a dash after the flag so the line never looks
                    // empty.
                    holder.mArtistLocation.setText("⚑ " + user.getArtistLocation());
                }else{
                    holder.mArtistLocation.setText("⚑  - ");
                }

                // Builds the favorites and plays line, for example 12 favorites and 340 plays give
                // "★ 12 • 340 " followed by the plays_count string.
                holder.mArtistDetails.setText("★ " + user.getArtistFavoriteCount() + " • " + user.getArtistPlayCount() + " " + mContext.getResources().getString(R.string.plays_count));
                holder.mArtistLikeCount.setText(user.getArtistLikeCount() + " " + mContext.getResources().getString(R.string.likes_count));

                holder.mArtistDescription.setText(user.getArtistDescription());
                if(user.getPicture() != null){
                    // The listener hands the view and bitmap back unchanged, so the picture is
                    // shown as loaded; no image is requested when the user has no picture.
                    mImageLoader.DisplayImage(user.getPicture().getUrlSmall(), holder.mArtistPicture, new ImageLoaderListener(){
                        @Override
                        public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
                            return imageView;
                        }
                        @Override
                        public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
                            return bitmap;
                        }
                    },300);
                }
            }
        }

        if(type == ROW_TYPE_AUDIO) {
            //Clear all views before reusing
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");

            final Audio audio  = (Audio) getRowItem(section, row);
            if(audio != null){
                //Highlight the title if this is the player's current audio
                if(mPlayerController != null){
                    if(mPlayerController.getCurrentAudio() != null){
                        // Matches on id, so the highlight follows the audio the player holds even
                        // if it is a different Audio object.
                        if(mPlayerController.getCurrentAudio().getId() == audio.getId()){
                            holder.mAudioTitle.setText(audio.getTitle());
                            holder.mAudioTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                        }else{
                            holder.mAudioTitle.setText(audio.getTitle());
                            holder.mAudioTitle.setTextColor(Color.WHITE);
                        }
                    }else{
                        holder.mAudioTitle.setText(audio.getTitle());
                        holder.mAudioTitle.setTextColor(Color.WHITE);
                    }
                }else{
                    holder.mAudioTitle.setText(audio.getTitle());
                    holder.mAudioTitle.setTextColor(Color.WHITE);
                }

                if(audio.getUser().getArtistGenre() != null){
                    // With a genre the line reads name, genre and location joined by " • ", with
                    // "-" for a missing location; without a genre only the name is shown.
                    holder.mAudioArtistName.setText(audio.getUser().getName() + " • " + audio.getUser().getArtistGenre().getName() + " • " + (audio.getUser().getArtistLocation() != null ? audio.getUser().getArtistLocation() : "-"));
                }else{
                    holder.mAudioArtistName.setText(audio.getUser().getName());
                }

                // The star icon is set in both branches so a recycled row never shows the previous
                // audio's state.
                if(audio.isFavorite()) {
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                }else{
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                }

                // Listeners are attached again on every bind, so each click works on the audio of
                // this bind and not on one from an earlier use of the recycled view.
                final Holder finalHolder = holder;
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local flag and icon change before the request is sent; the tasks
                        // only log an EndpointError and never restore them, so on failure the star
                        // shows the requested state.
                        if(audio.isFavorite()) {
                            //Unlike
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            audio.setFavorite(false);
                            // The serial executor runs requests one at a time, so successive
                            // toggles of the same audio reach the server in tap order.
                            new RemoveFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));
                            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "remove", "Audio");
                        } else {
                            //Like
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                            audio.setFavorite(true);
                            new AddFavoriteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(audio.getId()));
                            BaseActivity.sendGoogleAnalyticsEvents(mContext, "Favorite", "add", "Audio");
                        }
                    }
                });

                //Set the more button
                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show the popup menu
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mMore);

                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
                        // The settings entry is hidden unless the current user owns the audio,
                        // which keeps the edit screen out of reach from this menu.
                        if(audio.isOwner()){
                            //Show the Owner button
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        }else{
                            //Do not show the Owner button
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                if(id == R.id.show_artist){
                                    // Show the artist profile
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    // The profile screen receives the audio owner's id under the
                                    // "userId" extra.
                                    intent.putExtra("userId", audio.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                if(id == R.id.share_song){
                                    // Share the song
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, audio.getUser().getName() + " - " + audio.getTitle());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, audio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }

                                if(id == R.id.report_song){
                                    //Report the song
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }
                                if(id == R.id.song_settings){
                                    //Edit the song
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", audio.getId());
                                    mContext.startActivity(intent);
                                }
                                // Returning true marks every menu click as handled, including ids
                                // that match no branch.
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }

        if(type == ROW_TYPE_EVENTS) {

            //Set the day
            holder.mEventDay.setText("");

            //Set the month
            holder.mEventMonth.setText("");

            //Set the title
            holder.mEventTitle.setText("");

            //Set the creator
            holder.mEventCreator.setText("");

            final Event event = (Event) getRowItem(section, row);
            if(event != null){

                //Set the day
                mCalendar.setTimeInMillis(event.getEventTimestamp());
                // Pads the day to two digits, so the 5th shows as "05." and the 23rd as "23.".
                if(mCalendar.get(Calendar.DAY_OF_MONTH) < 10){
                    holder.mEventDay.setText("0" + mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                }else{
                    holder.mEventDay.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                }

                //Set the month
                holder.mEventMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "");

                //Set the title
                holder.mEventTitle.setText(event.getName());

                //Set the creator
                if(event.getUser() != null){
                    if(event.getUser().getArtistGenre() != null) {
                        holder.mEventCreator.setText(event.getUser().getName() + " • " + event.getUser().getArtistGenre().getName());
                    }else{
                        holder.mEventCreator.setText(event.getUser().getName());
                    }
                }

                //Set the more button
                final Holder finalHolder1 = holder;
                holder.mEventMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show the popup menu
                        PopupMenu popup = new PopupMenu(mContext, finalHolder1.mEventMore);

                        popup.getMenuInflater().inflate(R.menu.events_poupup_menu, popup.getMenu());
                        // Only an event owner sees the edit entry, which opens CreateEventActivity
                        // with the event id.
                        if(event.isOwner()){
                            //Show the Owner button
                            popup.getMenu().findItem(R.id.edit_event).setVisible(true);
                        }else{
                            //Do not show the Owner button
                            popup.getMenu().findItem(R.id.edit_event).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                // The profile entry does nothing when the event has no creator,
                                // because there is no user id to pass.
                                if(id == R.id.show_artist && event.getUser() != null){
                                    // Show the artist profile
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", event.getUser().getId());
                                    mContext.startActivity(intent);
                                }


                                if(id == R.id.report_event){
                                    //Report the event
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Event", "report", "");
                                }
                                if(id == R.id.edit_event){
                                    //Edit the event
                                    Intent intent = new Intent(mContext, CreateEventActivity.class);
                                    // CreateEventActivity receives the event id under the
                                    // "eventId" extra.
                                    intent.putExtra("eventId", event.getId());
                                    mContext.startActivity(intent);
                                }
                                return true;
                            }
                        });
                        popup. show();
                    }
                });
            }
        }
        return convertView;
    }

    private int getLayoutRes(int type) {
        switch (type) {
            case ROW_TYPE_HEADER_VIEW:
                // Each row type maps to its own layout; the ids read into Holder must exist in the
                // matching layout for that type's bind block to work.
                return R.layout.listview_user_audios_header_row;
            case ROW_TYPE_AUDIO:
                return R.layout.listview_user_audios_row;
            case ROW_TYPE_EVENTS:
                return R.layout.listview_event_row;
        }
        // Only reached for a type outside the three ROW_TYPE constants, which getRowItemViewType
        // never returns.
        return 0;
    }

    static class HeaderHolder {
        TextView headerName;
    }

    /**
     * One holder class serves all three row layouts; only the group of fields for the inflated
     * layout is non-null.
     */
    static class Holder {
        //Header view
        SelectableRoundedImageView mArtistPicture;
        TextView mArtistName;
        TextView mArtistLocation;
        TextView mArtistDetails;
        TextView mArtistLikeCount;
        TextView mArtistDescription;

        //Audio
        TextView mAudioTitle;
        TextView mAudioArtistName;
        ImageView mFavorite;
        ImageView mMore;

        //Event
        TextView mEventDay;
        TextView mEventMonth;
        TextView mEventTitle;
        TextView mEventCreator;
        ImageView mEventMore;

    }


    /**
     * Sends an add-favorite request for the audio id given as the single parameter; it runs on
     * AsyncTask.SERIAL_EXECUTOR, as started from the star click.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(String... value) {
            Object result = null;
            // Exactly one id is expected; it is the string form of the audio id.
            String audioId = value[0];

            try {
                EndpointConnector connector = new EndpointConnector();
                // The session key is read from the context at send time, not when the adapter is
                // built.
                result = connector.addAudioToFavorite(BaseActivity.getSessionKey(mContext),  audioId);

            } catch (Exception e) {
                // Any exception ends in a null result, which onPostExecute ignores.
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only an EndpointError result leads to a log entry; the star state set by the click
            // is left unchanged in every case.
            if(result != null) {
                if(result instanceof Audio) {
                    Audio song = (Audio) result;

                }
                if(result instanceof EndpointError) {
                    EndpointError err = (EndpointError) result;
                    Log.d(TAG, "AddFavoriteTask error: " + err.getMessage());
                }
            }
        }
    }

    /**
     * Mirror of AddFavoriteTask that sends the remove request; both share the serial executor, so
     * a remove queued after an add for the same audio is sent after it.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(String... value) {
            Object result = null;
            String audioId = value[0];

            try {
                EndpointConnector connector = new EndpointConnector();
                // Uses the same session key lookup as the add task, so both requests run for the
                // same signed-in user.
                result = connector.removeAudioFromFavorite(BaseActivity.getSessionKey(mContext),  audioId);

            } catch (Exception e) {
                Log.d(TAG, "AddFavoriteTask error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result, from an exception or an empty response, ends here with nothing
            // logged.
            if(result != null) {
                if(result instanceof Audio) {
                    Audio song = (Audio) result;

                }
                if(result instanceof EndpointError) {
                    EndpointError err = (EndpointError) result;
                    Log.d(TAG, "AddFavoriteTask error: " + err.getMessage());
                }
            }
        }
    }
}
