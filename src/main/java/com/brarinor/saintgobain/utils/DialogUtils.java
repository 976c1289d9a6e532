/*
 * Builds and shows alert dialogs that carry the app name as title, the launcher icon and a single
 * OK button. Both variants show nothing when the activity or the message is null.
 */
package com.brarinor.saintgobain.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brarinor.saintgobain.R;

public final class DialogUtils {
    private DialogUtils() {
    }


    public static void showAlertDialog(Activity activity, String message) {
        if (activity != null && message != null) {
            // Both variants use the same style resource and the app name as title, so all of their
            // alerts look alike.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                // OK only dismisses the dialog. This dialog stays cancelable, so back press also
                // closes it.
                public final void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(R.mipmap.ic_launcher);
            builder.show();
        }
    }

    /**
     * This dialog is not cancelable, so OK is the only way to close it. When shouldFinish is true,
     * OK also finishes the activity.
     */
    public static void showAlertDialog(final Activity activity, String message, final boolean shouldFinish) {
        if (activity != null && message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int whichButton) {
                    if (shouldFinish) {
                        // The activity is finished before the dialog is dismissed, so the screen
                        // behind the dialog closes as well.
                        activity.finish();
                    }
                    dialog.dismiss();
                }
            });

            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);
            builder.show();


        }
    }
}
