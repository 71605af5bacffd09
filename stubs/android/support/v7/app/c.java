package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog (short name c); it holds only the builder c.a,
 * which builds a framework android.app.AlertDialog.
 */
public final class c {

    private c() {
    }

    /**
     * Stand-in for AlertDialog.Builder, under the short member names the app calls.
     */
    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Lets back and an outside touch cancel the dialog.
         */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /**
         * Sets a custom content view.
         */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Adds the OK button; a click reports DialogInterface.BUTTON_POSITIVE.
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * Adds the Cancel button; a click reports DialogInterface.BUTTON_NEGATIVE.
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /**
         * Sets the listener for back or an outside touch.
         */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Sets the message text.
         */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Builds the dialog without showing it.
         */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
