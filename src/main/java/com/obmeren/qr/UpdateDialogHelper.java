package com.obmeren.qr;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * The dialogs of the update check. Neither can be dismissed without a button.
 */
public class UpdateDialogHelper {

    /**
     * Offers Update, and Skip only when skippable.
     */
    public static void showUpdateDialog(Activity activity, String title, String message, boolean skippable,
                                        Runnable onUpdate, Runnable onSkip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Update", (dialog, which) -> onUpdate.run());
        if (skippable) {
            builder.setNegativeButton("Skip", (dialog, which) -> onSkip.run());
        }
        builder.show();
    }

    public static void showInfoDialog(Activity activity, String title, String message, String button,
                                      Runnable onClose) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, (dialog, which) -> onClose.run())
                .show();
    }
}
