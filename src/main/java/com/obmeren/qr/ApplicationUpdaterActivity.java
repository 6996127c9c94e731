/*
 * Runs as a splash screen that asks UpdateManager whether a newer build exists before the main
 * screen opens. Each UpdateManager callback is posted to a main-looper Handler, so view updates
 * and dialogs run on the UI thread. Default shared preferences hold a skip counter per update etag
 * plus the last etag offered. These decide whether the dialog lets the user skip or forces the
 * install. Finding no update, a failed check, a skip or a failed download all continue to
 * MainActivity.
 */
package com.obmeren.qr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.obmeren.qr.helpers.SnackbarHelper;

public class ApplicationUpdaterActivity extends AppCompatActivity {

    private static final String TAG = "ApplicationUpdater";
    private static final int SPLASH_TIMEOUT = 3000; // 3 seconds

    private UpdateManager updateManager;

    private TextView statusText;
    private ProgressBar progressBar;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialize UI components
        statusText = findViewById(R.id.status_text);
        progressBar = findViewById(R.id.progress_bar);
        // Bound to the main looper so that work posted from update callbacks touches views on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        updateManager = new UpdateManager(this);

        checkForUpdates();
    }

    private void checkForUpdates() {
        statusText.setText("Checking for updates...");
        progressBar.setIndeterminate(true);

        updateManager.checkForUpdates(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onUpdateAvailable(UpdateManager.UpdateInfo updateInfo) {
                handler.post(() -> handleUpdateAvailable(updateInfo));
            }

            @Override
            public void onNoUpdateAvailable() {
                handler.post(() -> showNoUpdateDialog());
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Update check failed: " + error);
                handler.post(() -> showErrorDialog(error));
            }
        });
    }

    private void handleUpdateAvailable(UpdateManager.UpdateInfo updateInfo) {
        // Check if this update has been skipped too many times
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The counter key includes the etag, so each release gets its own skip count.
        String skipKey = "update_skip_count_" + updateInfo.etag;
        int skipCount = prefs.getInt(skipKey, 0);
        String lastSkippedVersion = prefs.getString("last_skipped_version", "");

        // Reset skip count if this is a new version
        if (!updateInfo.etag.equals(lastSkippedVersion)) {
            skipCount = 0;
            prefs.edit()
                    .putInt(skipKey, 0)
                    .putString("last_skipped_version", updateInfo.etag)
                    .apply();
        }

        // Example: a third skip of one etag stores 3, so the next check for that etag shows the
        // dialog with no skip option.
        if (skipCount >= 3) {
            // Force update after 3 skips
            showForceUpdateDialog(updateInfo);
        } else {
            // Show optional update dialog
            showOptionalUpdateDialog(updateInfo, skipCount);
        }
    }

    private void showForceUpdateDialog(UpdateManager.UpdateInfo updateInfo) {
        statusText.setText("Update required");
        progressBar.setIndeterminate(false);

        // Show force update dialog without a skip option
        UpdateDialogHelper.showUpdateDialog(
                this,
                "Update Required",
                "A new version must be installed to continue using the app.",
                false,
                () -> startUpdate(updateInfo),
                null);
    }

    private void showOptionalUpdateDialog(UpdateManager.UpdateInfo updateInfo, int skipCount) {
        statusText.setText("Update available");
        progressBar.setIndeterminate(false);

        String message = "A new version is available with improvements and bug fixes.";
        if (skipCount > 0) {
            // Example: skipCount 1 shows "After 2 more skips". With skipCount 0 no note appears.
            message += "\n\nNote: After " + (3 - skipCount) + " more skips, this update will be required.";
        }

        // Show optional update dialog; skipping increments the skip counter
        UpdateDialogHelper.showUpdateDialog(
                this,
                "Update Available",
                message,
                true,
                () -> startUpdate(updateInfo),
                () -> skipUpdate(updateInfo.etag));
    }

    private void startUpdate(UpdateManager.UpdateInfo updateInfo) {
        statusText.setText("Downloading update...");
        progressBar.setIndeterminate(true);

        // Each progress callback posts to the handler because it updates views.
        updateManager.downloadAndInstallUpdate(updateInfo, new UpdateManager.UpdateProgressCallback() {
            @Override
            public void onDownloadProgress(int progress) {
                handler.post(() -> {
                    statusText.setText("Downloading... " + progress + "%");
                    // The bar switches from spinner to percent on the first progress report.
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                });
            }

            @Override
            public void onDownloadComplete() {
                handler.post(() -> {
                    statusText.setText("Installing update...");
                    progressBar.setIndeterminate(true);
                });
            }

            @Override
            public void onInstallReady() {
                // Only the text changes here; the activity stays open rather than continuing to
                // MainActivity.
                handler.post(() -> {
                    statusText.setText("Update ready to install");
                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> {
                    Log.e(TAG, "Update failed: " + error);
                    SnackbarHelper.showError(ApplicationUpdaterActivity.this, "Update failed: " + error);
                    // A failed download still continues to the app, even when the update was
                    // forced.
                    proceedToMainActivity();
                });
            }
        });
    }

    private void skipUpdate(String etag) {
        // Increment skip count
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String skipKey = "update_skip_count_" + etag;
        // A missing key counts as 0, so the first skip stores 1.
        int skipCount = prefs.getInt(skipKey, 0) + 1;

        prefs.edit()
                .putInt(skipKey, skipCount)
                .putString("last_skipped_version", etag)
                .apply();

        proceedToMainActivity();
    }

    private void showNoUpdateDialog() {
        statusText.setText("No updates available");
        progressBar.setIndeterminate(false);
        // The bar is hidden because nothing is loading any more.
        progressBar.setVisibility(View.GONE);

        UpdateDialogHelper.showInfoDialog(
                this,
                "No Updates Available",
                "You're already running the latest version of the application.",
                "OK",
                () -> proceedToMainActivity());
    }

    private void showErrorDialog(String error) {
        statusText.setText("Update check failed");
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);

        UpdateDialogHelper.showInfoDialog(
                this,
                "Update Check Failed",
                "Unable to check for updates: " + error + "\n\nPlease check your internet connection and try again.",
                "OK",
                () -> proceedToMainActivity());
    }


    private void proceedToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Launch extras such as provision_site_url are meant for MainActivity.
        intent.putExtras(getIntent());
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops runnables still queued on the handler so they do not run against views of a
            // destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
