/*
 * Covers device registration on a site change, provisioning from a launch extra, syncing sites and
 * incidents, and the not-authorized screen, all against a local TestServer. The shared constants
 * IDENTITY and INFO are also used by ScanTest, which keys its routes and sync answers by them.
 * Each test builds MainActivity, changes the route answers with answer, and waits on screen text
 * or on the requests the server recorded. The same pending-device route is answered in turn with
 * okay, already_exists, no connection and 403, and each outcome has its own message or screen.
 */
package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.helpers.dbhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registration, provisioning, sync and the not-authorized screen against a site server. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {

    /**
     * Identity the app uses in these tests; every device route is keyed by it, and registration
     * must send it as identify.
     */
    static final String IDENTITY = "b82efc46c073d9d8f6dfd0ad738a7074df7789847dd8f041c62e96000323260c";
    /**
     * Four sites for one device, each with bio_status 1, so a sync stores status 1 and the sites
     * list has one more than it shows.
     */
    static final String INFO = "{\"devices\":[" + site("North Gate") + "," + site("Warehouse") + ","
            + site("Car Park") + "," + site("Reception") + "]}";
    /**
     * One site, North Gate, with one SOS incident (type 3) that has a single contact detail.
     */
    static final String INCIDENTS = "{\"sites\":[{\"site_id\":1,\"site_name\":\"North Gate\",\"incidents\":["
            + "{\"id\":11,\"name\":\"SOS\",\"type\":3,\"incidentdetails\":["
            + "{\"id\":101,\"name\":\"Control Room\",\"phone\":\"+15550101\",\"message\":\"Help\",\"way\":2}]}]}]}";

    private TestServer server;

    static String site(String name) {
        return "{\"device_id\":7,\"site\":\"" + name + "\",\"device_name\":\"Guard phone 7\",\"bio_status\":1}";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer()
                .answer("GET /devices/getinfo/" + IDENTITY, 200, INFO)
                .answer("GET /devices/getincidents/" + IDENTITY, 200, INCIDENTS);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writing an empty string first makes the second write a real change even when the URL equals
     * the stored one, because SharedPreferences notifies listeners only when a value differs.
     */
    private void changeSite(MainActivity main, String site) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_change_site", "").commit();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_change_site", site).commit();
    }

    /**
     * Each recorded request starts with its method and path, so a prefix match finds it whatever
     * its body.
     */
    private boolean requested(String start) {
        return server.requests.stream().anyMatch(r -> r.startsWith(start));
    }

    @Test
    public void siteChangeRegistersTheDeviceWithEachOutcome() {
        Phone.start(null);
        MainActivity main = main();

        server.answer("POST /api/devices/pending", 200, "{\"result\":\"okay\"}");
        changeSite(main, server.url());
        Phone.until(() -> Phone.texts(main).contains("Device registered. Please approve the device."));
        // The registration body must carry the device identity and a device_model field.
        String body = server.requests.get(0);
        assertTrue(body, body.contains("\"identify\":\"" + IDENTITY + "\"") && body.contains("device_model"));

        server.answer("POST /api/devices/pending", 200, "{\"result\":\"already_exists\",\"error\":\"Device already approved.\"}");
        changeSite(main, server.url());
        Phone.until(() -> Phone.texts(main).contains("Device already approved."));

        // No server answers at this address, so the connection fails and the no-internet message
        // is shown.
        changeSite(main, "http://127.0.0.1:9");
        Phone.until(() -> Phone.texts(main).contains("No internet connection."));

        server.answer("POST /api/devices/pending", 403, "{\"error\":\"Forbidden\"}");
        // A 403 from registration starts DeviceNotAuthorizedActivity instead of showing a message.
        changeSite(main, server.url());
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        assertTrue(Phone.follow() instanceof DeviceNotAuthorizedActivity);
    }

    @Test
    public void launchExtraProvisionsTheTrimmedSiteAndRegisters() {
        Phone.start(null);
        server.answer("POST /api/devices/pending", 200, "{\"result\":\"okay\"}");
        Intent launch = new Intent(Phone.app(), ApplicationUpdaterActivity.class).putExtra("provision_site_url", " " + server.url() + " ");
        Robolectric.buildActivity(ApplicationUpdaterActivity.class, launch).setup();
        // The first dialog comes from the updater; confirming it leads on to MainActivity, which
        // asks whether to set the provisioned site.
        Phone.until(() -> Phone.dialog() != null);
        Phone.tap(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        MainActivity main = (MainActivity) Phone.follow();
        assertTrue(Phone.texts(Phone.dialog()).contains("Set the site to " + server.url() + "?"));

        Phone.tap(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming sets the site and registers the device, so the pending POST appears.
        Phone.until(() -> requested("POST /api/devices/pending"));
        assertEquals(server.url(), constants.server_ip);
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(main).getString("settings_change_site", null));
    }

    @Test
    public void syncStoresSitesAndIncidentsAndShowsTheSites() {
        Phone.start(server.url());
        MainActivity main = main();
        main.findViewById(R.id.btn_sync).performClick();
        // The sync fetches incidents after the device info; the test waits for that request and
        // for the rows it stores.
        Phone.until(() -> requested("GET /devices/getincidents/") && !new dbhelper(main).get_incidents().isEmpty());

        String screen = Phone.texts(main);
        // With four sites only the first three are listed, followed by "+1 more sites" and a Show
        // All button.
        assertTrue(screen, screen.contains("Device Name:Guard phone 7\n") && screen.contains("Sites (4):\nNorth Gate\nWarehouse\nCar Park\n+1 more sites\nShow All"));
        // The incident stored for North Gate is found by its site name.
        assertEquals(1, new dbhelper(main).get_sos_by_site_name("North Gate").size());
        assertEquals(1, com.obmeren.qr.helpers.biometricsHelper.getBioStatus(main));

        // Show All reveals the full list of four and turns the button label into Show Less.
        main.findViewById(R.id.btn_show_all).performClick();
        RecyclerView all = main.findViewById(R.id.sites_recycler);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(4, all.getAdapter().getItemCount());
        assertTrue(Phone.texts(main).contains("Show Less"));
    }

    @Test
    public void menuSyncRefreshesTheSites() {
        Phone.start(server.url());
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_sync);
        Phone.until(() -> Phone.texts(main).contains("Sites (4):") && requested("GET /devices/getincidents/"));
    }

    @Test
    public void syncFailuresLeadToTheirScreens() {
        Phone.start(server.url());
        MainActivity main = main();
        server.answer("GET /devices/getinfo/" + IDENTITY, 200, "{\"devices\":[],\"error\":\"Device not approved.\"}");
        main.findViewById(R.id.btn_sync).performClick();
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DeviceNotAuthorizedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Device not approved.", next.getStringExtra("error_message"));

        // Setting server_ip directly redirects the next sync to an address where nothing answers.
        constants.server_ip = "http://127.0.0.1:9";
        main.findViewById(R.id.btn_sync).performClick();
        Phone.until(() -> Phone.texts(main).contains("No internet connection. Check your Wi-Fi or mobile data."));
    }

    @Test
    public void notAuthorizedScreenRetriesUntilApproved() {
        Phone.start(server.url());
        main();
        server.answer("GET /devices/getinfo/" + IDENTITY, 200, "{\"devices\":[],\"error\":\"Still not approved.\"}");
        Intent intent = new Intent(Phone.app(), DeviceNotAuthorizedActivity.class).putExtra("error_message", "Not approved.");
        ActivityController<DeviceNotAuthorizedActivity> controller = Robolectric.buildActivity(DeviceNotAuthorizedActivity.class, intent).setup();
        Activity screen = controller.get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_retry).performClick();
        Phone.until(() -> Phone.texts(screen).contains("Still not approved."));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        server.answer("GET /devices/getinfo/" + IDENTITY, 200, INFO);
        // Coming back from settings re-checks the device, and this time INFO is returned.
        controller.pause().stop().restart().start().resume();
        Phone.until(() -> requested("GET /devices/getincidents/") && Phone.texts(screen).contains("Device authorized!"));
        // The screen finishes after a short delay once it shows Device authorized, so the test
        // settles before checking.
        Phone.settle(1500);
        assertTrue(screen.isFinishing());
    }
}
