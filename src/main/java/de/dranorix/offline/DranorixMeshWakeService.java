/*
 * Foreground service that runs one timed wake window, with the duration and label taken from its
 * start intent. It shows a silent, ongoing, low-priority notification and holds a partial wake
 * lock. For the window it either hands off to DranorixMeshPlugin, when that reports active, or
 * runs its own DranorixHeadlessRelayRunner. One stop runnable, posted on the main looper, ends the
 * window: it stops the runner, tells the plugin the window finished, releases the lock, removes
 * the notification and stops the service. A repeated start cancels the pending stop and restarts
 * the timer, so the window counts from the latest start.
 */
package de.dranorix.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class DranorixMeshWakeService extends Service {

    private static final String CHANNEL_ID = "dranorix_mesh_wake_channel";
    private static final int NOTIFICATION_ID = 87652;

    /**
     * The main-looper handler runs stopRunnable on the thread that runs the lifecycle callbacks,
     * so the fields below need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    /**
     * The single pending end-of-window callback, or null when none is posted.
     */
    private Runnable stopRunnable;
    private DranorixHeadlessRelayRunner headlessRunner;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults used when the intent or its extras are missing.
        int durationSec = 45;
        String label = "Funkfenster";
        if (intent != null) {
            durationSec = intent.getIntExtra(DranorixMeshAlarmScheduler.EXTRA_DURATION_SEC, durationSec);
            String l = intent.getStringExtra(DranorixMeshAlarmScheduler.EXTRA_LABEL);
            if (l != null && !l.isEmpty()) label = l;
        }
        // Example: a 900 s window from the scheduler becomes 600 s here.
        durationSec = Math.max(15, Math.min(600, durationSec));
        boolean pluginActive = DranorixMeshPlugin.isActive();
        String statusText;
        if (pluginActive) {
            statusText = "Offline-Mesh Abgleich aktiv (" + durationSec + " s) · danach Energiespar-Schlaf";
        } else {
            statusText = "Stiller Hintergrund-Kurier aktiv (" + durationSec + " s) · danach Energiespar-Schlaf";
        }

        ensureNotificationChannel();
        Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("eXcomm · " + label)
                .setContentText(statusText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .build();
        // A failed startForeground is swallowed and the window still runs. From Q on, the
        // connected-device type is passed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIFICATION_ID, notif);
            }
        } catch (Exception ignored) {}

        // The lock lasts 10 s past the window. Example: 600 s gives 610,000 ms, capped to 600,000,
        // so at the maximum the lock ends with the window.
        acquireWakeLock((durationSec + 10L) * 1000L);
        if (pluginActive) {
            // Stops any runner left from an earlier start, so a runner and the plugin never run
            // together.
            stopHeadlessRunner();
            DranorixMeshPlugin.triggerWakeWindowFromAlarm(durationSec, label);
        } else {
            // Kein aktives Plugin: stillen Hintergrund-Kurier lokal ausfuehren.
            stopHeadlessRunner();
            headlessRunner = new DranorixHeadlessRelayRunner(getApplicationContext());
            headlessRunner.start();
        }

        // Without this, an earlier start's stop would cut the new window short.
        if (stopRunnable != null) handler.removeCallbacks(stopRunnable);
        stopRunnable = () -> {
            stopHeadlessRunner();
            // Called on both paths, including when the plugin was not active at start.
            DranorixMeshPlugin.finishWakeWindowFromAlarm();
            releaseWakeLock();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
        };
        handler.postDelayed(stopRunnable, durationSec * 1000L);
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleans up the same state if the service ends before the timer fires.
        if (stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
        stopHeadlessRunner();
        releaseWakeLock();
        super.onDestroy();
    }

    private void stopHeadlessRunner() {
        if (headlessRunner != null) {
            try { headlessRunner.stop(); } catch (Exception ignored) {}
            headlessRunner = null;
        }
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created once; an existing channel keeps its settings.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Beispiel Offline-Funkfenster",
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Kurze Statusmeldung während eines aktiven Energiespar-Funkfensters.");
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    private void acquireWakeLock(long timeoutMs) {
        // Drops any earlier lock first, so repeated starts do not leave one held.
        releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        try {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beispiel:mesh-wake-service");
            // Not reference-counted: a single release frees the lock however often it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(Math.min(timeoutMs, 10 * 60 * 1000L));
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
            wakeLock = null;
        }
    }
}
