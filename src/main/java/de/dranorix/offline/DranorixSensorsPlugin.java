/*
 * Exposes barometer pressure, compass heading and a rear flashlight to the Capacitor web layer.
 * startSensors registers this object as listener for the pressure sensor and for either the fused
 * rotation vector or, failing that, the accelerometer plus magnetometer pair. onSensorChanged
 * turns each reading into cached pressure and heading values under sensorLock and pushes a
 * throttled "sensorUpdate" event. stopSensors and handleOnDestroy unregister through the same
 * idempotent helper, so they can be called repeatedly. setTorch switches the torch on the camera
 * chosen by findRearTorchCameraId, and destroy turns off a torch this plugin switched on.
 */
package de.dranorix.offline;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "DranorixSensors")
public class DranorixSensorsPlugin extends Plugin implements SensorEventListener {
    /**
     * Minimum gap between sensorUpdate events: after an emit at 950 ms, a reading at 1000 ms is
     * absorbed into the cached values but not sent.
     */
    private static final long EMIT_INTERVAL_MS = 120;
    /**
     * Weight of each new accelerometer or magnetometer sample in the exponential smoothing: new =
     * old + 0.22 * (sample - old), so old 10 and sample 0 gives 7.8.
     */
    private static final float LOW_PASS_ALPHA = 0.22f;

    /**
     * Held around registration changes and around each event's update-and-emit step, so a start or
     * stop never interleaves with a half-processed reading.
     */
    private final Object sensorLock = new Object();
    private SensorManager sensorManager = null;
    private boolean listenersRegistered = false;
    private boolean hasBarometer = false;
    private boolean hasCompass = false;
    private boolean usingRotationVector = false;
    /**
     * Last accepted pressure, rounded to two decimals; null until a reading inside 300–1200 hPa
     * arrives, and startSensors does not reset it, so after a restart the earlier value is
     * reported until a new one comes.
     */
    private Double lastPressureHpa = null;
    private Double lastHeadingDeg = null;
    /**
     * Starts as unreliable and only changes when onAccuracyChanged reports on a compass source.
     */
    private int lastCompassAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    /**
     * Time of the last emitted event on the elapsedRealtime clock; startSensors resets it to 0, so
     * the first reading after a start is not throttled.
     */
    private long lastEmitElapsedMs = 0;

    /**
     * Scratch buffers reused for every event instead of allocating; they are only written while
     * sensorLock is held.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] inclinationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    /**
     * Smoothed vectors for the fallback compass; hasGravity and hasGeomagnetic record whether each
     * has received its first sample yet.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;

    /**
     * volatile so the value written by setTorch is visible to handleOnDestroy without taking a
     * lock.
     */
    private volatile boolean torchEnabled = false;
    /**
     * Once a camera id is found it is reused for the plugin's lifetime; a null result is not
     * cached, so the search runs again on the next call.
     */
    private String cachedTorchCameraId = null;

    @PluginMethod
    public void startSensors(PluginCall call) {
        Context ctx = getContext();
        // Without a context the call still resolves with the usual keys and ok false, rather than
        // rejecting.
        if (ctx == null) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("hasBarometer", false);
            res.put("hasCompass", false);
            res.put("hasTorch", false);
            res.put("reason", "no_context");
            call.resolve(res);
            return;
        }

        // The torch lookup runs before taking sensorLock because it only touches camera state.
        boolean torchAvailable = findRearTorchCameraId(ctx) != null;

