/*
 * Robolectric tests that drive the settings screen from the toolbar menu and check both what each
 * preference stores and what the app does with it. They cover the theme restart, bar colours, the
 * download-folder chooser, keep-screen-on, local and online backup, and the set of files the
 * backup agent covers. settings() opens the screen and returns its fragment, and click() taps a
 * preference by key. restarted() runs an action that ends in a process exit and returns the
 * restart intent instead of letting the exit happen. find, snackbar and snackbarText locate the
 * snackbar in the window's view tree, and open() moves through the folder chooser by entry name.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.lanvedex.app.fragment.PreferencesFragment;
import com.lanvedex.app.helper.ThemeColors;
import com.lanvedex.app.service.BackupAgent;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Runs an action that restarts the app; the exit is held back and the restart intent returned. */
    static Intent restarted(Application app, Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // While this manager is installed, System.exit throws instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            // An empty checkPermission allows everything else, so installing the manager blocks
            // nothing but the exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            // If the action returns normally, no exit happened. AssertionError is an Error, not a
            // RuntimeException, so the catch below doesn't swallow it.
            throw new AssertionError("no restart");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exit's SecurityException can arrive wrapped by whatever called System.exit, so
            // the cause chain is walked.
            while (cause != null && !(cause instanceof SecurityException)) {
                cause = cause.getCause();
            }
            // Any other RuntimeException fails the test, with its text as the message.
            assertNotNull(e.toString(), cause);
        } finally {
            // The previous manager is put back even on failure, so later tests run normally.
            System.setSecurityManager(before);
        }
        // The next started activity is the restart intent; it is null if the action exited without
        // starting one.
        return shadowOf(app).getNextStartedActivity();
    }

    static PreferencesFragment settings(MainActivity activity) {
        // The toolbar must exist before its menu item can be clicked.
        until(() -> activity.findViewById(R.id.toolbar) != null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The wait also requires the fragment's view, so callers can find and click its
        // preferences right away.
        until(() -> top(activity) instanceof PreferencesFragment && top(activity).getView() != null);
        return (PreferencesFragment) top(activity);
    }

    static void click(PreferenceFragmentCompat settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick();
        // The always-true until is there only so queued work from the click runs before the caller
        // checks its effects.
        until(() -> true);
    }

    @Test
    public void theDarkThemeRestartsTheAppInTheDarkTheme() throws Exception {
        MainActivity activity = Host.start();
        PreferencesFragment settings = settings(activity);
        SwitchPreferenceCompat dark = settings.findPreference("dark_theme");
        dark.performClick();
        // Clicking the switch stores the new value at once.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dark_theme", false));
        // Leaving the settings screen is what triggers the restart once the theme has changed.
        Intent restart = restarted(activity.getApplication(), () -> activity.getSupportFragmentManager().popBackStackImmediate());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building MainActivity from the captured intent plays the restart, which must set the
        // static darkTheme flag.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertTrue(MainActivity.darkTheme);
    }

    @Test
    public void theBarColourIsStoredAndColoursTheBars() throws Exception {
        MainActivity activity = Host.start();
        PreferencesFragment settings = settings(activity);
        click(settings, "primario");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The third entry (position 2) is picked, and it is stored as the string "2".
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        until(() -> true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("2", prefs.getString("primario", null));
        // Entry 0 of ThemeColors.getColors is the toolbar colour, and entry 4 is the status bar
        // colour, as the two asserts check.
        int bars = ThemeColors.getColors(prefs)[0];
        assertEquals(bars, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(ThemeColors.getColors(prefs)[4], activity.getWindow().getStatusBarColor());
    }

    @Test
    public void theFolderChooserGoesDownAndUpAndStoresTheFolderTheDownloadsUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front; without them, the storage settings request
        // permission instead (see ShellTest).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Host.start();
        // The chooser starts at the default download folder, which is stored without a "/".
        File home = ((MainApp) app).getDownloadDirectory();
        // "Books" gives the chooser a folder to go down into.
        assertTrue(new File(home, "Books").mkdirs());
        // "Music" sits beside the download folder, so it can only be reached by going up past the
        // starting folder.
        File music = new File(home.getParentFile(), "Music");
        assertTrue(music.mkdirs());
        PreferencesFragment settings = settings(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        click(settings, "directorio");
        // The chooser is a dialog fragment found by the tag under which the preference library
        // shows its preference dialogs.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ListView dirs = chooser.getDialog().findViewById(R.id.dirList);
        TextView path = chooser.getDialog().findViewById(R.id.dirBreadcrumb);
        // The breadcrumb always ends with "/": home/Books/, then home/ after "..", then the
        // parent, then parent/Music/.
        open(dirs, "Books");
        assertEquals(home.getAbsolutePath() + "/Books/", path.getText().toString());
        open(dirs, "..");
        assertEquals(home.getAbsolutePath() + "/", path.getText().toString());
        open(dirs, "..");
        open(dirs, "Music");
        assertEquals(music.getAbsolutePath() + "/", path.getText().toString());
        ((AlertDialog) chooser.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals(music.getAbsolutePath() + "/", prefs.getString("directorio", null));
        // Choosing a folder also creates a "books" folder inside it.
        assertTrue(new File(music, "books").isDirectory());
        // A new start of the app keeps its downloads there.
        MainApp next = (MainApp) app;
        // Clearing MainApp's cached folder and preferences makes getDownloadDirectory rebuild them
        // from storage, as a fresh start would. The result has no trailing slash.
        next.downloadDirectory = null;
        next.prefs = null;
        assertEquals(music.getAbsolutePath(), next.getDownloadDirectory().getAbsolutePath());
    }

    @Test
    public void theFolderChooserOutlivesTheActivityBeingRebuilt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.start();
        // The activity is built through a controller so that it can be recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(settings(controller.get()), "directorio");
        // recreate destroys and rebuilds the activity; the chooser dialog must come back and show
        // the starting folder again.
        MainActivity again = controller.recreate().get();
        until(() -> true);
        DialogFragment chooser = (DialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        TextView path = chooser.getDialog().findViewById(R.id.dirBreadcrumb);
        assertEquals(((MainApp) again.getApplication()).getDownloadDirectory().getAbsolutePath() + "/", path.getText().toString());
    }

    private static void open(ListView dirs, String name) {
        // Entries are matched on the adapter's item, not on a view, so the click passes a null
        // view with the entry's position as its id.
        for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
            if (name.equals(dirs.getAdapter().getItem(i))) {
                dirs.performItemClick(null, i, i);
                until(() -> true);
                return;
            }
        }
        // A missing entry fails the test rather than leaving the chooser where it is.
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void keepScreenOnKeepsTheScreenOnAfterARestart() throws Exception {
        MainActivity activity = Host.start();
        PreferencesFragment settings = settings(activity);
        click(settings, "disable_sleep");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disable_sleep", false));
        // A second start creates a new activity, which must read the stored preference and set the
        // window flag.
        MainActivity again = Host.start();
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void settingsAreBackedUpAndRestoredAndAMissingBackupSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Host.start();
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Committing a value makes sure my_prefs.xml exists on disk before any backup or restore.
        prefs.edit().putInt("101_songList", 2).commit();
        PreferencesFragment settings = settings(activity);
        // The backup folder is on external storage, and the live preferences file is in the app's
        // data folder.
        File backup = new File(Environment.getExternalStorageDirectory(), "audioBook/shared_prefs_backup");
        File current = new File(app.getApplicationInfo().dataDir, "shared_prefs/my_prefs.xml");
        // Restoring with no backup folder, or none in it, says so and keeps the settings.
        for (int i = 0; i < 2; i++) {
            click(settings, "restore_settings");
            Snackbar.SnackbarLayout bar = snackbar(activity);
            // Restore asks for confirmation in a snackbar; its action button starts the restore.
            bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            until(() -> snackbarText(activity).equals(activity.getString(R.string.preferences_backup_not_found)));
            assertTrue(current.exists());
            // The first pass runs with no backup folder; the folder is then created, so the second
            // pass finds it empty.
            backup.mkdirs();
        }
        prefs.edit().putInt("101_songList", 2).commit();
        click(settings, "backup_settings");
        // A backup copies my_prefs.xml into the backup folder.
        assertTrue(Arrays.asList(backup.list()).contains("my_prefs.xml"));
        prefs.edit().putInt("101_songList", 0).commit();
        // Changing the value and deleting the live file means only a restore can bring the file
        // back.
        current.delete();
        click(settings, "restore_settings");
        // A restore from an existing backup ends by restarting the app, so it runs through
        // restarted() to catch the exit.
        Intent restart = restarted(app, () -> snackbar(activity).findViewById(com.google.android.material.R.id.snackbar_action).performClick());
        assertNotNull(restart);
        assertTrue(current.exists());
    }

    private static Snackbar.SnackbarLayout snackbar(MainActivity activity) {
        // The snackbar is added to the view tree after the click, so its appearance is polled.
        until(() -> find(activity.getWindow().getDecorView()) != null);
        return find(activity.getWindow().getDecorView());
    }

    private static String snackbarText(MainActivity activity) {
        Snackbar.SnackbarLayout bar = find(activity.getWindow().getDecorView());
        // An empty string while no snackbar is shown keeps the caller's until polling instead of
        // throwing.
        return bar == null ? "" : ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static Snackbar.SnackbarLayout find(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return (Snackbar.SnackbarLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            // Children are searched last to first, depth first, so the most recently added
            // snackbar is the one found.
            for (int i = ((android.view.ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Snackbar.SnackbarLayout found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theOnlineBackupIsRequested() throws Exception {
        MainActivity activity = Host.start();
        PreferencesFragment settings = settings(activity);
        click(settings, "backup_online");
        // The online backup preference tells BackupManager that the data changed, and
        // Robolectric's shadow records that call.
        assertTrue(shadowOf(new android.app.backup.BackupManager(activity)).isDataChanged());
    }

    @Test
    public void theBackupAgentBacksUpBothPreferenceFilesAndBothListFiles() throws Exception {
        BackupAgentHelper agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        // The agent's helpers are read from private fields of the framework's helper dispatcher
        // through reflection.
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Map<?, ?> helpers = (Map<?, ?>) field(dispatcher, "mHelpers");
        // The agent must register exactly two helpers, and the keys are expected in the order
        // "prefs", "realm".
        assertEquals(Arrays.asList("prefs", "realm"), Arrays.asList(helpers.keySet().toArray()));
        // The preferences helper covers my_prefs and the app's default preferences file.
        assertEquals(Arrays.asList("my_prefs", android.preference.PreferenceManager.getDefaultSharedPreferencesName(agent)),
                Arrays.asList((String[]) field(helpers.get("prefs"), "mPrefGroups")));
        // The file helper covers the two list files by name.
        assertEquals(Arrays.asList("favorit_list_new.realm", "read_list_news.realm"),
                Arrays.asList((String[]) field(helpers.get("realm"), "mFiles")));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
