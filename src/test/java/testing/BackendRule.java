/*
 * A JUnit rule whose before hook starts a Backend and aims the app's base and API addresses and
 * app id at it, and whose after hook stops it. Its static helpers drive Robolectric's paused main
 * looper: advance moves the app clock and runs what falls due, and waitFor repeats that until a
 * condition holds. holdBack swaps the JVM-wide default ProxySelector for one that stalls chosen
 * requests, and the caller must put back the returned selector itself.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;

import app.catalog.model.AppConstants;
import backend.Backend;

/** Starts the backend of stubs/server on a free port for one test and points the app at it. */
public class BackendRule extends ExternalResource {
    /**
     * Set by before; null until the rule has started a test.
     */
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = Backend.start(0);
        AppConstants.baseUrl = backend.baseUrl();
        AppConstants.apiBaseUrl = backend.baseUrl();
        AppConstants.appId = "greenbee";
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /**
     * Runs the main looper, letting the app's clock go on, until the condition holds (answers
     * arrive from background threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time, not app time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the app clock by 50 ms and then sleeps 10 ms of real time so
            // background threads can post their answers, so app time can run up to five times
            // faster than real time here.
            advance(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs tasks already due, such as callbacks posted just as the condition
        // turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed main-thread tasks (timers, posted dialogs) run. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Holds back each request whose address matches until the latch opens (10 s at most), so its
     * answer comes late. Returns the selector to put back with ProxySelector.setDefault.
     */
    public static ProxySelector holdBack(Predicate<URI> match, CountDownLatch until) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    // The wait runs on the thread opening the connection, not on the main looper;
                    // when 10 s pass without the latch opening, the request goes on anyway.
                    if (match.test(uri)) until.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Routing is then left to the previous selector, so matched requests are only
                // delayed, not redirected.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return direct;
    }
}
