/*
 * Shows the messenger site in a full-screen WebView and loads the path from an intent's "url"
 * extra, both at creation and when a new intent reaches the running activity. The page reads the
 * push token through the object exposed to JavaScript as "Android". The static current field is
 * set in onCreate and cleared in onDestroy, and points at the open activity.
 */
package ru.taltevo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Веб-мессенджер в полноэкранном WebView. */
public class MainActivity extends Activity {

    static final String SITE = "https://taltevo.ru";

    // Open activity, for PushService.saveToken.
    static MainActivity current;

    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(this, "Android");
        setContentView(web);
        // Set before the first load, so a token arriving during start-up can already reach this
        // page.
        current = this;
        open(getIntent());
        // Posting notifications is a runtime permission only from Android 13, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String url = intent.getStringExtra("url");
        // A missing extra loads the site root. The extra is appended with no separator, so it must
        // start with a slash, as "/chat/5" does.
        web.loadUrl(SITE + (url != null ? url : "/"));
    }

    // FCM calls from its own thread.
    void js(String script) {
        // evaluateJavascript must run on the UI thread, so the call is posted there.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    @JavascriptInterface
    public String getFcmToken() {
        return PushService.token(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points at this instance, so a newer activity created first
        // stays reachable.
        if (current == this) current = null;
        super.onDestroy();
    }
}
