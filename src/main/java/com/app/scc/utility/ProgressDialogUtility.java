/*
 * Shows at most one progress dialog at a time, held in a static field, plus simple alerts whose
 * buttons report 1 or 2 to a callback.
 */
package com.app.scc.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.app.scc.R;

/**
 * Dialogs need an Activity: with any other context (a service) nothing is shown.
 */
public class ProgressDialogUtility {

    public interface OnDialogButtonClick {
        /** 1 = first button, 2 = second button. */
        void onDialogButtonClick(int button);
    }

    private static Dialog progressDialog;

    private static boolean canShow(Context context) {
        // Also rejects finishing or destroyed activities, whose window can no longer take a
        // dialog.
        return context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    public static void show(Context context, String message, boolean cancelable) {
        if (!canShow(context)) {
            return;
        }
        // Closes any earlier dialog first, so the static field never loses track of one still on
        // screen.
        dismiss();
        ProgressDialog dialog = new ProgressDialog(context);
        // A null message falls back to the please_wait string resource.
        dialog.setMessage(message == null ? context.getString(R.string.please_wait) : message);
        dialog.setCancelable(cancelable);
        dialog.show();
        progressDialog = dialog;
    }

    public static void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is already
                // detached, e.g. after its activity went away; the error is logged and ignored.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Utility.log("dismiss: " + e.getMessage());
            }
        }
        // Cleared even when the dialog was not showing, so the next show starts fresh.
        progressDialog = null;
    }

    public static void showAlertWithClickEvent(Context context, int msg, boolean cancelable, boolean showSecondButton,
                                               OnDialogButtonClick listener, int firstText, int secondText) {
        // A title of 0 means the alert has no title.
        showAlertWithClickEvent(context, 0, msg, cancelable, showSecondButton, listener, firstText, secondText);
    }

    public static void showAlertWithClickEvent(Context context, int title, int msg, boolean cancelable, boolean showSecondButton,
                                               OnDialogButtonClick listener, int firstText, int secondText) {
        if (!canShow(context)) {
            return;
        }
        // The first button is the positive one and reports 1; the second, when shown, is the
        // negative one and reports 2.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton(firstText, (dialog, which) -> listener.onDialogButtonClick(1));
        if (title != 0) {
            builder.setTitle(title);
        }
        if (showSecondButton) {
            builder.setNegativeButton(secondText, (dialog, which) -> listener.onDialogButtonClick(2));
        }
        builder.show();
    }
}
