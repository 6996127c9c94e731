package com.obmeren.qr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): the launcher opens on a phone in Robolectric, with the
 * site of -Dsite saved, and each screen the app reaches is printed. A dialog is answered with its
 * first button, as a user would. -Dtap=btn_sync,action_settings,... taps those views or menu
 * items on the screen reached, one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Activity screen;

    @Test
    public void start() {
        Phone.start(System.getProperty("site"));
        screen = Robolectric.buildActivity(ApplicationUpdaterActivity.class).setup().get();
        show();
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
            System.out.println("-- tap " + name);
            View view = screen.findViewById(id);
            if (view != null) view.performClick();
            else shadowOf(screen).clickMenuItem(id);
            show();
        }
    }

    /** Runs the app until it is idle and prints the screens it reaches. */
    private void show() {
        for (int step = 0; step < 5; step++) {
            Phone.settle(3000);
            System.out.println("== " + screen.getClass().getSimpleName() + "\n" + Phone.texts(screen));
            Dialog dialog = Phone.dialog();
            if (dialog != null) {
                System.out.println("== dialog\n" + Phone.texts(dialog));
                Phone.tap(dialog, DialogInterface.BUTTON_POSITIVE);
                Phone.settle(3000);
            }
            Activity next = Phone.follow();
            if (next == null) return;
            screen = next;
        }
    }
}
