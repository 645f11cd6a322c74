package com.teldatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Genres;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.Upload;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.utils.appengineuploader.AppEngineFileUploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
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
        return use((Session) new EndpointConnector().userRegister(name, newEmail(), "secret"));
    }

    /** Stores the session as the app does after a login. */
    protected Session use(Session session) {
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
    protected static Audio audio(Session session, String title, boolean published) throws IOException {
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

    /** An event as the server would send one without a user. */
    protected static Event eventWithoutUser(String name) {
        return new Gson().fromJson("{\"name\": \"" + name + "\"}", Event.class);
    }

    /** The rows of a list as its adapter draws them, each as its texts joined by " | ". */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Wide enough for a horizontal list in a row to lay out all its items.
            row.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            StringBuilder texts = new StringBuilder();
            addTexts(row, texts);
            rows.add(texts.toString());
        }
        return rows;
    }

    private static void addTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Waits until a row of the list shows the text and returns its position. */
    protected static int awaitRow(ListView list, String text) {
        await(() -> row(list, text) >= 0);
        return row(list, text);
    }

    private static int row(ListView list, String text) {
        List<String> rows = rows(list);
        return IntStream.range(0, rows.size()).filter(i -> rows.get(i).contains(text)).findFirst().orElse(-1);
    }

    /** Taps the list row at this position. */
    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list that shows the text. */
    protected static void tapRow(ListView list, String text) {
        click(list, awaitRow(list, text));
    }

    /** The list's view of the row at this position, laid out so that its buttons can be tapped. */
    protected static View rowView(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The items of the popup menu shown last. */
    protected static ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the popup menu of the row showing the text (the row's view moreId) and picks the item, if it is there. */
    protected static boolean rowMenu(ListView list, String text, int moreId, int itemId) {
        rowView(list, awaitRow(list, text)).findViewById(moreId).performClick();
        ListView items = popupList();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Whether an analytics event hit with the category and action has been logged. */
    protected static boolean analyticsEvent(String category, String action) {
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) {
            if (hit.msg.contains("category=" + category) && hit.msg.contains("action=" + action)) return true;
        }
        return false;
    }

    /** Opens the search from the main screen's menu and submits the query with the keyboard's search key. */
    protected static Activity search(String query) {
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = follow(main);
        type(search, R.id.search, query);
        ((TextView) search.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }
}
