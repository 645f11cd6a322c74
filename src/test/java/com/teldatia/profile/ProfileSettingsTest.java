/*
 * Drives the profile settings screen end to end against the endpoint, with the CityGeocoder shadow
 * supplying map positions for typed locations. One test seeds a profile through EndpointConnector,
 * opens the screen from the main menu, checks every field and the map, then saves edits and reads
 * them back. The other checks that a failed load and a later save both end in error dialogs. The
 * helpers text and mapShows read the activity held in mSettings, so that field must be set before
 * either is called.
 */
package com.teldatia.profile;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.teldatia.AppSupport;
import com.teldatia.BaseActivity;
import com.teldatia.CityGeocoder;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = CityGeocoder.class)
public class ProfileSettingsTest extends AppSupport {

    private ProfileSettingsActivity mSettings;

    private String text(int id) {
        return ((TextView) mSettings.findViewById(id)).getText().toString();
    }

    /**
     * True only when the map has exactly one marker and both that marker and the camera target
     * equal the given coordinates; the comparison is exact, so the values must match the
     * positioned ones to the last digit.
     */
    private boolean mapShows(double latitude, double longitude) {
        if (mSettings.mMap.markers.size() != 1) return false;
        LatLng marker = mSettings.mMap.markers.get(0).position, camera = mSettings.mMap.cameraPosition.target;
        return marker.latitude == latitude && marker.longitude == longitude
                && camera.latitude == latitude && camera.longitude == longitude;
    }

    @Test
    public void profileLoadsIntoTheFormNeedsANameAndSavesEdits() {
        Session me = logIn("Singer");
        new EndpointConnector().editUser(me.getSessionKey(), "Singer", "Old text", "3", "Hamburg");
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        mSettings = (ProfileSettingsActivity) follow(main);
        Spinner genres = (Spinner) mSettings.findViewById(R.id.artist_genre_spinner);
        // The form fills asynchronously, so the test waits for the name before asserting the other
        // fields.
        await(() -> text(R.id.name).equals("Singer"));
        // The list is expected to start at Rock, and the genre seeded through editUser is expected
        // back as the selected item.
        assertEquals("Rock", genres.getItemAtPosition(0));
        assertEquals("Hip Hop", genres.getSelectedItem());
        assertEquals("Old text", text(R.id.artist_description));
        assertEquals("Hamburg", text(R.id.artist_location));
        await(() -> mapShows(53.5511, 9.9937));

        // An empty name must block saving with the enter-name dialog; dismissing it leaves the
        // form open for the edits below.
        type(mSettings, R.id.name, "");
        shadowOf(mSettings).clickMenuItem(R.id.action_save);
        click(awaitDialog(R.string.dialog_enter_name_title), BUTTON_POSITIVE);

        type(mSettings, R.id.name, "Singer Two");
        type(mSettings, R.id.artist_description, "New text");
        // setSelection(4) picks the fifth spinner entry, which the saved user must report as Jazz
        // below.
        genres.setSelection(4);
        type(mSettings, R.id.artist_location, "Munich");
        ((EditText) mSettings.findViewById(R.id.artist_location)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> mapShows(48.1372, 11.5756));
        shadowOf(mSettings).clickMenuItem(R.id.action_save);
        click(awaitDialog(R.string.dialog_edit_profile_successfully_title), BUTTON_POSITIVE);
        assertTrue(mSettings.isFinishing());
        // Reads the user back from the endpoint, so the checks cover what was stored rather than
        // what the form shows.
        User saved = (User) new EndpointConnector().getMe(me.getSessionKey());
        assertEquals("Singer Two", saved.getName());
        assertEquals("New text", saved.getArtistDescription());
        assertEquals("Jazz", saved.getArtistGenre().getName());
        assertEquals("Munich", saved.getArtistLocation());
    }

    @Test
    public void withGenresRefusedSaveShowsTheErrorInsteadOfCrashing() {
        // Stores expired as the session, so the load on launch fails with the error dialog
        // dismissed below; saving afterwards must show the error dialog again rather than crash.
        BaseActivity.getSharedPreferences(mApplication).edit().putString("session", "expired").commit();
        mSettings = launch(ProfileSettingsActivity.class);
        click(awaitDialog(R.string.dialog_error_title), BUTTON_POSITIVE);
        type(mSettings, R.id.name, "Singer");
        shadowOf(mSettings).clickMenuItem(R.id.action_save);
        awaitDialog(R.string.dialog_error_title);
    }
}
