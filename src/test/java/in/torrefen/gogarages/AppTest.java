/*
 * Shared Robolectric harness for the app's tests. A static block starts the Backend on a free
 * loopback port and publishes its URL as a system property, so the app's API calls go to it. Tests
 * start MainActivity and drive it through click and type helpers that each idle the main looper.
 * They then use waitFor to poll until replies from Volley's worker threads have been delivered.
 * Network conditions are shaped by swapping the JVM-wide default ProxySelector (offline,
 * withReply, replyAfterLeaving), and each of these restores the selector it found in a finally
 * block, so they nest and leave nothing set for later tests.
 */
package in.torrefen.gogarages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.utils.AppUtils;
import in.torrefen.gogarages.utils.PreferenceUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the backend stand-in on loopback, the app started as a device would. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /**
     * Started once, when the class initializes, and shared by the tests run under it; its stored
     * rows build up across tests, which is why tests match their own rows by unique values.
     */
    protected static final Backend backend;

    static {
        try {
            // Port 0 lets the OS pick a free port; url() then carries the real one.
            backend = Backend.start(0);
        } catch (java.io.IOException e) {
            // A static block can't throw a checked exception, so a failed start makes the class
            // fail to load and every test that uses it errors.
            throw new ExceptionInInitializerError(e);
        }
        // AppUtils reads it when first used, which is after this.
        System.setProperty("gogarages.api_url", backend.url());
    }

    /** Starts the launcher activity and waits until Home shows its tiles from the backend. */
    protected static MainActivity startApp() {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // before the wait begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTiles(activity);
        return activity;
    }

    /** Waits until Home shows its tiles from the backend. */
    protected static void waitForTiles(MainActivity activity) {
        // The subtitle reads this text only once the backend's Home reply has been applied, which
        // makes it a marker that loading has finished.
        waitFor(() -> "Car wash at your door".contentEquals(
                ((TextView) activity.findViewById(R.id.tvQuickSplashSubtitle)).getText()));
    }

    /** Runs the main looper until the condition holds; replies from the backend come on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is fifteen seconds from the first poll; past it the test fails rather than
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs the main-thread tasks queued so far, including responses that Volley
            // posted from its network threads. The condition is checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The short sleep gives the network threads time between polls. An interrupt is
                // turned into a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment shown in the activity's content frame. */
    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void click(View view) {
        view.performClick();
        // Idling after the click lets work the handler posted, such as fragment transactions,
        // finish before the next step looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with that id in the shown fragment's view. */
    protected static void click(MainActivity activity, int id) {
        // requireView throws if the shown fragment has no view. A missing id gives null and fails
        // inside click.
        click(shown(activity).requireView().findViewById(id));
    }

    /** Types into the text field with that id in the shown fragment's view. */
    protected static void type(MainActivity activity, int id, String text) {
        ((TextView) shown(activity).requireView().findViewById(id)).setText(text);
    }

    /** Waits until the latest toast reads the given text. */
    protected static void waitForToast(String text) {
        // With no toast yet, getTextOfLatestToast gives null, which never equals the text, so the
        // wait continues.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of the TextView with that id in the shown fragment's view. */
    protected static String text(MainActivity activity, int id) {
        return ((TextView) shown(activity).requireView().findViewById(id)).getText().toString();
    }

    /** The shown TextView reading exactly this text under the view, or null. */
    protected static TextView text(View v, String s) {
        // A hidden or gone view excludes its whole subtree, even children that are themselves
        // marked visible.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the CharSequence as displayed, so spanned text matches its plain
        // characters.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        // Depth-first in child order; the first match wins. Non-groups skip the loop because the
        // condition checks the type.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Searches the shown fragment's view for the first visible TextView with exactly this text.
     */
    protected static TextView text(MainActivity a, String s) {
        return text(shown(a).requireView(), s);
    }

    /** The list row holding the view. */
    protected static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // v is now the direct child of the RecyclerView, the row's item view; the view passed in
        // must lie inside a RecyclerView.
        return v;
    }

    /** Runs the action while the backend can't be reached: every connection goes to a closed port. */
    protected static void offline(Runnable action) {
        // Every URI is sent through an HTTP proxy at loopback port 1, so connections are refused
        // and requests fail with network errors.
        withProxy(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)), action);
    }

    /** Runs the action with the selector choosing each connection's proxy, then restores the default. */
    protected static void withProxy(ProxySelector selector, Runnable action) {
        // Saved first so the finally can put back whatever was set before, even if the action
        // throws; this is what lets withProxy calls nest.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(selector);
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** A server's error page, sent with status 200. */
    protected static final String ERROR_PAGE = "<html><body>Service unavailable</body></html>";

    /** Runs the action while another server on loopback answers requests whose path holds the part with this body. */
    protected static void withReply(String path, String body, Runnable action) {
        HttpServer server;
        try {
            // Port 0 picks a free port, and a backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The single "/" context catches every request the proxy receives and ignores what was
        // asked for, always answering with the given body.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // The length is the UTF-8 byte count, not the char count, so the reply's
            // Content-Length matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Captured before withProxy replaces the default, so unmatched URIs go to the selector
        // that was in place rather than back into this one.
        ProxySelector direct = ProxySelector.getDefault();
        try {
            withProxy(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Plain substring match on the path: for example "App_service_book" matches
                    // any path containing that text.
                    return uri.getPath().contains(path) ? List.of(new Proxy(Proxy.Type.HTTP, server.getAddress())) : direct.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            }, action);
        } finally {
            // Stops at once without waiting for open exchanges, after the proxy has already been
            // restored.
            server.stop(0);
        }
    }

    /**
     * Runs open, which sends requests whose path holds the part; holds them at the proxy lookup
     * until leave has run, then lets them go and gives their replies a second to come back.
     */
    protected static void replyAfterLeaving(String path, Runnable open, Runnable leave) {
        // hold is opened once to release every blocked request. held counts requests that entered
        // the block and passed counts those that left it, whether released or interrupted.
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger held = new AtomicInteger();
        AtomicInteger passed = new AtomicInteger();
        // Captured now so released requests continue through the selector that was in place
        // before.
        ProxySelector direct = ProxySelector.getDefault();
        withProxy(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().contains(path)) {
                    // Counted before blocking so the test can see that a request has reached the
                    // lookup.
                    held.incrementAndGet();
                    try {
                        // Blocks the Volley network thread inside proxy selection, before any
                        // connection is made, so no reply can arrive yet.
                        hold.await();
                    } catch (InterruptedException e) {
                        // The screen stopped its queue: its thread is to quit.
                        Thread.currentThread().interrupt();
                        // The interrupt flag is set again before rethrowing so the thread's own
                        // loop sees it and stops.
                        throw new IllegalStateException(e);
                    } finally {
                        // Counted on every exit so the later wait for passed to equal held can
                        // finish.
                        passed.incrementAndGet();
                    }
                }
                // After release the request goes out through the selector that was in place before
                // and reaches the backend.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        }, () -> {
            try {
                open.run();
                // leave must run only once a request is actually held, so the screen is left with
                // its reply still pending.
                waitFor(() -> held.get() > 0);
                leave.run();
            } finally {
                // Released in finally so blocked threads don't stay stuck if open, the wait or
                // leave throws.
                hold.countDown();
            }
            // Every held request has left the lookup before the grace period starts.
            waitFor(() -> passed.get() == held.get());
            long end = System.currentTimeMillis() + 1000;
            // One more second of looper idling lets late replies and their callbacks run against
            // the left screen, so a crash there fails this test.
            waitFor(() -> System.currentTimeMillis() > end);
        });
    }

    /** How many Volley request threads are running. */
    protected static long dispatchers() {
        // Counts live threads of that class across the whole JVM, whichever request queue started
        // them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Stores a login as LoginFragment does on success. */
    protected static void loginAs(String userId, String email, String password) {
        // Both values are written to the application context's storage, so screens opened
        // afterwards read the user as logged in.
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceUtils.INSTANCE.setRegisterId(ctx, userId);
        AppUtils.INSTANCE.setLogin(ctx, true, email, password);
    }
}
