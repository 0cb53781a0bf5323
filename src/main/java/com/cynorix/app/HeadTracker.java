/*
 * Turns Android rotation-vector events into yaw, pitch and roll in degrees, and integrates
 * linear-acceleration events into a damped, bounded position offset. start() chooses the sensors
 * and registers this object for both, and onSensorChanged routes each event by sensor type. Angles
 * and position live in volatile fields that the sensor callback writes and that the getters and
 * headString() read. Velocity, timestamp and the still-frame count are touched only by the
 * callback and reset().
 */
package com.cynorix.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Locale;

/**
 * Head tracking from device sensors.
 *
 * Two sources:
 *   1. Rotation vector (game rotation vector, falling back to the regular one)
 *      -> yaw / pitch / roll in degrees.
 *   2. Linear acceleration integration -> position offset (x, y, z),
 *      damped, velocity-clamped and bounded to +/-500. Drifts over time,
 *      so only suitable as a gentle influence.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private Sensor rotation;
    private Sensor linear;

    private boolean running = false;

    /**
     * Scratch buffers reused on every rotation event, so no arrays are allocated per event; nine
     * entries hold the 3x3 matrix form.
     */
    private final float[] rotMatrix = new float[9];
    private final float[] orientation = new float[3];

    private volatile float yaw;
    private volatile float pitch;
    private volatile float roll;
    private volatile float px, py, pz;

    private float vx = 0, vy = 0, vz = 0;

    /**
     * Applied once per acceleration frame; with no new input, velocity drops to about 35% after
     * ten frames (0.9^10 ≈ 0.349).
     */
    private static final float DRAG = 0.90f;
    private static final float MAX_V = 4.0f;

    /**
     * Zero means there is no baseline yet, so the next acceleration event only records its
     * timestamp.
     */
    private long lastNs = 0;

    // acceleration noise gate -- below this over consecutive frames, velocity snaps to 0
    private static final float STILL_ACCEL = 0.06f;
    // count of consecutive low-acceleration frames, to detect "user not moving"
    private int stillFrames = 0;

    public HeadTracker(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void start() {
        // A repeated start is ignored.
        if (running || sensorManager == null) return;
        rotation = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotation == null) {
            rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (rotation != null) sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        if (linear != null) sensorManager.registerListener(this, linear, SensorManager.SENSOR_DELAY_GAME);
        // Stays false when neither sensor exists, so stop() then skips unregistering.
        running = (rotation != null || linear != null);
    }

    public synchronized void stop() {
        if (!running || sensorManager == null) return;
        try { sensorManager.unregisterListener(this); } catch (Exception ignored) {}
        running = false;
    }

    public boolean isRunning() { return running; }
    public float getX() { return px; }
    public float getY() { return py; }
    public float getZ() { return pz; }

    /**
     * Clearing lastNs makes the next acceleration event a fresh baseline. Angles and stillFrames
     * are left as they are.
     */
    public void reset() {
        px = py = pz = 0;
        vx = vy = vz = 0;
        lastNs = 0;
    }

    public String headString() {
        return String.format(Locale.US, "y %.0f  p %.0f  r %.0f", yaw, pitch, roll);
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        int t = ev.sensor.getType();
        if (t == Sensor.TYPE_ROTATION_VECTOR || t == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            try {
                SensorManager.getRotationMatrixFromVector(rotMatrix, ev.values);
                SensorManager.getOrientation(rotMatrix, orientation);
                yaw   = (float) Math.toDegrees(orientation[0]);
                pitch = (float) Math.toDegrees(orientation[1]);
                roll  = (float) Math.toDegrees(orientation[2]);
            } catch (Exception ignored) {}
            return;
        }
        if (t != Sensor.TYPE_LINEAR_ACCELERATION) return;

        long now = ev.timestamp;
        // No time step exists until a second event arrives.
        if (lastNs == 0) { lastNs = now; return; }
        float dt = (now - lastNs) / 1e9f;
        lastNs = now;
        // lastNs has already advanced, so a gap over 0.2 s (for example after a pause) drops only
        // this frame, and integration resumes on the next one.
        if (dt <= 0 || dt > 0.2f) return;

        float ax = ev.values[0];
        float ay = ev.values[1];
        float az = ev.values[2];
        float mag = (float) Math.sqrt(ax * ax + ay * ay + az * az);

        // Velocity snaps to zero only on the seventh consecutive quiet frame. Quiet frames before
        // that still decay through DRAG below.
        if (mag < STILL_ACCEL) {
            if (++stillFrames > 6) { vx = vy = vz = 0; }
        } else {
            stillFrames = 0;
            vx += ax * dt;
            vy += ay * dt;
            vz += az * dt;
        }

        // Drag and clamping run after every integration step, so velocity stays within ±MAX_V on
        // each axis.
        vx *= DRAG; vy *= DRAG; vz *= DRAG;
        vx = clamp(vx); vy = clamp(vy); vz = clamp(vz);

        px += vx * dt; py += vy * dt; pz += vz * dt;
        // Each axis is bounded independently, which limits how far drift can carry the offset.
        if (px >  500) px = 500; if (px < -500) px = -500;
        if (py >  500) py = 500; if (py < -500) py = -500;
        if (pz >  500) pz = 500; if (pz < -500) pz = -500;
    }

    private static float clamp(float v) {
        // For example, 5 becomes 4, -5 becomes -4, and 1.5 is unchanged.
        return v > MAX_V ? MAX_V : v < -MAX_V ? -MAX_V : v;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {}
}
