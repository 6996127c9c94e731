/*
 * Drives MainActivity's scan button through each stored biometric status, then feeds scanner
 * results back to check the check-in page, its camera permission and duty bridge, a cancelled scan
 * and the stored code cards. Each test runs against a local TestServer that accepts the device
 * PATCH, so the bio-status report sent after a new enrolment gets an answer. The helpers chain:
 * scan taps the button and returns the scanner intent once the GPS dialog is gone, and scanned
 * hands that intent back with a QR result and returns whatever the app starts next.
 */
package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.biometric.PromptResult;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.helpers.biometricsHelper;
import com.obmeren.qr.stubs.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scan: the biometric gate, the scanner, the check-in page and its duty state, the codes. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Action of the scanner intent; a started intent with this action means the scan went straight
     * to the camera without a blocking dialog.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Only the bio-status PATCH is routed here; tests that also sync add the getinfo route
        // later with answer.
        server = new TestServer().answer("PATCH /api/devices/" + SiteJobsTest.IDENTITY, 200, "{}");
        Phone.start(server.url());
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps Scan and returns what the app started once the GPS fix is done. */
    private Intent scan() {
        main.findViewById(R.id.btn_scan_qr).performClick();
        // The scanner is started only after the GPS fix, so reading earlier would return null; a
        // missing dialog also ends the wait, as when a Biometrics Changed dialog is shown instead.
        Phone.until(() -> Phone.dialog() == null || !Phone.texts(Phone.dialog()).contains("Getting GPS location..."));
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after this one.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private Intent scanned(String contents) {
        Intent scanner = scan();
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The result is delivered as the answer to the scanner intent, which is how MainActivity
        // links it to its scan request.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, result);
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    /**
     * With no stored status the scan opens the scanner at once, status 1 does the same from the
     * floating button, and status 3 shows Biometrics Changed and starts nothing.
     */
    @Test
    public void statusesWithoutPromptScanAtOnceOrAskForVerification() {
        assertEquals(SCAN, scan().getAction());
        biometricsHelper.storeBioStatus(main, 1);
        main.findViewById(R.id.fab).performClick();
        // The fab path starts the scanner later, so the test waits with peek, which leaves the
        // intent for the read below.
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        assertEquals(SCAN, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        biometricsHelper.storeBioStatus(main, 3);
        main.findViewById(R.id.btn_scan_qr).performClick();
        assertTrue(Phone.texts(Phone.dialog()).contains("Biometrics Changed"));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void enforcedScanNeedsTheFingerAndANewEnrolmentNeedsVerification() {
        biometricsHelper.storeBioStatus(main, 2);
        main.findViewById(R.id.btn_scan_qr).performClick();
        // After a short settle nothing has started: with status 2 the scanner waits behind the
        // biometric prompt.
        Phone.settle(100);
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        // Reports a passing authentication to the prompt shown on main, which lets the scan go on
        // to the scanner.
        PromptResult.succeed(main);
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        assertEquals(SCAN, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        // After a new enrolment the next scan notices the change, stores status 3 and sends it to
        // the server; the PATCH is the first request recorded.
        AndroidKeyStoreStandIn.enrolNewBiometric();
        main.findViewById(R.id.btn_scan_qr).performClick();
        assertEquals(3, biometricsHelper.getBioStatus(main));
        assertTrue(Phone.texts(Phone.dialog()).contains("Biometrics Changed"));
        Phone.until(() -> !server.requests.isEmpty());
        assertTrue(server.requests.get(0).contains("{\"bio_status\":3}"));

        Phone.tap(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        // The sync now returns bio_status 2, which the app stores in place of 3, so enforced
        // scanning resumes.
        server.answer("GET /devices/getinfo/" + SiteJobsTest.IDENTITY, 200, SiteJobsTest.INFO.replace("\"bio_status\":1", "\"bio_status\":2"));
        main.findViewById(R.id.btn_sync).performClick();
        Phone.until(() -> biometricsHelper.getBioStatus(main) == 2);
        main.findViewById(R.id.btn_scan_qr).performClick();
        Phone.settle(100);
        // No dialog this time: status 2 leads to the prompt, not to the Biometrics Changed dialog.
        assertNull(Phone.dialog());
        PromptResult.succeed(main);
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        assertEquals(SCAN, shadowOf(Phone.app()).getNextStartedActivity().getAction());
    }

    /** How the check-in screen answers a page from origin that asks for the camera. */
    private static String cameraAskedBy(WebView view, String origin) {
        // A one-element array lets the anonymous request record which callback ran; it stays
        // "unanswered" if the client calls neither grant nor deny.
        String[] answer = {"unanswered"};
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    /**
     * The scanned link is passed to the webview activity as the "link" extra, and the page's
     * JavaScript bridge reports duty state back to MainActivity.
     */
    @Test
    public void scanOpensTheCheckInPageWhoseBridgeSetsTheDuty() {
        Intent page = scanned("/checkin/1/on");
        assertEquals("/checkin/1/on", page.getStringExtra("link"));
        webview screen = Robolectric.buildActivity(webview.class, page).setup().get();
        WebView view = screen.findViewById(R.id.linkview);
        // Example: link /checkin/1/on becomes server URL + /checkin/1/on/ + IDENTITY +
        // /0.0_0.0?battery=80.
        assertEquals(server.url() + "/checkin/1/on/" + SiteJobsTest.IDENTITY + "/0.0_0.0?battery=80", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        // Once progress reaches 100, no dialog remains on screen.
        assertNull(Phone.dialog());
        // The camera is granted only to a page whose origin is the site server and denied for any
        // other origin.
        assertEquals("granted", cameraAskedBy(view, server.url() + "/"));
        assertEquals("denied", cameraAskedBy(view, "https://elsewhere.example/"));

        AndroidCurrentSite bridge = (AndroidCurrentSite) shadowOf(view).getJavascriptInterface("AndroidCurrentSite");
        bridge.updateCurrentSite("{\"is_on_duty\":true,\"site_name\":\"North Gate\"}");
        // MainActivity shows the duty status that the bridge stored only after pause and resume.
        controller.pause().resume();
        assertTrue(Phone.texts(main).contains("Status: On Duty at North Gate"));
        // Truncated JSON leaves the last good status on screen, so North Gate stays.
        bridge.updateCurrentSite("{\"is_on_duty\":tru");
        controller.pause().resume();
        assertTrue(Phone.texts(main).contains("Status: On Duty at North Gate"));
        // Off duty shows no site name, even though one is sent.
        bridge.updateCurrentSite("{\"is_on_duty\":false,\"site_name\":\"North Gate\"}");
        controller.pause().resume();
        assertTrue(Phone.texts(main).contains("Status: Off Duty"));
    }

    @Test
    public void cancelledScanFindsNoResult() {
        // A cancelled scan returns no intent, so the null data is how the scanner reports it.
        shadowOf(main).receiveResult(scan(), Activity.RESULT_CANCELED, null);
        Phone.settle(100);
        assertTrue(Phone.texts(main).contains("Result Not Found"));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    /**
     * Both scans are kept, so a fresh MainActivity lists them as cards in scan order, and tapping
     * a card shares its code as plain text.
     */
    @Test
    public void scannedCodesStayAsCardsThatShareTheirText() {
        scanned("/checkin/1/on");
        scanned("/checkin/2/off");
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = restarted.findViewById(R.id.recyclerView);
        Phone.until(() -> cards.getChildCount() == 2);
        assertTrue(Phone.texts(restarted).contains("/checkin/1/on\n/checkin/2/off\n"));

        // Child 1 is the second card, the later scan /checkin/2/off.
        cards.getChildAt(1).performClick();
        Intent share = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("/checkin/2/off", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
