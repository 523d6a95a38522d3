/*
 * Drives MainActivity on a shadow device given one sensor and a back camera. Readings are fed
 * through TestDevice, and the tests assert the readout text, the captures line, layouts, dialogs,
 * stored preferences and started intents. Each test builds its activity through start, and the
 * After hook pauses whichever controller start built last. Expected numbers follow from the
 * default 1.5 m camera height and 2.5° calibration that the settings screen shows.
 */
package com.jalbevan.metrage;

import static com.jalbevan.metrage.TestDevice.feed;
import static com.jalbevan.metrage.TestDevice.idle;
import static com.jalbevan.metrage.TestDevice.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.content.pm.PackageInfo;
import android.support.v4.app.NavUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The readout ends with this text, and the captures line shows it, whenever an angle gives no
     * distance.
     */
    private static final String OUT_OF_RANGE = "خارج از محدوده محاسبه";

    private ActivityController<MainActivity> controller;

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Hardware is registered before the activity is built; the controller is kept for the After
     * hook and for lifecycle steps.
     */
    private MainActivity start(int sensor) {
        TestDevice.give_sensor(sensor);
        TestDevice.give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void pause() {
        // cancels the help overlay's timer, which would otherwise outlive the test
        controller.pause();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first child of a mode's layout, which these tests use as that mode's capture
     * control.
     */
    private static void click(MainActivity main, int layout) {
        ((ViewGroup) main.findViewById(layout)).getChildAt(0).performClick();
    }

    /**
     * Picks a mode from the action-bar dropdown by index (0 distance, 1 height, 2 width in these
     * tests), then drains the main looper so the switch runs before any assertion.
     */
    private static void select(MainActivity main, int position) {
        main.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
    }

    @Test
    public void tilt_drives_angle_distance_and_out_of_range_note() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        // turn(60) feeds x = sin 30° = 0.5. The readout shows 62.5° (60 plus the 2.5°
        // calibration), and 1.5 × tan 62.5° ≈ 2.88 is printed as 2.9 m.
        turn(60);
        String readout = text(main, R.id.distance);
        assertTrue(readout, readout.startsWith("Sensor: ROTATION_VECTOR\nDegree(x): 2.5°\nDegree(y): 62.5°\nDistance:2.9m\n"));
        assertFalse(readout.contains(OUT_OF_RANGE));

        // 86.6 + 2.5 = 89.1°, which yields the -1.0 distance marker followed by the out-of-range
        // note.
        turn(86.6);
        readout = text(main, R.id.distance);
        assertTrue(readout, readout.contains("Degree(y): 89.1°\nDistance:-1.0m") && readout.endsWith(OUT_OF_RANGE));
    }

    @Test
    public void accelerometer_bands_and_orientation_sensor_give_angles() {
        MainActivity main = start(Sensor.TYPE_ACCELEROMETER);
        // Degree(y) reads 42.5° here and 92.5° for the 9.8 reading below; the latter gives -1.0
        // with the note.
        feed(Sensor.TYPE_ACCELEROMETER, 1.0f, 5.0f, 0);
        assertTrue(text(main, R.id.distance).startsWith("Sensor: ACCELEROMETER\nDegree(x): 11.1°\nDegree(y): 42.5°\n"));
        feed(Sensor.TYPE_ACCELEROMETER, 3.0f, 9.8f, 0);
        String readout = text(main, R.id.distance);
        assertTrue(readout, readout.contains("Degree(x): 22.5°\nDegree(y): 92.5°\nDistance:-1.0m") && readout.endsWith(OUT_OF_RANGE));
        // Tears the first activity down before start replaces the controller field, so the After
        // hook only pauses the second.
        controller.pause().stop().destroy();

        main = start(Sensor.TYPE_ORIENTATION);
        // The readout shows these magnitudes plus 2.5°: -42.5 gives 45.0°, and 1.5 × tan 45° = 1.5
        // m; -90 gives 92.5°.
        feed(Sensor.TYPE_ORIENTATION, -90f, -42.5f, 0);
        assertTrue(text(main, R.id.distance).startsWith("Sensor: ORIENTATION\nDegree(x): 92.5°\nDegree(y): 45.0°\nDistance:1.5m\n"));
    }

    @Test
    public void distance_capture_shows_distance_takes_photo_and_schedules_help() throws Exception {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        turn(60);
        // A capture both writes the captures line and saves a photo whose path becomes the last
        // image uri.
        click(main, R.id.layout_distance);
        assertEquals("فاصله: 2.9m", text(main, R.id.captures));
        assertTrue(new File(MainActivity.get_last_image_uri(main)).isFile());

        // the help overlay comes 10 s after the capture, until its dismiss has been used once
        for (int i = 0; i < 60 && ShadowDialog.getLatestDialog() == null; i++) {
            // Real time passes between idles, giving the 10 s timer up to 60 × 250 ms = 15 s to
            // show the overlay.
            Thread.sleep(250);
            idle();
        }
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.help_actionbar_dismiss).performClick();
        assertFalse(help.isShowing());
        // Dismissing stores a count of 1 under "actionbar_help", read back through Vendors from
        // the same preference file.
        assertEquals(1, (int) Vendors.read_from_pref("actionbar_help", 0, main));
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void a_camera_held_elsewhere_leaves_the_readout_and_capture_working() {
        // ShadowBusyCamera from this test's Config makes Camera.open throw, yet start still
        // succeeds.
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        turn(60);
        click(main, R.id.layout_distance);
        // Capture still yields the distance although no camera could be opened.
        assertEquals("فاصله: 2.9m", text(main, R.id.captures));
    }

    @Test
    public void distance_below_a_metre_is_in_centimetres_and_out_of_range_says_so() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        // 10 + 2.5 = 12.5°, and 1.5 × tan 12.5° ≈ 0.333 m, which is shown in centimetres as 33.3
        // cm because it is under a metre.
        turn(10);
        click(main, R.id.layout_distance);
        assertEquals("فاصله: 33.3cm", text(main, R.id.captures));
        // At 122.5° there is no distance, so the captures line holds only the out-of-range text.
        turn(120);
        click(main, R.id.layout_distance);
        assertEquals(OUT_OF_RANGE, text(main, R.id.captures));
    }

    @Test
    public void height_takes_base_then_top() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        select(main, 1);
        Button button = (Button) main.findViewById(R.id.button_estimate_height);
        // A base reading out of range is ignored: the captures line stays hidden and the next
        // click still takes the base.
        turn(120);
        button.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.captures).getVisibility());

        // A 62.5° base gives the 2.9 m distance; the button then asks for the top, and the top
        // frame shows.
        turn(60);
        button.performClick();
        assertEquals("فاصله: 2.9m", text(main, R.id.captures));
        assertEquals(main.getString(R.string.estimate_height2), button.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.camera_cadr).getVisibility());

        // 117.5 + 2.5 = 120°. 2.88 × tan 30° ≈ 1.66, plus the 1.5 m camera height, gives ≈ 3.16,
        // printed as 3.2 m; the button then resets for a new pair.
        turn(117.5);
        button.performClick();
        assertEquals("فاصله: 2.9m\nارتفاع: 3.2m", text(main, R.id.captures));
        assertEquals(main.getString(R.string.estimate_height), button.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.camera_cadr_ground).getVisibility());
    }

    @Test
    public void width_takes_two_headings() {
        MainActivity main = start(Sensor.TYPE_ORIENTATION);
        select(main, 2);
        Button button = (Button) main.findViewById(R.id.button_estimate_width);
        // 57.5 + 2.5 = 60°, and 1.5 × tan 60° ≈ 2.6 m for the first side; the first value is the
        // heading.
        feed(Sensor.TYPE_ORIENTATION, 0f, 57.5f, 0);
        button.performClick();
        assertEquals("فاصله۱: 2.6m", text(main, R.id.captures));
        assertEquals(main.getString(R.string.estimate_width2), button.getText().toString());

        // The second heading is 60° from the first. Two 2.6 m sides with 60° between them make an
        // equilateral triangle, so the width is also 2.6 m.
        feed(Sensor.TYPE_ORIENTATION, 60f, 57.5f, 0);
        button.performClick();
        assertEquals("فاصله۱: 2.6m\nفاصله۲: 2.6m\nطول: 2.6m", text(main, R.id.captures));
        assertEquals(main.getString(R.string.estimate_width), button.getText().toString());
    }

    @Test
    public void width_is_refused_on_accelerometer_only() {
        // Width needs a heading, which an accelerometer alone cannot give; choosing it shows an
        // alert, and the dropdown falls back to index 0 with the distance layout.
        MainActivity main = start(Sensor.TYPE_ACCELEROMETER);
        select(main, 2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_distance).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_width).getVisibility());
    }

    @Test
    public void dropdown_switches_layouts_clears_captures_and_survives_recreate() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        turn(60);
        // The distance capture fills the captures line, so the switch can be seen to clear it.
        click(main, R.id.layout_distance);
        select(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.layout_distance).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_height).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.captures).getVisibility());

        // recreate goes through saved state, and the height mode and its layout must come back
        // selected.
        main = controller.recreate().get();
        idle();
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_height).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_distance).getVisibility());
    }

    @Test
    public void photo_is_shown_on_the_thumbnail_opened_in_a_viewer_and_kept_for_the_next_start() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        ImageButton thumbnail = (ImageButton) main.findViewById(R.id.button_show_captured);
        // The thumbnail stays hidden until a photo has been stored.
        assertEquals(View.GONE, thumbnail.getVisibility());
        turn(60);
        click(main, R.id.layout_distance);
        String path = MainActivity.get_last_image_uri(main);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        thumbnail.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + path, view.getDataString());
        assertEquals("image/*", view.getType());

        // A fresh activity finds the stored path and shows the thumbnail at once.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.button_show_captured).getVisibility());
    }

    @Test
    public void help_button_opens_the_help_page() throws Exception {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        main.findViewById(R.id.open_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help page is a WebView set as the dialog's content; read returns -1 on an empty
        // asset, so the next line also checks the asset has content.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(main.getAssets().open("help.html").read() > 0);
    }

    @Test
    public void settings_open_from_the_menu_and_reach_the_readout_on_resume() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        // Built from the started intent, just as the menu click launches it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        EditText height = (EditText) settings.get().findViewById(R.id.EditText_CameraHeight);
        EditText degree = (EditText) settings.get().findViewById(R.id.EditText_DegreeDiff);
        assertEquals("1.5", height.getText().toString());
        assertEquals("2.5", degree.getText().toString());
        height.setText("2");
        degree.setText("0");
        // Up navigation is handled, and its parent is MainActivity.
        assertTrue(settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(settings.get()).getComponent().getClassName());
        // Pausing settings stores the fields, and MainActivity picks them up on its next resume.
        settings.pause();

        controller.pause().resume();
        turn(45);
        // With height 2 and calibration 0, 45° gives 2 × tan 45° = 2.0 m, and the readout echoes
        // both settings.
        assertTrue(text(main, R.id.distance).contains("Degree(y): 45.0°\nDistance:2.0m\nHeight: 2.0\nCalibrate Degree: 0.0"));

        // an emptied field keeps the value saved before
        settings.resume();
        height.setText("");
        settings.pause().resume();
        // Rather than saving an empty value, the emptied field is refilled from the stored 2.0 on
        // resume.
        assertEquals("2.0", height.getText().toString());
        controller.pause().resume();
        turn(45);
        assertTrue(text(main, R.id.distance).contains("Distance:2.0m\nHeight: 2.0"));
    }

    @Test
    public void exit_dialog_offers_rating_and_the_other_app_until_used() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        // A back press shows the exit dialog instead of finishing straight away.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.dialog_rateus).performClick();
        // Rating and the other app's offer each open a store page by package id.
        assertEquals("bazaar://details?id=com.jalbevan.metrage", shadowOf(main).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.dialog_ads_container).performClick();
        assertEquals("bazaar://details?id=com.jalbevan.payamak", shadowOf(main).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.dialog_dismiss).performClick();
        assertFalse(exit.isShowing());
        assertTrue(main.isFinishing());

        // Once the dialog has been used, a later back press shows no new dialog and just finishes,
        // so the latest dialog is still the first one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        assertEquals(exit, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void exit_dialog_hides_rating_once_rated_and_skips_the_offer_when_installed() {
        MainActivity main = start(Sensor.TYPE_ROTATION_VECTOR);
        // Marks rating as done, which rateUs_enabled reads as off.
        Vendors.save_to_pref("rateUs_enabled", "n_done", main);
        main.onBackPressed();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_container).getVisibility());

        PackageInfo payamak = new PackageInfo();
        payamak.packageName = "com.jalbevan.payamak";
        // With the offered app installed and rating already done, a back press finishes without
        // any dialog.
        shadowOf(main.getPackageManager()).installPackage(payamak);
        // reset clears the record of dialogs, so assertNull sees only what this back press shows.
        ShadowDialog.reset();
        main.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }
}
