/*
 * Shows a server page for one link in a WebView, with a progress dialog until loading reaches 100
 * percent. The URL is the server address plus the link extra, followed by two path segments: a
 * SHA-256 hex hash of the device id and the current latitude_longitude. The battery level is added
 * as a query parameter when known. JavaScript is on and an AndroidCurrentSite bridge is exposed,
 * while pages get permission requests granted only when their scheme and authority match the
 * server. The Up button returns to MainActivity.
 */
package com.obmeren.qr;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obmeren.qr.utils.BatteryHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class webview extends AppCompatActivity {

    /**
     * Set to null once dismissed, so later progress events and onDestroy skip it.
     */
    private ProgressDialog dialog;
    private WebView webView;


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        webView = findViewById(R.id.linkview);
        dialog = ProgressDialog.show(webview.this,
                "Loading", "Loading. Please wait...", true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webview.this.setTitle("Loading...");
                // WebView reports progress from 0 to 100, while the window progress bar runs from
                // 0 to 10000, so 45 percent becomes 4500.
                webview.this.setProgress(newProgress * 100);

                if (newProgress == 100 && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                webview.this.setTitle(R.string.app_name);

            }


            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only pages from the site server itself get the resources they ask for.
                Uri site = Uri.parse(constants.server_ip), origin = request.getOrigin();
                // The authority covers host and port, so a page on the same host but another port
                // is denied.
                if (Objects.equals(site.getScheme(), origin.getScheme()) && Objects.equals(site.getAuthority(), origin.getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        Intent intent = getIntent();

        String imei = MainActivity.getUniqueID(getApplicationContext());


        // Stays empty if SHA-256 is unavailable.
        String hashed_imei = "";

        try {
            // getBytes uses the platform default charset, and the 32-byte digest becomes 64 hex
            // characters.
            hashed_imei = bytesToHexString(MessageDigest.getInstance("SHA-256").digest(imei.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The link extra is joined to the server address as-is, so it needs a leading slash or the
        // two run together. appendPath encodes each added segment.
        String linkUrl = Uri.parse(constants.server_ip + intent.getStringExtra("link"))
                .buildUpon()
                .appendPath(hashed_imei)
                .appendPath(MainActivity.latitude + "_" + MainActivity.longitude)
                .build()
                .toString();


        int batteryLevel = BatteryHelper.getBatteryPercentage(this);
        // A negative level means unknown, and then no battery parameter is added.
        if (batteryLevel >= 0) {
            Uri.Builder builder = Uri.parse(linkUrl).buildUpon();
            builder.appendQueryParameter("battery", String.valueOf(batteryLevel));
            linkUrl = builder.build().toString();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // AddJavaScript bridge for Current Site
        webView.addJavascriptInterface(new AndroidCurrentSite(this), "AndroidCurrentSite");

        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(linkUrl);
    }

    @Override
    protected void onDestroy() {
        // Dismiss loading dialog if still showing
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Masking with 0xFF turns a negative byte such as -1 into ff instead of ffffffff. toHexString
     * drops the leading zero of values below 0x10, so 0x0A gives a, which the padding turns into
     * 0a.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP reuses an existing MainActivity in the back stack and closes this page
                // and anything above it.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }
        return (super.onOptionsItemSelected(menuItem));
    }
}
