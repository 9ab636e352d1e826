// Stand-in for the ShortcutBadger that OneSignal 3 bundles: it sends the launcher badge broadcast
// that launchers without a badger of their own listen to.
package com.onesignal.shortcutbadger;

import android.content.Context;
import android.content.Intent;

public final class ShortcutBadger {
    public static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    public static boolean isBadgeCounterSupported(Context context) {
        return true;
    }

    public static boolean applyCount(Context context, int badgeCount) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
        return true;
    }
}
