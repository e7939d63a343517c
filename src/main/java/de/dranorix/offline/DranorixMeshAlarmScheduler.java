/*
 * Persists a mesh wake plan in shared preferences and arms a single RTC_WAKEUP alarm that
 * broadcasts to DranorixMeshAlarmReceiver with a duration and a label. saveAndArm stores clamped
 * settings, then calls computeAndArmNext. That method reads them back, shifts real time into mesh
 * time by the stored offset, and picks the next wake time. The time comes either from a fixed
 * interval grid ("pulse") or from a JSON list of daily windows ("scheduled"), and is converted
 * back to real time before arming. The chosen wake and the armed flag are saved too, so getStatus
 * can report them without recomputing anything.
 */
package de.dranorix.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DranorixMeshAlarmScheduler {

    /**
     * The one preferences file holding both the plan inputs and the last armed result.
     */
    private static final String PREFS_NAME = "dranorix_mesh_alarm_v1";
    /**
     * Every PendingIntent built here uses this request code, so there is at most one wake alarm,
     * and arming again replaces it.
     */
    private static final int REQUEST_CODE_WAKE = 87651;

    public static final String ACTION_MESH_WAKE = "de.dranorix.offline.ACTION_MESH_WAKE";
    public static final String EXTRA_DURATION_SEC = "durationSec";
    public static final String EXTRA_LABEL = "label";

    private DranorixMeshAlarmScheduler() {}

    /**
     * Mutable snapshot filled by computeAndArmNext and getStatus; when nothing is armed, the times
     * stay 0 and the label stays null.
     */
    public static final class AlarmPlanResult {
        public boolean armed;
        public long nextWakeRealEpochMs;
        public long nextWakeMeshEpochMs;
        public int durationSec;
        public String label;
        public String mode;
        public boolean exactAlarmPermitted;
    }

    /**
     * Clamps the inputs before storing them: interval to at least 1 min, duration to at least 15
     * s, guard to 0..60 s. A null mode becomes "scheduled" and null windows become "[]". apply()
     * updates the in-memory preferences at once, so the following computeAndArmNext reads the new
     * values.
     */
    public static AlarmPlanResult saveAndArm(
            Context ctx,
            String mode,
            int pulseIntervalMin,
            int pulseDurationSec,
            String windowsJson,
            long meshClockOffsetMs,
            int guardExtraSec) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("mode", mode != null ? mode : "scheduled")
                .putInt("pulseIntervalMin", Math.max(1, pulseIntervalMin))
                .putInt("pulseDurationSec", Math.max(15, pulseDurationSec))
                .putString("windowsJson", windowsJson != null ? windowsJson : "[]")
                .putLong("meshClockOffsetMs", meshClockOffsetMs)
                .putInt("guardExtraSec", Math.max(0, Math.min(60, guardExtraSec)))
                .apply();
        return computeAndArmNext(ctx, System.currentTimeMillis());
    }

    /**
     * fromRealNowMs is wall-clock epoch time. With nothing saved, mode defaults to "off", which
     * only cancels.
     */
    public static AlarmPlanResult computeAndArmNext(Context ctx, long fromRealNowMs) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", "off");
        int pulseIntervalMin = prefs.getInt("pulseIntervalMin", 30);
        int pulseDurationSec = prefs.getInt("pulseDurationSec", 45);
        String windowsJson = prefs.getString("windowsJson", "[]");
        long meshOffsetMs = prefs.getLong("meshClockOffsetMs", 0L);
        int guardExtraSec = prefs.getInt("guardExtraSec", 0);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Below Android 12 exact alarms need no grant; from S on, canScheduleExactAlarms decides.
        boolean exactOk = am != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms());

        AlarmPlanResult res = new AlarmPlanResult();
        res.mode = mode;
        res.exactAlarmPermitted = exactOk;

        // "off", "active" and a missing AlarmManager all clear any pending alarm instead of arming
        // one.
        if (am == null || "off".equals(mode) || "active".equals(mode)) {
            cancelAlarm(ctx);
            res.armed = false;
            return res;
        }

        // All slot math runs in mesh time; the result goes back to real time further down.
        long meshNowMs = fromRealNowMs + meshOffsetMs;
        long nextMeshMs = -1L;
        int nextDurSec = pulseDurationSec + guardExtraSec;
        String nextLabel = "Puls-Sync";

        if ("pulse".equals(mode)) {
            long intervalMs = (long) Math.max(1, pulseIntervalMin) * 60_000L;
            // Position im Intervall, auch fuer negative Zeitwerte nicht negativ
            long offsetInCycle = ((meshNowMs % intervalMs) + intervalMs) % intervalMs;
            // Example: meshNow is 1,798,500 ms into a 1,800,000 ms cycle, giving a delta of 1,500
            // < 3,000. A full interval is added (1,801,500), so the nearly due boundary is skipped
            // for the next one. Boundaries are multiples of the interval since the epoch, not of
            // local clock time.
            long deltaMs = intervalMs - offsetInCycle;
            if (deltaMs < 3_000L) deltaMs += intervalMs;
            nextMeshMs = meshNowMs + deltaMs;
            // Pulse windows last 15..600 s, guard included.
            nextDurSec = Math.max(15, Math.min(600, pulseDurationSec + guardExtraSec));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nextMeshMs);
            // The hour and minute come from mesh time in the device's default time zone.
            nextLabel = String.format(Locale.GERMANY, "Puls %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } else if ("scheduled".equals(mode)) {
            // Midnight of the current mesh day in the default time zone.
            Calendar baseCal = Calendar.getInstance();
            baseCal.setTimeInMillis(meshNowMs);
            baseCal.set(Calendar.HOUR_OF_DAY, 0);
            baseCal.set(Calendar.MINUTE, 0);
            baseCal.set(Calendar.SECOND, 0);
            baseCal.set(Calendar.MILLISECOND, 0);
            long startOfDayMs = baseCal.getTimeInMillis();
            // Long.MAX_VALUE marks that no candidate has been found yet.
            long bestMeshMs = Long.MAX_VALUE;
            try {
                JSONArray arr = new JSONArray(windowsJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject w = arr.getJSONObject(i);
                    // Missing fields default to enabled, 08:00, 300 s (at least 15 s) plus the
                    // guard.
                    if (!w.optBoolean("enabled", true)) continue;
                    int hour = w.optInt("hour", 8);
                    int minute = w.optInt("minute", 0);
                    int durSec = Math.max(15, w.optInt("durationSec", 300)) + guardExtraSec;
                    String label = w.optString("label", "Funkfenster");
                    long baseToday = startOfDayMs + ((long) hour * 60L + minute) * 60_000L;
                    // Checks today and tomorrow for each window. The earliest slot more than 3 s
                    // ahead wins, and because the comparison is strict, ties keep the earlier
                    // array entry.
                    for (int dayOffset = 0; dayOffset <= 1; dayOffset++) {
                        // The next-day slot keeps the wall-clock time across a daylight-saving change.
                        Calendar slot = Calendar.getInstance();
                        slot.setTimeInMillis(baseToday);
                        slot.add(Calendar.DAY_OF_MONTH, dayOffset);
                        long candidate = slot.getTimeInMillis();
                        if (candidate > meshNowMs + 3_000L && candidate < bestMeshMs) {
                            bestMeshMs = candidate;
                            // A window's duration is capped at 900 s here.
                            nextDurSec = Math.min(900, durSec);
                            nextLabel = String.format(Locale.GERMANY, "%s (%02d:%02d)", label, hour, minute);
                        }
                    }
                }
            } catch (Exception ignored) {}
            if (bestMeshMs < Long.MAX_VALUE) nextMeshMs = bestMeshMs;
        }

        // Reached for an unknown mode, or for scheduled mode with no usable window.
        if (nextMeshMs <= 0) {
            cancelAlarm(ctx);
            res.armed = false;
            return res;
        }

        long realTriggerMs = nextMeshMs - meshOffsetMs;
        // The trigger always lies at least 2 s after fromRealNowMs.
        if (realTriggerMs < fromRealNowMs + 2_000L) realTriggerMs = fromRealNowMs + 2_000L;

        // FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of any earlier
        // PendingIntent.
        PendingIntent pi = buildWakePendingIntent(ctx, nextDurSec, nextLabel);
        try {
            // The while-idle variants can still fire in Doze.
            if (exactOk) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, realTriggerMs, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, realTriggerMs, pi);
            }
        } catch (SecurityException e) {
            // Fallback auf ungenauen Alarm (Doze-sicher)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, realTriggerMs, pi);
            res.exactAlarmPermitted = false;
        }

        res.armed = true;
        res.nextWakeRealEpochMs = realTriggerMs;
        res.nextWakeMeshEpochMs = nextMeshMs;
        res.durationSec = nextDurSec;
        res.label = nextLabel;
        // Saved so getStatus can report this wake later.
        prefs.edit()
                .putBoolean("armed", true)
                .putLong("nextWakeRealEpochMs", realTriggerMs)
                .putLong("nextWakeMeshEpochMs", nextMeshMs)
                .putInt("nextWakeDurationSec", nextDurSec)
                .putString("nextWakeLabel", nextLabel)
                .apply();
        return res;
    }

    /**
     * Cancel matching ignores extras, so the 45 and the empty label are arbitrary. Only the armed
     * flag is cleared; the stored next-wake fields remain.
     */
    public static void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(buildWakePendingIntent(ctx, 45, ""));
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("armed", false).apply();
    }

    /**
     * Reflects only what was last stored, apart from exact-alarm permission, which is queried
     * live.
     */
    public static AlarmPlanResult getStatus(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        AlarmPlanResult res = new AlarmPlanResult();
        res.armed = prefs.getBoolean("armed", false);
        res.mode = prefs.getString("mode", "off");
        res.nextWakeRealEpochMs = prefs.getLong("nextWakeRealEpochMs", 0L);
        res.nextWakeMeshEpochMs = prefs.getLong("nextWakeMeshEpochMs", 0L);
        res.durationSec = prefs.getInt("nextWakeDurationSec", 45);
        res.label = prefs.getString("nextWakeLabel", "");
        res.exactAlarmPermitted = am != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms());
        return res;
    }

    private static PendingIntent buildWakePendingIntent(Context ctx, int durationSec, String label) {
        Intent intent = new Intent(ctx, DranorixMeshAlarmReceiver.class);
        intent.setAction(ACTION_MESH_WAKE);
        intent.putExtra(EXTRA_DURATION_SEC, durationSec);
        intent.putExtra(EXTRA_LABEL, label);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added only from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE_WAKE, intent, flags);
    }
}
