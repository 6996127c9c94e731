/*
 * Drives ApplicationUpdaterActivity under Robolectric against a TestServer that serves a release
 * at /update/app.apk, whose ETag changes when the release changes. setUp lets a first check accept
 * "v1" as the installed release and then switches the server to "v2", so each test begins with an
 * update pending. The Phone helpers find the shown dialog, tap its buttons, wait for conditions
 * and follow the next started activity.
 */
package com.obmeren.qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

/** The update check at start: the dialogs, the skips, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String APK = "new release bytes";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().answer("HEAD /update/app.apk", 200, "", "ETag", "\"v1\"");
        Phone.start(server.url());
        // The first check takes the served release as the installed one.
        Dialog first = launch();
        assertTrue(Phone.texts(first).contains("No Updates Available"));
        Phone.tap(first, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.follow() instanceof MainActivity);
        // From here on, HEAD reports "v2", which differs from the recorded "v1". GET delivers the
        // APK text with the matching ETag.
        server.answer("HEAD /update/app.apk", 200, "", "ETag", "\"v2\"")
                .answer("GET /update/app.apk", 200, APK, "ETag", "\"v2\"");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Keeps the last launched activity so a test can read its progress views after the dialog
     * closes.
     */
    private Activity splash;

    private Dialog launch() {
        // setup() takes the activity through create, start and resume, which begins the check. The
        // dialog appears later, so the test waits for it.
        splash = Robolectric.buildActivity(ApplicationUpdaterActivity.class).setup().get();
        Phone.until(() -> Phone.dialog() != null);
        return Phone.dialog();
    }

    private static View button(Dialog dialog, int which) {
        return ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    @Test
    public void skipsAreCountedUntilTheUpdateIsRequired() {
        for (int skip = 0; skip < 3; skip++) {
            Dialog dialog = launch();
            assertTrue(Phone.texts(dialog).contains("Update Available"));
            // The counter falls with each skip: skip 1 shows "After 2 more skips" and skip 2 shows
            // "After 1 more skips". The fourth launch then forces the update.
            assertTrue(skip == 0 || Phone.texts(dialog).contains("After " + (3 - skip) + " more skips"));
            Phone.tap(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(Phone.follow() instanceof MainActivity);
        }
        Dialog forced = launch();
        assertTrue(Phone.texts(forced).contains("Update Required"));
        // A required update hides the skip button.
        assertEquals(View.GONE, button(forced, DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        Phone.tap(launch(), DialogInterface.BUTTON_POSITIVE);
        // The download runs in the background, so the test waits until the installer intent has
        // been started.
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.obmeren.qr.fileprovider/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK.getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(Phone.app().getCacheDir(), "update.apk").toPath()));
        Phone.until(() -> Phone.texts(splash).contains("Update ready to install"));
        ProgressBar progress = splash.findViewById(R.id.progress_bar);
        // ProgressBar.getProgress returns 0 while indeterminate, so the flag is cleared before
        // reading the value.
        progress.setIndeterminate(false);
        assertEquals(100, progress.getProgress());

        // The installed release is now the new one.
        assertTrue(Phone.texts(launch()).contains("No Updates Available"));
    }

    @Test
    public void failuresStillOpenTheApp() {
        // A download failure still ends at MainActivity rather than leaving the user on the splash
        // screen.
        server.answer("GET /update/app.apk", 404, "gone");
        Phone.tap(launch(), DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        assertTrue(Phone.follow() instanceof MainActivity);

        server.answer("HEAD /update/app.apk", 500, "");
        Dialog failed = launch();
        // A failed HEAD shows its status code in the dialog text.
        assertTrue(Phone.texts(failed).contains("Unable to check for updates: Server returned 500"));
        Phone.tap(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.follow() instanceof MainActivity);
    }
}
