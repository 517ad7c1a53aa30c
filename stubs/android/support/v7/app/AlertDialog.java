// Stands in for android.support.v7.app.AlertDialog (support library): its Builder builds a
// framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(final Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(final int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setView(final View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setMessage(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Returns a framework android.app.AlertDialog, unlike the support library, whose create()
         * returns its own AlertDialog class.
         */
        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
