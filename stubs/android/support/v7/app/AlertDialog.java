// Stands in for android.support.v7.app.AlertDialog (support library, obfuscated member names): its
// Builder builds a framework android.app.AlertDialog.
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

        /** setTitle(int) */
        public Builder a(final int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setView(View) */
        public Builder a(final View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public Builder a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setMessage(CharSequence) */
        public Builder b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public Builder b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create() */
        public android.app.AlertDialog c() {
            return builder.create();
        }
    }
}
