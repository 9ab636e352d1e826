/*
 * Shared helpers reached through one lazily created instance: restarting the app, copying,
 * deleting and listing files, showing toasts or snackbars, and checking Play services. The methods
 * keep no state of their own, and the snackbar helper reads the colors held statically by
 * MainActivity.
 */
package com.lanvedex.app.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.lanvedex.app.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Util  {
    /**
     * The holder class loads on the first call, so the single instance is created lazily and only
     * once.
     */
    public static Util getInstance() {
        return LazyHolder.utilInstance;
    }

    private Util() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused, so copying cannot produce a second instance.
        throw new CloneNotSupportedException();
    }

    private static class LazyHolder {
        public static final Util utilInstance = new Util();
    }


    /**
     * Relaunches the app's launch activity with CLEAR_TOP, then ends the process with
     * System.exit(0), so nothing after a call to this method runs.
     */
    public void restartApp(Context context) {
        Intent i = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        assert i != null;
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        System.exit(0);
    }



    /**
     * Copies in 1024-byte chunks and overwrites dst. Try-with-resources closes both streams even
     * when a read or write throws.
     */
    public void copyFile(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src); FileOutputStream outStream = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Posting to the main looper lets worker threads call this. A null context is checked when the
     * task runs, and then nothing is shown.
     */
    public void toast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context != null)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        });
    }
    public void toast(final Context context, final String message, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context != null)
                Toast.makeText(context, message, duration).show();
        });
    }
    public void showFastSnackBar(String message, View rootView, Context context) {
        showTimeSnackBar(message, rootView, context);
    }
    /**
     * Uses a short Snackbar, tinted with MainActivity.colors[0] when that array is set. Without a
     * view it falls back to a short Toast, and with neither view nor context it shows nothing.
     */
    private void showTimeSnackBar(String message, View rootView, Context context) {
        if (rootView != null) {
            final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
            if(MainActivity.colors!=null)snackbar.getView().setBackgroundColor(MainActivity.colors[0]);
                snackbar.show();
        } else if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Children go first because a non-empty directory cannot be deleted. Failed deletes are
     * ignored, and a null argument does nothing.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()
                    && fileOrDirectory.listFiles() != null
                    && fileOrDirectory.listFiles().length > 0) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            fileOrDirectory.delete();
        }
    }

    /**
     * Lists subdirectory names only, led by ".." unless the path is one character long: "/" gets
     * no parent entry, but "/sdcard" does.
     */
    public ArrayList<String> dirList(String dirPath) {
        ArrayList<String> dirList = new ArrayList<>();
        if (dirPath.length() != 1)
            dirList.add("..");
        File pathFile = new File(dirPath);
        if (pathFile.listFiles() != null)
            for (File file : pathFile.listFiles()) {
                if (file.isDirectory())
                    dirList.add(file.getName());
            }
        return dirList;
    }



    /**
     * Any exception from the check counts as unavailable.
     */
    public boolean isGPServicesAvailable(Context context) {
        int resultCode = ConnectionResult.SUCCESS;
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == resultCode;
        } catch (Exception e) {
            return false;
        }
    }


}
