/*
 * Fetches the device location through the fused location provider, either as the last cached fix
 * or as a fresh high-accuracy fix, and delivers it to a one-method callback. Both a missing
 * permission and a failed request reach the callback with null rather than an error.
 */
package com.obmeren.qr.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

public final class LocationHelper {

    private LocationHelper() {
    }

    public interface Callback {
        void onLocation(Location location);
    }

    /**
     * Either the fine or the coarse location permission is enough to proceed.
     */
    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getLastKnown(Context context, Callback callback) {
        Context appContext = context.getApplicationContext();
        if (!hasPermission(appContext)) {
            callback.onLocation(null);
            return;
        }
        FusedLocationProviderClient client =
                LocationServices.getFusedLocationProviderClient(appContext);
        // The success result may itself be null when no fix is cached, and it is passed through
        // unchanged.
        client.getLastLocation()
                .addOnSuccessListener(callback::onLocation)
                .addOnFailureListener(e -> callback.onLocation(null));
    }

    public static CancellationTokenSource getFreshFix(Context context,
                                                       Callback callback) {
        // The token source is created before the permission check, so a caller always receives
        // one, even when nothing is requested.
        CancellationTokenSource cts = new CancellationTokenSource();
        Context appContext = context.getApplicationContext();
        if (!hasPermission(appContext)) {
            callback.onLocation(null);
            return cts;
        }
        FusedLocationProviderClient client =
                LocationServices.getFusedLocationProviderClient(appContext);
        // Cancelling the returned source aborts this pending request through its token.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
                .addOnSuccessListener(callback::onLocation)
                .addOnFailureListener(e -> callback.onLocation(null));
        return cts;
    }
}
