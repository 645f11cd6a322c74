/*
 * Binds Event items to list rows, reusing recycled rows through a Holder tag. Each row shows a
 * zero-padded day, a localised month name, the title, a creator line and a popup menu. One shared
 * Calendar is reset to each event's timestamp on every bind before it is read. The menu opens the
 * creator's profile or records a report analytics event. For the owner only, it opens the event
 * editing screen with the event id.
 */
package com.teldatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventsAdapter extends ArrayAdapter<Event> {

    public static final int ROW_TYPE_EVENT = 0;

    private static final String TAG = "EventsAdapter";

    /**
     * Cast to Activity in getView to inflate rows, and used to build popups and start activities.
     */
    Context mContext;

    List<Event> mEvents;

    /**
     * One Calendar in the default locale and time zone, reused for every row; getView sets its
     * time before each read.
     */
    Calendar mCalendar;

    /**
     * The base ArrayAdapter keeps the given list for getCount and getItem. The resource id is 0
     * because getView inflates its own layout.
     */
    public EventsAdapter(Context context, ArrayList<Event> list) {

        super(context, 0, list);

        mContext = context;

        mEvents = new ArrayList<>();

        mCalendar = Calendar.getInstance(Locale.getDefault());

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Event getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        return ROW_TYPE_EVENT;

    }

    /**
     * A recycled convertView may still hold another event, so every text and the menu listener are
     * set on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        final Event event = getItem(position);

        final EventsAdapter.Holder holder;

        if (convertView == null) {

            LayoutInflater vi = ((Activity) mContext).getLayoutInflater();

            convertView = vi.inflate(getLayoutRes(type), parent, false);

            holder = new EventsAdapter.Holder();

            holder.mEventDay = (TextView) convertView.findViewById(R.id.event_day);

            holder.mEventMonth = (TextView) convertView.findViewById(R.id.event_month);

            holder.mEventTitle = (TextView) convertView.findViewById(R.id.event_title);

            holder.mEventCreator = (TextView) convertView.findViewById(R.id.event_creator);

            holder.mFavorite = (ImageView) convertView.findViewById(R.id.favorite);

            holder.mMore = (ImageView) convertView.findViewById(R.id.event_more);

            convertView.setTag(holder);


        } else {

            holder = (EventsAdapter.Holder) convertView.getTag();

        }

        // A null item leaves the row with whatever it already shows.
        if ((event != null) && (type == ROW_TYPE_EVENT)) {

            // Cleared first so a recycled row keeps no text from the previous event, for example
            // when this event has no user.
            holder.mEventDay.setText("");

            holder.mEventMonth.setText("");

            holder.mEventTitle.setText("");

            holder.mEventCreator.setText("");

            // The timestamp is read as milliseconds since the epoch and shown in the device's
            // default time zone.
            mCalendar.setTimeInMillis(event.getEventTimestamp());

            // Pads single-digit days: day 5 gives "05." and day 17 gives "17.".
            if (mCalendar.get(Calendar.DAY_OF_MONTH) < 10) {

                holder.mEventDay.setText("0" + mCalendar.get(Calendar.DAY_OF_MONTH) + ".");

            } else {

                holder.mEventDay.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + ".");

            }

            // Full month name in the default locale; a null display name would appear as "null".
            holder.mEventMonth.setText("" + mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

            holder.mEventTitle.setText(event.getName());

            // The creator line is "name • genre", just the name when there is no genre, or empty
            // when there is no user.
            if (event.getUser() != null) {

                if (event.getUser().getArtistGenre() != null) {

                    holder.mEventCreator.setText(event.getUser().getName() + " \u2022 " + event.getUser().getArtistGenre().getName());

                } else {

                    holder.mEventCreator.setText(event.getUser().getName());

                }

            }

            // Set again on each bind so the popup acts on this row's event.
            holder.mMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(mContext, holder.mMore);

                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.events_poupup_menu, popup.getMenu());

                    // Editing is offered only to the event's owner.
                    if (event.isOwner()) {

                        popup.getMenu().findItem(R.id.edit_event).setVisible(true);

                    } else {

                        popup.getMenu().findItem(R.id.edit_event).setVisible(false);

                    }

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();

                            // Does nothing when the event has no user to open.
                            if (id == R.id.show_artist && event.getUser() != null) {

                                Intent profileIntent = new Intent(mContext, ShowProfileActivity.class);

                                profileIntent.putExtra("userId", event.getUser().getId());

                                mContext.startActivity(profileIntent);

                            }

                            if (id == R.id.report_event) {

                                BaseActivity.sendGoogleAnalyticsEvents(mContext, "Event", "report", "");

                            }

                            // Reuses the creation screen for editing by passing the event id.
                            if (id == R.id.edit_event) {

                                Intent createEventIntent = new Intent(mContext, CreateEventActivity.class);

                                createEventIntent.putExtra("eventId", event.getId());

                                mContext.startActivity(createEventIntent);

                            }

                            // Every item counts as handled.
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
     * Returns 0 for any type other than ROW_TYPE_EVENT.
     */
    private int getLayoutRes(int type) {

        int res = 0;

        if (type == ROW_TYPE_EVENT) {

            res = R.layout.listview_event_row;

        }

        return res;

    }

    /**
     * Caches a row's child views so they are looked up only when the row is first inflated.
     */
    static class Holder {

        TextView mEventDay;

        TextView mEventMonth;

        TextView mEventTitle;

        TextView mEventCreator;

        ImageView mFavorite;

        ImageView mMore;

    }

}
