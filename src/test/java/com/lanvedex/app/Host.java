package com.lanvedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lanvedex.app.helper.Navigator;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import site.BookSite;

/** The host's part in tests: the site's stand-in, and letting the main looper and clock run. */
public final class Host {
    private static BookSite site;

    private Host() {
    }

    public static synchronized BookSite site() throws IOException {
        if (site == null) {
            site = BookSite.start(0);
        }
        return site;
    }

    /** Points Navigator's setting at the stand-in, as a run on this machine does. */
    public static void useSite(Context context) throws IOException {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Navigator.SITE_ORIGIN, site().origin()).commit();
    }

    /** Runs the main looper (and its clock, 50 ms a step) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
