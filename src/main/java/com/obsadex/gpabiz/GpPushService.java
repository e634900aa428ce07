/*
 * Receives Firebase Cloud Messaging pushes and shows each one as a local notification on the
 * high-importance channel. Selected data fields are packed into the tap intent for MainActivity.
 * Static helpers are called from elsewhere with a Context: ensureChannel and ensureBadgeChannel
 * create the two channels, postLocalTestNotification shows a test notification that never leaves
 * the device, and syncBadge keeps one fixed-ID low-importance notification whose number the
 * launcher can show on the icon. A refreshed token is written to the private "gpabiz" preferences
 * with fcm_sent reset to false. Every posting path creates its channel before notify, because on
 * Android O and later a notification on a missing channel is not shown.
 */
package com.obsadex.gpabiz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * 지페 매니저(biz) 푸시.
 *
 * 메시지를 받으면 로컬 알림을 직접 띄우고, 알림을 탭했을 때 열리는 인텐트에
 * data 값(type, goto, msgidx, room, nid, noticeidx)을 extra로 넣어 MainActivity로 넘긴다.
 */
public class GpPushService extends FirebaseMessagingService {

    /**
     * Shared by ensureChannel, postLocalTestNotification and showNotification, so all three post
     * to the same user-visible channel.
     */
    public static final String CHANNEL_ID = "gpay_biz_notice";
    /** 아이콘 배지 숫자 전용 채널 — IMPORTANCE_LOW, 소리·진동 없음. */
    public static final String BADGE_CHANNEL_ID = "gpay_biz_badge";
    /** 아이콘 배지 전용 고정 ID — 항상 같은 알림을 갱신(교체)한다. */
    private static final int BADGE_NOTIF_ID = 9100;

    // ─────────────────────────────────────────────────────────────────────
    // 수신 — 로컬 알림 표시
    // ─────────────────────────────────────────────────────────────────────
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        RemoteMessage.Notification n = message.getNotification();

