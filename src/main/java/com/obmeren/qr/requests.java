/*
 * Wraps the app's calls to the site server. Each Volley method builds its own request queue, sends
 * one JSON request to a URL built on constants.server_ip, and stops the queue once that request
 * finishes. Device lookup and registration report back through DeviceInfoCallback. The incident
 * download rewrites the local dbhelper tables with the server's sites, incidents and details.
 * Incident reports take another path: they go to WorkManager as a one-time job that runs
 * IncidentReportWorker once a network is connected, so callers learn results only through
 * callbacks or stored rows.
 */
package com.obmeren.qr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obmeren.qr.classes.incident;
import com.obmeren.qr.classes.incidentDetails;
import com.obmeren.qr.helpers.NetworkErrorClassifier;
import com.obmeren.qr.helpers.biometricsHelper;
import com.obmeren.qr.helpers.dbhelper;
import com.obmeren.qr.helpers.identifierHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class requests {

    /**
     * success is true only when the server recognised or accepted the device, and message is text
     * meant for the user. errorType is null on success, and also in every register_device reply
     * that either has a response body or fails before the request is sent.
     */
    public interface DeviceInfoCallback {
        void onDeviceStatus(boolean success, String message, NetworkErrorClassifier.NetworkErrorType errorType);
    }

    /**
     * Fetches the device record for id and mirrors it into the general info table. The old rows
     * are cleared before parsing, so a refused device or a parse failure leaves the table empty. A
     * network failure also clears both incident tables and sets the id label to Error.
     */
    public void get_device_info(Activity ac, String id, DeviceInfoCallback callback) {
        RequestQueue queue = Volley.newRequestQueue(ac.getBaseContext());
        // Each call has its own queue; its threads stop once its request is done.
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = constants.server_ip + "/devices/getinfo/" + id;
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    dbhelper db = new dbhelper(ac.getBaseContext());
                    db.delete_general_info();
                    // An empty devices array or a non-null error field both count as not
                    // authorized. A body with neither key falls to the else branch, where
                    // getJSONArray throws and the catch reports UNKNOWN.
                    if ((response.has("devices") && response.getJSONArray("devices").length() == 0) || (response.has("error") && !response.isNull("error"))) {
                        if (ac != null) {
                            TextView tv = ac.findViewById(R.id.txt_dev_id);
                            if (tv != null) tv.setText("Not Authorized");
                        }
                        // The server's error text is used when present, otherwise a fixed message.
                        // The UNAUTHORIZED type lets callers tell a refusal apart from network
                        // trouble.
                        if (callback != null) callback.onDeviceStatus(false, response.optString("error", "Device not approved or not found."), NetworkErrorClassifier.NetworkErrorType.UNAUTHORIZED);
                    } else {
                        JSONArray devices = response.getJSONArray("devices");
                        // Each listed device adds one row and makes one storeBioStatus call, in
                        // array order. device_id, site and bio_status are required: a missing one
                        // throws into the catch after earlier devices were already inserted.
                        // device_name defaults to an empty string.
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject device = devices.getJSONObject(i);
                            int deviceId = device.getInt("device_id");
                            String site = device.getString("site");
                            String deviceName = device.optString("device_name", "");

                            int bio_status = device.getInt("bio_status");
                            biometricsHelper.storeBioStatus(ac, bio_status);

                            db.insert_general_info(deviceId, site,deviceName);

                        }
                        if (callback != null) callback.onDeviceStatus(true, "", null);
                    }
                }catch (Exception e) {
                    // Any JSON or database failure lands here, and rows inserted before the
                    // failure stay in the table.
                    if (callback != null) callback.onDeviceStatus(false, "Device info error.", NetworkErrorClassifier.NetworkErrorType.UNKNOWN);
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ac != null) {
                    TextView tv = ac.findViewById(R.id.txt_dev_id);
                    if (tv != null) tv.setText("Error");

                    // After any network or HTTP failure, no cached device or incident data
                    // outlives the failed lookup.
                    dbhelper db = new dbhelper(ac.getBaseContext());
                    db.delete_general_info();
                    db.delete_incidents();
                    db.delete_incidents_details();
                }
                // classify maps the Volley error to a type, and that type's userMessage becomes
                // the callback text.
                NetworkErrorClassifier.NetworkErrorType type = NetworkErrorClassifier.classify(error);
                if (callback != null)callback.onDeviceStatus(false, type.userMessage, type);
            }
        })
        );
    }

    /**
     * Sends the new bio_status for device id as a PATCH body such as {"bio_status": 1}. Both
     * listeners are empty, so the caller never learns whether the server applied it.
     */
    public void updateBioStatus(Activity ac, String id, int bio_status) {
        // Create a Volley request queue
        RequestQueue queue = Volley.newRequestQueue(ac.getBaseContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = constants.server_ip + "/api/devices/" + id;
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("bio_status", bio_status);
        } catch (JSONException e) {
            // The checked JSONException from put is rethrown unchecked, so callers need no try
            // block.
            throw new RuntimeException(e);
        }
        // Create a JsonObjectRequest for a PATCH request; the response is ignored
        JsonObjectRequest patchRequest = new JsonObjectRequest(
                Request.Method.PATCH, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

// Add the request to the queue
        queue.add(patchRequest);
    }


    /**
     * Asks the server to add this device to the pending list, showing a progress dialog until a
     * reply or an error arrives. The body carries the model, the id and whether biometrics are
     * usable right now. A result of okay means the device awaits approval; already_exists means it
     * was registered before.
     */
    public void register_device(Activity ac, String id, String model, DeviceInfoCallback callback) {
        try {
            ProgressDialog pd = new ProgressDialog(ac);
            pd.setTitle("Authenticating");
            pd.setMessage("Wait while loading...");
            // Back presses and outside taps cannot close the dialog. The Cancel button only hides
            // it and does not cancel the request, so the callback still fires later.
            pd.setCancelable(false);
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pd.dismiss();
                }
            });
            pd.show();
            RequestQueue queue = Volley.newRequestQueue(ac.getApplicationContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            biometricsHelper bioH = new biometricsHelper(ac);
            // canAuthenticateUsingBio(false) gives the boolean that is sent as bio_status, so here
            // the server gets true or false, while updateBioStatus sends an int.
            boolean bio_status = bioH.canAuthenticateUsingBio(false);
            String url = constants.server_ip + "/api/devices/pending";
            JSONObject requestBody = new JSONObject();
            requestBody.put("device_model", model);
            requestBody.put("identify", id);
            requestBody.put("bio_status", bio_status);

            queue.add(new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing result key, or any result other than the two known strings, is
                        // reported as a failure with a generic message. In every branch the dialog
                        // is dismissed after the callback.
                        if (response.has("result")) {
                            String result = response.getString("result");
                            if (result.equals("already_exists")) {
                                if (callback != null) callback.onDeviceStatus(false, response.optString("error", "Device already exists."), null);
                            } else if (result.equals("okay")) {
                                if (callback != null) callback.onDeviceStatus(true, "Device registered. Please approve the device.", null);
                            } else {
                                if (callback != null) callback.onDeviceStatus(false, "Unexpected Error, Please try again", null);
                            }
                        } else {
                            if (callback != null) callback.onDeviceStatus(false, "Unexpected response from server.", null);
                        }
                    } catch (Exception e) {
                        if (callback != null) callback.onDeviceStatus(false, "Exception: " + e.getMessage(), null);
                    }
                    pd.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkErrorClassifier.NetworkErrorType type = NetworkErrorClassifier.classify(error);
                    if (callback != null) callback.onDeviceStatus(false, type.userMessage, type);
                    pd.dismiss();
                }
            }));
        } catch (Exception e) {
            // Errors before the request is queued, such as a failing put or dialog setup, are
            // logged and reported with the exception text.
            Log.e("Requests-Reg-Device",e.toString());
            if (callback != null) callback.onDeviceStatus(false, "Exception: " + e.getMessage(), null);
        }
    }

    /**
     * Downloads the incident tree for device id and replaces the local incident and detail tables
     * with it. The tables are cleared before parsing, so a malformed response leaves only the rows
     * written before the failing key. Network errors are ignored and leave the old tables
     * untouched.
     */
    public void get_incidents(Activity ac, String id) {
        RequestQueue queue = Volley.newRequestQueue(ac.getBaseContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = constants.server_ip + "/devices/getincidents/" + id;
        Log.w("Requests-get-incidents",url);
        queue.add(new JsonObjectRequest(
                Request.Method.GET, url, null, new
                Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                dbhelper db = new dbhelper(ac.getBaseContext());
                db.delete_incidents();
                db.delete_incidents_details();

                try {
                    // Expected shape: sites[] each hold site_id, site_name and incidents[]. Each
                    // incident has id, name, type and incidentdetails[], and each detail has id,
                    // phone, message, name and way. Every key is read with a get method, so any
                    // missing key throws and stops the rest of the import.
                    JSONArray sites = response.getJSONArray("sites");


                    for (int i = 0; i < sites.length(); i++) {
                        JSONObject site = sites.getJSONObject(i);
                        int site_id = site.getInt("site_id");
                        String site_name = site.getString("site_name");

                        JSONArray incidents = site.getJSONArray("incidents");

                        for (int j = 0; j < incidents.length(); j++) {
                            JSONObject incident = incidents.getJSONObject(j);
                            int incident_id = incident.getInt("id");
                            String incident_name = incident.getString("name");
                            int incident_type = incident.getInt("type");


                            // The detail rows below are keyed on the local row id returned here,
                            // not on the server's incident id.
                            Long site_incident_id = db.insert_incident(
                                    new incident(incident_id, incident_name, site_id, site_name,incident_type));

                            JSONArray incident_details = incident.getJSONArray("incidentdetails");

                            for (int k = 0; k < incident_details.length(); k++) {
                                JSONObject incident_detail = incident_details.getJSONObject(k);
                                int detail_id = incident_detail.getInt("id");
                                String phone = incident_detail.getString("phone");
                                String message = incident_detail.getString("message");
                                String name = incident_detail.getString("name");
                                int way = incident_detail.getInt("way");

                                db.insert_incident_details(
                                        new incidentDetails(site_incident_id, detail_id, phone, name, way, message),site_incident_id);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

            }
        }));
    }

    /**
     * Queues an incident report for background delivery rather than sending it now. It silently
     * does nothing when no server address is set or when the identifier is NONE. Otherwise the
     * server address, identifier, site, template id and coordinates are copied into the work
     * input, capturing their values at the time of the call.
     */
    public static void reportIncident(Context context, int site_id, int incident_template_site_id, double lat, double lng, int[] contact_ids) {
        if (constants.server_ip == null || constants.server_ip.isEmpty()) {
            // Cannot report if server IP is unknown
            return;
        }

        String imei = identifierHelper.getIdentifier(context);
        if (imei.equals("NONE")) {
            return;
        }

        Data.Builder dataBuilder = new Data.Builder()
                .putString("server_ip", constants.server_ip)
                .putString("imei", imei)
                .putInt("site", site_id)
                .putInt("incident_template_site_id", incident_template_site_id)
                .putDouble("latitude", lat)
                .putDouble("longitude", lng);

        // When contact_ids is null or empty it is left out entirely, so the input has no such key
        // rather than an empty array.
        if (contact_ids != null && contact_ids.length > 0) {
            dataBuilder.putIntArray("contact_ids", contact_ids);
        }

        // WorkManager holds the job until a connected network exists, so a report made while
        // offline is sent later.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest incidentReportWork = new OneTimeWorkRequest
                .Builder(IncidentReportWorker.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueue(incidentReportWork);
    }
}
