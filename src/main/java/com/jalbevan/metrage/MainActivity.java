/*
 * Estimates distances, heights and widths from how the phone is tilted, taking ground distance as
 * CameraHeight × tan(tilt) and showing a live camera preview behind the readout. The Sensors
 * listener keeps last_degree, last_estimated_distance and is_in_range current. The tap handlers
 * copy those live values into the Captured* fields and turn two sightings into a height or a
 * width. The action-bar dropdown picks the mode and clears all captures, with -1 marking any value
 * not yet captured. onResume loads the calibration, opens the camera and registers the listener,
 * onPause undoes all three, and each finished capture takes a photo through PhotoHandler under a
 * loading overlay.
 */
package com.jalbevan.metrage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {

    /**
     * Bundle key where onSaveInstanceState stores the dropdown index and onRestoreInstanceState
     * reads it back.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    // Our Camera.
    private Camera mCamera;
    // Our Preview Frame.
    private CameraPreview mPreview;
    // Our listener
    private Sensors sensors_listener;
    // The sensor we'll use for our listener.
    private Sensor mSensor;
    // Sensor Manager for our sensor.
    private SensorManager mSensorManager;
    // Our TextView.
    private TextView textview_distance;
    private TextView TextView_Captures;
    private ActionBar actionBar;
    private ImageButton button_show_captured;
    public View camera_cadr;
    public View camera_cadr_ground;
    public View capture_loading;
    public View overlay_container;
    Dialog overlayInfo;
    public boolean debug = true;
    /**
     * Latest ground distance in metres, written on every sensor reading; -1 means the tilt reached
     * 89 degrees or more, and the height and width handlers ignore taps while it is -1.
     */
    private double last_estimated_distance = -1;
    /**
     * Only index 0 (heading, used by the width mode) and index 1 (tilt, used for distance and
     * height) are ever written, and both already include DegreeDiff.
     */
    private double last_degree[] = new double[9];
    /**
     * Snapshots taken by the tap handlers, with -1 meaning that step has not happened yet;
     * onNavigationItemSelected puts all four back to -1 on every mode change.
     */
    private double CapturedDegree = -1;
    private double CapturedDistance = -1;
    private double CapturedHeight = -1;
    private double CapturedWidth = -1;
    /**
     * Calibration offset in degrees added to every angle, and assumed camera height in metres;
     * both are reloaded from preferences on each onResume, with defaults 2.5 and 1.5.
     */
    private double DegreeDiff;
    private double CameraHeight;
    /**
     * Recomputed on every sensor reading; the distance and height handlers show an out-of-range
     * message instead of capturing while it is false.
     */
    private boolean is_in_range = false;
    /**
     * Keeps capture_image from starting a second picture while one is being requested.
     */
    public boolean enable_capture = true;
    /**
     * Dropdown position: 0 distance, 1 height, 2 width, in the same order as the adapter built in
     * onCreate.
     */
    private int current_state = 0;
    /**
     * Created by onClick_captureDistance to show the help overlay later; onPause cancels, purges
     * and clears it.
     */
    private Timer timer;

    /**
     * Shows a full-screen, undimmed help overlay; its dismiss button stores actionbar_help = 1,
     * the value onClick_captureDistance checks before scheduling this overlay again.
     */
    protected void show_actionbar_help() {
        // This local dialog is the one shown and dismissed; the overlayInfo field is not touched.
        final Dialog overlayInfo = new Dialog(this, R.style.full_screen_dialog);
        overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlayInfo.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        overlayInfo.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overlayInfo.setCancelable(true);
        overlayInfo.setContentView(R.layout.help);
        View dismiss_button = overlayInfo.findViewById(R.id.help_actionbar_dismiss);
        dismiss_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                overlayInfo.dismiss();
                Vendors.save_to_pref("actionbar_help", 1, MainActivity.this);
            }
        });
        overlayInfo.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When Vendors.is_coded returns false the upgrade screen is started, but onCreate does not
        // return, so the rest of the setup still runs for this activity.
        if (!Vendors.is_coded(this)) {
            Intent i = new Intent(this, UpgradeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        textview_distance = (TextView) findViewById(R.id.distance);
        camera_cadr = findViewById(R.id.camera_cadr);
        camera_cadr_ground = findViewById(R.id.camera_cadr_ground);
        capture_loading = findViewById(R.id.capture_loading);
        overlay_container = findViewById(R.id.overlay_container);
        TextView_Captures = (TextView) findViewById(R.id.captures);
        TextView_Captures.setVisibility(View.GONE);
        // Instantiate our SensorListener.
        sensors_listener = new Sensors();
        // Let's get the SensorManager from our device.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Pick the best available sensor: rotation vector, then orientation, then accelerometer.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (mSensor == null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
        if (mSensor == null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Set up the dropdown list navigation in the action bar.
        actionBar.setListNavigationCallbacks(
                // Specify a SpinnerAdapter to populate the dropdown list.
                new ArrayAdapter<String>(
                        getActionBarThemedContextCompat(),
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        new String[]{
                                getString(R.string.section_distance),
                                getString(R.string.section_height),
                                getString(R.string.section_width),}),
                this);
        actionBar.show();

        button_show_captured = (ImageButton) findViewById(R.id.button_show_captured);
        // The thumbnail button shows the last stored photo. A load failure empties last_file, so
        // the check below hides the button instead of leaving it blank.
        String last_file = get_last_image_uri(this);
        if (!last_file.equals("")) {
            Bitmap last_image;
            try {
                last_image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + last_file));
                button_show_captured.setImageBitmap(last_image);
            } catch (FileNotFoundException e) {
                last_file = "";
                e.printStackTrace();
            } catch (IOException e) {
                last_file = "";
                e.printStackTrace();

            }
        }
        if (last_file.equals("")) {
            button_show_captured.setVisibility(View.GONE);
        }
        // Plays the shake animation once on the help button to draw attention to it.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        ImageButton button_open_help = (ImageButton) findViewById(R.id.open_help);
        button_open_help.startAnimation(shake);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing and nulling the camera lets onResume open a fresh instance, because it only
        // opens one when mCamera is null. A picture still in progress is dropped with the camera.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            enable_capture = true;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Stops sensor callbacks while paused; onResume registers the same listener again.
        mSensorManager.unregisterListener(sensors_listener);
    }

    /**
     * Calls the super class onBackPressed method.
     */
    public void onBackPressed_Super() {
        // Lets the exit dialog's dismiss button leave through the base implementation; calling
        // onBackPressed from there would run this override again and reopen the dialog.
        super.onBackPressed();
    }

    /**
     * Override onBackPressed (captures when the user presses the back keys) and, when rating or the
     * payamak offer is still pending, show a dialog for the user before actually exiting.
     */
    @Override
    public void onBackPressed() {
        // The exit dialog appears when rating is still enabled or the other-app offer applies. The
        // offer applies only while the buy_payamak preference is still 0 and that package is not
        // installed.
        boolean rateUs_enabled = Vendors.rateUs_enabled(this);

        boolean buy_payamak;
        if (Vendors.read_from_pref("buy_payamak", 0, this) == 0) {
            buy_payamak = true;
        } else {
            buy_payamak = false;
        }
        if (buy_payamak) {
            if (Vendors.appInstalledOrNot(this, "com.jalbevan.payamak")) {
                buy_payamak = false;
            } else {
                buy_payamak = true;
            }
        }

        if (rateUs_enabled || buy_payamak) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            d.setContentView(R.layout.dialog_exit);

            // The rating section is hidden when rating is off, but the offer section is always
            // present once the dialog opens.
            if (!rateUs_enabled) {
                View rate_container = d
                        .findViewById(R.id.dialog_rate_container);
                rate_container.setVisibility(View.GONE);
            }

            LinearLayout ads_container = (LinearLayout) d
                    .findViewById(R.id.dialog_ads_container);

            ads_container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Storing 1 makes later back presses skip the offer part of the check above.
                    Vendors.save_to_pref("buy_payamak", 1, MainActivity.this);
                    String uri = "bazaar://details?id=com.jalbevan.payamak";
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    startActivity(intent);
                }
            });

            Button rate_button = (Button) d.findViewById(R.id.dialog_rateus);
            rate_button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Stores "n_done" and then opens the details URI built from this app's package
                    // name; how rateUs_enabled reads that value is up to Vendors.
                    Vendors.save_to_pref("rateUs_enabled", "n_done",
                            MainActivity.this);
                    String pkg_name = getPackageName();
                    String uri = "bazaar://details?id=" + pkg_name;
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    startActivity(intent);
                }
            });

            Button dismiss_button = (Button) d
                    .findViewById(R.id.dialog_dismiss);
            dismiss_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    d.dismiss();
                    onBackPressed_Super();
                }
            });
            d.show();
        } else {
            onBackPressed_Super();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences hold these as strings, so they are parsed as floats and widened to double;
        // DegreeDiff and CameraHeight feed every calculation in the sensor listener.
        DegreeDiff = Float.parseFloat(Vendors.read_from_pref("DegreeDiff", "2.5", this));
        CameraHeight = Float.parseFloat(Vendors.read_from_pref("CameraHeight", "1.5", this));
        mSensorManager.registerListener(sensors_listener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // A camera is opened only after onPause released it. removeAllViews drops the preview from
        // an earlier resume, so the frame holds a single preview bound to the new camera, and
        // setDisplayOrientation(90) rotates the image for portrait use. A camera that can't be opened
        // leaves mCamera null, and the next resume tries again.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            if (mCamera == null) {
                return;
            }
            mCamera.setDisplayOrientation(90);
            // Instantiate our CameraPreview and set it as the content of our activity.
            mPreview = new CameraPreview(this, mCamera);
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.removeAllViews();
            preview.addView(mPreview);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item has an action, yet true is returned for every item, so none falls
        // through to the base class.
        switch (item.getItemId()) {
            case R.id.menu_settings:
                openSettings();
                break;
        }
        return true;
    }

    public void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void openHelp() {
        // Loads the bundled help.html from assets into a WebView inside a titled dialog; long
        // clicks are turned off so pressing the text does nothing.
        WebView w = new WebView(this);
        w.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        w.loadUrl("file:///android_asset/help.html");
        w.setLongClickable(false);
        Dialog d = new Dialog(this);
        d.setTitle("راهنما و شرایط استفاده...");
        d.setContentView(w, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        d.show();
    }

    public void onClick_OpenHelp(View view) {
        this.openHelp();
    }

    /**
     * Height takes two taps. The first stores the ground distance to the base; the second, aimed
     * at the top, adds CameraHeight to that distance times tan(current tilt − 90°). A further tap
     * starts over.
     */
    public void onClick_captureHeight(View view) {
        // The whole tap is ignored while no distance is available. During the second step in
        // height mode the listener keeps is_in_range true and leaves the distance alone, so
        // tilting above the horizon still works here.
        if (last_estimated_distance != -1) {
            Button button_estimate = (Button) findViewById(R.id.button_estimate_height);
            boolean enable_continue = true;
            // Second tap, e.g. base at 2.88 m and tilt 120°: tan(30°) ≈ 0.577 gives 1.66 m above
            // the camera, so the height is 1.5 + 1.66 ≈ 3.16 m; a tilt under 90° gives a negative
            // part and a height below the camera.
            if (CapturedDistance != -1 && CapturedHeight == -1) {
                double tanDegree = Math.tan(Math.toRadians(last_degree[1] - 90));
                double height_part = (CapturedDistance * tanDegree);
                CapturedHeight = CameraHeight + height_part;
                button_estimate.setText(R.string.estimate_height);
            } else {
                // First tap, or a tap after a finished height: only accepted in range, and it
                // clears any old height before storing the new base distance.
                if (!is_in_range) {
                    enable_continue = false;
                } else {
                    CapturedHeight = -1;
                    CapturedDistance = last_estimated_distance;
                    button_estimate.setText(R.string.estimate_height2);
                }
            }
            String output = "";
            if (enable_continue) {
                if (CapturedDistance != -1) {
                    double distance = CapturedDistance;
                    String unit = "m";
                    // Values under one metre are shown in centimetres, e.g. 0.45 m becomes 45.0cm.
                    if (distance < 1) {
                        distance = distance * 100;
                        unit = "cm";
                    }
                    output = String.format("فاصله: %.1f%s", distance, unit);
                }
                if (CapturedHeight != -1) {
                    double height = CapturedHeight;
                    String unit = "m";
                    if (height < 1) {
                        height = height * 100;
                        unit = "cm";
                    }
                    output += "\n" + String.format("ارتفاع: %.1f%s", height, unit);
                    // With a finished height the ground frame overlay is shown; while waiting for
                    // the top sighting the other frame is shown instead.
                    camera_cadr.setVisibility(View.GONE);
                    camera_cadr_ground.setVisibility(View.VISIBLE);
                } else {
                    camera_cadr.setVisibility(View.VISIBLE);
                    camera_cadr_ground.setVisibility(View.GONE);
                }
            } else {
                // Out of range on the first step: both captures are cleared, so the next tap
                // begins a new measurement.
                output = "خارج از محدوده دسترس";
                CapturedDistance = -1;
                CapturedHeight = -1;
            }
            TextView_Captures.setVisibility(View.VISIBLE);
            TextView_Captures.setText(output);
            // A photo is taken only once a full height result exists.
            if (CapturedHeight != -1) {
                capture_image();
            }
        }
    }

    public void onClick_captureDistance(View view) {
        // CapturedDistance is always overwritten, so an out-of-range tap stores -1; the photo
        // below is taken whether or not the value was in range.
        CapturedDistance = last_estimated_distance;
        String output = "";
        if (is_in_range && CapturedDistance != -1) {
            double distance = CapturedDistance;
            String unit = "m";
            if (distance < 1) {
                distance = distance * 100;
                unit = "cm";
            }
            output = String.format("فاصله: %.1f%s", distance, unit);
        } else {
            // When in range but the distance is still -1, the capture text stays empty.
            if (!is_in_range) {
                output += "خارج از محدوده محاسبه";
            }
        }
        TextView_Captures.setVisibility(View.VISIBLE);
        TextView_Captures.setText(output);
        capture_image();
        // Until the help overlay has been dismissed once, it is scheduled 10 seconds after each
        // distance capture. TimerTask runs on the timer's own thread, so the dialog is created
        // through runOnUiThread.
        if (!Vendors.read_from_pref("actionbar_help", 0, this).equals(1)) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_actionbar_help();
                        }
                    });
                }
            }, 10000);
        }
    }

    /**
     * Width takes two taps, one on each end. The first stores the heading and the distance to one
     * end; the second uses the current distance and the change in heading in the law of cosines.
     */
    public void onClick_captureWidth(View view) {
        if (last_estimated_distance != -1) {
            Button button_estimate = (Button) findViewById(R.id.button_estimate_width);
            if (CapturedDistance != -1 && CapturedWidth == -1) {
                // Law of cosines between the two captured distances
                double cosDegree = Math.cos(Math.toRadians(Math.abs(CapturedDegree - last_degree[0])));

                double b2 = last_estimated_distance * last_estimated_distance;
                double c2 = CapturedDistance * CapturedDistance;

                double bc2Cos = 2 * last_estimated_distance * CapturedDistance * cosDegree;

                double a2 = (b2 + c2) - bc2Cos;
                CapturedWidth = Math.sqrt(a2);
                button_estimate.setText(R.string.estimate_width);
            } else {
                // Covers a first tap and any tap after a finished width, restarting from the
                // current heading and distance.
                CapturedWidth = -1;
                CapturedDegree = last_degree[0];
                CapturedDistance = last_estimated_distance;
                button_estimate.setText(R.string.estimate_width2);
            }
            String output = "";
            if (CapturedDistance != -1) {
                double distance = CapturedDistance;
                String unit = "m";
                if (distance < 1) {
                    distance = distance * 100;
                    unit = "cm";
                }
                output = String.format("فاصله۱: %.1f%s", distance, unit);
            }
            // A finished result lists both distances and the computed length, each switched to
            // centimetres below one metre.
            if (CapturedWidth != -1) {
                double distance = last_estimated_distance;
                String unit = "m";
                if (distance < 1) {
                    distance = distance * 100;
                    unit = "cm";
                }
                double width = CapturedWidth;
                String width_unit = "m";
                if (width < 1) {
                    width = width * 100;
                    width_unit = "cm";
                }
                output += "\n" + String.format("فاصله۲: %.1f%s", distance, unit);
                output += "\n" + String.format("طول: %.1f%s", width, width_unit);
            }
            TextView_Captures.setVisibility(View.VISIBLE);
            TextView_Captures.setText(output);
            if (CapturedWidth != -1) {
                capture_image();
            }
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance() {
        // The camera id comes from CheckActivity.getCameraInfo; any exception from Camera.open is
        // caught and the method returns null.
        Camera c = null;
        boolean[] is_front = {false};
        int camera_id = CheckActivity.getCameraInfo(is_front);
        try {
            c = Camera.open(camera_id); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Gives a label for the on-screen sensor readout, naming the rotation vector that onCreate
     * tries first; any other type gives an empty string.
     */
    private String get_sensor_type() {
        String s;

        switch (mSensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                s = "ROTATION_VECTOR";
                break;
            case Sensor.TYPE_ACCELEROMETER:
                s = "ACCELEROMETER";
                break;
            case Sensor.TYPE_ORIENTATION:
                s = "ORIENTATION";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Our Sensor listener, receives updates about the Sensor values.
     */
    public class Sensors implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Rotation vector path: the vector becomes a rotation matrix, is remapped on AXIS_X
            // and AXIS_Z for a phone held upright, and getOrientation then yields azimuth, pitch
            // and roll in radians.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] mRotationMatrix = new float[9];
                float[] orientationVals = new float[9];

                try {
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                } catch (IllegalArgumentException e) {
                    // If building the matrix throws and the event holds more than three values, it
                    // is rebuilt from the first three components only.
                    if (event.values.length > 3) {
                        float[] newVector = {event.values[0], event.values[1], event.values[2]};
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, newVector);
                    }
                }
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);
                SensorManager.getOrientation(mRotationMatrix, orientationVals);
                // Convert the result from radians to degrees
                orientationVals[0] = (float) Math.toDegrees(orientationVals[0]);
                orientationVals[1] = (float) Math.toDegrees(orientationVals[1]);
                orientationVals[2] = (float) Math.toDegrees(orientationVals[2]);

                last_degree[0] = orientationVals[0] + DegreeDiff;
                // Tilt is measured from straight down: pitch p becomes |90 − p| + DegreeDiff. For
                // example, p = 30 and DegreeDiff 2.5 give 62.5°, and tan ≈ 1.921 times a
                // CameraHeight of 1.5 gives about 2.88 m.
                last_degree[1] = Math.abs(90 - orientationVals[1]) + DegreeDiff;

                double tanDegree = Math.tan(Math.toRadians(last_degree[1]));
                last_estimated_distance = (CameraHeight * tanDegree);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    // Orientation sensor values are already in degrees, so only the absolute value
                    // and the calibration offset are applied.
                    last_degree[0] = Math.abs(event.values[0]) + DegreeDiff;
                    last_degree[1] = Math.abs(event.values[1]) + DegreeDiff;

                    double tanDegree = Math.tan(Math.toRadians(last_degree[1]));
                    last_estimated_distance = (CameraHeight * tanDegree);
                } else {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // Raw accelerometer axes are first mapped to approximate angles by
                        // accurateAccelerator.
                        last_degree[0] = Math.abs(accurateAccelerator(event.values[0])) + DegreeDiff;
                        last_degree[1] = Math.abs(accurateAccelerator(event.values[1])) + DegreeDiff;

                        double tanDegree = Math.tan(Math.toRadians(last_degree[1]));
                        last_estimated_distance = (CameraHeight * tanDegree);
                    }
                }
            }
            // In height mode, once the base distance is captured, the range test is skipped so the
            // top can be sighted above the horizon. Otherwise a tilt of 89° or more is out of
            // range and the distance is set to -1, since tan grows without bound near 90°.
            if ((current_state == 1 && CapturedDistance == -1) || current_state != 1) {
                if (last_degree[1] >= 89) {
                    last_estimated_distance = -1;
                    is_in_range = false;
                } else {
                    is_in_range = true;
                }
            } else {
                is_in_range = true;
            }
            String output = String.format("Sensor: %s\nDegree(x): %.1f°\nDegree(y): %.1f°\nDistance:%.1fm\nHeight: %.1f\nCalibrate Degree: %.1f\n", get_sensor_type(), last_degree[0], last_degree[1], last_estimated_distance, CameraHeight, DegreeDiff);
            if (!is_in_range) {
                output += "\nخارج از محدوده محاسبه";
            }
            textview_distance.setText(output);
        }
    }

    /**
     * Turns an axis reading into a rough angle. x = val × 90 / 9.7 scales it onto 0–90. Readings
     * below 1.7 return x²/10; larger ones return x × (k/x) = k, a fixed step from 20 to 90 chosen
     * by band.
     */
    private static double accurateAccelerator(float val) {
        float x = val * 90 / 9.7f;
        float toMul;
        // Examples: 1.0 gives x ≈ 9.28 and returns about 8.6; 5.0 falls in [4.88, 6.2) and returns
        // 40; 9.8 returns 90.
        if (val < 1.7f) {
            toMul = x / 10;
        } else if (val < 3.33) {
            toMul = 20 / x;
        } else if (val < 4.88) {
            toMul = 30 / x;
        } else if (val < 6.2) {
            toMul = 40 / x;
        } else if (val < 7.40) {
            toMul = 50 / x;
        } else if (val < 8.37) {
            toMul = 60 / x;
        } else if (val < 9.08) {
            toMul = 70 / x;
        } else if (val < 9.52f) {
            toMul = 80 / x;
        } else {
            toMul = 90 / x;
        }
        return x * toMul;

    }

    /**
     * This is our Preview class.
     */
    @SuppressLint("ViewConstructor")
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting, but required on Android versions prior to 3.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw
            // the preview. A camera that onPause released, when onResume could open no other,
            // throws here too.
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // empty. The Camera is released in the activity's onPause.
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Without a surface there is no preview to restart.
            if (mHolder.getSurface() == null) {
                return;
            }
            // stop preview before making changes
            try {
                // The preview may not be running yet, so any exception from stopping it is ignored
                // before it is restarted on the current holder.
                mCamera.stopPreview();
            } catch (Exception e) {
            }

            // restart preview on the surface
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Context getActionBarThemedContextCompat() {
        // On Ice Cream Sandwich and later the dropdown uses the support action bar's themed context so its
        // items match the bar; earlier versions use the activity itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getSupportActionBar().getThemedContext() : this;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the previously serialized current dropdown position.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize the current dropdown position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
                getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Only devices using the accelerometer are refused, and only for width mode (state 2). They
     * get a non-cancelable alert whose single button just closes it, and false is returned; every
     * other case returns true.
     */
    protected boolean check_state_availability(int state) {
        boolean available = false;
        if (mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (state == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("متاسفانه شما حداقل سخت افزار لازم را برای استفاده از این بخش ندارید.")
                        .setCancelable(false)
                        .setPositiveButton("باشه :(", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                available = true;
            }
        } else {
            available = true;
        }
        return available;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        boolean handled = false;
        // current_state is set before the availability check. A refused mode sends the dropdown
        // back to distance and reports the event as not handled.
        current_state = position;
        camera_cadr.setVisibility(View.GONE);
        camera_cadr_ground.setVisibility(View.VISIBLE);
        if (!check_state_availability(position)) {
            actionBar.setSelectedNavigationItem(0);
            handled = false;
        } else {
            FrameLayout fl_distance = (FrameLayout) findViewById(R.id.layout_distance);
            FrameLayout fl_height = (FrameLayout) findViewById(R.id.layout_height);
            FrameLayout fl_width = (FrameLayout) findViewById(R.id.layout_width);
            switch (position) {
                case 0:
                    fl_distance.setVisibility(View.VISIBLE);
                    fl_height.setVisibility(View.GONE);
                    fl_width.setVisibility(View.GONE);
                    break;
                case 1:
                    fl_distance.setVisibility(View.GONE);
                    fl_height.setVisibility(View.VISIBLE);
                    fl_width.setVisibility(View.GONE);
                    break;
                case 2:
                    fl_distance.setVisibility(View.GONE);
                    fl_height.setVisibility(View.GONE);
                    fl_width.setVisibility(View.VISIBLE);
                    break;
            }
            // Clearing every capture keeps a half-finished measurement in one mode from mixing
            // with another mode's steps.
            TextView_Captures.setVisibility(View.GONE);
            CapturedDegree = -1;
            CapturedHeight = -1;
            CapturedWidth = -1;
            CapturedDistance = -1;
            handled = true;
        }
        return handled;
    }

    /**
     * The Runnable is called directly through run(), so it executes at once on the calling thread.
     * enable_capture is set back by PhotoHandler once the photo is saved, or when onPause releases
     * the camera. PhotoHandler receives the overlay, loading view and thumbnail button.
     */
    protected void capture_image() {
        if (enable_capture && mCamera != null) {
            this.enable_capture = false;
            startCaptureAnimation();
            new Runnable() {
                @Override
                public void run() {
                    mCamera.takePicture(null, null, new PhotoHandler(getApplicationContext(), MainActivity.this, overlay_container, capture_loading, button_show_captured));
                }
            }.run();
        }

    }

    /**
     * Fades the loading view out over 250 ms and sets it GONE in onAnimationEnd so it stays hidden
     * afterwards. It is static so code holding only a Context and the view can call it.
     */
    public static void startCaptureFinishAnimation(Context context, final View _capture_loading) {
        Animation fadeOut = AnimationUtils.loadAnimation(context,
                R.anim.abc_fade_out);
        fadeOut.setDuration(250);
        fadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                _capture_loading.setVisibility(View.GONE);
            }
        });
        _capture_loading.startAnimation(fadeOut);
    }

    private void startCaptureAnimation() {
        // The view is made visible before the 250 ms fade-in, so the animation can be seen.
        this.capture_loading.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        fadeIn.setDuration(250);
        this.capture_loading.startAnimation(fadeIn);
    }

    /**
     * Static helper that puts a new bitmap on the thumbnail button, makes the button visible and
     * plays the zoomout animation.
     */
    public static void set_buttonShowCaptured_background(Context context, ImageButton img_button, Bitmap bg) {
        img_button.setImageBitmap(bg);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.zoomout);
        img_button.setVisibility(View.VISIBLE);
        img_button.startAnimation(shake);
    }

    public static String get_last_image_uri(Context context) {
        return Vendors.read_from_pref("last_image_uri", "", context);
    }

    public static void set_last_image_uri(String uri, Context context) {
        Vendors.save_to_pref("last_image_uri", uri, context);
    }

    public void onClick_show_captured(View view) {
        String last_file = get_last_image_uri(this);
        if (!last_file.equals("")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + last_file), "image/*");
            startActivity(intent);
        } else {
            Toast.makeText(this, "not found...", Toast.LENGTH_LONG).show();
        }
    }

}
