package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.classes.incident;
import com.obmeren.qr.classes.incidentDetails;
import com.obmeren.qr.helpers.dbhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The incidents screens, SOS and the incident report reaching the site server. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {

    private TestServer server;
    private dbhelper db;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().answer("POST /api/devices/reportincident", 200, "{}");
        Phone.start(server.url());
        db = new dbhelper(Phone.app());
        db.insert_general_info(7, "North Gate", "Guard phone 7");
        db.insert_general_info(7, "Warehouse", "Guard phone 7");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** An incident of a site with contacts given as way and phone, as sync stores it. */
    private long incident(int idOnServer, String name, int siteId, String site, int type, Object... contacts) {
        long id = db.insert_incident(new incident(idOnServer, name, siteId, site, type));
        for (int i = 0; i < contacts.length; i += 2) {
            db.insert_incident_details(new incidentDetails(id, idOnServer * 10 + i, (String) contacts[i + 1],
                    "Contact " + contacts[i + 1], (int) contacts[i], "Alert " + name), id);
        }
        return id;
    }

    private static void onDuty(String site) {
        new AndroidCurrentSite(Phone.app()).updateCurrentSite("{\"is_on_duty\":true,\"site_name\":\"" + site + "\"}");
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        Phone.until(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    @Test
    public void pickedSiteListsItsIncidentsAndTheirContacts() {
        incident(12, "Fire", 1, "North Gate", 3, 1, "+1555 0103");
        incident(13, "Broken light", 1, "North Gate", 1, 0, "+1555 0104");
        incident(21, "Intruder", 2, "Warehouse", 2, 2, "+1555 0201");
        onDuty("Warehouse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_incident).performClick();
        Activity sites = Phone.follow();
        assertTrue(sites instanceof SitesListActivity);
        assertEquals(View.GONE, row(sites, 0).findViewById(R.id.txt_site_duty_badge).getVisibility());
        assertEquals(View.VISIBLE, row(sites, 1).findViewById(R.id.txt_site_duty_badge).getVisibility());

        row(sites, 0).performClick();
        Phone.until(() -> Phone.texts(sites).contains("Fire\nNorth Gate\nHigh\n"));
        assertTrue(Phone.texts(sites).contains("Broken light\nNorth Gate\nLow\n"));
        assertFalse(Phone.texts(sites).contains("Intruder"));

        row(sites, 0).findViewById(R.id.layout_incident).performClick();
        Intent details = shadowOf(Phone.app()).peekNextStartedActivity();
        assertEquals(12, details.getIntExtra("id_on_server", 0));
        assertEquals(1, details.getIntExtra("site_id", 0));
        Activity contacts = Phone.follow();
        row(contacts, 0);
        assertTrue(Phone.texts(contacts), Phone.texts(contacts).contains("C+\nContact +1555 0103\n+1555 0103\nEmergency Call\n"));
    }

    @Test
    public void tappedContactReportsTheIncidentAndAlertsIt() {
        long id = incident(21, "Intruder", 2, "Warehouse", 2, 2, "+15550201");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent open = new Intent(Phone.app(), incident_details_Activity.class).putExtra("incident_id", (int) id)
                .putExtra("incident_name", "Intruder").putExtra("site_id", 2).putExtra("id_on_server", 21);
        Activity contacts = Robolectric.buildActivity(incident_details_Activity.class, open).setup().get();
        assertTrue(Phone.texts(contacts).contains("Call & SMS"));

        row(contacts, 0).performClick();
        assertEquals("tel:+15550201", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        Intent sms = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("smsto:+15550201", sms.getDataString());
        assertEquals("Alert Intruder", sms.getStringExtra("sms_body"));
        Phone.until(() -> !server.requests.isEmpty());
        String report = server.requests.get(0);
        assertTrue(report, report.startsWith("POST /api/devices/reportincident ")
                && report.contains("\"site\":2,\"incident_template_site_id\":21,\"contact_ids\":[210]"));
    }

    private MainActivity sos() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_sos).performClick();
        Phone.settle(100);
        return main;
    }

    @Test
    public void sosNeedsDutyAndConfiguredContacts() {
        incident(11, "SOS", 1, "North Gate", 3, 0, "111");
        assertTrue(Phone.texts(sos()).contains("Please scan an on-duty QR code first"));
        onDuty("Warehouse");
        assertTrue(Phone.texts(sos()).contains("SOS is not configured for site: Warehouse"));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void sosAlertsTheContactsByTheirWays() {
        incident(11, "SOS", 1, "North Gate", 3, 0, "111", 2, "222", 1, "333");
        incident(31, "SOS", 3, "Car Park", 3, 1, "444");
        incident(41, "SOS", 4, "Reception", 3, 1, "555", 1, "666");
        onDuty("North Gate");
        sos();
        Intent sms = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("smsto:111;222", sms.getDataString());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        Phone.until(() -> !server.requests.isEmpty());
        assertTrue(server.requests.get(0).contains("\"site\":1,\"incident_template_site_id\":11,\"contact_ids\":[110,112,114]"));

        onDuty("Car Park");
        sos();
        assertEquals("tel:444", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        onDuty("Reception");
        sos();
        Intent details = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(incident_details_Activity.class.getName(), details.getComponent().getClassName());
        assertEquals("SOS", details.getStringExtra("incident_name"));
        assertEquals(41, details.getIntExtra("id_on_server", 0));
    }

    @Test
    public void sosContactsJoinOnlyTheSiteSosIncident() {
        long sos = incident(11, "SOS", 1, "North Gate", 3, 1, "111");
        incident(12, "Fire", 1, "North Gate", 3, 1, "222");
        incident(21, "SOS", 2, "Warehouse", 3, 1, "333");
        List<incidentDetails> contacts = db.get_sos_by_site_name("North Gate");
        assertEquals(1, contacts.size());
        assertEquals("111", contacts.get(0).phone);
        assertEquals(sos, contacts.get(0).incident_id);
        assertEquals(1, contacts.get(0).site_id);
        assertEquals(11, contacts.get(0).incident_id_on_server);
        assertTrue(db.get_sos_by_site_name("north gate").isEmpty());
    }
}
