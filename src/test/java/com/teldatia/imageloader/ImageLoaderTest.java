/*
 * Checks that a list row reused for another artist ends up showing that artist's picture, even
 * when an older picture load finishes last. Background AsyncTask work goes into mBackground
 * through the paused-task executor override, so loads run only when search polls, and the test can
 * hold the first search's loads back. Two artists with square pictures 20 and 10 pixels wide are
 * searched in turn in SearchActivity. The held first load is released afterwards, and the recycled
 * view must still show the 10-pixel picture.
 */
package com.teldatia.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatia.AppSupport;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.search.SearchActivity;
import com.teldatia.utils.appengineuploader.AppEngineFileUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ImageLoaderTest extends AppSupport {

    /** Background tasks wait here until the test runs them, so it decides which finishes last. */
    final List<Runnable> mBackground = new ArrayList<>();

    /**
     * Registers a user, edits the profile, then uploads a size by size PNG as the picture through
     * the backend's picture upload URL. The width is what later tells which artist's picture a
     * view shows.
     */
    private static void artistWithPicture(String name, int size) throws Exception {
        EndpointConnector connector = new EndpointConnector();
        Session session = (Session) connector.userRegister(name, newEmail(), "secret");
        connector.editUser(session.getSessionKey(), name, "", "1", "");
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppEngineFileUploader.newInstance().setFile(file)
                .setUploadUrl(((UploadUrl) connector.getUploadurlPicture(session.getSessionKey())).getUploadUrl()).upload();
    }

    /**
     * Scans only the rows currently laid out in the list and returns null when the artist's row is
     * not among them.
     */
    private static ImageView artistPicture(SearchActivity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.search_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView artist = (TextView) list.getChildAt(i).findViewById(R.id.artist_name);
            if (artist != null && name.contentEquals(artist.getText())) {
                return (ImageView) list.getChildAt(i).findViewById(R.id.artist_picture);
            }
        }
        return null;
    }

    /** Searches the artist and returns its row's picture view once shown (with a picture this wide, unless 0). */
    private ImageView search(SearchActivity screen, String name, int width) {
        TextView field = (TextView) screen.findViewById(R.id.search);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> {
            ImageView picture = artistPicture(screen, name);
            // A width of 0 accepts any row that exists; otherwise the row must already show a
            // picture of exactly that width.
            if (picture != null && (width == 0 || picture.getDrawable().getIntrinsicWidth() == width)) return true;
            while (!mBackground.isEmpty()) mBackground.remove(0).run();
            return false;
        });
        return artistPicture(screen, name);
    }

    @Test
    public void rowRecycledForAnotherArtistKeepsThatArtistsPicture() throws Exception {
        String first = "Stale Alpha " + System.nanoTime(), second = "Stale Beta " + System.nanoTime();
        artistWithPicture(first, 20);
        artistWithPicture(second, 10);
        logIn("Searcher");
        // From here on, each paused AsyncTask is queued in mBackground instead of running.
        ShadowPausedAsyncTask.overrideExecutor(mBackground::add);
        SearchActivity screen = launch(SearchActivity.class);

        // With width 0 this returns as soon as the first artist's row exists, which can be before
        // its picture loaded.
        ImageView picture = search(screen, first, 0);
        // Copies the first search's pending work and clears the queue, so that work can be run
        // only after the second artist's picture is shown.
        List<Runnable> firstLoad = new ArrayList<>(mBackground);
        mBackground.clear();
        // assertSame proves the second search reuses the very same ImageView, which waited until
        // it showed the 10-pixel picture.
        assertSame(picture, search(screen, second, 10));

        // Running the stale first load and idling the main looper delivers its result last. The
        // view must keep width 10 rather than switch to the first artist's 20.
        firstLoad.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, picture.getDrawable().getIntrinsicWidth());
    }
}
