// Stand-in for the old support library's NotificationCompat (android.support.v4.app, excluded from
// the build with com.android.support:*): not the real library. The Parse SDK 1.17.3's
// ParsePushBroadcastReceiver builds its notification with these members; they forward to AndroidX's
// androidx.core.app.NotificationCompat, which is on the class path.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public abstract static class Style {
        /**
         * No such method exists in the support library's Style; the stub uses it to hand an
         * AndroidX style to the builder.
         */
        abstract androidx.core.app.NotificationCompat.Style toAndroidX();
    }

    public static class BigTextStyle extends Style {
        /**
         * Only the big text is kept; the support library's BigTextStyle also takes a big content
         * title and summary text.
         */
        private CharSequence bigText;

        public BigTextStyle() {}

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }

        @Override
        androidx.core.app.NotificationCompat.Style toAndroidX() {
            return new androidx.core.app.NotificationCompat.BigTextStyle().bigText(bigText);
        }
    }

    public static class Builder {
        private final androidx.core.app.NotificationCompat.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new androidx.core.app.NotificationCompat.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }

        public Builder setStyle(Style style) { builder.setStyle(style == null ? null : style.toAndroidX()); return this; }

        public Notification build() { return builder.build(); }
    }
}
