package ru.taltevo.app;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(PushService.class.getName(), pm.resolveService(event, 0).serviceInfo.name);
        service = Robolectric.buildService(PushService.class, event).create().get();
        nm = service.getSystemService(NotificationManager.class);
    }

    private void push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted(String tag) {
        return shadowOf(nm).getNotification(tag, 1);
    }

    @Test
    public void messagePushOnePerChat() {
        push(Map.of("chatId", "5", "body", "Hi"));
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
}
