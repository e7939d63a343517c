package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DranorixMeshAlarmTest {
    private static final String SERVICE_TYPE = "_dranorix._tcp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static Calendar minuteOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String window(Calendar c, int durationSec, String label, boolean enabled) {
        return String.format(Locale.ROOT, "{\"hour\":%d,\"minute\":%d,\"durationSec\":%d,\"label\":\"%s\",\"enabled\":%b}",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), durationSec, label, enabled);
    }

    @Test
    public void scheduleNextWakeArmsTheEarliestWindowAndReadsItBack() throws Exception {
        WebLayer web = WebLayer.start();
        long offset = 90_000L;
        long meshNow = System.currentTimeMillis() + offset;
        Calendar early = minuteOf(meshNow + 3_600_000L);
        String windows = "[" + window(minuteOf(meshNow + 7_200_000L), 300, "Spaet", true) + ","
            + window(early, 880, "Frueh", true) + "," + window(minuteOf(meshNow + 1_800_000L), 300, "Aus", false) + "]";
        JSObject plan = web.call("DranorixMesh", "scheduleNextWake", new JSObject()
            .put("mode", "scheduled").put("windowsJson", windows).put("meshClockOffsetMs", offset).put("guardExtraSec", 30).toString())
            .getJSObject("data");

        assertTrue(plan.getBool("armed"));
        assertEquals(early.getTimeInMillis(), (long) plan.getLong("nextWakeMeshEpochMs"));
        assertEquals(early.getTimeInMillis() - offset, (long) plan.getLong("nextWakeRealEpochMs"));
        assertEquals(900, (int) plan.getInteger("durationSec"));
        assertEquals(String.format(Locale.ROOT, "Frueh (%02d:%02d)", early.get(Calendar.HOUR_OF_DAY), early.get(Calendar.MINUTE)), plan.getString("label"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(early.getTimeInMillis() - offset, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(plan.toString(), web.call("DranorixMesh", "getAlarmStatus", "{}").getJSObject("data").toString());

        web.call("DranorixMesh", "cancelScheduledWake", "{}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(web.call("DranorixMesh", "getAlarmStatus", "{}").getJSObject("data").getBool("armed"));

        assertTrue(web.call("DranorixMesh", "openExactAlarmSettings", "{}").getBool("success"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:de.dranorix.offline", settings.getDataString());
    }

    @Test
    public void plansWithoutAWakeArmNothingAndCancelTheArmedAlarm() {
        String allDisabled = "[" + window(minuteOf(System.currentTimeMillis() + 3_600_000L), 60, "Aus", false) + "]";
        String[][] plans = { { "off", "[]" }, { "active", "[]" }, { "unbekannt", "[]" }, { "scheduled", allDisabled }, { "scheduled", "kein json" } };
        for (String[] plan : plans) {
            assertTrue(DranorixMeshAlarmScheduler.saveAndArm(app, "pulse", 30, 45, null, 0L, 0).armed);
            DranorixMeshAlarmScheduler.AlarmPlanResult res = DranorixMeshAlarmScheduler.saveAndArm(app, plan[0], 30, 45, plan[1], 0L, 0);
            assertFalse(plan[0], res.armed);
            assertTrue(plan[0], alarms.getScheduledAlarms().isEmpty());
            assertFalse(DranorixMeshAlarmScheduler.getStatus(app).armed);
        }
        assertEquals("scheduled", DranorixMeshAlarmScheduler.saveAndArm(app, null, 30, 45, null, 0L, 0).mode);
    }

    @Test
    public void pulseCycleFollowsTheMeshClockAndSkipsABoundaryWithinThreeSeconds() {
        // Interval 0 is stored as 1 minute, guard 100 s as 60 s.
        DranorixMeshAlarmScheduler.saveAndArm(app, "pulse", 0, 20, null, 5_000L, 100);
        long base = 1_800_000_000_000L; // a whole minute
        DranorixMeshAlarmScheduler.AlarmPlanResult res = DranorixMeshAlarmScheduler.computeAndArmNext(app, base + 5_000L);
        assertEquals(base + 60_000L, res.nextWakeMeshEpochMs);
        assertEquals(base + 55_000L, res.nextWakeRealEpochMs);
        assertEquals(80, res.durationSec);

        res = DranorixMeshAlarmScheduler.computeAndArmNext(app, base + 53_000L);
        assertEquals(base + 120_000L, res.nextWakeMeshEpochMs);
        assertEquals(1, alarms.getScheduledAlarms().size());

        assertEquals(600, DranorixMeshAlarmScheduler.saveAndArm(app, "pulse", 30, 590, null, 0L, 60).durationSec);
    }

    @Test
    public void aPassedOrImminentWindowTakesItsNextDaySlot() {
        Calendar eight = minuteOf(System.currentTimeMillis());
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        DranorixMeshAlarmScheduler.saveAndArm(app, "scheduled", 30, 45, "[" + window(eight, 5, "Morgen", true) + "]", 0L, 0);
        long tomorrow = eight.getTimeInMillis() + 86_400_000L;
        for (long now : new long[] { eight.getTimeInMillis() + 3_600_000L, eight.getTimeInMillis() - 2_000L }) {
            DranorixMeshAlarmScheduler.AlarmPlanResult res = DranorixMeshAlarmScheduler.computeAndArmNext(app, now);
            assertEquals(tomorrow, res.nextWakeMeshEpochMs);
            assertEquals(15, res.durationSec);
            assertEquals("Morgen (08:00)", res.label);
        }
        assertEquals(eight.getTimeInMillis(),
            DranorixMeshAlarmScheduler.computeAndArmNext(app, eight.getTimeInMillis() - 4_000L).nextWakeMeshEpochMs);
    }

    @Test
    public void theFiredAlarmStartsTheWakeServiceAndArmsTheNextWake() {
        DranorixMeshAlarmScheduler.AlarmPlanResult plan = DranorixMeshAlarmScheduler.saveAndArm(app, "pulse", 30, 45, null, 0L, 5);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DranorixMeshWakeService.class.getName(), started.getComponent().getClassName());
        assertEquals(50, started.getIntExtra(DranorixMeshAlarmScheduler.EXTRA_DURATION_SEC, 0));
        assertEquals(plan.label, started.getStringExtra(DranorixMeshAlarmScheduler.EXTRA_LABEL));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    private static int discoveries(ShadowNsdManager nsd) {
        return nsd.getDiscoveryListeners(SERVICE_TYPE) == null ? 0 : nsd.getDiscoveryListeners(SERVICE_TYPE).size();
    }

    private ServiceController<DranorixMeshWakeService> startWakeWindow(int durationSec, String label) {
        Intent intent = new Intent(app, DranorixMeshWakeService.class)
            .putExtra(DranorixMeshAlarmScheduler.EXTRA_DURATION_SEC, durationSec)
            .putExtra(DranorixMeshAlarmScheduler.EXTRA_LABEL, label);
        return Robolectric.buildService(DranorixMeshWakeService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theWakeWindowStartsTheLivePluginsMeshUntilItsEnd() {
        WebLayer web = WebLayer.start();
        String wakes = web.listen("DranorixMesh", "alarmWakeTriggered");
        web.call("DranorixMesh", "syncHeadlessStore", "{\"peerId\":\"peer-wecker\"}");
        ShadowNsdManager nsd = shadowOf((NsdManager) web.activity.get().getSystemService(Context.NSD_SERVICE));

        ServiceController<DranorixMeshWakeService> service = startWakeWindow(30, "Fenster");
        JSObject wake = web.next(wakes).getJSObject("data");
        assertEquals(30, (int) wake.getInteger("durationSec"));
        assertEquals("Fenster", wake.getString("label"));
        assertEquals(1, discoveries(nsd));
        assertEquals("eXcomm · Fenster", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, discoveries(nsd));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A mesh that the user starts within a wake window outlives the window.
        startWakeWindow(30, "Fenster");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        web.call("DranorixMesh", "startMesh", "{\"peerId\":\"peer-wecker\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, discoveries(nsd));
        web.call("DranorixMesh", "stopMesh", "{}");
    }

    @Test
    public void withoutALivePluginTheWakeWindowRunsTheHeadlessRelay() {
        WebLayer web = WebLayer.start();
        web.call("DranorixMesh", "syncHeadlessStore", "{\"peerId\":\"peer-kurier\"}");
        web.activity.destroy();
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));

        startWakeWindow(20, "Kurier");
        assertEquals(1, discoveries(nsd));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, discoveries(nsd));
    }
}
