package com.lanvedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import site.BookSite;

/** The host's part in tests: the site's stand-in, and letting the main looper and clock run. */
public final class Host {
    private static BookSite site;
    /** The services the app started, created as Android would, by class. */
    public static final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    private Host() {
    }

    public static synchronized BookSite site() throws IOException {
        if (site == null) {
            site = BookSite.start(0);
        }
        return site;
    }

    /** Runs the action with the stand-in stopped, then starts it again on the same port. */
    public static void withSiteStopped(Runnable action) throws IOException {
        int port = java.net.URI.create(site().origin()).getPort();
        site.stop();
        try {
            action.run();
        } finally {
            site = BookSite.start(port);
        }
    }

    /** Points Navigator's setting at the stand-in, as a run on this machine does. */
    public static void useSite(Context context) throws IOException {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Navigator.SITE_ORIGIN, site().origin()).commit();
    }

    /** Creates each service the app starts and hands it the start intent, as Android does. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper (and its clock, 50 ms a step) and the started services until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        runServices();
        while (!condition.getAsBoolean()) {
            runServices();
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

    /** Holds the app's background tasks, as a slow network does, until the returned gate opens. */
    public static CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    /** Waits until the background tasks started so far have run and shown their results. */
    public static void tasksDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        until(() -> true);
    }

    /** Starts the app against the stand-in, as the launcher does. */
    public static MainActivity start() throws IOException {
        // The services of an earlier start end with it, as with the app's process.
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
        // A new process: the download service keeps no manager of an earlier one.
        try {
            java.lang.reflect.Field helpers = com.google.android.exoplayer2.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((java.util.Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        online();
        useSite(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_first);
    }

    /** Picks a drawer item as a user does. */
    public static void drawer(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The book titles a book list shows. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        if (list.getAdapter() instanceof RecyclerAdapterBooks && ((RecyclerAdapterBooks) list.getAdapter()).listItems != null) {
            for (RecyclerItem item : ((RecyclerAdapterBooks) list.getAdapter()).listItems) {
                titles.add(item == null ? null : item.getTitle());
            }
        }
        return titles;
    }

    /** Taps a view of a list's row. */
    public static void tap(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View view = viewId == 0 ? row : row.findViewById(viewId);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone whose network reaches the internet, as the download manager asks. */
    public static void online() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
