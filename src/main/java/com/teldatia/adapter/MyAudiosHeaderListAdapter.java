/*
 * Feeds a sectioned list with four fixed sections: one profile row for the current user, published
 * audios, not-published audios, and events. Callers fill the backing lists through the add, clear
 * and set methods, and numberOfRows and getRowItem read those lists directly. getRowView maps each
 * section to a row type, inflates the matching layout, fills a shared Holder and attaches click
 * listeners that open activities, show popup menus or start favorite requests. Favorite taps
 * change the Audio object in place and queue AddFavoriteTask or RemoveFavoriteTask. The Context
 * must be an Activity, because both view methods cast it to inflate layouts.
 */
package com.teldatia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.joooonho.SelectableRoundedImageView;
import com.teldatia.BaseActivity;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.audioUpload.AudioUploadActivity;
import com.teldatia.audioUpload.LocalSongUploadActivity;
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
 * Header list adapter for the user's profile header, published and not published audios and events
 */

public class MyAudiosHeaderListAdapter extends SectionAdapter {
    /**
     * Log tag used by the two favorite tasks when a request fails or the endpoint returns an
     * error.
     */
    private static final String TAG = "MyAudiosListAdapter";
    /**
     * Row types match section indexes one to one and feed getLayoutRes. Any new type must stay
     * below the count returned by getRowViewTypeCount.
     */
    public static final int ROW_TYPE_HEADER_VIEW = 0;
    public static final int ROW_TYPE_PUBLISHED_AUDIOS = 1;
    public static final int ROW_TYPE_NOT_PUBLISHED_AUDIOS = 2;
    public static final int ROW_TYPE_EVENTS = 3;

    /**
     * Used for resources, layout inflation (as an Activity), starting activities and reading the
     * session key in the tasks.
     */
    Context mContext;
    /**
     * Stays null until addUser is called, and the profile row then shows empty text fields.
     */
    User mUser;
    /**
     * Optional. While it is null, no audio title is drawn in the accent colour.
     */
    PlayerController mPlayerController;
    ImageLoader mImageLoader;
    /**
     * One Calendar is shared by all event rows. Each row sets its time before reading fields, so
     * no value carries over from a previous row.
     */
    Calendar mCalendar;

    /**
     * Backing lists for sections 1, 2 and 3. Row indexes in getRowItem index straight into them.
     */
    List<Audio> mPublishedAudios;
    List<Audio> mNotPublishedAudios;
    List<Event> mEvents;

    /**
     * The lists start empty, so numberOfRows and getRowView work before any data is loaded.
     */
    public MyAudiosHeaderListAdapter(Context context) {
        mContext = context;
        mCalendar = Calendar.getInstance(Locale.getDefault());
        mImageLoader = new ImageLoader(mContext);
        mPublishedAudios = new ArrayList<>();
        mNotPublishedAudios = new ArrayList<>();
        mEvents = new ArrayList<>();
    }

    /**
     * Only rows bound after this call use the new controller for highlighting. Nothing here
     * refreshes rows already on screen.
     */
    public void setPlayerController(PlayerController playerController) {
        this.mPlayerController = playerController;
    }

    /**
     * Replaces the user rather than adding one, because section 0 always shows exactly one row.
     */
    public void addUser(User user) {
        this.mUser = user;
    }

    /**
     * Returns the live list, so changes the caller makes to it change the rows of section 3.
     */
    public List<Event> getEvents() {
        return this.mEvents;
    }

    /**
     * Unlike the audio methods, this replaces the list reference instead of appending. The adapter
     * then shares the caller's list, and clearEvents empties that same list. Passing null makes
     * numberOfRows(3) throw.
     */
    public void addEvents(List<Event> events) {
        this.mEvents = events;
    }

    /**
     * Clears whichever list is current, which may be one the caller handed over through addEvents.
     */
    public void clearEvents() {
        this.mEvents.clear();
    }

