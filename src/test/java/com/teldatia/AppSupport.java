package com.teldatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Genres;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.Upload;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.utils.appengineuploader.AppEngineFileUploader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;

/**
 * Base of the tests: the app runs on Robolectric against the backend stand-in, started once per
 * JVM on loopback. The app's AsyncTasks run on real threads, so tests wait with await().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSupport {

    static final AtomicLong sCounter = new AtomicLong();

    protected Application mApplication;

    @Before
    public void startBackend() {
        BackendServer.start();
        mApplication = RuntimeEnvironment.getApplication();
        // Every audio and video plays as 10 s of media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** A new email address, unique within this JVM. */
    protected static String newEmail() {
        return "user" + sCounter.incrementAndGet() + "." + System.nanoTime() + "@test.example";
    }

    /** Registers a user on the server and stores its session as the app does after a login. */
    protected Session logIn(String name) {
        Session session = (Session) new EndpointConnector().userRegister(name, newEmail(), "secret");
        BaseActivity.getSharedPreferences(mApplication).edit()
                .putString("session", session.getSessionKey())
                .putLong("userId", session.getUser().getId()).commit();
        return session;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a shown AlertDialog other than a progress dialog and returns it. */
    protected static AlertDialog awaitDialog() {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog and checks it shows the given title. */
    protected static AlertDialog awaitDialog(int titleResource) {
        AlertDialog dialog = awaitDialog();
        String title = RuntimeEnvironment.getApplication().getString(titleResource);
        assertTrue("dialog " + shadowOf(dialog).getTitle() + " is not " + title,
                title.contentEquals(shadowOf(dialog).getTitle()));
        return dialog;
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Launches the screen that the activity started last. */
    protected static Activity follow(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a user (logged in like logIn) and makes it an artist (first genre, in Berlin). */
    protected Session artist(String name) {
        Session session = logIn(name);
        EndpointConnector connector = new EndpointConnector();
        long genreId = ((Genres) connector.getAllGenres(session.getSessionKey())).get(0).getId();
        connector.editUser(session.getSessionKey(), name, "", String.valueOf(genreId), "Berlin");
        return session;
    }

    /** Uploads a small song file as the user's and gives it the title; published or not. */
    protected Audio audio(Session session, String title, boolean published) throws Exception {
        EndpointConnector connector = new EndpointConnector();
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        UploadUrl url = (UploadUrl) connector.getUploadurlSong(session.getSessionKey());
        Upload upload = (Upload) AppEngineFileUploader.newInstance().setUploadUrl(url.getUploadUrl())
                .setFile(song).setResultClass(Upload.class).upload();
        return (Audio) connector.editAudio(session.getSessionKey(), title, String.valueOf(published),
                String.valueOf(upload.getAudioId()), "2020");
    }

    /** Waits until the list shows a row with this text and returns the row's position. */
    protected static int row(ListView list, String text) {
        int[] found = {-1};
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) found[0] = list.getFirstVisiblePosition() + i;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    /** The view's TextView (itself or a descendant) showing exactly this text, or null. */
    protected static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row at this position (it must be shown). */
    protected static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
