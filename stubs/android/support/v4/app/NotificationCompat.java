// Stands in for android.support.v4.app.NotificationCompat (support library): its Builder, over the
// framework android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    private NotificationCompat() {
    }

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * The channel must exist (NotificationManager.createNotificationChannel) before the
         * notification is posted.
         */
        public Builder(final Context context, final String channelId) {
            // The framework constructor with a channel needs API 26. The support library's Builder
            // also works on older versions, where it ignores the channel; this stub cannot.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(final String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(final CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(final boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(final boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
