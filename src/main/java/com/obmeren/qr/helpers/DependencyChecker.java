package com.obmeren.qr.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obmeren.qr.constants;

import java.util.Map;

/**
 * Checks for the presence of external packages that must be installed
 * on the device.
 */
public final class DependencyChecker {

    /**
     * Tag shared by the warning logged for each missing package.
     */
    private static final String TAG = "DependencyChecker";

    private DependencyChecker() {}

    /**
     * Scans {@link constants#REQUIRED_DEPENDENCIES} and returns the first
     * package that is not installed on this device.
     *
     * @param context Any context — {@code getPackageManager()} is used.
     * @return A {@link MissingDependency} carrying the error code for the
     *         first missing package, or {@code null} if all deps are present.
     */
    public static MissingDependency findMissing(Context context) {
        PackageManager pm = context.getPackageManager();
        // Packages are checked in the map's iteration order, and that order decides which missing
        // package counts as first.
        for (Map.Entry<String, String> entry :
                constants.REQUIRED_DEPENDENCIES.entrySet()) {
            try {
                // Flag 0 asks for no extra package details. Only whether the lookup throws
                // matters.
                pm.getPackageInfo(entry.getKey(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Missing required dep: " + entry.getKey()
                        + " (" + entry.getValue() + ")");
                // Stops at the first absent package, so any later missing packages go unreported
                // until this one is installed.
                return new MissingDependency(entry.getKey(), entry.getValue());
            }
        }
        // Null means every package was found. An empty map also returns null.
        return null;
    }

    /** Immutable result object describing one missing dependency. */
    public static final class MissingDependency {
        public final String packageName;
        public final String errorCode;

        MissingDependency(String packageName, String errorCode) {
            this.packageName = packageName;
            this.errorCode   = errorCode;
        }
    }
}
