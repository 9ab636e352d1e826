// Stand-in for OneSignal 3 (the 3.x served needs the pre-AndroidX support library): no push
// server is behind it. The builder chain keeps the opened handler; the consent is kept.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    static NotificationOpenedHandler openedHandler;
    static boolean userConsent;

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void provideUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            return this;
        }

        /**
         * Only keeps the opened handler, unlike OneSignal, whose init also registers the device
         * with its push server; the builder's other options are ignored.
         */
        public void init() {
            openedHandler = handler;
        }
    }
}
