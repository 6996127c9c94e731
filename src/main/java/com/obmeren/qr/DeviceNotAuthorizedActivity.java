package com.obmeren.qr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.obmeren.qr.helpers.NetworkErrorClassifier;
import com.obmeren.qr.helpers.SnackbarHelper;

/**
 * Full-screen block, displayed when the current device is not authorized
 * by the server.
 *
 * <p>Behaviour:
 * <ul>
 *   <li>Back button is consumed.</li>
 *   <li><b>Retry</b> re-runs {@code get_device_info}; if the server accepts
 *       the device, shows a success message and finishes this activity.
 *       Otherwise renders the message returned by the server.</li>
 *   <li><b>Settings</b> opens {@link SettingsActivity}; when the user comes
 *       back, a retry is attempted automatically.</li>
 * </ul>
 */
public class DeviceNotAuthorizedActivity extends AppCompatActivity {

    /** Optional intent extra carrying the message to display. */
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private TextView messageView;
    private Button retryButton;
    private Button settingsButton;

    // Set by the settings button; the next onResume runs an automatic retry.
    private boolean returnedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_not_authorized);

        messageView = findViewById(R.id.txt_unauthorized_message);
        retryButton = findViewById(R.id.btn_retry);
        settingsButton = findViewById(R.id.btn_settings);

        String message = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }

        retryButton.setOnClickListener(v -> retryDeviceCheck());
        settingsButton.setOnClickListener(v -> {
            // Set before leaving so that onResume runs exactly one retry when the user comes back.
            returnedFromSettings = true;
            startActivity(new Intent(this, SettingsActivity.class));
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // intentionally empty — user can only leave via a successful retry
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before retrying so later resumes do not retry again. On first launch
        // it is false, so no automatic check runs.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            retryDeviceCheck();
        }
    }

    /**
     * Re-runs {@code get_device_info} with the stored device identity. On
     * success this activity finishes; on failure the message is updated in
     * place so the user sees what the server now says.
     */
    private void retryDeviceCheck() {
        SharedPreferences prefs = getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
        // "NONE" marks a missing identity. In that case no request is sent.
        final String ident = prefs.getString(constants.identity, "NONE");
        if (ident.equals("NONE")) {
            SnackbarHelper.showError(this, "Device identity not found. Please reinstall the app.");
            return;
        }

        // Indeterminate. It is dismissed in the callback on both outcomes.
        final ProgressDialog progress = ProgressDialog.show(
                this, "Checking", "Verifying device authorization...", true);
        final requests req = new requests();
        req.get_device_info(this, ident, new requests.DeviceInfoCallback() {
            @Override
            public void onDeviceStatus(final boolean isApproved, final String errorMessage,
                                NetworkErrorClassifier.NetworkErrorType errorType) {
                // The dialog and views are touched only on the UI thread, whichever thread
                // delivers the callback.
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (isApproved) {
                        // Fetches incidents with the same identity before this screen closes.
                        req.get_incidents(DeviceNotAuthorizedActivity.this, ident);
                        SnackbarHelper.showSuccess(DeviceNotAuthorizedActivity.this, "Device authorized!");
                        // Let the success message appear before closing.
                        messageView.postDelayed(
                                DeviceNotAuthorizedActivity.this::finish, 1000);
                    } else {
                        // Server still blocks us — show the new message.
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            // A null or empty server message keeps the text already shown.
                            messageView.setText(errorMessage);
                        }
                        SnackbarHelper.showError(DeviceNotAuthorizedActivity.this,
                                errorMessage != null && !errorMessage.isEmpty() ? errorMessage : "Device still not authorized.");
                    }
                });
            }
        });
    }
}
