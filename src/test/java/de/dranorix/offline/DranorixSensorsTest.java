/*
 * Tests the DranorixSensors plugin through a Robolectric-hosted web layer. Each test registers
 * shadow sensors and cameras, calls plugin methods by name with JSON arguments, and reads the
 * plugin's "sensorUpdate" events. The system clock is moved forward between events because the
 * assertions expect throttling: a second event at the same clock time gives no update, and one 120
 * ms later does. start() must run first, because every helper reads the web layer and the sensor
 * manager that it sets up.
 */
package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DranorixSensorsTest {
    /**
     * Plugin id used both for listening to events and for calling methods.
     */
    private static final String SENSORS = "DranorixSensors";
    private WebLayer web;
    private String updates;
    private ShadowSensorManager sensors;

    /**
     * Registers one shadow sensor for each type given, after the listener is attached; with no
     * types, the device has no sensors at all.
     */
    private void start(int... sensorTypes) {
        web = WebLayer.start();
        updates = web.listen(SENSORS, "sensorUpdate");
        sensors = shadowOf((SensorManager) web.activity.get().getSystemService(Context.SENSOR_SERVICE));
        for (int type : sensorTypes) sensors.addSensor(ShadowSensor.newInstance(type));
    }

    /**
     * Delivers one event with these values to every listener of each sensor of this type. Returns
     * the update's data, or null when no update arrives within the wait of 300 passed to next(),
     * which is how a throttled or stopped plugin shows up.
     */
    private JSObject send(int type, float... values) {
        for (Sensor sensor : sensors.getSensorList(type)) {
            sensors.sendSensorEventToListeners(new SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0L, values));
        }
        JSObject update = web.next(updates, 300);
        return update != null ? update.getJSObject("data") : null;
    }

    private JSObject call(String method, String json) {
        return web.call(SENSORS, method, json).getJSObject("data");
    }

    /**
     * Only lens facing and flash availability are set; these are what the torch and hasTorch
     * assertions depend on.
     */
    private void addCamera(String id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) web.activity.get().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Test
    public void barometerAndRotationVectorRaiseThrottledUpdatesUntilStopped() throws Exception {
        start(Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR);
        // A rear camera with a flash makes hasTorch true; the second test adds no camera and
        // expects false.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        JSObject started = call("startSensors", "{}");
        assertTrue(started.getBool("hasBarometer"));
        assertTrue(started.getBool("hasCompass"));
        assertTrue(started.getBool("hasTorch"));

        // The one-second jump puts the first event clear of any throttle window that began when
        // the sensors started.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Turned 90 degrees about the vertical axis.
        JSObject heading = send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4));
        // The quaternion (0, 0, sin 45°, cos 45°) is that 90° turn; the test expects heading 270
        // within 0.05.
        assertEquals(270.0, heading.getDouble("headingDeg"), 0.05);
        // No pressure has been read yet, so the field is present as JSON null rather than absent.
        assertEquals(JSONObject.NULL, heading.opt("pressureHpa"));
        // 1013.2567 comes back as 1013.26, so pressure is rounded to two decimals; the 1e-9
        // tolerance demands exactly that rounding.
        assertEquals(1013.26, send(Sensor.TYPE_PRESSURE, 1013.2567f).getDouble("pressureHpa"), 1e-9);
        // Same clock time as the previous update, so this event is throttled and yields no update.
        assertNull(send(Sensor.TYPE_PRESSURE, 1000f));
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        JSObject kept = send(Sensor.TYPE_PRESSURE, 50f);
        // The update reports 1000, the value from the throttled event, so a throttled reading is
        // still stored, and 50 does not replace it.
        assertEquals(1000.0, kept.getDouble("pressureHpa"), 1e-9);
        // Each update carries both fields, so the earlier heading is repeated here.
        assertEquals(270.0, kept.getDouble("headingDeg"), 0.05);

        call("stopSensors", "{}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Even after the throttle window has passed, a stopped plugin sends nothing.
        assertNull(send(Sensor.TYPE_PRESSURE, 1001f));
    }

    @Test
    public void withoutARotationVectorAccelerometerAndMagnetometerGiveTheHeading() throws Exception {
        // No rotation vector sensor, so hasCompass must come from the accelerometer and
        // magnetometer pair.
        start(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        JSObject started = call("startSensors", "{}");
        assertFalse(started.getBool("hasBarometer"));
        assertTrue(started.getBool("hasCompass"));
        assertFalse(started.getBool("hasTorch"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Gravity alone gives no heading; one is reported only once a magnetometer reading also
        // exists.
        assertEquals(JSONObject.NULL, send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f).opt("headingDeg"));
        // The 120 ms step keeps the magnetometer update from being throttled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        // Lying flat with magnetic north along the device's right edge.
        assertEquals(270.0, send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f).getDouble("headingDeg"), 0.05);
    }

    @Test
    public void torchSwitchesTheRearFlashOrAnswersNoFlash() {
        // Starts with no sensors and no cameras, so setTorch has no flash to use.
        start();
        JSObject noFlash = call("setTorch", "{\"enabled\":true}");
        assertFalse(noFlash.getBool("ok"));
        assertEquals("no_flash", noFlash.getString("reason"));

        // The front camera also has a flash and is listed first, yet the assertions expect the
        // torch on camera "1", the rear one.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, true);
        CameraManager cameras = (CameraManager) web.activity.get().getSystemService(Context.CAMERA_SERVICE);
        JSObject on = call("setTorch", "{\"enabled\":true}");
        assertTrue(on.getBool("ok"));
        assertTrue(on.getBool("enabled"));
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        // Turning the torch off reports enabled false and switches the same rear camera's torch
        // mode off.
        assertFalse(call("setTorch", "{\"enabled\":false}").getBool("enabled"));
        assertFalse(shadowOf(cameras).getTorchMode("1"));
    }
}
