/*
 * Exercises two ways an artist uploads a song: picking a file on the phone, and scanning a code
 * issued by the backend's web upload page. Both paths start at openUpload, which taps the profile
 * tab's upload button and follows the chosen dialog item. Both end at editedNewSong, which accepts
 * the success dialog and reads the new audio's id from the editor's intent. isUnpublished then
 * checks through EndpointConnector that the backend stored the song unpublished under the expected
 * title. The Songs provider answers the type and name queries for the picked content Uri.
 */
package com.teldatia.audioUpload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class UploadTest extends AppSupport {

    /** The device's media provider, which knows a picked song's type and display name. */
    public static class Songs extends ContentProvider {
        /**
         * query reads this for every Uri; the phone test sets it to the unique title plus ".mp3"
         * before the app asks for the name.
         */
        static String sDisplayName;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri this provider serves reports audio/mpeg as its MIME type.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with only the display-name column, whatever projection, selection or
            // order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{sDisplayName});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs in a user who is an artist (has a genre), whose profile tab shows the upload button. */
    /** Opens the profile tab's upload button and picks the given way to upload. */
    private static Activity openUpload(MainActivity main, int choice) {
        tap(main, R.id.tab_profile);
        // The upload button may be missing, or have no listener yet, until the profile has loaded,
        // so an earlier tap could do nothing.
        await(() -> main.findViewById(R.id.artist_upload_audio) != null
                && main.findViewById(R.id.artist_upload_audio).hasOnClickListeners());
        tap(main, R.id.artist_upload_audio);
        // choice is the id of a view inside the dialog, for example R.id.choose_upload_phone or
        // R.id.choose_upload_pc. Clicking it starts the upload screen that follow returns.
        awaitDialog().findViewById(choice).performClick();
        return follow(main);
    }

    /** Taps OK on the success dialog, checks the next screen is the new song's editor and returns its audio id. */
    private static long editedNewSong(Activity upload, String title) {
        click(awaitDialog(R.string.dialog_song_upload_successfully_title), DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog must close the upload screen and open EditAudioActivity with the
        // new-song flag set.
        assertTrue(upload.isFinishing());
        Activity edit = follow(upload);
        assertTrue(edit instanceof EditAudioActivity);
        assertTrue(edit.getIntent().getBooleanExtra(EditAudioActivity.EXTRA_NEW_SONG, false));
        await(() -> title.contentEquals(((TextView) edit.findViewById(R.id.song_title)).getText()));
        // Yields 0 when the extra is absent; the callers pass the id to isUnpublished.
        return edit.getIntent().getLongExtra(EditAudioActivity.EXTRA_AUDIO_ID, 0);
    }

    /** Taps scan and answers as the barcode scanner app does. */
    private static void scan(AudioUploadActivity screen, String scanned) {
        tap(screen, R.id.audio_upload_scan);
        // The scan button must start an activity for result with the ZXing scan action. The test
        // answers it directly with a SCAN_RESULT extra, as that scanner app does.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
    }

    /**
     * Looks the id up among the session's unpublished audios. It is true only if the audio is
     * listed and has exactly the given title, and false when the id is not there at all.
     */
    private static boolean isUnpublished(Session session, long audioId, String title) {
        for (Audio audio : (Audios) new EndpointConnector().getMyNotPublishedAudios(session.getSessionKey())) {
            if (audio.getId() == audioId) return title.equals(audio.getTitle());
        }
        return false;
    }

    @Test
    public void uploadSongFromPhone() throws Exception {
        Session session = artist("Phone Artist");
        LocalSongUploadActivity local = (LocalSongUploadActivity) openUpload(launch(MainActivity.class), R.id.choose_upload_phone);

        Intent pick = shadowOf(local).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // The first answer is a file Uri typed image/png. The screen must reject it with the
        // wrong-file dialog and still allow choosing again.
        File photo = new File(mApplication.getCacheDir(), "photo.png");
        FileUtils.writeByteArrayToFile(photo, new byte[]{1, 2, 3});
        shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(photo), "image/png"));
        click(awaitDialog(R.string.dialog_wrong_file_title), DialogInterface.BUTTON_POSITIVE);

        // Choosing again starts a fresh pick request, which the test answers with a content Uri.
        tap(local, R.id.local_song_upload_choose);
        pick = shadowOf(local).getNextStartedActivityForResult().intent;
        // nanoTime makes the title unique, so the final title match cannot hit a song left by
        // another run.
        String title = "Phone Song " + System.nanoTime();
        Songs.sDisplayName = title + ".mp3";
        // Registers Songs under the authority songs.test, so the app's type and name queries for
        // the picked Uri reach it.
        Robolectric.setupContentProvider(Songs.class, "songs.test");
        Uri song = Uri.parse("content://songs.test/audio/" + System.nanoTime());
        // Registers the bytes the app gets when it opens that Uri; Songs itself only answers type
        // and name.
        shadowOf(mApplication.getContentResolver()).registerInputStream(song, new ByteArrayInputStream("ID3 some audio".getBytes(StandardCharsets.UTF_8)));
        shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));

        long audioId = editedNewSong(local, title);
        assertTrue(isUnpublished(session, audioId, title));
    }

    @Test
    public void uploadSongFromPcByScanningItsCode() throws Exception {
        String title = "PC Song " + System.nanoTime();
        // Uploads a file as the backend's web form would, as a hand-built multipart body with
        // boundary pcform, before any app screen opens.
        HttpURLConnection page = (HttpURLConnection) new URL(BackendServer.start() + "/upload").openConnection();
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "multipart/form-data; boundary=pcform");
        try (OutputStream out = page.getOutputStream()) {
            out.write(("--pcform\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + title
                    + ".mp3\"\r\nContent-Type: audio/mpeg\r\n\r\nID3 some audio\r\n--pcform--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The page's answer contains "Upload code: " followed by digits. Those digits are handed
        // to the app later as the scan result.
        Matcher answer = Pattern.compile("Upload code: (\\d+)").matcher(IOUtils.toString(page.getInputStream(), StandardCharsets.UTF_8));
        assertTrue(answer.find());
        String code = answer.group(1);

        Session session = artist("PC Artist");
        AudioUploadActivity upload = (AudioUploadActivity) openUpload(launch(MainActivity.class), R.id.choose_upload_pc);
        // Two codes expected to be refused, one non-numeric and the short number 1, must each
        // bring the scan-error dialog. The same screen accepts another scan after each one.
        for (String badCode : new String[]{"ABC-123", "1"}) {
            scan(upload, badCode);
            click(awaitDialog(R.string.dialog_qr_code_scan_error_title), DialogInterface.BUTTON_POSITIVE);
        }
        // The issued code ties the PC upload to this artist, and it then goes through the same
        // success path as the phone upload.
        scan(upload, code);

        long audioId = editedNewSong(upload, title);
        assertTrue(isUnpublished(session, audioId, title));
    }
}
