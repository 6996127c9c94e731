/*
 * Bridges a WebView's JavaScript to native storage of the guard's duty site. JavaScript calls
 * updateCurrentSite with a JSON status. When on duty, the raw JSON is saved under
 * constants.current_duty_site in the private constants.duty_site_pref preferences file, and when
 * off duty that key is removed. The static readers let native code test for that stored entry and
 * parse its site_name without going through JavaScript.
 */
package com.obmeren.qr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class AndroidCurrentSite {
    
    private static final String TAG = "AndroidCurrentSite";
    /**
     * Used only to open the preferences file, so any Context of this app works.
     */
    private Context context;

    public AndroidCurrentSite(Context context) {
        this.context = context;
    }

    /**
     * Called from JavaScript with the guard's duty status
     * @param siteDataJson JSON string containing site info and duty status
     */
    @JavascriptInterface
    public void updateCurrentSite(String siteDataJson) {
        try {
            Log.d(TAG, "updateCurrentSite called with: " + siteDataJson);
            // Malformed JSON throws here and is caught below, so the stored entry is left
            // untouched.
            JSONObject dutyStatus = new JSONObject(siteDataJson);
            // A missing is_on_duty counts as off duty, so a payload without it clears the stored
            // site.
            boolean isOnDuty = dutyStatus.optBoolean("is_on_duty", false);
            
            if (isOnDuty) {
                // The name is only logged; the whole payload is what gets stored.
                String siteName = dutyStatus.optString("site_name", "Unknown Site");
                setCurrentSite(siteDataJson, siteName);
            } else {
                // Guard went off-duty, clear the current site
                clearCurrentSite();
                Log.d(TAG, "Guard went OFF-DUTY: cleared via clearCurrentSite()");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating duty status", e);
        }
    }

    /**
     * Store current site in SharedPreferences
     */
    private void setCurrentSite(String siteDataJson, String siteName) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(constants.duty_site_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The full JSON is stored rather than the name, so getCurrentSiteName can parse fields
            // back out later.
            editor.putString(constants.current_duty_site, siteDataJson);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so static readers in this process see the new value right away.
            editor.apply();
            Log.d(TAG, "Guard went ON-DUTY: " + siteName);
        } catch (Exception e) {
            Log.e(TAG, "Error setting current site", e);
        }
    }

    /**
     * Clear current site when guard goes off-duty
     */
    @JavascriptInterface
    public void clearCurrentSite() {
        try {
            Log.d(TAG, "clearCurrentSite called");
            SharedPreferences prefs = context.getSharedPreferences(constants.duty_site_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the key, rather than writing an empty string, makes the readers get null
            // back.
            editor.remove(constants.current_duty_site);
            editor.apply();
            Log.d(TAG, "Current duty site cleared successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing current site", e);
        }
    }

    /**
     * Get current duty status from SharedPreferences
     */
    public static boolean isOnDuty(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(constants.duty_site_pref, Context.MODE_PRIVATE);
            String dutyData = prefs.getString(constants.current_duty_site, null);
            // Duty is judged only by a non-empty stored entry, not by re-reading is_on_duty, since
            // only on-duty payloads are ever written.
            return dutyData != null && !dutyData.isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "Error checking duty status", e);
            return false;
        }
    }

    /**
     * Get current site data JSON
     */
    public static String getCurrentSiteData(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(constants.duty_site_pref, Context.MODE_PRIVATE);
            // Returns null when nothing is stored, either because the guard is off duty or because
            // no status was reported yet.
            return prefs.getString(constants.current_duty_site, null);
        } catch (Exception e) {
            Log.e(TAG, "Error getting current site data", e);
            return null;
        }
    }

    /**
     * Get current site name
     */
    public static String getCurrentSiteName(Context context) {
        try {
            String dutyData = getCurrentSiteData(context);
            // Without stored data there is no site, so this returns null instead of parsing.
            if (dutyData != null) {
                JSONObject json = new JSONObject(dutyData);
                // The null fallback makes a stored payload with no site_name also yield null.
                return json.optString("site_name", null);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing current site name", e);
            return null;
        }
    }
}
