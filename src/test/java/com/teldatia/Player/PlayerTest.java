/*
 * Checks the app's PlayerController against Robolectric's ShadowMediaPlayer. The tests cover which
 * audio and URL load, what the mini player shows, play counting, queue skipping with wraparound,
 * and resuming from the stopped position. idleFor advances the main looper's clock in whole
 * seconds, which moves playback positions, and assertPlays confirms the current audio, its data
 * source and that playback started.
 */
package com.teldatia.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.MyApplication.MyApplication;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

@Config(qualifiers = "h1200dp")
public class PlayerTest extends AppSupport {

    /**
     * The shadow media player's position follows this clock, so 3 seconds of idling gives a
     * position of 3000 ms.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void assertPlays(PlayerController player, Audio audio) {
        assertEquals(audio.getId(), player.getCurrentAudio().getId());
        // The player must be loaded from the audio's high-quality URL, not just report the right
        // audio.
        assertEquals(DataSource.toDataSource(audio.getAudioUrlHigh()), shadowOf(player.getPlayer()).getDataSource());
        await(() -> player.getPlayer().isPlaying());
    }

    @Test
    public void feedAudioPlaysWithMiniPlayerCountAndPlaylist() throws Exception {
        Session artist = artist("Player Artist " + newEmail());
        Audio older = audio(artist, "Older " + newEmail(), true);
        Audio newer = audio(artist, "Newer " + newEmail(), true);
        Session listener = logIn("Listener");
        MainActivity main = launch(MainActivity.class);
        ListView feed = main.findViewById(R.id.feed_list);
        PlayerController player = ((MyApplication) mApplication).getPlayerController();

        tapRow(feed, newer.getTitle());
        assertPlays(player, newer);
        TextView playPause = main.findViewById(R.id.mini_player_play_pause);
        assertTrue(main.findViewById(R.id.mini_player).isShown());
        assertEquals(newer.getTitle(), ((TextView) main.findViewById(R.id.mini_player_title)).getText().toString());
        assertEquals(artist.getUser().getName(), ((TextView) main.findViewById(R.id.mini_player_artist)).getText().toString());
        assertEquals(main.getString(R.string.main_mini_player_pause), playPause.getText().toString());

        // After five seconds of playback, the backend's play count for the artist must reach
        // exactly 1.
        idleFor(5);
        String artistId = String.valueOf(artist.getUser().getId());
        await(() -> ((User) new EndpointConnector().getUser(listener.getSessionKey(), artistId)).getArtistPlayCount() == 1);

        tap(main, R.id.mini_player_play_pause);
        assertFalse(player.getPlayer().isPlaying());
        assertEquals(main.getString(R.string.main_mini_player_play), playPause.getText().toString());
        tap(main, R.id.mini_player_play_pause);
        assertPlays(player, newer);
        assertEquals(main.getString(R.string.main_mini_player_pause), playPause.getText().toString());

        // Tapping the newer audio then pressing next gives the older one, so the queue runs newer
        // first, matching the playlist order checked at the end.
        tap(main, R.id.mini_player_next);
        assertPlays(player, older);
        assertEquals(older.getTitle(), ((TextView) main.findViewById(R.id.mini_player_title)).getText().toString());
        tap(main, R.id.mini_player_previous);
        assertPlays(player, newer);

        tap(main, R.id.mini_player);
        // Tapping the mini player opens the playlist screen, and follow returns that activity.
        PlayerPlaylistActivity playlist = (PlayerPlaylistActivity) follow(main);
        ListView rows = playlist.findViewById(R.id.player_playlist);
        assertTrue(awaitRow(rows, newer.getTitle()) < awaitRow(rows, older.getTitle()));
    }

    /**
     * Returns three new audios by one fresh artist, in the order One, Two, Three.
     */
    List<Audio> threeAudios() throws Exception {
        Session artist = artist("Queue Artist " + newEmail());
        return Arrays.asList(audio(artist, "One", true), audio(artist, "Two", true), audio(artist, "Three", true));
    }

    @Test
    public void queueWrapsAroundBothWays() throws Exception {
        List<Audio> list = threeAudios();
        PlayerController player = ((MyApplication) mApplication).getPlayerController();
        player.startPlaying(list.get(0), list);
        assertPlays(player, list.get(0));
        // Previous from index 0 wraps to index 2, next from index 2 wraps to index 0, and the next
        // skip goes on to index 1.
        player.skipPrevious();
        assertPlays(player, list.get(2));
        player.skipNext();
        assertPlays(player, list.get(0));
        player.skipNext();
        assertPlays(player, list.get(1));
    }

    @Test
    public void stoppedAudioResumesWhereItStopped() throws Exception {
        List<Audio> list = threeAudios();
        PlayerController player = ((MyApplication) mApplication).getPlayerController();
        player.startPlaying(list.get(1), list);
        assertPlays(player, list.get(1));
        idleFor(3);
        player.stopPlaying();
        assertFalse(player.isPlayerPlaying());
        // Stopping after 3 s must keep the position at 3000; the argument-free startPlaying
        // resumes the current audio, which may have moved on, hence >= 3000.
        assertEquals(3000, player.getCurrentPlayerPosition());
        player.startPlaying();
        assertPlays(player, list.get(1));
        assertTrue(player.getPlayer().getCurrentPosition() >= 3000);
    }

    @Test
    public void tapOnCurrentAudioKeepsPlayingAndQueueFollowsNewList() throws Exception {
        List<Audio> list = threeAudios();
        PlayerController player = ((MyApplication) mApplication).getPlayerController();
        player.startPlaying(list.get(0), list);
        assertPlays(player, list.get(0));
        idleFor(2);
        // Restarting the current audio with a new list must not restart playback, as the position
        // stays at 2000 or more, while the queue becomes Three, One, Two, so next plays Two.
        player.startPlaying(list.get(0), Arrays.asList(list.get(2), list.get(0), list.get(1)));
        assertTrue(player.getPlayer().isPlaying());
        assertTrue(player.getPlayer().getCurrentPosition() >= 2000);
        player.skipNext();
        assertPlays(player, list.get(1));
    }

    @Test
    public void stopWhilePreparingKeepsAudioStopped() throws Exception {
        List<Audio> list = threeAudios();
        PlayerController player = ((MyApplication) mApplication).getPlayerController();
        player.startPlaying(list.get(0), list);
        assertPlays(player, list.get(0));
        // The stop comes while the second audio may still be preparing; a second of idling checks
        // that finishing preparation doesn't start it.
        player.startPlaying(list.get(1), list);
        player.stopPlaying();
        idleFor(1);
        assertFalse(player.getPlayer().isPlaying());
        assertFalse(player.isPlayerPlaying());
        player.startPlaying();
        assertPlays(player, list.get(1));
        idleFor(3);
        // A quick stop, start, stop must end stopped, with the position still at the 3000 ms
        // reached before.
        player.stopPlaying();
        player.startPlaying();
        player.stopPlaying();
        idleFor(1);
        assertFalse(player.getPlayer().isPlaying());
        assertEquals(3000, player.getCurrentPlayerPosition());
    }
}
