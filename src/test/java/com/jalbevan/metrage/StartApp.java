package com.jalbevan.metrage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the app as Android does, from the manifest's
 * launcher activity, under Robolectric on a device with a rotation-vector sensor and a back
 * camera, and prints which screen it hands on to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        TestDevice.give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        TestDevice.give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Context app = RuntimeEnvironment.getApplication();
        Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("started " + launcher.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity next = launch(shadowOf(launcher).getNextStartedActivity());
        System.out.println(launcher.getClass().getSimpleName() + " handed on to " + next.getClass().getSimpleName());
    }
}
