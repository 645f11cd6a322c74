/*
 * Drives MainActivity's tabs in Robolectric after creating users, audios and events through
 * EndpointConnector. It then checks what the feed, events, favourites and profile tabs show, and
 * which screen and intent extras a tap or a row-menu choice leads to. The inherited helpers do the
 * tapping and waiting, while started() checks each launched screen in launch order.
 */
package com.teldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldatia.adapter.AudioFavoriteAdapter;
import com.teldatia.adapter.EventsAdapter;
import com.teldatia.adapter.MyAudiosHeaderListAdapter;
import com.teldatia.audioUpload.LocalSongUploadActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;
import com.teldatia.endpoint.objects.Users;
import com.teldatia.events.CreateEventActivity;
import com.teldatia.events.ShowEventActivity;
import com.teldatia.profile.ShowProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * h1200dp gives every test here a 1200dp-tall screen.
 */
@Config(qualifiers = "h1200dp")
public class MainTabsTest extends AppSupport {

    /**
     * Pops the next started intent off the activity's shadow queue, so calls must follow launch
     * order; if nothing was started, intent is null and getComponent throws.
     */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void feedShowsHottestArtistsAndNewestAudios() throws Exception {
        Session artist = artist("Feed Artist " + newEmail());
        Audio audio = audio(artist, "Feed song " + newEmail(), true);
        Session viewer = logIn("Feed Viewer");
        MainActivity main = launch(MainActivity.class);
        ListView feed = main.findViewById(R.id.feed_list);

        // Tapping a feed row must load that audio into the shared player controller and start
        // playback.
        tapRow(feed, audio.getTitle());
        assertEquals(audio.getId(), main.mPlayerController.getCurrentAudio().getId());
        await(() -> main.mPlayerController.getPlayer().isPlaying());

        // The backend's hottest-artists list gives the index the artist carousel is checked at;
        // the loop assumes the new artist is in it.
        Users hottest = (Users) new EndpointConnector().getHottestArtist(viewer.getSessionKey());
        int index = 0;
        while (hottest.get(index).getId() != artist.getUser().getId()) index++;
        RecyclerView artists = main.findViewById(R.id.cheers_user_list);
        // Scrolling alone lays nothing out until the main looper runs; without idle(),
        // findViewHolderForAdapterPosition would return null for an off-screen index.
        artists.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        View item = artists.findViewHolderForAdapterPosition(index).itemView;
        assertEquals(artist.getUser().getName(), ((TextView) item.findViewById(R.id.user_name)).getText().toString());
        item.findViewById(R.id.user_picture).performClick();
        Intent intent = started(main, ShowProfileActivity.class);
        // The default 0 makes a missing extra fail the check unless the id itself is 0.
        assertEquals(artist.getUser().getId(), intent.getLongExtra("userId", 0));
    }

    @Test
    public void eventsTabOpensEventsAndRowMenuOffersEditToOwnerOnly() throws Exception {
        Session owner = artist("Event Owner " + newEmail());
        // 86400000 ms is one day, so the event is dated a day ahead, sent as epoch milliseconds in
        // a string.
        Event event = (Event) new EndpointConnector().createEvent(owner.getSessionKey(), "Party " + newEmail(),
                "", "Berlin", String.valueOf(System.currentTimeMillis() + 86400000L));
        logIn("Event Viewer");
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_events);
        ListView events = main.findViewById(R.id.events_list);
        tapRow(events, event.getName());
        Intent intent = started(main, ShowEventActivity.class);
        assertEquals(event.getId(), intent.getLongExtra("eventId", 0));
        assertEquals(owner.getUser().getId(), intent.getLongExtra("eventUserId", 0));

        // The viewer doesn't own the event, so the edit entry is expected to be absent, and
        // rowMenu yields false.
        assertFalse(rowMenu(events, event.getName(), R.id.event_more, R.id.edit_event));
        rowMenu(events, event.getName(), R.id.event_more, R.id.show_artist);
        intent = started(main, ShowProfileActivity.class);
        assertEquals(owner.getUser().getId(), intent.getLongExtra("userId", 0));
        rowMenu(events, event.getName(), R.id.event_more, R.id.report_event);
        // Reporting is checked only through the logged analytics event with category "Event" and
        // action "report".
        assertTrue(analyticsEvent("Event", "report"));

