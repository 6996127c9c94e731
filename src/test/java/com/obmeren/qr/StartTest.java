/*
 * Checks the launch path: the updater's check of the APK ETag leads to MainActivity, a missing
 * Google Play services package blocks start until it is installed, and the device identity is
 * saved on first start only once every permission is granted. A TestServer answers the HEAD
 * request for the APK with ETag "v1". The identity test sends permission results to MainActivity
 * directly, so granting in the shadow and the result array must agree.
 */
package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.obmeren.qr.helpers.identifierHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher, the dependency gate and the first start's identity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The update check is a HEAD request whose ETag it compares against the installed release.
        server = new TestServer().answer("HEAD /update/app.apk", 200, "", "ETag", "\"v1\"");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void launcherLeadsToMainScreen() {
        Phone.start(server.url());
        Robolectric.buildActivity(ApplicationUpdaterActivity.class).setup();
        Phone.until(() -> Phone.dialog() != null);
        assertTrue(Phone.texts(Phone.dialog()).contains("No Updates Available"));

        Phone.tap(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity main = Phone.follow();
        assertTrue(main instanceof MainActivity);
        // A fresh MainActivity starts off duty.
        assertEquals("Status: Off Duty", ((TextView) main.findViewById(R.id.txt_duty_status)).getText().toString());
    }

    @Test
    public void missingDependencyBlocksUntilInstalled() {
        Phone.start(server.url());
        // Without this package MainActivity finishes at once and opens DependencyMissingActivity.
        Phone.uninstall("com.google.android.gms");
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        Activity blocked = Phone.follow();
        assertTrue(blocked instanceof DependencyMissingActivity);
        assertTrue(Phone.texts(blocked).contains("GMS-001"));

        // Neither Back nor Retry leaves the blocking screen while the package is missing.
        blocked.onBackPressed();
        assertFalse(blocked.isFinishing());
        blocked.findViewById(R.id.btn_dependency_retry).performClick();
        assertFalse(blocked.isFinishing());

        Phone.install("com.google.android.gms");
        blocked.findViewById(R.id.btn_dependency_retry).performClick();
        assertTrue(blocked.isFinishing());
        // Once the package is installed, Retry finishes the blocking screen and reopens
        // MainActivity.
        assertTrue(Phone.follow() instanceof MainActivity);
    }

    @Test
    public void firstStartSavesIdentityOnceGranted() {
        Phone.start(server.url());
        shadowOf(Phone.app()).denyPermissions(MainActivity.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences ident = main.getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
        // Until permissions are granted the identifier reads "NONE".
        assertEquals("NONE", identifierHelper.getIdentifier(main));

        // Location denied: no identity yet, rather than the hash of an empty id.
        shadowOf(Phone.app()).grantPermissions(MainActivity.PERMISSIONS[0], MainActivity.PERMISSIONS[1]);
        int[] noLocation = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(main.PERMISSION_ALL, MainActivity.PERMISSIONS, noLocation);
        assertEquals("NONE", identifierHelper.getIdentifier(main));

        shadowOf(Phone.app()).grantPermissions(MainActivity.PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        main.onRequestPermissionsResult(main.PERMISSION_ALL, MainActivity.PERMISSIONS, granted);
        // With all three permissions granted, the identity is stored as 64 lowercase hex
        // characters, along with a device model.
        assertTrue(ident.getString(constants.identity, "").matches("[0-9a-f]{64}"));
        assertNotNull(ident.getString(constants.device_model, null));
    }
}
