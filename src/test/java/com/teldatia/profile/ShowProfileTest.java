/*
 * Checks an artist's public profile as another user reaches it from search.
 * openArtistFoundBySearch seeds an artist with a profile, an audio and an event, switches to a
 * second login, searches for a unique word and opens the artist row. It leaves the profile screen
 * and its list in fields for the tests. The tests then read the header, audio and event rows,
 * drive the row and screen menus, and watch started intents and analytics events.
 */
package com.teldatia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.teldatia.AppSupport;
import com.teldatia.R;
import com.teldatia.adapter.UserAudiosHeaderListAdapter;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Session;

import org.junit.Test;

public class ShowProfileTest extends AppSupport {

    private String mWord;
    private Session mArtist;
    private long mAudioId;
    private ShowProfileActivity mProfile;
    private ListView mList;

    private void openArtistFoundBySearch() throws Exception {
        // The word is nanoTime in base 36 behind a fixed prefix, so rows seeded by other runs
        // against the same endpoint do not match it.
        mWord = "Pf" + Long.toString(System.nanoTime(), 36);
        mArtist = logIn("Artist " + mWord);
        new EndpointConnector().editUser(mArtist.getSessionKey(), "Artist " + mWord, "Plays loud", "2", "Hamburg");
        mAudioId = audio(mArtist, "Track " + mWord, true).getId();
        new EndpointConnector().createEvent(mArtist.getSessionKey(), "Show " + mWord, "", "Hamburg", "" + System.currentTimeMillis());
        // Logging in as the fan replaces the artist's session, so the profile is viewed as another
        // user's.
        logIn("Fan");
        Activity search = search(mWord);
        tapRow((ListView) search.findViewById(R.id.search_list), "Artist " + mWord + " | ");
        mProfile = (ShowProfileActivity) follow(search);
        mList = (ListView) mProfile.findViewById(R.id.user_audios_list);
    }

    @Test
    public void artistProfileShowsHeaderAudiosAndEvents() throws Exception {
        openArtistFoundBySearch();
        assertEquals(mArtist.getUser().getId(), mProfile.getIntent().getLongExtra(ShowProfileActivity.EXTRA_USER_ID, 0));
        awaitRow(mList, "Artist " + mWord + " | \u2691 Hamburg | \u2605 0 \u2022 0 plays | 0 likes | Plays loud | ");
        // awaitRow returns comparable positions, so this requires the track row to sit above the
        // event row.
        assertTrue(awaitRow(mList, "Track " + mWord) < awaitRow(mList, "Show " + mWord));
    }

    @Test
    public void rowMenusShareTheAudioUrlAndReportAudioEventAndUser() throws Exception {
        openArtistFoundBySearch();
        rowMenu(mList, "Track " + mWord, R.id.more, R.id.share_song);
        Intent chooser = shadowOf(mProfile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Audio audio = (Audio) new EndpointConnector().getAudio(mArtist.getSessionKey(), String.valueOf(mAudioId));
        // The chooser wraps the share intent, whose text must equal the share URL the endpoint
        // reports for the audio.
        assertEquals(audio.getShareUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Each report event is asserted absent before its menu action and present after, so each
        // one is tied to that action alone.
        assertFalse(analyticsEvent("Audio", "report"));
        rowMenu(mList, "Track " + mWord, R.id.more, R.id.report_song);
        assertTrue(analyticsEvent("Audio", "report"));
        assertFalse(analyticsEvent("Event", "report"));
        rowMenu(mList, "Show " + mWord, R.id.event_more, R.id.report_event);
        assertTrue(analyticsEvent("Event", "report"));
        assertFalse(analyticsEvent("User", "report"));
        shadowOf(mProfile).clickMenuItem(R.id.action_report_user);
        assertTrue(analyticsEvent("User", "report"));
    }

    @Test
    public void showArtistOfAnEventWithoutUserOpensNoProfile() throws Exception {
        openArtistFoundBySearch();
        awaitRow(mList, "Show " + mWord);
        UserAudiosHeaderListAdapter adapter = (UserAudiosHeaderListAdapter) mList.getAdapter();
        // An event without a user is pushed straight into the adapter's events and the list
        // refreshed so its row gets a menu; picking show artist must then start nothing.
        adapter.getEvents().add(eventWithoutUser("Hostless " + mWord));
        adapter.notifyDataSetChanged();
        assertTrue(rowMenu(mList, "Hostless " + mWord, R.id.event_more, R.id.show_artist));
        assertNull(shadowOf(mProfile).getNextStartedActivity());
    }
}
