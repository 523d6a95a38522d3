/*
 * Checks that CheckActivity shows either the "have" row or the "no" row for each sensor and
 * camera, according to the hardware registered on Robolectric's shadow device before the activity
 * is set up.
 */
package com.jalbevan.metrage;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {

    private static void assert_rows(int visibility, int... ids) {
        // Each call sets up a new activity, so the rows reflect whatever hardware was registered
        // before this call.
        CheckActivity check = Robolectric.setupActivity(CheckActivity.class);
        for (int id : ids) {
            assertEquals(visibility, check.findViewById(id).getVisibility());
        }
    }

    @Test
    public void shows_the_rotation_vector_sensor_and_back_camera() {
        TestDevice.give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        TestDevice.give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        assert_rows(View.VISIBLE, R.id.sensor_vector, R.id.camera_back);
        // Having the rotation vector hides its own "no" row and both orientation rows.
        assert_rows(View.GONE, R.id.sensor_vector_no, R.id.sensor_orientation, R.id.sensor_orientation_no,
                R.id.camera_back_no, R.id.camera_front, R.id.camera_front_no);
    }

    @Test
    public void shows_a_front_camera_alone_as_no_back_camera() {
        // With only a front camera registered, the back camera row must read as missing.
        TestDevice.give_camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        assert_rows(View.VISIBLE, R.id.camera_back_no, R.id.camera_front);
        assert_rows(View.GONE, R.id.camera_back, R.id.camera_front_no);
    }

    @Test
    public void shows_what_a_device_without_them_lacks() {
        // With nothing registered, every sensor and camera row shows its "no" variant.
        assert_rows(View.VISIBLE, R.id.sensor_vector_no, R.id.sensor_orientation_no, R.id.sensor_accelerometer_no,
                R.id.camera_back_no, R.id.camera_front_no);
        assert_rows(View.GONE, R.id.sensor_vector, R.id.camera_back);
    }
}
