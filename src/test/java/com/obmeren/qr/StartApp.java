package com.obmeren.qr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (not part of the test run): the launcher opens on a phone in Robolectric, with the
 * site of -Dsite saved (and the release of ETag -Dinstalled installed, the launch extra
 * provision_site_url of -Dprovision), and each screen the app reaches is printed. A dialog is answered with its
 * first button, as a user would. -Dtap=btn_sync,action_settings,android:id/home,... taps those
 * views or menu items on the screen reached, one after another; the scanner returns -Dscan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    private Activity screen;

    @Test
    public void start() throws Exception {
        Phone.start(System.getProperty("site"));
        if (System.getProperty("installed") != null) {
            PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                    .putString("installed_update_etag", System.getProperty("installed")).commit();
        }
        Intent launch = new Intent(Phone.app(), ApplicationUpdaterActivity.class)
                .putExtra("provision_site_url", System.getProperty("provision"));
        screen = Robolectric.buildActivity(ApplicationUpdaterActivity.class, launch).setup().get();
        show();
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            int id = name.contains(":") ? screen.getResources().getIdentifier(name, null, null)
                    : screen.getResources().getIdentifier(name, "id", screen.getPackageName());
            System.out.println("-- tap " + name);
            View view = screen.findViewById(id);
            if (view != null) view.performClick();
            else shadowOf(screen).clickMenuItem(id);
            show();
        }
    }

    /** Runs the app until it is idle and prints the screens it reaches. */
    private void show() throws Exception {
        for (int step = 0; step < 8; step++) {
            Phone.settle(3000);
            System.out.println("== " + screen.getClass().getSimpleName() + "\n" + Phone.texts(screen));
            Dialog dialog = Phone.dialog();
            if (dialog != null) {
                System.out.println("== dialog\n" + Phone.texts(dialog));
                Phone.tap(dialog, DialogInterface.BUTTON_POSITIVE);
                continue;
            }
            Intent started = shadowOf(Phone.app()).peekNextStartedActivity();
            if (started != null && "com.google.zxing.client.android.SCAN".equals(started.getAction())) {
                // The camera: the scanner returns the code of -Dscan, or is cancelled without one.
                shadowOf(Phone.app()).getNextStartedActivity();
                String code = System.getProperty("scan");
                System.out.println("-- scanner returns " + code);
                shadowOf(screen).receiveResult(started, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
                continue;
            }
            if (started != null && started.getComponent() == null) {
                Intent outside = shadowOf(Phone.app()).getNextStartedActivity();
                System.out.println("-- the phone opens " + outside.getAction() + " " + outside.getDataString());
                continue;
            }
            Activity next = Phone.follow();
            if (next == null) return;
            screen = next;
            if (screen instanceof webview) Phone.page(screen);
        }
    }
}