        synchronized (sensorLock) {
            // Dropping any earlier registration first keeps a repeated start from stacking
            // listeners; the flags below are reset so nothing from the previous run is reported.
            unregisterSensorsLocked();
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            hasBarometer = false;
            hasCompass = false;
            usingRotationVector = false;
            hasGravity = false;
            hasGeomagnetic = false;
            lastEmitElapsedMs = 0;

            if (sensorManager != null) {
                Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (pressure != null) {
                    // registerListener returns false when the sensor cannot be attached, so the
                    // barometer only counts as present if registration succeeded.
                    hasBarometer = sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
                }

                // The rotation vector is preferred because it already yields an orientation, so
                // the raw-sensor smoothing path stays unused.
                Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rotationVector != null) {
                    boolean rotationReg = sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
                    if (rotationReg) {
                        hasCompass = true;
                        usingRotationVector = true;
                    }
                }

                // The fallback needs both sensors registered; if only one succeeds, both are
                // unregistered so a lone sensor does not keep feeding events for a compass that
                // cannot work.
                if (!hasCompass) {
                    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (accelerometer != null && magnetometer != null) {
                        boolean accelReg = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        boolean magReg = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                        if (accelReg && magReg) {
                            hasCompass = true;
                            usingRotationVector = false;
                        } else {
                            sensorManager.unregisterListener(this, accelerometer);
                            sensorManager.unregisterListener(this, magnetometer);
                        }
                    }
                }

                // onSensorChanged drops every event while this is false; with a null sensorManager
                // it keeps the false set by the unregister call above.
                listenersRegistered = hasBarometer || hasCompass;
            }
        }

        JSObject res = new JSObject();
        res.put("ok", true);
        // These flags report what actually registered, not what hardware exists; ok is true even
        // when all three values are false.
        res.put("hasBarometer", hasBarometer);
        res.put("hasCompass", hasCompass);
        res.put("hasTorch", torchAvailable);
        call.resolve(res);
    }

    @PluginMethod
    public void stopSensors(PluginCall call) {
        synchronized (sensorLock) {
            // Also works without a prior start, since unregistering only acts when listeners are
            // registered.
            unregisterSensorsLocked();
        }
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    @PluginMethod
    public void setTorch(PluginCall call) {
        // A missing "enabled" value means off, so such a call turns the torch off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        Context ctx = getContext();
        if (ctx == null) {
            JSObject bad = new JSObject();
            bad.put("ok", false);
            bad.put("enabled", false);
            bad.put("reason", "no_context");
            call.resolve(bad);
            return;
        }

        // setTorchMode needs API 23 (M), so older devices get reason api_too_old.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            JSObject bad = new JSObject();
            bad.put("ok", false);
            bad.put("enabled", false);
            bad.put("reason", "api_too_old");
            call.resolve(bad);
            return;
        }

        try {
            CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = findRearTorchCameraId(ctx);
            if (cameraManager == null || cameraId == null) {
                JSObject bad = new JSObject();
                bad.put("ok", false);
                bad.put("enabled", false);
                bad.put("reason", "no_flash");
                call.resolve(bad);
                return;
            }

            // Any exception from the camera service falls to the catch below, which reports the
            // exception's simple class name as the reason.
            cameraManager.setTorchMode(cameraId, enabled);
            torchEnabled = enabled;

            JSObject res = new JSObject();
            res.put("ok", true);
            res.put("enabled", enabled);
            call.resolve(res);
        } catch (Exception err) {
            torchEnabled = false;
            JSObject bad = new JSObject();
            bad.put("ok", false);
            bad.put("enabled", false);
            bad.put("reason", err.getClass().getSimpleName());
            call.resolve(bad);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Malformed events are rejected before the lock is taken.
        if (event == null || event.sensor == null || event.values == null) return;
        int type = event.sensor.getType();
        boolean forceEmit = false;

        synchronized (sensorLock) {
            // Events delivered after stopSensors or before a successful start are dropped here.
            if (!listenersRegistered) return;

            if (type == Sensor.TYPE_PRESSURE && event.values.length >= 1) {
                float pressureHpa = event.values[0];
                // NaN, infinite or out-of-range readings are ignored and the previous pressure
                // kept; the first valid reading sets forceEmit so it bypasses the throttle.
                if (!Float.isNaN(pressureHpa) && !Float.isInfinite(pressureHpa)
                        && pressureHpa >= 300f && pressureHpa <= 1200f) {
                    if (lastPressureHpa == null) forceEmit = true;
                    // Two-decimal rounding: 1013.256 becomes 101325.6, rounds to 101326, divided
                    // back gives 1013.26.
                    lastPressureHpa = Math.round(pressureHpa * 100.0) / 100.0;
                }
            } else if (type == Sensor.TYPE_ROTATION_VECTOR && usingRotationVector && event.values.length >= 3) {
                try {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    // getOrientation returns the azimuth in radians from −π to π; adding 360 and
                    // taking the remainder maps −90° to 270° and leaves 45° at 45°.
                    double headingDeg = Math.toDegrees(orientationAngles[0]);
                    headingDeg = (headingDeg + 360.0) % 360.0;
                    if (!Double.isNaN(headingDeg) && !Double.isInfinite(headingDeg)) {
                        // One-decimal rounding: 123.456 becomes 1234.56, rounds to 1235, giving
                        // 123.5.
                        lastHeadingDeg = Math.round(headingDeg * 10.0) / 10.0;
                    }
                } catch (Exception ignore) {
                    // ignore invalid sensor values
                }
            } else if (type == Sensor.TYPE_ACCELEROMETER && !usingRotationVector && event.values.length >= 3) {
                // The first sample seeds the filter directly; later ones move the stored value
                // toward the sample by LOW_PASS_ALPHA.
                if (!hasGravity) {
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                    hasGravity = true;
                } else {
                    gravity[0] = gravity[0] + LOW_PASS_ALPHA * (event.values[0] - gravity[0]);
                    gravity[1] = gravity[1] + LOW_PASS_ALPHA * (event.values[1] - gravity[1]);
                    gravity[2] = gravity[2] + LOW_PASS_ALPHA * (event.values[2] - gravity[2]);
                }
                // Produces a heading only once both gravity and geomagnetic have been seeded.
                updateFallbackHeadingLocked();
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD && !usingRotationVector && event.values.length >= 3) {
                if (!hasGeomagnetic) {
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                    hasGeomagnetic = true;
                } else {
                    geomagnetic[0] = geomagnetic[0] + LOW_PASS_ALPHA * (event.values[0] - geomagnetic[0]);
                    geomagnetic[1] = geomagnetic[1] + LOW_PASS_ALPHA * (event.values[1] - geomagnetic[1]);
                    geomagnetic[2] = geomagnetic[2] + LOW_PASS_ALPHA * (event.values[2] - geomagnetic[2]);
                }
                updateFallbackHeadingLocked();
            }

            long now = SystemClock.elapsedRealtime();
            // Every event still updates the cached values above, so the payload sent after the
            // interval carries the newest pressure and heading.
            if (!forceEmit && now - lastEmitElapsedMs < EMIT_INTERVAL_MS) return;
            lastEmitElapsedMs = now;

            // Both value keys are always present; a value not yet known is sent as JSON null
            // rather than left out.
            JSObject payload = new JSObject();
            payload.put("hasBarometer", hasBarometer);
            payload.put("hasCompass", hasCompass);
            if (lastPressureHpa != null) payload.put("pressureHpa", lastPressureHpa.doubleValue());
            else payload.put("pressureHpa", JSONObject.NULL);
            if (lastHeadingDeg != null) payload.put("headingDeg", lastHeadingDeg.doubleValue());
            else payload.put("headingDeg", JSONObject.NULL);
            // accuracy is the raw SensorManager status constant from the most recent compass
            // accuracy report.
            payload.put("accuracy", lastCompassAccuracy);
            notifyListeners("sensorUpdate", payload);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) return;
        int type = sensor.getType();
        // Only compass sources update accuracy; barometer accuracy changes are ignored.
        if (type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_MAGNETIC_FIELD) {
            synchronized (sensorLock) {
                lastCompassAccuracy = accuracy;
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (sensorLock) {
            unregisterSensorsLocked();
        }
        // The torch is switched off only if the last successful setTorch in this plugin turned it
        // on.
        if (torchEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context ctx = getContext();
            if (ctx != null) {
                try {
                    CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = findRearTorchCameraId(ctx);
                    if (cameraManager != null && cameraId != null) {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (Exception ignore) {
                    // ignore torch shutdown errors
                }
            }
            // Cleared even when switching off failed, so a later destroy does not retry.
            torchEnabled = false;
        }
        super.handleOnDestroy();
    }

    /**
     * Caller must hold sensorLock. getRotationMatrix returns false when the gravity and field
     * vectors give no usable matrix; the previous heading is then kept unchanged.
     */
    private void updateFallbackHeadingLocked() {
        if (!hasGravity || !hasGeomagnetic) return;
        boolean ok = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
        if (!ok) return;
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        double headingDeg = Math.toDegrees(orientationAngles[0]);
        headingDeg = (headingDeg + 360.0) % 360.0;
        if (Double.isNaN(headingDeg) || Double.isInfinite(headingDeg)) return;
        lastHeadingDeg = Math.round(headingDeg * 10.0) / 10.0;
    }

    /**
     * Callers hold sensorLock; unregisterListener(this) detaches this listener from every sensor
     * at once, and the flag is cleared even if that call threw.
     */
    private void unregisterSensorsLocked() {
        if (sensorManager != null && listenersRegistered) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignore) {
                // ignore sensor unregister errors
            }
        }
        listenersRegistered = false;
    }

    /**
     * Returns the first flash-equipped back-facing camera, otherwise the first flash-equipped
     * camera of any facing; null below API 23, without a camera service, or on any exception.
     */
    private String findRearTorchCameraId(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        if (cachedTorchCameraId != null) return cachedTorchCameraId;
        try {
            CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) return null;

            String fallbackFlashId = null;
            // The order of getCameraIdList decides which camera becomes the fallback when no
            // back-facing one has a flash.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                Boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (!Boolean.TRUE.equals(hasFlash)) continue;
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cachedTorchCameraId = id;
                    return cachedTorchCameraId;
                }
                if (fallbackFlashId == null) fallbackFlashId = id;
            }
            cachedTorchCameraId = fallbackFlashId;
            return cachedTorchCameraId;
        } catch (Exception ignore) {
            return null;
        }
    }
}
