/*
 * Checks GpPushService against Robolectric's notification manager. Incoming messages become
 * notifications whose tap intent opens MainActivity with selected data extras. Leader-chat
 * messages replace each other per room tag, and new tokens are stored in the "gpabiz" preferences.
 * The local test notifications are numbered one after another, and the badge notification carries
 * a count or is cancelled at zero.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push: messages become notifications that open MainActivity; tokens are saved; test and badge notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application context, shared by the service and the preference and notification lookups.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Built through Robolectric's service lifecycle, so handlers can be called directly without a
     * real push.
     */
    final GpPushService service = Robolectric.setupService(GpPushService.class);

    /**
     * With a title, the bundle gains the notification keys, including the "gcm.n.e" flag set to
     * "1"; without one it holds only data keys, making a data-only message. The data array is read
     * as key, value pairs.
     */
    static RemoteMessage message(String title, String body, String... data) {
        Bundle b = new Bundle();
        if (title != null) { b.putString("gcm.n.e", "1"); b.putString("gcm.n.title", title); b.putString("gcm.n.body", body); }
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    /**
     * String.valueOf turns a missing extra into "null" instead of throwing.
     */
    static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    /**
     * Title and body reach the notification on CHANNEL_ID. The tap intent carries type and
     * noticeidx, but the 33-character goto value is absent from it.
     */
    @Test public void messagePostsNotificationThatOpensMainWithData() {
        String longValue = "x".repeat(33);
        service.onMessageReceived(message("승인 완료", "정보상점이 승인되었습니다.", "type", "notice", "noticeidx", "12", "goto", longValue));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(GpPushService.CHANNEL_ID, n.getChannelId());
        assertEquals("승인 완료", text(n, Notification.EXTRA_TITLE));
        assertEquals("정보상점이 승인되었습니다.", text(n, Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notice", tap.getStringExtra("type"));
        assertEquals("12", tap.getStringExtra("noticeidx"));
        assertNull(tap.getStringExtra("goto"));
    }

    /**
     * Without a notification part, the fixed app title and default text are used.
     */
    @Test public void dataOnlyMessageGetsDefaults() {
        service.onMessageReceived(message(null, null, "type", "notice"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("지페 매니저", text(n, Notification.EXTRA_TITLE));
        assertEquals("새 알림이 도착했습니다.", text(n, Notification.EXTRA_TEXT));
    }

    /**
     * Room "p" twice replaces one notification, tagged "lc_p", while room "g7" gets its own under
     * "lc_g", both with id 0, leaving two in all.
     */
    @Test public void leaderChatReplacesPerRoom() {
        service.onMessageReceived(message("리더", "첫째", "type", "leader_chat", "room", "p"));
        service.onMessageReceived(message("리더", "둘째", "type", "leader_chat", "room", "p"));
        service.onMessageReceived(message("리더", "모임", "type", "leader_chat", "room", "g7"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals("둘째", text(shadowOf(nm).getNotification("lc_p", 0), Notification.EXTRA_TEXT));
        assertEquals("모임", text(shadowOf(nm).getNotification("lc_g", 0), Notification.EXTRA_TEXT));
    }

    /**
     * fcm_sent is set true first so the test proves a new token resets it to false.
     */
    @Test public void newTokenIsSavedUnsent() {
        SharedPreferences p = app.getSharedPreferences("gpabiz", Context.MODE_PRIVATE);
        p.edit().putBoolean("fcm_sent", true).commit();
        service.onNewToken("tok-123");
        assertEquals("tok-123", p.getString("fcm_token", ""));
        assertFalse(p.getBoolean("fcm_sent", true));
    }

    /**
     * The first text's digits are read as n1, which assumes the text holds no other digits. The
     * second notification must show n1 + 1.
     */
    @Test public void localTestNotificationsAreNumbered() {
        GpPushService.postLocalTestNotification(app);
        GpPushService.postLocalTestNotification(app);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        String first = text(all.get(0), Notification.EXTRA_TEXT), second = text(all.get(1), Notification.EXTRA_TEXT);
        int n1 = Integer.parseInt(first.replaceAll("[^0-9]", ""));
        assertTrue(first, first.startsWith("테스트 " + n1 + "번째"));
        assertTrue(second, second.startsWith("테스트 " + (n1 + 1) + "번째"));
    }

    /**
     * Count 3 is set as the notification number on the badge channel, and syncing 0 removes it.
     */
    @Test public void badgeShowsCountAndZeroCancels() {
        GpPushService.syncBadge(app, 3);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(3, n.number);
        assertEquals(GpPushService.BADGE_CHANNEL_ID, n.getChannelId());
        GpPushService.syncBadge(app, 0);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
