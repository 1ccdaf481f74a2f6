package solvano.novinav;

import android.os.Looper;

import com.mapzen.valhalla.HttpHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import solvano.novinav.helpers.notifications.NotificationConnections;
import solvano.novinav.helpers.url.URLConfig;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: starts the stub server with the sample data, points every address of
 * the app at it, and turns Robolectric's main looper while the app waits for answers.
 */
public final class Host {

    public static final File SAMPLE_DATA = new File("stubs/stubserver/sample-data.json");

    private Host() {
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start(0, SAMPLE_DATA);
        pointAt(URLConfig.class, server.url());
        pointAt(NotificationConnections.class, server.url());
        HttpHandler.endpoint = server.url() + "/";
        return server;
    }

    /** Replaces scheme and host of each static address, keeping path and query. */
    private static void pointAt(Class<?> addresses, String base) throws Exception {
        for (Field field : addresses.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                URI uri = new URI((String) field.get(null));
                String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                field.set(null, base + uri.getRawPath() + query);
            }
        }
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