        // These defaults cover messages with no notification payload (data only) and payloads
        // missing a title or body; each field falls back on its own.
        String title = "지페 매니저";
        String body = "새 알림이 도착했습니다.";
        if (n != null) {
            if (n.getTitle() != null) title = n.getTitle();
            if (n.getBody() != null) body = n.getBody();
        }
        // data comes straight from getData; showNotification still checks it for null before
        // reading keys.
        showNotification(title, body, data);
    }

    // ─────────────────────────────────────────────────────────────────────
    // (토큰 갱신) — 새 토큰을 저장하고 전송 여부(fcm_sent)를 false로 되돌린다.
    // ─────────────────────────────────────────────────────────────────────
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("GPPUSH", "onNewToken");
        // Throwable is caught so a preferences failure only logs and never breaks token delivery.
        try {
            SharedPreferences p = getSharedPreferences("gpabiz", Context.MODE_PRIVATE);
            // Putting the token and the false flag in one edit keeps them together, so a reader
            // that sees the new token also sees it marked unsent.
            p.edit().putString("fcm_token", token).putBoolean("fcm_sent", false).apply();
        } catch (Throwable t) { Log.e("GPPUSH", "token save failed", t); }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 알림 채널 (Android O+) — 관리자용: 중요도 HIGH(헤드업), 사운드+진동
    // ─────────────────────────────────────────────────────────────────────
    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; on older versions the builders' own priority, sound and
        // defaults decide how a notification alerts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "지페 매니저 알림", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("정보상점 승인·반려 등 관리자 알림");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
        ch.setShowBadge(true);
        // When this ID already exists, the system updates only the name and description and keeps
        // the old importance, sound and vibration, so edits here reach only new installs or a new
        // channel ID.
        nm.createNotificationChannel(ch);
    }

    /** 아이콘 배지 전용 채널 — IMPORTANCE_LOW: 소리·진동 없이 아이콘 숫자만 갱신. */
    public static void ensureBadgeChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                BADGE_CHANNEL_ID, "지페매니저 안 읽은 공지 수", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("아이콘 숫자만 — 소리·진동 없음");
        ch.setShowBadge(true);
        // A null sound plus LOW importance makes badge count updates silent and keeps them from
        // appearing as heads-up notifications.
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    // 단발 테스트 알림 시퀀스 — 누를 때마다 id가 달라서 매번 새 알림으로 뜬다.
    private static int localTestSeq = 0;

    /**
     * 인앱 테스트 알림.
     * 서버 FCM 전송을 거치지 않고 이 기기 안에서 NotificationManager로 곧장 알림을 띄운다.
     */
    public static void postLocalTestNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel(ctx);
        // The counter is static and restarts at 0 with each process; the first test uses 9201 as
        // both request code and notification ID, the second 9202, so earlier tests stay on screen
        // and each has its own PendingIntent.
        localTestSeq++;

        Intent tap = new Intent(ctx, MainActivity.class);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 9200 + localTestSeq, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gpay)
                .setColor(0xFF1E4DD8)
                .setContentTitle("지페매니저 (테스트 알림)")
                .setContentText("테스트 " + localTestSeq + "번째 — 실제 푸시 아님")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(9200 + localTestSeq, b.build());
    }

    // ─────────────────────────────────────────────────────────────────────
    // 아이콘 배지 숫자 — count>0이면 고정 ID 알림에 setNumber로 숫자를 싣고,
    //   0 이하이면 그 알림을 취소한다.
    // ─────────────────────────────────────────────────────────────────────
    public static void syncBadge(Context ctx, int count) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Zero or negative counts remove the badge notification instead of posting a number;
        // cancelling an ID that is not showing does nothing.
        if (count <= 0) {
            nm.cancel(BADGE_NOTIF_ID);
            return;
        }
        ensureBadgeChannel(ctx);
        Intent tap = new Intent(ctx, MainActivity.class);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code equals the fixed notification ID, so repeated calls reuse and update a
        // single PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, BADGE_NOTIF_ID, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce makes re-posting under the same ID with a new count update quietly
        // instead of alerting again.
        Notification n = new NotificationCompat.Builder(ctx, BADGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gpay)
                .setColor(0xFF1E4DD8)
                .setContentTitle("지페매니저")
                .setContentText("안 읽은 공지 " + count + "건")
                .setNumber(count)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // The same ID replaces the previous post, e.g. syncBadge(ctx, 3) then syncBadge(ctx, 5)
        // leaves one notification reading 5.
        nm.notify(BADGE_NOTIF_ID, n);
    }

    // ─────────────────────────────────────────────────────────────────────
    // 로컬 알림 표시 + 탭 시 data extra 심기 → MainActivity로 전달
    // ─────────────────────────────────────────────────────────────────────
    private void showNotification(String title, String body, Map<String, String> data) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel(this);

        Intent tap = new Intent(this, MainActivity.class);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // data 키들을 인텐트 extra로 (32자 이하 값만)
        String type = "", room = "";
        if (data != null) {
            // Only these six keys are copied, and only values of at most 32 characters; a longer
            // value is left out entirely, so MainActivity sees no extra for it rather than a cut
            // one.
            String[] keys = {"type", "goto", "msgidx", "room", "nid", "noticeidx"};
            for (String k : keys) {
                String v = data.get(k);
                if (v != null && v.length() <= 32) tap.putExtra(k, v);
            }
            // type and room are read straight from data, without the length limit, because they
            // only choose the notification tag below.
            type = data.get("type") != null ? data.get("type") : "";
            room = data.get("room") != null ? data.get("room") : "";
        }
        // A time-based request code gives each notification its own PendingIntent. Intent matching
        // ignores extras, so a shared code with FLAG_UPDATE_CURRENT would overwrite the extras of
        // earlier notifications still on screen. The long millisecond value is cut to its low 32
        // bits and may be negative.
        int reqCode = (int) System.currentTimeMillis();
        PendingIntent pi = PendingIntent.getActivity(this, reqCode, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gpay)
                .setColor(0xFF1E4DD8)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // leader_chat 알림은 방 구분(p / 그 외 g)별 고정 태그로 교체 표시하고,
        // 그 밖의 알림은 매번 새 ID로 쌓는다.
        if ("leader_chat".equals(type)) {
            // The tag is fixed per room group, e.g. room "p" gives "lc_p" and room "x" or "" gives
            // "lc_g", so each new leader chat message replaces the last one in its group.
            nm.notify("lc_" + ("p".equals(room) ? "p" : "g"), 0, b.build());
        } else {
            // Each other message gets a new ID and stacks; two posted in the same millisecond
            // share an ID and the second replaces the first.
            nm.notify((int) System.currentTimeMillis(), b.build());
        }
    }
}