    public void clearPublishedAudios() {
        this.mPublishedAudios.clear();
    }

    /**
     * Appends without removing duplicates, so callers clear first when reloading. A null argument
     * makes addAll throw.
     */
    public void addPublishedAudios(List<Audio> audios) {
        this.mPublishedAudios.addAll(audios);
    }

    /**
     * Live list, not a copy.
     */
    public List<Audio> getPublishedAudios() {
        return this.mPublishedAudios;
    }

    public void clearNotPublishedAudios() {
        this.mNotPublishedAudios.clear();
    }

    /**
     * Appends like addPublishedAudios: no duplicate check, and a null argument throws.
     */
    public void addNotPublishedAudios(List<Audio> audios) {
        this.mNotPublishedAudios.addAll(audios);
    }

    /**
     * Live list, not a copy.
     */
    public List<Audio> getNotPublishedAudios() {
        return this.mNotPublishedAudios;
    }

    /**
     * The section count is fixed at four, so section 0 exists even while mUser is null.
     */
    @Override
    public int numberOfSections() {
        return 4;
    }

    @Override
    public int numberOfRows(int section) {
        // Section 0 always has one row, and the other sections take their list sizes. With 3
        // published audios, none unpublished and 2 events, sections 0 to 3 report 1, 3, 0 and 2
        // rows.
        int size = 0;
        switch (section) {
            case 0:
                size = 1;
                break;
            case 1:
                size = mPublishedAudios.size();
                break;
            case 2:
                size = mNotPublishedAudios.size();
                break;
            case 3:
                size = mEvents.size();
                break;

            default:
                size = 0;
                break;
        }
        return size;
    }

    @Override
    public Object getRowItem(int section, int row) {
        // An index past the end of a list raises IndexOutOfBoundsException, which is caught and
        // turned into null. Section 0 returns mUser for any row, possibly null. getRowView checks
        // every result for null before using it.
        switch (section) {
            case 0:
                try {
                    return mUser;
                } catch (Exception ex) {
                    return null;
                }

            case 1:
                try {
                    return mPublishedAudios.get(row);
                } catch (Exception ex) {
                    return null;
                }

            case 2:
                try {
                    return mNotPublishedAudios.get(row);
                } catch (Exception ex) {
                    return null;
                }

            case 3:
                try {
                    return mEvents.get(row);
                } catch (Exception ex) {
                    return null;
                }

            default:
                return null;
        }
    }

    /**
     * Section 0 gets an empty title because its header is hidden. Sections outside 0 to 3 get
     * null.
     */
    public String getSectionHeaderString(int section) {
        String title = null;
        switch (section) {
            case 0:
                title = "";
                break;
            case 1:
                title = mContext.getResources().getString(R.string.adapter_my_audios_header_list_published_audios);
                break;
            case 2:
                title = mContext.getResources().getString(R.string.adapter_my_audios_header_list_not_published_audios);
                break;
            case 3:
                title = mContext.getResources().getString(R.string.adapter_my_audios_header_list_events);
                break;

            default:
                title = null;
                break;
        }
        return title;
    }

    @Override
    public int getRowViewTypeCount() {
        // One row type per section, matching the ROW_TYPE constants.
        return 4;
    }

    @Override
    public int getRowItemViewType(int section, int row) {
        // Section 2 gives ROW_TYPE_NOT_PUBLISHED_AUDIOS. Section 0, and any unknown section, falls
        // to the default 0, which is the profile-row type.
        int type = 0;
        switch (section) {
            case 1:
                type = ROW_TYPE_PUBLISHED_AUDIOS;
                break;
            case 2:
                type = ROW_TYPE_NOT_PUBLISHED_AUDIOS;
                break;
            case 3:
                type = ROW_TYPE_EVENTS;
                break;

            default:
                type = 0;
                break;
        }
        return type;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        // Two header types are declared, but every section reports type 1. All headers therefore
        // share one pool of recycled views, and getSectionHeaderView restyles each one for its
        // section.
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        return 1;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // Every section, including the profile section, gets a header view. Section 0's header is
        // made invisible instead of being left out.
        return true;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        // A convertView is reused only when its tag is a HeaderHolder. The instanceof check also
        // rejects views with no tag.
        if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
            holder = (HeaderHolder) convertView.getTag();
        } else {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(
                    R.layout.listview_header, parent, false);
            holder = new HeaderHolder();
            holder.headerName = (TextView) convertView.findViewById(R.id.list_header);
            convertView.setTag(holder);
        }


