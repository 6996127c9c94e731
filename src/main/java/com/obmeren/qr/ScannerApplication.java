package com.obmeren.qr;

import android.app.Application;

import androidx.preference.PreferenceManager;

/**
 * Application class that loads the server address from preferences on startup.
 */
public class ScannerApplication extends Application {
    @Override
    public void onCreate() {
        // Runs before any activity, so constants.server_ip holds the saved URL from the start. It
        // is an empty string if none is saved.
        super.onCreate();
        
        // Set up the server IP address from preferences
        constants.server_ip = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("settings_change_site", "");
    }
}
