/*
 * Checks that the settings rows open their screens, that the beep and front-camera preferences
 * change the scanner extras, and that the change-site sheet gates Save on URL rules and a passing
 * connection test. Each test starts with a TestServer whose pending-device route answers okay;
 * tests that need another outcome replace that answer before tapping. The settings and sheet
 * helpers each build a fresh SettingsActivity; sheet shows ChangeSiteBottomSheet on it and returns
 * the dialog once it is showing. The site is saved only when Save follows a passing test of the
 * exact URL now in the field.
 */
package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, the change-site sheet and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The connection test and the save both post to this route; its result decides what the
        // sheet shows.
        server = new TestServer().answer("POST /api/devices/pending", 200, "{\"result\":\"okay\"}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private PreferenceFragmentCompat settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment is hosted in android.R.id.content, so it is found by that id,
        // not by a tag.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String started() {
        // Consumes the next started intent; it throws if nothing was started, since getComponent
        // is called on null.
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    /**
     * The main menu opens settings, and each settings row opens its own screen or, for the site
     * row, the change-site sheet.
     */
    @Test
    public void settingsRowsOpenTheirScreens() {
        Phone.start("https://site.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), started());

        PreferenceFragmentCompat fragment = settings();
        assertEquals("https://site.example — tap to change", fragment.findPreference("settings_change_site").getSummary().toString());
        fragment.findPreference("check_for_updates").performClick();
        assertEquals(ApplicationUpdaterActivity.class.getName(), started());
        fragment.findPreference("About").performClick();
        assertEquals(About.class.getName(), started());
        assertTrue(Phone.texts(Robolectric.buildActivity(About.class).setup().get()).contains("QR Scanner 1.7"));

        fragment.findPreference("settings_change_site").performClick();
        // The sheet is added under the tag ChangeSiteBottomSheet in the fragment's parent manager,
        // so waiting for that tag confirms it opened.
        Phone.until(() -> fragment.getParentFragmentManager().findFragmentByTag("ChangeSiteBottomSheet") != null);
    }

    @Test
    public void beepAndCameraReachTheScanner() {
        Phone.start(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Defaults when nothing is stored: beep on and camera id 0.
        assertEquals(true, main.scan.getMoreExtras().get("BEEP_ENABLED"));
        assertEquals(0, main.scan.getMoreExtras().get("SCAN_CAMERA_ID"));
        // commit writes synchronously, so the next getMoreExtras call already reads the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("beep", false).putBoolean("frontCamera", true).commit();
        assertEquals(false, main.scan.getMoreExtras().get("BEEP_ENABLED"));
        // frontCamera true maps to camera id 1.
        assertEquals(1, main.scan.getMoreExtras().get("SCAN_CAMERA_ID"));
    }

    /** The sheet as LocationFragment shows it. */
    private Dialog sheet() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        new ChangeSiteBottomSheet().show(activity.getSupportFragmentManager(), "ChangeSiteBottomSheet");
        Phone.until(() -> Phone.dialog() != null);
        return Phone.dialog();
    }

    /**
     * Each edit re-checks the URL: with no scheme the test is disabled; http is disabled until the
     * checkbox allows it, and then a warning is shown; https hides the warning.
     */
    @Test
    public void urlRulesDecideWhetherTheTestMayRun() {
        Phone.start(null);
        Dialog sheet = sheet();
        EditText url = sheet.findViewById(R.id.edittext_url);
        CheckBox allowHttp = sheet.findViewById(R.id.checkbox_allow_http);
        TextView warning = sheet.findViewById(R.id.textview_warning);
        Button test = sheet.findViewById(R.id.button_test_connection);

        url.setText("site.example");
        assertEquals("Please enter a valid URL starting with https:// or http://", warning.getText().toString());
        assertFalse(test.isEnabled());
        url.setText("http://site.example");
        assertEquals("HTTP is not allowed unless you check the box below.", warning.getText().toString());
        assertFalse(test.isEnabled());
        allowHttp.setChecked(true);
        assertEquals("Warning: Insecure connection (http) allowed.", warning.getText().toString());
        assertTrue(test.isEnabled());
        url.setText("https://site.example");
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(test.isEnabled());
    }

    @Test
    public void saveNeedsAPassingTestOfTheUrlInTheField() {
        Phone.start("https://old.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog sheet = sheet();
        EditText url = sheet.findViewById(R.id.edittext_url);
        TextView warning = sheet.findViewById(R.id.textview_warning);
        // The field is prefilled with the current site.
        assertEquals("https://old.example", url.getText().toString());
        ((CheckBox) sheet.findViewById(R.id.checkbox_allow_http)).setChecked(true);
        // Allowing http keeps the URL rules from blocking the test server's address, whatever its
        // scheme.
        url.setText(server.url());

        sheet.findViewById(R.id.button_save).performClick();
        // Save pressed before any test shows this message and does not save.
        Phone.until(() -> Phone.texts(sheet).contains("Please test the connection before saving."));

        server.answer("POST /api/devices/pending", 200, "{\"result\":\"already_exists\",\"error\":\"Device registered but not approved yet.\"}");
        sheet.findViewById(R.id.button_test_connection).performClick();
        // already_exists shows the not-approved message, keeps Save disabled and leaves server_ip
        // unchanged.
        Phone.until(() -> warning.getText().toString().startsWith("Your device is not yet approved"));
        assertEquals("https://old.example", constants.server_ip);
        assertFalse(sheet.findViewById(R.id.button_save).isEnabled());

        server.answer("POST /api/devices/pending", 200, "{\"result\":\"okay\"}");
        sheet.findViewById(R.id.button_test_connection).performClick();
        // A passing test enables Save but still does not switch server_ip; only Save does.
        Phone.until(() -> warning.getText().toString().startsWith("Connection successful!"));
        assertEquals("https://old.example", constants.server_ip);
        assertTrue(sheet.findViewById(R.id.button_save).isEnabled());

        // Editing the field, even back to the same text, drops the earlier pass, so this Save
        // keeps the sheet open and the stored site unchanged.
        url.setText(server.url() + "/other");
        url.setText(server.url());
        sheet.findViewById(R.id.button_save).performClick();
        assertTrue(sheet.isShowing());
        assertEquals("https://old.example", PreferenceManager.getDefaultSharedPreferences(main).getString("settings_change_site", null));

        sheet.findViewById(R.id.button_test_connection).performClick();
        Phone.until(() -> sheet.findViewById(R.id.button_save).isEnabled());
        // Counting requests first lets the wait below tell that Save itself sent a request.
        int before = server.requests.size();
        sheet.findViewById(R.id.button_save).performClick();
        Phone.until(() -> !sheet.isShowing() && server.requests.size() > before);
        // After a tested Save both the live server_ip and the stored preference hold the new URL.
        assertEquals(server.url(), constants.server_ip);
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(main).getString("settings_change_site", null));
    }
}
