/*
 * Lets the user type a server URL, checks its scheme, tests it through requests.register_device,
 * and saves it only after a successful test. validateInput runs on every text or checkbox change
 * and wipes the test state. testConnection points the shared constants.server_ip at the typed URL
 * while the request runs, and its callback records the outcome in lastTestedUrl and
 * lastTestSuccess. saveUrl writes to the default preferences under settings_change_site only when
 * that outcome matches the current text. The field is filled from the same preference key when the
 * sheet opens.
 */
package com.obmeren.qr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obmeren.qr.helpers.NetworkErrorClassifier;
import com.obmeren.qr.helpers.SnackbarHelper;

import java.security.MessageDigest;

/**
 * Bottom sheet for entering the server URL, testing the connection and saving it.
 */
public class ChangeSiteBottomSheet extends BottomSheetDialogFragment {
    private EditText urlEditText;
    private CheckBox allowHttpCheckBox;
    private TextView warningTextView;
    private Button testConnectionButton;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Trimmed URL of the latest test the sheet treats as a success, or null after a failure or any
     * edit.
     */
    private String lastTestedUrl = null;
    /**
     * Set true only by a successful test callback and reset to false by validateInput, so any
     * change in input forces a new test.
     */
    private boolean lastTestSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_change_site, container, false);
        urlEditText = view.findViewById(R.id.edittext_url);
        allowHttpCheckBox = view.findViewById(R.id.checkbox_allow_http);
        warningTextView = view.findViewById(R.id.textview_warning);
        testConnectionButton = view.findViewById(R.id.button_test_connection);
        saveButton = view.findViewById(R.id.button_save);
        progressBar = view.findViewById(R.id.progressbar_testing);

        // Reads the same preference key that saveUrl writes, so the field shows the last saved
        // URL.
        SharedPreferences siteOption = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String currentSite = siteOption.getString("settings_change_site", "");
        // The text is set before the TextWatcher is attached, so this does not trigger
        // validateInput; the explicit call below does that.
        urlEditText.setText(currentSite);

        // Save stays disabled until a connection test succeeds for the exact text in the field.
        saveButton.setEnabled(false);
        warningTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateInput();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        allowHttpCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> validateInput());

        testConnectionButton.setOnClickListener(v -> testConnection());
        saveButton.setOnClickListener(v -> saveUrl());
        // Brings the warning and test button in line with the pre-filled URL; an empty field shows
        // the "valid URL" warning and disables testing.
        validateInput();
        return view;
    }

    private void validateInput() {
        // Any edit discards the previous test result, so save can't use a result from different
        // text.
        saveButton.setEnabled(false);
        lastTestSuccess = false;
        lastTestedUrl = null;
        String url = urlEditText.getText().toString().trim();
        boolean isHttp = url.startsWith("http://");
        boolean isHttps = url.startsWith("https://");
        if (isHttps) {
            warningTextView.setVisibility(View.GONE);
            testConnectionButton.setEnabled(true);
        } else if (isHttp) {
            if (allowHttpCheckBox.isChecked()) {
                warningTextView.setText("Warning: Insecure connection (http) allowed.");
                warningTextView.setVisibility(View.VISIBLE);
                testConnectionButton.setEnabled(true);
            } else {
                warningTextView.setText("HTTP is not allowed unless you check the box below.");
                warningTextView.setVisibility(View.VISIBLE);
                testConnectionButton.setEnabled(false);
            }
        } else {
            warningTextView.setText("Please enter a valid URL starting with https:// or http://");
            warningTextView.setVisibility(View.VISIBLE);
            testConnectionButton.setEnabled(false);
        }
    }

    private void testConnection() {
        progressBar.setVisibility(View.VISIBLE);
        testConnectionButton.setEnabled(false);
        saveButton.setEnabled(false);
        warningTextView.setVisibility(View.GONE);

        final String url = urlEditText.getText().toString().trim();
        // The previous server value is kept so it can be put back once the test finishes or
        // identity hashing fails.
        final String oldServerIp = constants.server_ip;
        constants.server_ip = url;
        final Context context = getContext();

        if (context == null) {
            progressBar.setVisibility(View.GONE);
            warningTextView.setText("Context error.");
            warningTextView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            warningTextView.setVisibility(View.VISIBLE);
            testConnectionButton.setEnabled(true);
            return;
        }

        // Identity and model come from the private ident_pref file; if either is missing, both are
        // rebuilt locally below but not stored here.
        SharedPreferences prefs = context.getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
        String identity = prefs.getString(constants.identity, null);
        String devicemodel = prefs.getString(constants.device_model, null);

        if (identity == null || devicemodel == null) {
            String uniqueid = MainActivity.getUniqueID(context);
            devicemodel = MainActivity.getDeviceName();
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The identity is the SHA-256 of the unique ID's bytes as 64 lowercase hex
                // characters.
                byte[] encodedhash = digest.digest(uniqueid.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (byte b : encodedhash) {
                    // Masking with 0xff turns the signed byte into 0 to 255, for example -1
                    // becomes 255 and gives "ff".
                    String hex = Integer.toHexString(0xff & b);
                    // Pads single-digit values, so byte 10 gives "0a" rather than "a", which keeps
                    // every byte at two characters.
                    if (hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
                }
                identity = hexString.toString();
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                warningTextView.setText("Device identity error.");
                warningTextView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                warningTextView.setVisibility(View.VISIBLE);
                testConnectionButton.setEnabled(true);
                constants.server_ip = oldServerIp;
                return;
            }
        }

        final String finalIdentity = identity;
        final String finalDeviceModel = devicemodel;

        requests request = new requests();
        request.register_device(getActivity(), finalIdentity, finalDeviceModel, new requests.DeviceInfoCallback() {
            @Override
            public void onDeviceStatus(boolean isApproved, String errorMessage, NetworkErrorClassifier.NetworkErrorType errorType) {
                progressBar.setVisibility(View.GONE);
                // Restore the previous server so other code keeps using it
                // until the user saves the newly tested URL.
                constants.server_ip = oldServerIp;
                // Color and message are set on every branch below and applied together after it.
                int color;
                String message;
                if (isApproved) {
                    color = getResources().getColor(android.R.color.holo_green_dark);
                    message = "Connection successful! Your device is registered. Please approve the device in the admin portal if required.";
                    // Records the URL captured when the test began, not the current text, so
                    // saveUrl refuses if the field changed while the request was running.
                    lastTestedUrl = url;
                    lastTestSuccess = true;
                    saveButton.setEnabled(true);
                } else {
                    color = getResources().getColor(android.R.color.holo_red_dark);
                    lastTestedUrl = null;
                    lastTestSuccess = false;
                    saveButton.setEnabled(false);
                    if (errorMessage != null) {
                        String msg = errorMessage.toLowerCase();
                        if (msg.contains("not approved")) {
                            message = "Your device is not yet approved by the administrator. Please contact support or try again later.";
                        } else if (msg.contains("already approved")) {
                            message = "Connection successful! Your device is already registered and approved.";
                            color = getResources().getColor(android.R.color.holo_green_dark);
                            lastTestedUrl = url;
                            lastTestSuccess = true;
                            saveButton.setEnabled(true);
                        } else if (msg.contains("network") || msg.contains("server error")) {
                            message = "Could not reach the server. Please check your internet connection or the server URL.";
                        } else if (msg.contains("unexpected")) {
                            message = "An unexpected error occurred. Please try again.";
                        } else {
                            message = errorMessage;
                        }
                    } else {
                        // With no error message, the warning text is set to null and shows empty.
                        message = null;
                    }
                }
                warningTextView.setText(message);
                warningTextView.setTextColor(color);
                warningTextView.setVisibility(View.VISIBLE);
                testConnectionButton.setEnabled(true);
            }
        });
    }

    private void saveUrl() {
        if (!lastTestSuccess || lastTestedUrl == null || !lastTestedUrl.equals(urlEditText.getText().toString().trim())) {
            SnackbarHelper.showInfo(getView(), "Please test the connection before saving.");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The same key is read by the sheet and the settings summary, and constants.server_ip is
        // updated so the new URL is used at once.
        prefs.edit().putString("settings_change_site", lastTestedUrl).apply();
        constants.server_ip = lastTestedUrl;
        SnackbarHelper.showSuccess(getView(), "Site URL saved!");
        dismiss();
    }
}
