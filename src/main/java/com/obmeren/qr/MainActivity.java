package com.obmeren.qr;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obmeren.qr.adapters.SitesAdapter;
import com.obmeren.qr.classes.general;
import com.obmeren.qr.classes.incidentDetails;
import com.obmeren.qr.helpers.DependencyChecker;
import com.obmeren.qr.helpers.NetworkErrorClassifier;
import com.obmeren.qr.helpers.SnackbarHelper;
import com.obmeren.qr.helpers.biometricsHelper;
import com.obmeren.qr.helpers.dbhelper;
import com.obmeren.qr.utils.LocationHelper;

import nl.qbusict.cupboard.CupboardFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. It listens to the default preferences for scanner and site changes from onCreate
 * until onDestroy.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    List<ListItem> listItems;
    RecyclerView.Adapter adapter;
    RecyclerView recyclerView;
    Button scan_qr;
    private Button incident_btn;
    Button SOS;
    IntentIntegrator scan;
    PracticeDatabaseHelper codeDatabase;
    private TextView site_name_view;
    private TextView device_id_view;

    /**
     * Written by initiateScan before each scan. The value is 0 until a fix arrives, or if none is
     * found.
     */
    public static double latitude;
    public static double longitude;

    int PERMISSION_ALL = 1;
    /**
     * The identity is made only once every one of these is granted (onRequestPermissionsResult,
     * getUniqueID).
     */
    public static String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION};

    // UI components
    private TextView txtDevId;
    private TextView txtDutyStatus;
    private LinearLayout sitesPreview;
    private TextView txtMoreSites;
    private TextView txtSitesLabel;
    private TextView btnShowAll;
    private ImageButton btnSync;
    private RecyclerView sitesRecycler;
    private SitesAdapter sitesAdapter;
    private List<general> allSites = new ArrayList<>();
    private boolean showingAllSites = false;


    /**
     * Startup dependency gate. If a required dependency is missing, launch
     * {@link DependencyMissingActivity} and finish() MainActivity. Returns true
     * when the caller should bail out of further initialisation.
     */
    private boolean enforceDependenciesOrFinish() {
        // A null result means every required dependency is present.
        DependencyChecker.MissingDependency missing = DependencyChecker.findMissing(this);
        if (missing == null) return false;

        Intent i = new Intent(this, DependencyMissingActivity.class);
        i.putExtra("error_code", missing.errorCode);
        // CLEAR_TOP with SINGLE_TOP reuses an existing DependencyMissingActivity instead of
        // stacking a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        // MainActivity is finished so back does not return to a screen whose dependencies are
        // missing.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A site URL passed in the launch intent pre-fills the server setting once the user confirms it.
        String provisionSiteUrl = getIntent().getStringExtra("provision_site_url");

        // Hand off to DependencyMissingActivity before any UI is set up.
        if (enforceDependenciesOrFinish()) {
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only a non-blank URL prompts the user. The trimmed value is what gets stored.
        if (provisionSiteUrl != null && !provisionSiteUrl.trim().isEmpty()) {
            new AlertDialog.Builder(MainActivity.this).setTitle("Change Site").setMessage("Set the site to " + provisionSiteUrl.trim() + "?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences provPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // The listener registered later in onCreate is active by the time the user
                    // taps. This write therefore reaches onSharedPreferenceChanged, which sets the
                    // server and registers the device.
                    provPrefs.edit().putString("settings_change_site", provisionSiteUrl.trim()).apply();
                    constants.server_ip = provisionSiteUrl.trim();
                }
            }).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_ALL);
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
            String IMEI = sharedPreferences.getString(constants.identity, "NONE");
            // "NONE" means no identity is stored yet. If permissions are still missing, the
            // identity is created in onRequestPermissionsResult instead.
            if (IMEI.equals("NONE")) {
                get_ident(); //get the identity of the device based on the IMEI
            }

        }


        //get the button instances
        incident_btn = findViewById(R.id.btn_incident);
        incident_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //start new activity (at this activity)
                Intent newActivity = new Intent(MainActivity.this, SitesListActivity.class);
                startActivity(newActivity);
            }
        });

        SOS = findViewById(R.id.btn_sos);
        SOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check the status of the guard
                boolean guard_on_duty = AndroidCurrentSite.isOnDuty(getBaseContext());
                // SOS works only while on duty, as set by an on-duty QR scan.
                if (!guard_on_duty) {
                    SnackbarHelper.showInfo(MainActivity.this,"Please scan an on-duty QR code first");
                    return;
                }

                // Get current site from QR scan
                String currentSite = AndroidCurrentSite.getCurrentSiteName(getBaseContext());
                if (currentSite == null) {
                    SnackbarHelper.showInfo(MainActivity.this,"Unable to determine current site. Please scan on-duty QR code again.");
                    return;
                }

                // Check if SOS is configured for current site only
                dbhelper db = new dbhelper(getBaseContext());
                List<incidentDetails> siteSOSConfigs = getSosContactsForSite(db, currentSite);
                // An empty list also results when the database lookup throws, because
                // getSosContactsForSite turns any exception into an empty list.
                if (siteSOSConfigs.size() == 0) {
                    SnackbarHelper.showError(MainActivity.this,"SOS is not configured for site: " + currentSite);
                    return;
                }

                // Build notify_ids from SOS contacts for current site only
                int notify_ids[] = new int[siteSOSConfigs.size()];
                for(int i=0;i<siteSOSConfigs.size();i++){
                    notify_ids[i]= siteSOSConfigs.get(i).id_on_server;
                }

                // Use site and incident info from current site's SOS config
                int site_id_on_server = siteSOSConfigs.get(0).site_id;
                int incident_id_on_server = siteSOSConfigs.get(0).incident_id_on_server;

                // Report the incident with the last known location; (0,0) when
                // no location is available.
                LocationHelper.getLastKnown(getBaseContext(), new LocationHelper.Callback() {
                    @Override
                    public void onLocation(Location location) {
                        double lat = location != null ? location.getLatitude() : 0;
                        double lng = location != null ? location.getLongitude() : 0;
                        requests.reportIncident(getBaseContext(), site_id_on_server, incident_id_on_server, lat, lng, notify_ids);
                    }
                });

                // Handle SMS and call based on way field
                // way = 0: SMS only
                // way = 1: Call only
                // way = 2: Both SMS and Call
                
                // Step 1: Collect phone numbers for SMS
                StringBuilder phoneNumbers = new StringBuilder();
                String smsMessage = null;
                boolean hasSMS = false;
                
                // Step 2: Determine call phone number (only one allowed)
                String callPhoneNumber = null;
                int callCount = 0;
                
                // Each contact is sorted by way: 0 adds an SMS recipient, 1 adds a call candidate,
                // 2 does both, and any other value does neither. Example: ways 0 ("111"), 2
                // ("222") and 1 ("333") give the SMS recipients "111;222" and a callCount of 2, so
                // no call is placed. The SMS was launched, so the details screen is not opened
                // either.
                for(incidentDetails contact : siteSOSConfigs) {
                    // Determine if this contact needs SMS (way = 0 or 2)
                    if (contact.way == 0 || contact.way == 2) {
                        hasSMS = true;
                        // Add phone number to SMS list
                        if (phoneNumbers.length() > 0) {
                            // Multiple recipients are joined with ';' inside one smsto: URI.
                            phoneNumbers.append(";");
                        }
                        phoneNumbers.append(contact.phone);
                        
                        // Use message from first SMS contact
                        if (smsMessage == null) {
                            // Only the first SMS contact's message is used. Messages on later SMS
                            // contacts are ignored.
                            smsMessage = contact.message;
                        }
                    }
                    
                    // Determine if this contact needs call (way = 1 or 2)
                    if (contact.way == 1 || contact.way == 2) {
                        callCount++;
                        callPhoneNumber = contact.phone; // Last one wins
                    }
                }
                
                boolean smsLaunched = false;

                // Step 3: Send SMS if needed
                if (hasSMS && phoneNumbers.length() > 0) {
                    // Try to launch SMS; track success so we know whether to fall back to incident_details_Activity
                    try {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumbers));
                        i.putExtra("sms_body", smsMessage);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        smsLaunched = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarHelper.showError(MainActivity.this,"No SMS app available");
                    }
                }

                // Step 4: Place the call only when exactly one call contact is configured
                if (callCount == 1) {
                    Intent intentCall = new Intent(Intent.ACTION_CALL);
                    intentCall.setData(Uri.parse("tel:" + callPhoneNumber));
                    intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentCall);
                }
                // Neither a call nor an SMS was started: open the incident details instead.
                else if (!smsLaunched) {
                    Intent newActivity = new Intent(getBaseContext(),incident_details_Activity.class);
                    newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newActivity.putExtra("incident_id",(int)siteSOSConfigs.get(0).incident_id);
                    newActivity.putExtra("incident_name","SOS");
                    newActivity.putExtra("site_id",site_id_on_server);
                    newActivity.putExtra("id_on_server",incident_id_on_server);
                    startActivity(newActivity);
                }
            }
        });

        dbhelper db = new dbhelper(getBaseContext());
        // The device name is read from the database 2000 ms after creation, on the main thread.
        // updateSitesUI writes the same txt_dev_id view, so whichever runs last decides the text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                general site = db.get_general_info();
                // The name is shown only when the general info has a site name.
                if (site.site_name != null) {
                    TextView device_id_view = findViewById(R.id.txt_dev_id);
                    device_id_view.setText("Device Name:" + site.device_name);
                }

            }
        }, 2000);

        // Initialize Preferences
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Get all user preferences at once
        Boolean beepPref = mainPref.getBoolean("beep", true);
        Boolean frontCameraPref = mainPref.getBoolean("frontCamera", false);
        // Hint the user to finish setup when no server is configured.
        if (constants.server_ip == null || constants.server_ip.equals("")) {
            SnackbarHelper.showInfo(this,"No site configured. Please set it up in settings.");
        }
        // Camera id 0 is the back camera and 1 is the front camera, matching the mapping in
        // onSharedPreferenceChanged.
        int camera = 0;
        if (frontCameraPref) {
            camera = 1;
        }

        // Apply preference listener to respond to changes
        mainPref.registerOnSharedPreferenceChangeListener(this);

        //Creating the RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        listItems = new ArrayList<>();
        codeDatabase = new PracticeDatabaseHelper(this);
        for (Code saved : CupboardFactory.cupboard().withDatabase(codeDatabase.getWritableDatabase()).query(Code.class).list()) {
            listItems.add(new ListItem(saved.name));
        }

        //loading the list
        adapter = new MyAdapter(listItems, this);
        recyclerView.setAdapter(adapter);

        //set the swipe features for the recyclerview
        CardView card = findViewById(R.id.cardView);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
                //get the selected item
                int position = viewHolder.getAdapterPosition();
                ListItem deletedItem = listItems.get(position);

            }
        });


        itemTouchHelper.attachToRecyclerView(recyclerView);

        //instance of the biometrics auth.
        biometricsHelper biometricHelper = new biometricsHelper(MainActivity.this);
        // Results are compared against the values stored under "Success" and "Verify". Any other
        // result is ignored, and no scan starts.
        biometricHelper.getAuthenticationResult().observe(MainActivity.this, result -> {

            if(result.equals(biometricsHelper.biometricAuthResponseHashMap.get("Success"))) {
                // start the scan
                initiateScan();
            }
            // biometrics changed, the device must be verified by a supervisor
            if(result.equals(biometricsHelper.biometricAuthResponseHashMap.get("Verify"))) {
                new AlertDialog.Builder(MainActivity.this).setTitle("Biometrics Changed").setMessage("We detected a change in your biometrics. Please contact your supervisor to verify the device. After verification, sync again to proceed with scanning.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        ///integrator for the scanner
        scan = new IntentIntegrator(this);
        scan.setBeepEnabled(beepPref);
        scan.setCameraId(camera);

        ///initialse the scanner on the button clicked
        scan_qr = findViewById(R.id.btn_scan_qr);
        scan_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan is never opened directly. It starts only after the biometric observer
                // above sees "Success".
                biometricHelper.checkAuthThenScan(); // call biometric ui then scan qr
            }

        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the scan button: the biometric check comes first, then the scan.
                biometricHelper.checkAuthThenScan(); // call biometric ui then scan qr
            }
        });


        // Initialize UI components
        txtDevId = findViewById(R.id.txt_dev_id);
        txtDutyStatus = findViewById(R.id.txt_duty_status);
        sitesPreview = findViewById(R.id.sites_preview);
        txtMoreSites = findViewById(R.id.txt_more_sites);
        txtSitesLabel = findViewById(R.id.txt_sites_label);
        btnShowAll = findViewById(R.id.btn_show_all);
        btnSync = findViewById(R.id.btn_sync);
        sitesRecycler = findViewById(R.id.sites_recycler);
        
        // Setup sites recycler view
        sitesRecycler.setLayoutManager(new LinearLayoutManager(this));
        
        // Setup click listeners
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
                // "NONE" is the default returned when get_ident has never stored an identity.
                String IMEI = sharedPreferences.getString(constants.identity, "NONE");
                if (!IMEI.equals("NONE")) {
                    // Show syncing dialog
                    ProgressDialog syncDialog = ProgressDialog.show(MainActivity.this, "Syncing", "Please wait...", true);
                    requests req = new requests();
                    req.get_device_info(MainActivity.this, IMEI, new requests.DeviceInfoCallback() {
                        @Override
                        public void onDeviceStatus(boolean success, String message, NetworkErrorClassifier.NetworkErrorType errorType) {
                            // The callback's UI work is posted to the main thread. The dialog is
                            // dismissed before any branch, so it also closes on failure.
                            runOnUiThread(() -> {
                                syncDialog.dismiss();
                                if (success) {
                                    req.get_incidents(MainActivity.this, IMEI);
                                    // The sites list is reloaded from the local database after a
                                    // successful sync.
                                    loadSitesUI();
                                } else if (errorType == NetworkErrorClassifier.NetworkErrorType.UNAUTHORIZED) {
                                    // Handle not registered device
                                    Intent deviceNotAuthorizedIntent = new Intent(MainActivity.this, DeviceNotAuthorizedActivity.class);
                                    deviceNotAuthorizedIntent.putExtra("error_message", message);
                                    startActivity(deviceNotAuthorizedIntent);
                                } else {
                                    SnackbarHelper.showError(MainActivity.this, message);
                                }
                            });
                        }
                    });
                } else {
                    SnackbarHelper.showError(MainActivity.this, "Permission Error, restart the app and give permission");
                }
            }
        });

        btnShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the three-item preview and the full scrollable list.
                showingAllSites = !showingAllSites;
                updateSitesUI();
            }
        });
        
        // Load sites and update UI properly
        loadSitesUI();
        
        // Ensure duty status is updated
        updateDutyStatusUI();
    }

    /**
     * Replaces allSites with a fresh read from the local database, then redraws.
     */
    private void loadSitesUI() {
        dbhelper db = new dbhelper(getBaseContext());
        allSites = db.get_all_sites();
        updateSitesUI();
    }

    /**
     * Any exception while reading the duty state shows "Status: Unknown" instead of propagating.
     */
    private void updateDutyStatusUI() {
        try {
            // Use AndroidCurrentSite to determine if guard is on duty
            if (AndroidCurrentSite.isOnDuty(this)) {
                String currentSiteName = AndroidCurrentSite.getCurrentSiteName(this);
                if (currentSiteName != null) {
                    txtDutyStatus.setText("Status: On Duty at " + currentSiteName);
                    txtDutyStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    txtDutyStatus.setText("Status: On Duty (Unknown Site)");
                    txtDutyStatus.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                }
            } else {
                txtDutyStatus.setText("Status: Off Duty");
                txtDutyStatus.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error updating duty status UI", e);
            txtDutyStatus.setText("Status: Unknown");
            txtDutyStatus.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    private void updateSitesUI() {
        // Update device name
        String deviceName = allSites.size() > 0 ? allSites.get(0).device_name : "";
        txtDevId.setText("Device Name:" + deviceName);
        
        // Update sites count and preview
        txtSitesLabel.setText("Sites (" + allSites.size() + "):");
        
        // Clear existing preview
        sitesPreview.removeAllViews();
        
        // Get first 3 sites for preview
        int previewCount = Math.min(3, allSites.size());
        for (int i = 0; i < previewCount; i++) {
            View siteView = getLayoutInflater().inflate(R.layout.item_site, sitesPreview, false);
            TextView siteName = siteView.findViewById(R.id.txt_site_name_item);
            siteName.setText(allSites.get(i).site_name);
            sitesPreview.addView(siteView);
        }
        
        // Show "more sites" text if there are more than 3
        int remainingCount = allSites.size() - 3;
        if (remainingCount > 0) {
            txtMoreSites.setText("+" + remainingCount + " more sites");
            txtMoreSites.setVisibility(View.VISIBLE);
        } else {
            txtMoreSites.setVisibility(View.GONE);
        }
        
        // Update button text
        btnShowAll.setText(showingAllSites ? "Show Less" : "Show All");
        
        // Show/hide scrollable view
        if (showingAllSites) {
            sitesPreview.setVisibility(View.GONE);
            txtMoreSites.setVisibility(View.GONE);
            sitesRecycler.setVisibility(View.VISIBLE);
            
            // Create new adapter with data
            sitesAdapter = new SitesAdapter(allSites, null, null);
            sitesRecycler.setAdapter(sitesAdapter);
        } else {
            sitesPreview.setVisibility(View.VISIBLE);
            sitesRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a progress dialog, fetches a fresh GPS fix, then triggers the QR scanner.
     * Always starts a fresh scan — the scanner opens and waits for the user to scan.
     */
    public void initiateScan() {
        // Coordinates are reset first. A null or missing fix then leaves (0,0) rather than the
        // previous scan's coordinates.
        latitude = 0;
        longitude = 0;
        // The last argument makes the dialog cancelable, so back or an outside tap triggers the
        // cancel listener below.
        ProgressDialog pd = ProgressDialog.show(MainActivity.this, "", "Getting GPS location...", true, true);
        CancellationTokenSource cts =
                LocationHelper.getFreshFix(getApplicationContext(), new LocationHelper.Callback() {
                    @Override
                    public void onLocation(Location location) {
                        latitude  = location != null ? location.getLatitude()  : 0;
                        longitude = location != null ? location.getLongitude() : 0;
                        // The dialog is dismissed only if still showing. The scanner is then
                        // opened whether or not a location was found.
                        if (pd.isShowing()) pd.dismiss();
                        scan.initiateScan();
                    }
                });
        // Cancelling the dialog also cancels the in-flight lookup so we don't fire
        // a stale `scan.initiateScan()` after the user backs out.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { cts.cancel(); }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Jump to app settings
        if (id == R.id.action_settings) {
            Intent newActivity = new Intent(this, SettingsActivity.class);
            startActivity(newActivity);

        }

        if (id == R.id.action_sync) {
            // Handle sync. Now get the site specific Information
            //obtain unique id of device
            SharedPreferences sharedPreferences = getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
            String IMEI = sharedPreferences.getString(constants.identity, "NONE");
            if (!IMEI.equals("NONE")) {
                requests req = new requests();
                req.get_device_info(this, IMEI, new requests.DeviceInfoCallback() {
                    @Override
                    public void onDeviceStatus(boolean success, String message, NetworkErrorClassifier.NetworkErrorType errorType) {
                        runOnUiThread(() -> {
                            if (success) {
                                req.get_incidents(MainActivity.this, IMEI);
                                loadSitesUI();
                            } else {
                                // Handle specific error types
                                if (errorType == NetworkErrorClassifier.NetworkErrorType.UNAUTHORIZED) {
                                    // Handle not registered device
                                    Intent deviceNotAuthorizedIntent = new Intent(MainActivity.this, DeviceNotAuthorizedActivity.class);
                                    deviceNotAuthorizedIntent.putExtra("error_message", message);
                                    startActivity(deviceNotAuthorizedIntent);
                                } else {
                                    SnackbarHelper.showError(MainActivity.this, message);
                                }
                            }
                        });
                    }
                });
            } else {
                SnackbarHelper.showError(this, "Permission Error, restart the app and give permission");
            }
        }
        // Always defers to super, including for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method for getting the activity result from the scanner intent.
     *
     * @param requestCode identifies which sub-activity result should be processed
     * @param resultCode  identifies whether the Activity was successfully completed
     * @param intent      the data intent returned by the invoked activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Check if result corresponds from scanner or not.
        IntentResult result = IntentIntegrator
                .parseActivityResult(requestCode, resultCode, intent);
        // A null result means the request code did not come from the scanner, so it is forwarded
        // to super.
        if (result != null) {
            // Null contents means the scan was cancelled or returned nothing.
            if (result.getContents() == null) {
                Snackbar.make(findViewById(R.id.coordinate), "Result Not Found", Snackbar.LENGTH_LONG).show();
            } else {
                Code code = new Code(result.getContents(), result.getFormatName());
                CupboardFactory.cupboard().withDatabase(codeDatabase.getWritableDatabase()).put(code);
                listItems.add(new ListItem(code.name));
                adapter.notifyItemInserted(listItems.size() - 1);

                // Load new activity
                Intent newActivity = new Intent(getBaseContext(), webview.class);
                // The raw scanned text is passed to webview under the "link" key.
                newActivity.putExtra("link", code.name);
                startActivity(newActivity);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Method for the card click action
     *
     * @param v card contents/item
     */
    public void cardClick(View v) {
        // Content of the card
        TextView txtCode = v.findViewById(R.id.textViewCode);
        String content = txtCode.getText().toString();

        // Share the content
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, content);
        i.setType("text/plain");
        startActivity(i);
    }

    /**
     * Listener for tracking the changes on preferences
     * @param sharedPreferences : Data against which the callback occurs
     * @param key : The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("beep")) {
            scan.setBeepEnabled(sharedPreferences.getBoolean(key, true));
        }
        if (key.equals("frontCamera")) {
            Boolean frontCameraPref = sharedPreferences.getBoolean(key, false);
            int camera = 0; // Backward
            if (frontCameraPref) {
                camera = 1; // Forward
            }
            scan.setCameraId(camera);
        }
        if (key.equals("settings_change_site")) {
            //register device
            //get the identity as the server identifies it
            SharedPreferences pref = this.getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
            // Both values are written together by get_ident. Null means get_ident has never run.
            String IMEI = pref.getString(constants.identity, null); //obtain the IMEI
            String model = pref.getString(constants.device_model, null); //obtain the model
            if (model != null && IMEI != null) {
                // The server is updated before registering so that the request goes to the newly
                // chosen site. An empty value shows the hint and skips registration.
                constants.server_ip = sharedPreferences.getString(key, ""); //get the server ip
                if(constants.server_ip.equals("")){
                    SnackbarHelper.showInfo(MainActivity.this,"No site configured. Please set it up in settings.");
                    return;
                }
                requests req = new requests();
                req.register_device(this, IMEI, model, new requests.DeviceInfoCallback() {
                    @Override
                    public void onDeviceStatus(boolean success, String message, NetworkErrorClassifier.NetworkErrorType errorType) {
                        runOnUiThread(() -> {
                            if (success) {
                                SnackbarHelper.showSuccess(MainActivity.this, message);
                            } else {
                                // Handle specific error types
                                if (errorType == NetworkErrorClassifier.NetworkErrorType.UNAUTHORIZED) {
                                    // Handle not registered device
                                    Intent deviceNotAuthorizedIntent = new Intent(MainActivity.this, DeviceNotAuthorizedActivity.class);
                                    deviceNotAuthorizedIntent.putExtra("error_message", message);
                                    startActivity(deviceNotAuthorizedIntent);
                                } else {
                                    SnackbarHelper.showError(MainActivity.this, message);
                                }
                            }
                        });
                    }
                });
            } else {
                SnackbarHelper.showError(this,"There seems to be an issue with identifying your device. Please reinstall the app.");
            }
        }
    }

    /**
     * Re-checks the dependencies and refreshes the duty status on every return
     * to MainActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-run the dependency gate in case something changed while in the background.
        if (enforceDependenciesOrFinish()) return;
        // Update duty status every time the app resumes
        updateDutyStatusUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detach from preference changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ALL) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && hasPermissions(this, PERMISSIONS)) {

                //grab the phone identification once the permission is granted
                get_ident(); //get the identity of the device based on the IMEI
                SnackbarHelper.showInfo(MainActivity.this,"Please setup the site in settings.");

            }
        }
    }

    /**
     * get unique id that through which it will be identified on the fleet app management
     *
     * @param context : Current activity context
     * @return the unique identity id which is string
     */
    public static String getUniqueID(Context context) {

        // Returns "" unless every permission in PERMISSIONS is granted, not only READ_PHONE_STATE.
        if (!hasPermissions(context, PERMISSIONS)) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyDeviceId = null;
        try {
            // Any exception, including a SecurityException from getDeviceId, falls through to
            // ANDROID_ID, as does a null result.
            telephonyDeviceId = tm.getDeviceId();
            if (telephonyDeviceId == null) {
                // Fallback to android_id if getDeviceId() returns null
                telephonyDeviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            // Fallback to android_id if getDeviceId() fails
            telephonyDeviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return telephonyDeviceId;
    }

    /**
     * Takes the value from getUniqueID, hashes it with SHA-256 and saves it
     * together with the device model into shared preferences.
     */
    public void get_ident() {
        //get the imei of the device
        String IMEI = getUniqueID(getApplicationContext());
        String device_name_model = getDeviceName();

        // Stays "" only if SHA-256 is unavailable. Every Java platform is required to provide
        // SHA-256, so the catch is not expected to run.
        String imei_hashed_text = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(IMEI.getBytes());
            // A SHA-256 digest is 32 bytes, so the stored identity is 64 lowercase hex characters.
            imei_hashed_text = bytesToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // save the users identity
        SharedPreferences.Editor editor =
                getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE).edit();
        editor.putString(constants.identity, imei_hashed_text);
        editor.putString(constants.device_model, device_name_model);
        editor.apply();
    }

    /**
     * get the device name based on the model and manufacturer of the device
     *
     * @return capitalized device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
        // model "Z2" gives "Acme Z2", and manufacturer "Acme" with model "acme X1" gives "Acme
        // acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Capitalizes the first letter of every whitespace-separated word
     *
     * @param s String to be capitalized
     * @return capitalized string
     */
    private static String capitalize(String s) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] chars = s.toCharArray();
        StringBuilder capitalized = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : chars) {
            // The flag is cleared only by a letter, so leading digits do not consume it. Example:
            // "2nd gen" becomes "2Nd Gen".
            if (capitalizeNext && Character.isLetter(c)) {
                capitalized.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                capitalized.append(c);
            }
        }
        return capitalized.toString();
    }

    /**
     * Converts a byte array to a lowercase hex string
     */
    private static String bytesToHexString(byte[] arg) {
        String str = null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arg.length; i++) {
            // The & 0xFF mask maps a signed byte to 0..255. Example: byte -1 becomes "ff", and
            // byte 10 becomes "a", which is padded to "0a" below.
            str = Integer.toHexString(arg[i] & 0xFF);
            if (str.length() == 1) {
                sb.append('0');
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Checks that the application is granted all the required permissions
     *
     * @param context     : Current activity context
     * @param permissions : an array of permissions to validate
     * @return true if all listed permissions are granted, otherwise false
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array counts as all granted, and so does an empty array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get SOS contacts for a specific site name
     * @param db : Database helper
     * @param siteName : Name of the site
     * @return List of SOS contacts for the site
     */
    private List<incidentDetails> getSosContactsForSite(dbhelper db, String siteName) {
        // Any database exception is logged and turned into an empty list. The SOS handler treats
        // that as "not configured".
        try {
            return db.get_sos_by_site_name(siteName);
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting SOS contacts for site: " + siteName, e);
            return new ArrayList<>();
        }
    }

}
