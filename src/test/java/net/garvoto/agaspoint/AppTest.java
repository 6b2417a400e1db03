/*
 * Base class for screen tests. Before each test it makes AsyncTask work run inline, starts a
 * MockWebServer that answers from the replies map, launches MainActivity and lets the main looper
 * settle. Subclasses then drive the UI with type and click and inspect the recorded requests and
 * dialogs. The dispatcher reads replies on every request, so a reply must be put in place before
 * the click that sends its request.
 */
package net.garvoto.agaspoint;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDialog;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.garvoto.agaspoint.activity.MainActivity;
import net.garvoto.android.agaspoint.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts MainActivity against a MockWebServer on the port that the agaspoint.server setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    /** The server's replies by request path; anything else is a 404. */
    protected final Map<String, MockResponse> replies = new HashMap<>();
    protected MainActivity activity;

    @Before
    public void startApp() throws IOException {
        // Each AsyncTask now runs on the calling thread, so background work finishes within the
        // click, and the idleMainLooper call that follows delivers its posted results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse reply = replies.get(request.getPath());
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        // The server binds to the port of the agaspoint.server URL so that the app's requests land
        // here. The property must be set, because URI.create throws on null.
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("agaspoint.server")).getPort());
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the UI updates that the click's work posted, such as
        // handling a finished request.
        ShadowLooper.idleMainLooper();
    }

    protected void logIn(String reply) {
        replies.put("/agas_point_android/login.php", new MockResponse().setBody(reply));
        type(R.id.txtUsername, "member");
        type(R.id.txtPassword, "secret");
        click(R.id.btnLogin);
    }

    /** The body of the next request sent to the given path. */
    protected String bodySentTo(String path) throws InterruptedException {
        RecordedRequest request;
        // Requests to other paths, for example the banner image fetched after login, are skipped.
        // takeRequest blocks until a request arrives, so a path that is never requested hangs the
        // test.
        do {
            request = server.takeRequest();
        } while (!request.getPath().equals(path));
        return request.getBody().readUtf8();
    }

    protected boolean backArrowShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    protected String alertMessage() {
        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        // This gives null when the latest dialog is no longer showing.
        return dialog.isShowing() ? String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()) : null;
    }
}
