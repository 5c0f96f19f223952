package ru.taltevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Push-уведомления через Firebase Cloud Messaging.
 *
 * Из data-полей push строится уведомление: тихое (data.silent == "true")
 * или обычное; для входящего звонка — с heads-up и полноэкранным
 * открытием приложения.
 */
public class PushService extends FirebaseMessagingService {

    private static final String PREFS = "push";

    static String token(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }

    static void saveToken(Context c, String t) {
        // An unchanged token skips both the write and the WebView callback.
        if (t == null || t.equals(token(c))) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", t).apply();
        // Сообщаем WebView о новом токене, если активность открыта
        MainActivity act = MainActivity.current;
        if (act != null) act.js("window.onFcmToken && onFcmToken()");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8+ shows nothing on a missing channel.
        getSystemService(NotificationManager.class).createNotificationChannels(List.of(
                new NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_HIGH),
                new NotificationChannel("calls_quiet", "Звонки без звука", NotificationManager.IMPORTANCE_LOW),
                new NotificationChannel("missed_calls", "Пропущенные звонки", NotificationManager.IMPORTANCE_DEFAULT),
                new NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH),
                new NotificationChannel("messages_quiet", "Сообщения без звука", NotificationManager.IMPORTANCE_LOW)));
    }

    @Override
    public void onNewToken(String token) {
        saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        String type  = data.getOrDefault("type", "message");
        // Only the exact string "true" counts; any other value or a missing key gives a loud
        // notification.
        boolean silent = "true".equals(data.get("silent"));
        String title = data.getOrDefault("title", "Мессенджер");
        String body  = data.getOrDefault("body", "");
        String url   = data.getOrDefault("url", "/");

        // Канал выбирается по типу события: отдельно для вызовов и сообщений.
        String channelId;
        String dedupKey;
        if ("call".equals(type) || "call-end".equals(type)) {
            // Каждый звонок — отдельное уведомление по своему callId.
            String callId = data.get("callId");
            // The tag is shared by "call" and "call-end", so a call-end push with the same callId
            // replaces the ringing call notification.
            dedupKey = "call-" + callId;
            channelId = silent ? "calls_quiet" :
                        ("call".equals(type) ? "calls" : "missed_calls");
        } else {
            // Одно уведомление на чат: новое сообщение заменяет старое.
            String chat = data.get("chatId");
            // Without chatId the millisecond timestamp makes every tag unique, so such messages
            // never replace one another.
            dedupKey = chat != null ? "chat-" + chat : "msg-" + System.currentTimeMillis();
            channelId = silent ? "messages_quiet" : "messages";
        }
        // Тихое уведомление получает отдельный тег, чтобы не заменять
        // громкое уведомление того же чата/звонка.
        if (silent) dedupKey = "quiet-" + dedupKey;

        // Intent на открытие MainActivity с указанием URL. Request-code
        // берётся из того же ключа, поэтому PendingIntent у тихого и
        // громкого push одного звонка различаются.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("url", url)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_UPDATE_CURRENT, a later push with the same key overwrites the "url" extra of
        // the existing PendingIntent rather than reusing the old one.
        PendingIntent pi = PendingIntent.getActivity(
                this, dedupKey.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                // Тихий режим для отдельного уведомления: без звука и heads-up.
                .setSilent(silent);

        if ("call".equals(type)) {
            // setTimeoutAfter(60_000) removes an unanswered call notification after 60 seconds.
            b.setCategory(NotificationCompat.CATEGORY_CALL)
             .setPriority(NotificationCompat.PRIORITY_MAX)
             .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
             .setOngoing(true)
             .setTimeoutAfter(60_000)
             .addAction(0, "Открыть", pi);
            // Full-screen intent — показ поверх экрана блокировки.
            if (!silent) b.setFullScreenIntent(pi, true);
        } else {
            b.setCategory("call-end".equals(type) ? NotificationCompat.CATEGORY_MISSED_CALL
                                                 : NotificationCompat.CATEGORY_MESSAGE)
             .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Notification n = b.build();
        // FLAG_INSISTENT is a raw Notification flag, so it is set on the built object after
        // build().
        if ("call".equals(type) && !silent) {
            n.flags |= Notification.FLAG_INSISTENT; // звук повторяется до реакции пользователя
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // If notifications are disabled, the push is dropped without posting anything.
        if (!nm.areNotificationsEnabled()) return;
        // The tag plus the fixed id 1 identify the notification, so a push with the same tag
        // replaces the earlier one.
        nm.notify(dedupKey, 1, n);
    }
}
