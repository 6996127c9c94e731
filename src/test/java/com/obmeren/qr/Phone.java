package com.obmeren.qr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.work.impl.WorkManagerImpl;

import com.obmeren.qr.stubs.AndroidKeyStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.json.JSONArray;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's part around the app in Robolectric, shared by the tests and the start: the
 * installed packages, the user's permission grants, the battery, the keystore, the HTTP stack,
 * the process start, a connected network, the WebView's page script, the system opening started
 * activities and the looper running.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone with Google Play services, the permissions granted and a network, on which the
     * app's process starts with the given site saved in its settings (none when null).
     */
    public static void start(String site) {
        Application app = app();
        install("com.google.android.gms");
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int c : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) {
            shadowOf(caps).addCapability(c);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        AndroidKeyStoreStandIn.install();
        allowPatch();
        if (site != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_change_site", site).commit();
        }
        // What Android does at process start: the process is named after the package, then the
        // Application is created (WorkManager starts afresh in the new process).
        app.getApplicationInfo().processName = app.getPackageName();
        WorkManagerImpl.setDelegate(null);
        app.onCreate();
    }

    /** Android's HTTP stack sends PATCH, which the JVM's HttpURLConnection refuses (TRACE is unused). */
    private static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] allowed = (String[]) methods.get(null);
            allowed[allowed.length - 1] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void uninstall(String packageName) {
        shadowOf(app().getPackageManager()).removePackage(packageName);
    }

    /** Runs the main looper, with the network threads' results, until done holds (10 s at most). */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there");
            sleep(20);
        }
    }

    /** Runs the main looper for the given time of the app's clock, and its background work. */
    public static void settle(long millis) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(millis / 10, TimeUnit.MILLISECONDS);
            sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity the app started last, as the system would; null when none. */
    public static Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a window, in layout order, one per line. */
    public static String texts(android.view.View view) {
        if (view == null || !view.isShown()) return "";
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE, ...), as the user would. */
    public static void tap(Dialog dialog, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The WebView's part, which Robolectric leaves out: fetches the page the activity's WebView
     * loaded and runs the page's calls of the AndroidCurrentSite bridge.
     */
    public static void page(Activity activity) throws Exception {
        WebView view = activity.findViewById(R.id.linkview);
        String html;
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        AndroidCurrentSite bridge = (AndroidCurrentSite) shadowOf(view).getJavascriptInterface("AndroidCurrentSite");
        Matcher call = Pattern.compile("AndroidCurrentSite\\.updateCurrentSite\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(html);
        while (call.find()) bridge.updateCurrentSite(new JSONArray("[" + call.group(1) + "]").getString(0));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
