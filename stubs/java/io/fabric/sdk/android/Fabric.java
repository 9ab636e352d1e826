// Stand-in for Fabric (not served): starting the kits does nothing; Crashlytics writes to the log.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
