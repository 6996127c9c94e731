/*
 * Shows Material Snackbars tinted by outcome: red for errors, green for success and default
 * styling for information, plus a red variant with a Retry button. The Activity overloads anchor
 * on the activity's content root (android.R.id.content). Except for the retry one, each then
 * delegates to the matching View overload, which builds, tints and shows the Snackbar. A null
 * activity or view makes each method return without showing anything.
 */
package com.obmeren.qr.helpers;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Displays Snackbar messages for success and error states.
 * Usage:
 *   SnackbarHelper.showError(this, "Network error. Tap to retry.");
 *   SnackbarHelper.showSuccess(fragmentView, "Check-in successful!");
 *   SnackbarHelper.showRetryable(activity, "No connection.", () -> { retry(); });
 */
public class SnackbarHelper {

    /**
     * Parsed once when the class loads and applied as a background tint on the Snackbar's own
     * view.
     */
    private static final int COLOR_ERROR   = Color.parseColor("#D32F2F");
    private static final int COLOR_SUCCESS = Color.parseColor("#388E3C");

    /** Show a red error Snackbar. */
    public static void showError(Activity activity, String message) {
        if (activity == null) return;
        View anchor = activity.findViewById(android.R.id.content);
        showError(anchor, message);
    }

    /** Show a green success Snackbar. */
    public static void showSuccess(Activity activity, String message) {
        if (activity == null) return;
        View anchor = activity.findViewById(android.R.id.content);
        showSuccess(anchor, message);
    }

    /** Show a neutral info Snackbar. */
    public static void showInfo(Activity activity, String message) {
        if (activity == null) return;
        View anchor = activity.findViewById(android.R.id.content);
        showInfo(anchor, message);
    }

    /** Show an error Snackbar with a Retry action button. */
    public static void showRetryable(Activity activity, String message,
                                     Runnable retryAction) {
        if (activity == null) return;
        View anchor = activity.findViewById(android.R.id.content);
        // Uses the same long duration and red tint as showError, with white text for the Retry
        // button.
        Snackbar sb = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        sb.getView().setBackgroundTintList(
                ColorStateList.valueOf(COLOR_ERROR));
        // A null retryAction still shows the Retry button, but tapping it only dismisses the
        // Snackbar.
        sb.setAction("Retry", v -> {
            if (retryAction != null) retryAction.run();
        });
        sb.setActionTextColor(Color.WHITE);
        sb.show();
    }

    // View-anchored variants for use inside Fragments
    public static void showError(View view, String message) {
        if (view == null) return;
        Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        sb.getView().setBackgroundTintList(
                ColorStateList.valueOf(COLOR_ERROR));
        sb.show();
    }

    public static void showSuccess(View view, String message) {
        if (view == null) return;
        // Success messages use the short duration; error and info messages use the long one.
        Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        sb.getView().setBackgroundTintList(
                ColorStateList.valueOf(COLOR_SUCCESS));
        sb.show();
    }

    public static void showInfo(View view, String message) {
        if (view == null) return;
        // No tint is set, so the Snackbar keeps the theme's default background.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
