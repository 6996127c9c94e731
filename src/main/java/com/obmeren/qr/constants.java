package com.obmeren.qr;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values shared across the app: the site server address, the preference files and keys, the
 * packages the app needs and the incident type labels.
 */
public class constants {

    /**
     * Base URL of the site server. ScannerApplication loads it from the settings; "" when unset.
     */
    public static String server_ip = "";

    // Preferences file and keys of the device identity, written by MainActivity.get_ident
    public static final String ident_pref = "ident_pref";
    public static final String identity = "identity";
    public static final String device_model = "device_model";

    // Preferences file and key of the current duty site, written by AndroidCurrentSite
    public static final String duty_site_pref = "duty_site_pref";
    public static final String current_duty_site = "current_duty_site";

    /**
     * Packages that must be installed, in the order DependencyChecker checks them, with the error
     * code DependencyMissingActivity shows. Google Play services provides the location.
     */
    public static final Map<String, String> REQUIRED_DEPENDENCIES =
            new LinkedHashMap<String, String>() {
                {
                    put("com.google.android.gms", "GMS-001");
                }
            };

    /**
     * Severity labels of the incident types: 1 low, 2 medium, 3 high, anything else routine.
     */
    public static final Map<Integer, String> types =
            new HashMap<Integer, String>() {
                {
                    put(1, "Low");
                    put(2, "Medium");
                    put(3, "High");
                }

                @Override
                public String get(Object type) {
                    return containsKey(type) ? super.get(type) : "Routine";
                }
            };
}