        // Colour 0 is fully transparent ARGB, and INVISIBLE keeps the text's space in the layout.
        // Both branches set background, text and visibility, so a recycled section-0 header never
        // stays hidden when it is reused for a titled section.
        if (section == 0) {
            convertView.setBackgroundColor(0);
            holder.headerName.setText(getSectionHeaderString(section));
            holder.headerName.setVisibility(View.INVISIBLE);
            holder.headerName.setBackgroundColor(0);

        } else {
            // Header and text get the same list-header colour, so a background left by an earlier
            // section 0 is overwritten.
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            holder.headerName.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListviewHeader));
            holder.headerName.setText(getSectionHeaderString(section));
            holder.headerName.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        // The row type comes from the section alone. The row index only matters when getRowItem
        // picks the item.
        int type = getRowItemViewType(section, row);
        Holder holder;

        // Any Holder-tagged view is reused as is. This works only if the list hands back views of
        // the same type, because the Holder's fields come from the layout first inflated into that
        // view.
        if (convertView != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
        } else {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // getLayoutRes returns 0 for an unknown type, and 0 is not a layout id.
            convertView = inflater.inflate(getLayoutRes(type), parent, false);
            holder = new Holder();

            // The Holder looks up the ids of all three row layouts. findViewById returns null for
            // ids missing from the inflated layout, so only the fields that belong to the current
            // type may be used.
            holder.mArtistPicture = (SelectableRoundedImageView) convertView.findViewById(R.id.artist_picture);
            holder.mArtistName = (TextView) convertView.findViewById(R.id.artist_name);

            holder.mArtistLocation = (TextView) convertView.findViewById(R.id.artist_location);
            holder.mArtistDetails = (TextView) convertView.findViewById(R.id.artist_details);
            holder.mArtistDescription = (TextView) convertView.findViewById(R.id.artist_description);
            holder.mArtistUploadAudio = (Button) convertView.findViewById(R.id.artist_upload_audio);
            holder.mArtistLikeCount = (TextView) convertView.findViewById(R.id.artist_like_count);

            holder.mAudioTitle = (TextView) convertView.findViewById(R.id.audio_title);
            holder.mAudioArtistName = (TextView) convertView.findViewById(R.id.audio_artist_name);
            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.mMore = (ImageView) convertView.findViewById(R.id.more);

            holder.mEventDay = (TextView) convertView.findViewById(R.id.event_day);
            holder.mEventMonth = (TextView) convertView.findViewById(R.id.event_month);
            holder.mEventTitle = (TextView) convertView.findViewById(R.id.event_title);
            holder.mEventCreator = (TextView) convertView.findViewById(R.id.event_creator);
            holder.mEventMore = (ImageView) convertView.findViewById(R.id.event_more);


            convertView.setTag(holder);
        }

        // Text is cleared before binding, so a missing user leaves blank fields instead of values
        // from an earlier binding.
        if (type == 0) {
            holder.mArtistName.setText("");
            holder.mArtistLocation.setText("");
            holder.mArtistDetails.setText("");
            holder.mArtistDescription.setText("");
            holder.mArtistLikeCount.setText("");

            // For section 0, getRowItem returns mUser.
            final User user = (User) getRowItem(section, row);
            if (user != null) {
                holder.mArtistName.setText(user.getName());
                // When the location is missing, " - " is shown after the flag symbol instead.
                if(user.getArtistLocation() != null)
                    holder.mArtistLocation.setText("\u2691 " + user.getArtistLocation());
                else
                    holder.mArtistLocation.setText("\u2691  - ");

                // Builds "★ favorites • plays" plus the localized plays label. For example, 12
                // favorites and 340 plays give "★ 12 • 340 " followed by that label.
                holder.mArtistDetails.setText("\u2605 " + user.getArtistFavoriteCount() + " \u2022 " +
                        user.getArtistPlayCount() + " " + mContext.getResources().getString(R.string.plays_count));

                holder.mArtistLikeCount.setText(String.valueOf(user.getArtistLikeCount()) + " " +
                        mContext.getResources().getString(R.string.likes_count));

                holder.mArtistDescription.setText(user.getArtistDescription());
                // The picture loads only when the user has one. Otherwise this code leaves the
                // image view as it is.
                if (user.getPicture() != null) {
                    // Both listener callbacks return their inputs unchanged, so the image is shown
                    // as the loader produced it.
                    mImageLoader.DisplayImage(user.getPicture().getUrlSmall(), holder.mArtistPicture, new ImageLoaderListener() {
                        @Override
                        public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
                            return bitmap;
                        }

                        @Override
                        public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
                            return imageView;
                        }
                    }, 300);
                }

                // The listener is attached only when a user exists. Each tap builds a new dialog.
                holder.mArtistUploadAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No parent is given because the dialog provides the container for this
                        // view.
                        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_upload, null);

                        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                        dialog.setView(dialogView);

                        // Both choices dismiss the dialog before starting their upload activity,
                        // so it does not remain open when the user returns.
                        dialogView.findViewById(R.id.choose_upload_pc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                mContext.startActivity(new Intent(mContext, AudioUploadActivity.class));
                            }
                        });

                        dialogView.findViewById(R.id.choose_upload_phone).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                mContext.startActivity(new Intent(mContext, LocalSongUploadActivity.class));
                            }
                        });

                        dialog.show();
                    }
                });
            }
        }

        // Published-audio row. The title is drawn in the accent colour only when the controller's
        // current audio has this audio's id. It is white in every other case, including no
        // controller and nothing playing. Every branch sets both text and colour, so a recycled
        // row never keeps the accent colour.
        if (type == 1) {
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");
            // This is null when the row is past the end of the list, and then only the cleared
            // text is shown.
            final Audio clickedAudio = (Audio) getRowItem(section, row);

            if (clickedAudio != null) {
                // The anonymous listeners below capture this final reference to the holder.
                final Holder finalHolder = holder;
                if (mPlayerController != null) {
                    if (mPlayerController.getCurrentAudio() != null) {
                        if (mPlayerController.getCurrentAudio().getId() == clickedAudio.getId()) {
                            holder.mAudioTitle.setText(clickedAudio.getTitle());
                            holder.mAudioTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));

                        } else {
                            holder.mAudioTitle.setText(clickedAudio.getTitle());
                            holder.mAudioTitle.setTextColor(Color.WHITE);
                        }
                    } else {
                        holder.mAudioTitle.setText(clickedAudio.getTitle());
                        holder.mAudioTitle.setTextColor(Color.WHITE);
                    }
                } else {
                    holder.mAudioTitle.setText(clickedAudio.getTitle());
                    holder.mAudioTitle.setTextColor(Color.WHITE);
                }

                // With a genre set, the subtitle reads "Name • Genre • Location", with "-" when
                // the location is missing. Without a genre it shows only the name. Every Audio is
                // expected to carry a user, because a null getUser() throws here.
                if (clickedAudio.getUser().getArtistGenre() != null)
                    holder.mAudioArtistName.setText(clickedAudio.getUser().getName() + " \u2022 " +
                            clickedAudio.getUser().getArtistGenre().getName() + " \u2022 " +
                            (clickedAudio.getUser().getArtistLocation() != null ? clickedAudio.getUser().getArtistLocation() : "-"));
                else
                    holder.mAudioArtistName.setText(clickedAudio.getUser().getName());

                // The star icon shows the favorite flag as it stands when the row is bound.
                if (clickedAudio.isFavorite())
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                else
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);

                // The toggle is optimistic: the icon and the Audio's flag flip at once, then the
                // request runs. A failed request or an EndpointError is only logged, and the flag
                // is not reverted. Tasks on SERIAL_EXECUTOR run one at a time, so quick
                // repeated taps send add and remove requests in tap order.
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag is read at click time, not at bind time, so each tap toggles
                        // from the current value.
                        if (clickedAudio.isFavorite()) {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            clickedAudio.setFavorite(false);
                            new RemoveFavoriteTask().executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR,
                                    String.valueOf(clickedAudio.getId())
                            );


                            // The analytics event is sent right after the request is queued,
                            // whatever its result.
                            BaseActivity.sendGoogleAnalyticsEvents(
                                    mContext,
                                    "Favorite",
                                    "remove",
                                    "Audio"
                            );

                        } else {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                            clickedAudio.setFavorite(true);
                            new AddFavoriteTask().executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR,
                                    String.valueOf(clickedAudio.getId())
                            );

                            BaseActivity.sendGoogleAnalyticsEvents(
                                    mContext,
                                    "Favorite",
                                    "add",
                                    "Audio"
                            );
                        }
                    }
                });

                // Each tap builds a new popup. The settings item is shown only when the current
                // user owns the audio.
                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                        if (clickedAudio.isOwner())
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        else
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);

                        // Items are checked with separate ifs, and true is returned for every
                        // item, so the menu treats any selection as handled.
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                if (id == R.id.show_artist) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    // The "userId" and "audioId" extra names have to match what
                                    // the started activities read.
                                    intent.putExtra("userId", clickedAudio.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                if (id == R.id.share_song) {
                                    // Shares plain text: the subject is "Artist - Title" and the
                                    // body is the audio's share URL. A chooser lets the user pick
                                    // the target app.
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            clickedAudio.getUser().getName() + " - " + clickedAudio.getTitle());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, clickedAudio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }

                                // Reporting sends only an analytics event. This adapter makes no
                                // request for it.
                                if(id == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }

                                if(id == R.id.song_settings) {
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", clickedAudio.getId());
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

        // Unpublished-audio row. It binds exactly like the published row and differs only in
        // reading from section 2's list, so any change to one block has to be copied to the other.
        if (type == 2) {
            holder.mAudioTitle.setText("");
            holder.mAudioArtistName.setText("");
            final Audio clickedAudio = (Audio) getRowItem(section, row);

            if (clickedAudio != null) {
                final Holder finalHolder = holder;
                if (mPlayerController != null) {
                    if (mPlayerController.getCurrentAudio() != null) {
                        // Same highlight rule as published rows: accent colour only when this
                        // audio is the one playing, white in every other case.
                        if (mPlayerController.getCurrentAudio().getId() == clickedAudio.getId()) {
                            holder.mAudioTitle.setText(clickedAudio.getTitle());
                            holder.mAudioTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));

                        } else {
                            holder.mAudioTitle.setText(clickedAudio.getTitle());
                            holder.mAudioTitle.setTextColor(Color.WHITE);
                        }
                    } else {
                        holder.mAudioTitle.setText(clickedAudio.getTitle());
                        holder.mAudioTitle.setTextColor(Color.WHITE);
                    }
                } else {
                    holder.mAudioTitle.setText(clickedAudio.getTitle());
                    holder.mAudioTitle.setTextColor(Color.WHITE);
                }

                // A null getUser() throws here as well.
                if (clickedAudio.getUser().getArtistGenre() != null)
                    holder.mAudioArtistName.setText(clickedAudio.getUser().getName() + " \u2022 " +
                            clickedAudio.getUser().getArtistGenre().getName() + " \u2022 " +
                            (clickedAudio.getUser().getArtistLocation() != null ? clickedAudio.getUser().getArtistLocation() : "-"));
                else
                    holder.mAudioArtistName.setText(clickedAudio.getUser().getName());

                if (clickedAudio.isFavorite())
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                else
                    holder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);

                // Optimistic toggle, as in the published row: the icon and flag change first, then
                // the request is queued on the serial executor.
                holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickedAudio.isFavorite()) {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_border_black_24dp);
                            clickedAudio.setFavorite(false);
                            new RemoveFavoriteTask().executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR,
                                    String.valueOf(clickedAudio.getId())
                            );


                            BaseActivity.sendGoogleAnalyticsEvents(
                                    mContext,
                                    "Favorite",
                                    "remove",
                                    "Audio"
                            );

                        } else {
                            finalHolder.mFavorite.setImageResource(R.mipmap.ic_star_black_24dp);
                            clickedAudio.setFavorite(true);
                            new AddFavoriteTask().executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR,
                                    String.valueOf(clickedAudio.getId())
                            );

                            BaseActivity.sendGoogleAnalyticsEvents(
                                    mContext,
                                    "Favorite",
                                    "add",
                                    "Audio"
                            );
                        }
                    }
                });

                holder.mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mMore);
                        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                        // The settings item appears only for the audio's owner.
                        if (clickedAudio.isOwner())
                            popup.getMenu().findItem(R.id.song_settings).setVisible(true);
                        else
                            popup.getMenu().findItem(R.id.song_settings).setVisible(false);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                if (id == R.id.show_artist) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", clickedAudio.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                if (id == R.id.share_song) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            clickedAudio.getUser().getName() + " - " + clickedAudio.getTitle());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, clickedAudio.getShareUrl());
                                    mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }

                                if(id == R.id.report_song) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Audio", "report", "");
                                }

                                if(id == R.id.song_settings) {
                                    Intent intent = new Intent(mContext, EditAudioActivity.class);
                                    intent.putExtra("audioId", clickedAudio.getId());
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

        // Event row. The four text fields are cleared first, so an event with no user shows no
        // creator instead of a stale one.
        if (type == 3) {
            holder.mEventDay.setText("");
            holder.mEventMonth.setText("");
            holder.mEventTitle.setText("");
            holder.mEventCreator.setText("");
            final Event event = (Event) getRowItem(section, row);
            if (event != null) {

                // The timestamp is read as milliseconds. Days below 10 get a leading zero: day 7
                // shows "07." and day 23 shows "23.".
                mCalendar.setTimeInMillis(event.getEventTimestamp());
                if (mCalendar.get(Calendar.DAY_OF_MONTH) < 10)
                    holder.mEventDay.setText("0" + mCalendar.get(Calendar.DAY_OF_MONTH) + ".");
                else
                    holder.mEventDay.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + ".");

                // The full month name comes from the device's default locale, the same locale the
                // Calendar was created with.
                holder.mEventMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "");
                holder.mEventTitle.setText(event.getName());

                // With a genre set, the creator reads "Name • Genre". Without one it shows only
                // the name. With no user the field stays blank.
                if (event.getUser() != null) {
                    if (event.getUser().getArtistGenre() != null)
                        holder.mEventCreator.setText(event.getUser().getName() + " \u2022 " + event.getUser().getArtistGenre().getName());
                    else
                        holder.mEventCreator.setText(event.getUser().getName());
                }

                final Holder finalHolder = holder;
                holder.mEventMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, finalHolder.mEventMore);
                        popup.getMenuInflater().inflate(R.menu.events_poupup_menu, popup.getMenu());

                        // The edit item is shown only to the event's owner.
                        if (event.isOwner())
                            popup.getMenu().findItem(R.id.edit_event).setVisible(true);
                        else
                            popup.getMenu().findItem(R.id.edit_event).setVisible(false);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                // With no user on the event, choosing "show artist" does nothing.
                                if (id == R.id.show_artist && event.getUser() != null) {
                                    Intent intent = new Intent(mContext, ShowProfileActivity.class);
                                    intent.putExtra("userId", event.getUser().getId());
                                    mContext.startActivity(intent);
                                }

                                // Reporting an event only sends an analytics event.
                                if (id == R.id.report_event) {
                                    BaseActivity.sendGoogleAnalyticsEvents(mContext, "Event", "report", "");
                                }

                                // The existing event is edited in CreateEventActivity by passing
                                // its id as the "eventId" extra.
                                if(id == R.id.edit_event) {
                                    Intent intent = new Intent(mContext, CreateEventActivity.class);
                                    intent.putExtra("eventId",event.getId());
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


        // For a type outside 0 to 3 none of the binding blocks runs, and the inflated view is
        // returned unfilled.
        return convertView;
    }

    /**
     * Types 1 and 2 share a layout, so the two audio sections can reuse each other's views. Other
     * types get 0, which is not a valid layout id.
     */
    private int getLayoutRes(int type) {
        int layout = 0;

        switch (type) {
            case 0:
                layout = R.layout.listview_my_audios_header_row;
                break;
            case 1:
                layout = R.layout.listview_my_audios_row;
                break;
            case 2:
                layout = R.layout.listview_my_audios_row;
                break;
            case 3:
                layout = R.layout.listview_event_row;
                break;

            default:
                layout = 0;
                break;
        }
        return layout;
    }

    /**
     * Adds one audio to the favorites. doInBackground sends the session key and the id string, and
     * any exception is logged and becomes null. onPostExecute runs on the main thread and acts
     * only on an EndpointError, by logging it. The UI already changed before the task ran, so
     * nothing here updates it.
     */
    private class AddFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... value) {
            Object audioOrError = null;
            // Exactly one id argument is expected. This read happens outside the try block, so
            // calling with no arguments throws.
            String audioId = value[0];
            try {
                // A new connector is created for each request.
                EndpointConnector endpointConnector = new EndpointConnector();
                audioOrError = endpointConnector.addAudioToFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception ex) {
                Log.d(TAG, "AddFavoriteTask error: " + ex.getMessage());
                audioOrError = null;
            }
            return audioOrError;
        }

        @Override
        protected void onPostExecute(Object object) {
            // A null result, from a caught exception, is ignored without any further message.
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
     * Removes one audio from the favorites, with the same flow as AddFavoriteTask: one id
     * argument, exceptions logged and turned into null, and only an EndpointError result logged.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(String... value) {
            Object audioOrError = null;
            // A missing argument throws here, before the try block.
            String audioId = value[0];
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                audioOrError = endpointConnector.removeAudioFromFavorite(BaseActivity.getSessionKey(mContext), audioId);
            } catch (Exception ex) {
                Log.d(TAG, "AddFavoriteTask error: " + ex.getMessage());
                audioOrError = null;
            }
            return audioOrError;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Only an EndpointError result is acted on here, and only by logging it.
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
     * One holder type covers all three row layouts. Only the fields whose ids exist in the
     * inflated layout are non-null.
     */
    static class Holder {
        SelectableRoundedImageView mArtistPicture;
        TextView mArtistName;
        TextView mArtistLocation;
        TextView mArtistDetails;
        TextView mArtistDescription;
        Button mArtistUploadAudio;
        TextView mArtistLikeCount;

        TextView mAudioTitle;
        TextView mAudioArtistName;
        ImageView mMore;
        ImageView mFavorite;

        TextView mEventDay;
        TextView mEventMonth;
        TextView mEventTitle;
        TextView mEventCreator;
        ImageView mEventMore;

    }

    /**
     * Tag for recycled section headers, which hold only the title view.
     */
    static class HeaderHolder {
        TextView headerName;
    }
}