        // After switching the session to the owner, a fresh MainActivity is launched for the
        // events tab to load as that user.
        use(owner);
        main = launch(MainActivity.class);
        tap(main, R.id.tab_events);
        events = main.findViewById(R.id.events_list);
        rowMenu(events, event.getName(), R.id.event_more, R.id.edit_event);
        intent = started(main, CreateEventActivity.class);
        assertEquals(event.getId(), intent.getLongExtra("eventId", 0));
    }

    @Test
    public void favouritesTabPlaysAndStarTogglesFavourite() throws Exception {
        Audio audio = audio(artist("Fav Artist " + newEmail()), "Fav song " + newEmail(), true);
        Session viewer = logIn("Fav Viewer");
        EndpointConnector connector = new EndpointConnector();
        // The favourite is added on the backend before launch, so the tab's first load must
        // contain it.
        connector.addAudioToFavorite(viewer.getSessionKey(), String.valueOf(audio.getId()));
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_favorites);
        ListView favorites = main.findViewById(R.id.favorites_list);
        int position = awaitRow(favorites, audio.getTitle());
        click(favorites, position);
        assertEquals(audio.getId(), main.mPlayerController.getCurrentAudio().getId());

        // The row view is fetched after the click, and the star's icon is identified by the
        // resource id its drawable was built from.
        ImageView star = rowView(favorites, position).findViewById(R.id.favorite);
        star.performClick();
        assertEquals(R.mipmap.ic_star_border_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The backend is polled through await, as the unfavourite call needn't have finished when
        // performClick returns; the second tap must restore exactly one favourite.
        await(() -> ((Audios) connector.getMyFavorites(viewer.getSessionKey())).isEmpty());
        star.performClick();
        assertEquals(R.mipmap.ic_star_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
        await(() -> ((Audios) connector.getMyFavorites(viewer.getSessionKey())).size() == 1);
    }

    @Test
    public void rowMenusOfAnEventAndAnAudioWithoutUserOpenNoProfile() throws Exception {
        Session me = artist("Menu Artist " + newEmail());
        Audio audio = audio(me, "Menu song", true);
        EndpointConnector connector = new EndpointConnector();
        connector.addAudioToFavorite(me.getSessionKey(), String.valueOf(audio.getId()));
        String gig = ((Event) connector.createEvent(me.getSessionKey(), "Menu gig " + newEmail(), "", "Berlin",
                String.valueOf(System.currentTimeMillis()))).getName();
        // The hostless event is added only to the adapter, never to the backend.
        Event event = eventWithoutUser("Hostless " + gig);
        MainActivity main = launch(MainActivity.class);

        tap(main, R.id.tab_events);
        ListView events = main.findViewById(R.id.events_list);
        awaitRow(events, gig);
        ((EventsAdapter) events.getAdapter()).add(event);
        // The show-artist entry is there, but with no user behind the event it must start no
        // activity.
        assertTrue(rowMenu(events, event.getName(), R.id.event_more, R.id.show_artist));
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, R.id.tab_profile);
        ListView mine = main.findViewById(R.id.my_audios_list);
        // The profile list also shows the artist's own events, so the gig row marks it as loaded.
        awaitRow(mine, gig);
        MyAudiosHeaderListAdapter adapter = (MyAudiosHeaderListAdapter) mine.getAdapter();
        // The events list is changed in place, so notifyDataSetChanged is needed for the ListView
        // to rebuild its rows.
        adapter.getEvents().add(event);
        adapter.notifyDataSetChanged();
        assertTrue(rowMenu(mine, event.getName(), R.id.event_more, R.id.show_artist));
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, R.id.tab_favorites);
        ListView favorites = main.findViewById(R.id.favorites_list);
        awaitRow(favorites, audio.getTitle());
        // Gson sets only the title; every other field keeps its Java default.
        Audio lone = new Gson().fromJson("{\"title\": \"Artistless song\"}", Audio.class);
        ((AudioFavoriteAdapter) favorites.getAdapter()).add(lone);
        assertTrue(rowMenu(favorites, lone.getTitle(), R.id.more, R.id.show_artist));
        assertNull(shadowOf(main).getNextStartedActivity());
        rowMenu(favorites, lone.getTitle(), R.id.more, R.id.share_song);
        // Sharing goes through a chooser, whose wrapped intent sits in EXTRA_INTENT; the subject
        // must be the song title.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(lone.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void profileTabShowsArtistAudiosAndEventsAndOffersUpload() throws Exception {
        Session me = artist("Profile Artist " + newEmail());
        Audio published = audio(me, "Out now", true);
        Audio draft = audio(me, "Draft", false);
        Event event = (Event) new EndpointConnector().createEvent(me.getSessionKey(), "My gig", "", "Hamburg",
                String.valueOf(System.currentTimeMillis()));
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_profile);
        ListView list = main.findViewById(R.id.my_audios_list);
        awaitRow(list, me.getUser().getName());
        // The published audio must come before the not-published header, which must come before
        // the draft.
        int position = awaitRow(list, published.getTitle());
        int notPublished = awaitRow(list, main.getString(R.string.adapter_my_audios_header_list_not_published_audios));
        assertTrue(position < notPublished && notPublished < awaitRow(list, draft.getTitle()));
        tapRow(list, event.getName());
        Intent intent = started(main, ShowEventActivity.class);
        assertEquals(event.getId(), intent.getLongExtra("eventId", 0));
        click(list, position);
        assertEquals(published.getId(), main.mPlayerController.getCurrentAudio().getId());

        // Choosing the phone option in the upload dialog must close it and open the local upload
        // screen.
        tap(main, R.id.artist_upload_audio);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.choose_upload_phone).performClick();
        assertFalse(dialog.isShowing());
        started(main, LocalSongUploadActivity.class);
    }

    @Test
    public void likeCountFollowsLikeAndUnlike() throws Exception {
        Session artist = artist("Liked Artist " + newEmail());
        Audio audio = audio(artist, "Liked song", true);
        Session fan = logIn("Fan");
        EndpointConnector connector = new EndpointConnector();
        connector.addAudioLike(fan.getSessionKey(), String.valueOf(audio.getId()));
        String artistId = String.valueOf(artist.getUser().getId());
        // One like by the fan raises the artist's like count from 0 to 1.
        assertEquals(1, ((User) connector.getUser(fan.getSessionKey(), artistId)).getArtistLikeCount());

        use(artist);
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_profile);
        // The profile shows the count as "1 " followed by the likes label.
        awaitRow(main.findViewById(R.id.my_audios_list), "1 " + main.getString(R.string.likes_count));

        // Removing the like brings the count back to 0.
        connector.removeAudioLike(fan.getSessionKey(), String.valueOf(audio.getId()));
        assertEquals(0, ((User) connector.getUser(fan.getSessionKey(), artistId)).getArtistLikeCount());
    }
}
