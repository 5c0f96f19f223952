/*
 * Robolectric tests that drive MainActivity and PushService the way the system does. The service
 * is resolved from the manifest by the messaging event action, and the activity is built from the
 * launch intent. Pushes are fed to onMessageReceived as plain data maps. Assertions read shadow
 * state: the WebView's last loaded URL and last evaluated script, and notifications posted under a
 * tag with id 1, checking their channel, category, flags and tap intent.
 */
package ru.taltevo.app;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private PushService service;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Found as FCM finds it, by the manifest.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("ru.taltevo.app");
        // Fails unless the manifest registers PushService for the messaging event action, which is
        // the only route a push takes to reach it.
        assertEquals(PushService.class.getName(), pm.resolveService(event, 0).serviceInfo.name);
        service = Robolectric.buildService(PushService.class, event).create().get();
        nm = service.getSystemService(NotificationManager.class);
    }

    private ActivityController<MainActivity> launch(String url) {
        // With a null url the extra stays null, so the activity falls back to the site root.
        Intent i = pm.getLaunchIntentForPackage("ru.taltevo.app").putExtra("url", url);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static WebView web(ActivityController<MainActivity> c) {
        // The activity uses the WebView itself as its content view, so this cast holds.
        return (WebView) shadowOf(c.get()).getContentView();
    }

    private void push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
    }

    // Posted under tag and id 1, on a channel that exists.
    private Notification posted(String tag) {
        // A missing notification makes this null, so the next line throws and fails the test.
        Notification n = shadowOf(nm).getNotification(tag, 1);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    @Test
    public void launchOpensSiteRoot() {
        ActivityController<MainActivity> c = launch(null);
        assertEquals("https://taltevo.ru/", shadowOf(web(c)).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushUrlOpensOnCreateAndOnTop() {
        ActivityController<MainActivity> c = launch("/chat/5");
        assertEquals("https://taltevo.ru/chat/5", shadowOf(web(c)).getLastLoadedUrl());
        // Delivered through onNewIntent to the activity that is already running, which must load
        // the new path.
        c.newIntent(new Intent().putExtra("url", "/chat/7"));
        assertEquals("https://taltevo.ru/chat/7", shadowOf(web(c)).getLastLoadedUrl());
    }

    @Test
    public void newTokenReachesOpenPage() {
        WebView web = web(launch(null));
        service.onNewToken("t1");
        // The token is not put into the script. The page is told to call back and fetch it through
        // the "Android" interface.
        assertEquals("window.onFcmToken && onFcmToken()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("t1", ((MainActivity) shadowOf(web).getJavascriptInterface("Android")).getFcmToken());
        // With a marker script evaluated last, a repeated token and a null token must both leave
        // the marker in place, so neither one notifies the page again.
        web.evaluateJavascript("other", null);
        service.onNewToken("t1");
        service.onNewToken(null);
        assertEquals("other", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void messagePushOnePerChat() {
        push(Map.of("chatId", "5", "body", "Hi"));
        // Same chat, same tag "chat-5" and id 1, so this push replaces the first one: a single
        // notification showing "Bye".
        push(Map.of("chatId", "5", "body", "Bye", "url", "/chat/5"));
        Notification n = posted("chat-5");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("messages", n.getChannelId());
        assertEquals(CATEGORY_MESSAGE, n.category);
        assertEquals("Bye", n.extras.getString(EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/chat/5", tap.getStringExtra("url"));
    }

    @Test
    public void callThenCallEndMakesItMissed() {
        push(Map.of("type", "call", "callId", "9"));
        Notification n = posted("call-9");
        assertEquals("calls", n.getChannelId());
        assertEquals(CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        // Ringing repeats until answered. Ending the call reposts the notification under the same
        // tag, which replaces it with a missed-call entry that no longer repeats.
        assertNotEquals(0, n.flags & FLAG_INSISTENT);
        push(Map.of("type", "call-end", "callId", "9"));
        n = posted("call-9");
        assertEquals("missed_calls", n.getChannelId());
        assertEquals(CATEGORY_MISSED_CALL, n.category);
        assertEquals(0, n.flags & FLAG_INSISTENT);
    }

    @Test
    public void silentPushIsQuiet() {
        push(Map.of("chatId", "5"));
        // A silent push gets a "quiet-" tag prefix, so it sits beside the normal notification for
        // the same chat instead of replacing it.
        push(Map.of("chatId", "5", "silent", "true"));
        assertEquals("messages", posted("chat-5").getChannelId());
        assertEquals("messages_quiet", posted("quiet-chat-5").getChannelId());
        push(Map.of("type", "call", "callId", "9", "silent", "true"));
        Notification n = posted("quiet-call-9");
        assertEquals("calls_quiet", n.getChannelId());
        // A silent call neither takes over the screen nor rings repeatedly.
        assertNull(n.fullScreenIntent);
        assertEquals(0, n.flags & FLAG_INSISTENT);
    }

    @Test
    public void notificationsOffPostNothing() {
        shadowOf(nm).setNotificationsEnabled(false);
        push(Map.of());
        assertEquals(0, shadowOf(nm).size());
        shadowOf(nm).setNotificationsEnabled(true);
        // An empty map gives no chat or call id, so the tag is read from the active list. The
        // title then falls back to the default.
        push(Map.of());
        Notification n = posted(shadowOf(nm).getActiveNotifications()[0].getTag());
        assertEquals("Мессенджер", n.extras.getString(EXTRA_TITLE));
    }
}
