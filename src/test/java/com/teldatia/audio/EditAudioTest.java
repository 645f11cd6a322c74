/*
 * Tests the owner's audio settings screen against the backend. Each test logs a user in, creates a
 * published audio, reaches EditAudioActivity from that audio's row menu in the profile tab, and
 * then saves or deletes. Results are checked by reading the audio back through EndpointConnector
 * with the same session key. mMe, mId and mEdit are set only by openSettingsOfOwnAudio, so each
 * test must call it before using them.
 */
package com.teldatia.audio;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;

import org.junit.Test;

public class EditAudioTest extends AppSupport {

    private Session mMe;
    private long mId;
    private EditAudioActivity mEdit;

    /** Logs in a user with a published audio and opens its settings from the row in the profile tab. */
    private void openSettingsOfOwnAudio(String user) throws Exception {
        mMe = logIn(user);
        // The title depends on the logged-in user's id, and both the row lookup and the later
        // title checks match on it.
        String title = "Song " + mMe.getUser().getId();
        mId = audio(mMe, title, true).getId();
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.tab_profile);
        rowMenu((ListView) main.findViewById(R.id.my_audios_list), title, R.id.more, R.id.song_settings);
        mEdit = (EditAudioActivity) follow(main);
        // Waits until the editor shows the stored title, so the audio has loaded before any field
        // is changed.
        await(() -> title.contentEquals(((TextView) mEdit.findViewById(R.id.song_title)).getText()));
    }

    @Test
    public void ownerEditsTitleYearAndPublished() throws Exception {
        openSettingsOfOwnAudio("Editor");
        NumberPicker year = (NumberPicker) mEdit.findViewById(R.id.numberPicker);
        // The year picker starts at 2020 for the freshly created audio, before any edit.
        assertEquals(2020, year.getValue());

        // An empty title must be refused with the enter-title dialog instead of being saved.
        type(mEdit, R.id.song_title, "");
        shadowOf(mEdit).clickMenuItem(R.id.action_save);
        click(awaitDialog(R.string.dialog_enter_song_title_title), BUTTON_POSITIVE);

        type(mEdit, R.id.song_title, "Final " + mId);
        year.setValue(2019);
        // The audio was created published, so one tap of the switch makes it unpublished;
        // isPublished below expects false.
        tap(mEdit, R.id.publish_switch_compat);
        shadowOf(mEdit).clickMenuItem(R.id.action_save);
        click(awaitDialog(R.string.dialog_edit_audio_successfully_title), BUTTON_POSITIVE);
        assertTrue(mEdit.isFinishing());
        Audio audio = (Audio) new EndpointConnector().getAudio(mMe.getSessionKey(), String.valueOf(mId));
        assertEquals("Final " + mId, audio.getTitle());
        assertEquals(2019, audio.getYear());
        assertFalse(audio.isPublished());
    }

    @Test
    public void ownerDeletesAnAudioAfterConfirming() throws Exception {
        openSettingsOfOwnAudio("Deleter");
        tap(mEdit, R.id.audio_delete);
        click(awaitDialog(R.string.dialog_delete_audio_title), BUTTON_POSITIVE);
        await(mEdit::isFinishing);
        // Once deleted, the backend answers the same id with an EndpointError instead of an Audio.
        assertTrue(new EndpointConnector().getAudio(mMe.getSessionKey(), String.valueOf(mId)) instanceof EndpointError);
    }
}
