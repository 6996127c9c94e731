/*
 * WorkManager job that posts one incident report as JSON to the configured server, taking every
 * value from its input Data. The job finishes with success, retry or failure based on the HTTP
 * status or any exception thrown. Location and contact IDs are sent only when present.
 */
package com.obmeren.qr;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentReportWorker extends Worker {

    private static final String TAG = "IncidentReportWorker";

    public IncidentReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String serverIp = getInputData().getString("server_ip");
        String imei = getInputData().getString("imei");
        // Absent integer inputs default to 0 and are sent as 0.
        int site = getInputData().getInt("site", 0);
        int templateSiteId = getInputData().getInt("incident_template_site_id", 0);
        double lat = getInputData().getDouble("latitude", 0.0);
        double lng = getInputData().getDouble("longitude", 0.0);
        // Null when the input has no contact_ids entry.
        int[] contactIds = getInputData().getIntArray("contact_ids");

        // Missing server or IMEI fails permanently, since retrying with the same input can't
        // succeed.
        if (serverIp == null || serverIp.isEmpty() || imei == null) {
            Log.e(TAG, "Missing required data, cannot report incident");
            return Result.failure();
        }

        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("imei", imei);
            body.put("site", site);
            body.put("incident_template_site_id", templateSiteId);
            // The point (0.0, 0.0) counts as "no location" and omits both fields; a fix with only
            // one zero coordinate is still sent.
            if (lat != 0.0 || lng != 0.0) {
                body.put("latitude", lat);
                body.put("longitude", lng);
            }
            if (contactIds != null && contactIds.length > 0) {
                JSONArray arr = new JSONArray();
                for (int id : contactIds) {
                    arr.put(id);
                }
                body.put("contact_ids", arr);
            }

            URL url = new URL(serverIp + "/api/devices/reportincident");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);

            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();

            // Only exactly 200 counts as success; another 2xx such as 201 falls to the final
            // failure branch.
            if (responseCode == 200) {
                Log.d(TAG, "Incident reported successfully");
                return Result.success();
            } else if (responseCode == 429 || responseCode >= 500) {
                Log.w(TAG, "Server returned " + responseCode + ", will retry");
                return Result.retry();
            } else if (responseCode == 403) {
                Log.e(TAG, "Device not authorized (403). Incident report failed.");
                return Result.failure();
            } else {
                Log.w(TAG, "Server returned " + responseCode + ", not retrying");
                return Result.failure();
            }

        } catch (Exception e) {
            Log.e(TAG, "Network error reporting incident, will retry", e);
            return Result.retry();
        } finally {
            // Runs on every return path so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
