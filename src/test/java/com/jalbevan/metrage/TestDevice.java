package com.jalbevan.metrage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** Sets Robolectric's shadow device up as a phone would be, and feeds its sensor. */
final class TestDevice {
    private TestDevice() {
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void give_sensor(int type) {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
    }

    static void give_camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A reading of the given sensor, handed to every listener. */
    static void feed(int type, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors().getDefaultSensor(type), values).build());
    }

    /** The phone turned by degrees about its x axis, read by the rotation vector sensor. */
    static void turn(double degrees) {
        feed(Sensor.TYPE_ROTATION_VECTOR, (float) Math.sin(Math.toRadians(degrees) / 2), 0, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
