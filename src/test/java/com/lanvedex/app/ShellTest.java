/*
 * Robolectric tests of the main activity's shell: the drawer items, the rate dialog in the options
 * menu, back on the root screen, the toolbar arrow, the menu key and the storage permission flow.
 * Host.drawer selects a drawer item, top gives the fragment currently on top, and until polls
 * until a condition holds. Each check goes through the activity's own menus and handlers rather
 * than calling the fragments directly.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.drawer;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lanvedex.app.fragment.ListNewBooks;
import com.lanvedex.app.fragment.ListTopBooks;
import com.lanvedex.app.fragment.listBook;
import com.lanvedex.app.fragment.listdownload;
import com.lanvedex.app.fragment.mainFragment;
import com.lanvedex.app.fragment.spisok_autor;
import com.lanvedex.app.fragment.spisok_cycle;
import com.lanvedex.app.fragment.spisok_declam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void everyDrawerItemOpensItsScreenOrSendsItsLink() throws Exception {
        MainActivity activity = Host.start();
        // Each row pairs a drawer item id with the fragment class it must show; three different
        // items all lead to listBook.
        Object[][] screens = {
                {R.id.new_book, ListNewBooks.class}, {R.id.all_top, ListTopBooks.class}, {R.id.all_autor, spisok_autor.class},
                {R.id.all_declam, spisok_declam.class}, {R.id.all_cikly, spisok_cycle.class}, {R.id.read_book, listBook.class},
                {R.id.play_book, listBook.class}, {R.id.nav_gallery, listBook.class}, {R.id.all_download, listdownload.class},
                {R.id.main_anime, mainFragment.class}};
        for (Object[] screen : screens) {
            drawer(activity, (int) screen[0]);
            Fragment shown = top(activity);
            // The class is compared exactly, so a subclass of the expected fragment would fail.
            assertEquals(screen[1], shown.getClass());
        }
        // These items leave the app: each must start an ACTION_VIEW intent with its link instead
        // of changing the screen.
        Object[][] links = {
                {R.id.radio, "market://details?id=org.radio.app"}, {R.id.enapp, "market://details?id=com.lanvedex.play"},
                {R.id.another, "http://play.google.com/store/apps/dev?id=0000000000000000000"},
                {R.id.confid, "https://privacy-policy.example/privacy_policy_1/"}};
        for (Object[] link : links) {
            drawer(activity, (int) link[0]);
            // getNextStartedActivity consumes each start, so every pass of the loop sees only its
            // own item's intent.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(link[1], sent.getDataString());
        }
        // After all these selections the drawer must end up closed.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theOptionsMenuRateDialogSendsTheStoreLink() throws Exception {
        MainActivity activity = Host.start();
        until(() -> true);
        shadowOf(activity).clickMenuItem(R.id.report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        // The positive button of the rate dialog opens a store link built from the app's own
        // package name.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnTheRootScreenAsksToCloseOrHide() throws Exception {
        MainActivity activity = Host.start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button hides the app by starting the home screen and leaves the activity
        // running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> true);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theToolbarArrowGoesBackAScreenAndTheMenuKeyTogglesTheDrawer() throws Exception {
        MainActivity activity = Host.start();
        drawer(activity, R.id.all_autor);
        // Two screens are stacked, so going back one should land on the authors list.
        drawer(activity, R.id.all_cikly);
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            // Every ImageButton in the toolbar is clicked, and the up arrow is one of them.
            if (activity.toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        until(() -> top(activity) instanceof spisok_autor);
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer, and a second press closes it.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The drawer only moves as the screen is drawn, so each poll draws it first.
        until(() -> drawn(layout).isDrawerOpen(GravityCompat.START));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // isDrawerVisible stays true while the drawer is still sliding, so this waits until it is
        // fully closed.
        until(() -> !drawn(layout).isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void theStoragePermissionIsAskedForAndItsResultToasted() throws Exception {
        MainActivity activity = Host.start();
        SettingsTest.click(SettingsTest.settings(activity), "backup_settings");
        // Without granted permissions, the backup setting requests them with the activity's
        // storage request code, and a toast shows the denied message.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERM_REQUEST_STORAGE_CODE, request.requestCode);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.storage_permission_denied)));
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(request.requestCode, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // If any requested permission is denied, the toast names it.
        assertEquals("Permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " DENIED", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // When every permission is granted, the toast confirms it instead.
        assertEquals("Разрешение дано!", ShadowToast.getTextOfLatestToast());
    }

    /** The drawer slides as the screen is drawn. */
    private static DrawerLayout drawn(DrawerLayout layout) {
        // The whole view tree is drawn into a 10×10 bitmap only to move the drawer's slide
        // forward; the size of the bitmap doesn't matter.
        layout.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
        return layout;
    }
}
