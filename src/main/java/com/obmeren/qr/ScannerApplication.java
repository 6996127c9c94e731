package com.obmeren.qr;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

/**
 * Application class that loads the server address from preferences on startup. It also gives
 * WorkManager its configuration, so WorkManager initialises on first use.
 */
public class ScannerApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        // Runs before any activity, so constants.server_ip holds the saved URL from the start. It
        // is an empty string if none is saved.
        super.onCreate();
        
        // Set up the server IP address from preferences
        constants.server_ip = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("settings_change_site", "");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
