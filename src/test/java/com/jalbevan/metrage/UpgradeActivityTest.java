/*
 * Exercises UpgradeActivity on shadow hardware. The tests cover which rows and which email it
 * shows, and how pay reacts to weak or missing hardware, an installed earlier app, a store
 * purchase and the local subscribe server. They also check what it stores and starts next. A
 * successful upgrade stores the pro code through Vendors and starts UpgradeResultActivity with the
 * outcome in the "result" extra.
 */
package com.jalbevan.metrage;

import static com.jalbevan.metrage.TestDevice.give_camera;
import static com.jalbevan.metrage.TestDevice.give_sensor;
import static com.jalbevan.metrage.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import subscribe.SubscribeServer;
import util.IabHelper;
import util.IabResult;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private static UpgradeActivity start() {
        return Robolectric.setupActivity(UpgradeActivity.class);
    }

    /**
     * Calls the pay handler as the button would, with a null view, then drains the looper so
     * dialogs and started activities can be seen.
     */
    private static void pay(UpgradeActivity upgrade) {
        upgrade.onClick_GotoPayment(null);
        idle();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void assert_result(Activity from, boolean success) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(UpgradeResultActivity.class.getName(), next.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing.
        assertEquals(success, next.getBooleanExtra("result", !success));
        assertTrue(from.isFinishing());
    }

    @Test
    public void shows_the_hardware_the_account_email_and_the_inventory_answer() {
        give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The first Google account supplies the email that the form is filled with.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user@example.com", "com.google"));
        UpgradeActivity upgrade = start();
        for (int id : new int[] {R.id.sensor_vector, R.id.camera_back, R.id.can_upgrade}) {
            assertEquals(View.VISIBLE, visibility(upgrade, id));
        }
        for (int id : new int[] {R.id.sensor_vector_no, R.id.camera_back_no, R.id.already_upraded_text,
                R.id.check_for_already_upraded_text}) {
            assertEquals(View.GONE, visibility(upgrade, id));
        }
        assertEquals("user@example.com", ((EditText) upgrade.findViewById(R.id.email_address)).getText().toString());
    }

    @Test
    public void pay_sends_the_email_and_the_unpaid_answer_keeps_the_user_here() throws Exception {
        give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // A server on its fixed local port, stopped in finally so later tests can bind the port
        // again.
        SubscribeServer server = new SubscribeServer(SubscribeServer.PORT);
        server.start();
        try {
            UpgradeActivity upgrade = start();
            EditText email = (EditText) upgrade.findViewById(R.id.email_address);
            // With the field still empty, pay sends nothing, so the server ends up with a single
            // entry.
            pay(upgrade);
            email.setText("user@example.com");
            pay(upgrade);
            // idle does not wait for the request, so this polls up to 100 × 50 ms = 5 s for it to
            // arrive.
            for (int i = 0; i < 100 && server.subscribes.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // One email, mapped to the single app name it subscribed for.
            assertEquals(Collections.singletonMap("user@example.com", Collections.singletonList("metrage")),
                    server.subscribes);
            // The server's answer alone does not upgrade: no code is stored and the activity stays
            // open.
            assertFalse(Vendors.is_coded(upgrade));
            assertFalse(upgrade.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void owners_of_the_earlier_app_upgrade_at_once_and_start_on_main_after() {
        give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        PackageInfo earlier = new PackageInfo();
        earlier.packageName = "com.example.distance";
        // With this package installed, the activity shows the already-upgraded text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(earlier);
        UpgradeActivity upgrade = start();
        assertEquals(View.VISIBLE, visibility(upgrade, R.id.already_upraded_text));
        // Pay then upgrades with no store step, storing the pro code and reporting success.
        pay(upgrade);
        assertTrue(Vendors.is_coded(upgrade));
        assert_result(upgrade, true);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Once coded, tapping the splash goes straight to MainActivity, and opening
        // UpgradeActivity again forwards there too.
        splash.findViewById(R.id.splash_screen_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        UpgradeActivity again = start();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a_purchase_from_the_store_stores_the_pro_code() {
        give_sensor(Sensor.TYPE_ROTATION_VECTOR);
        give_camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        UpgradeActivity upgrade = start();
        // test code alone makes the billing stand-in paid
        upgrade.mHelper = new IabHelper(upgrade, UpgradeActivity.base64EncodedPublicKey) {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                    OnIabPurchaseFinishedListener listener, String extraData) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "bought"), new Purchase(sku));
            }
        };
        assertFalse(Vendors.is_coded(upgrade));
        pay(upgrade);
        assertTrue(Vendors.is_coded(upgrade));
        assert_result(upgrade, true);
    }

    @Test
    public void weak_hardware_is_warned_about_before_buying() {
        give_sensor(Sensor.TYPE_ACCELEROMETER);
        give_camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        UpgradeActivity upgrade = start();
        // With only an accelerometer and a front camera, the can_upgrade row is hidden, the front
        // row is shown and the back row is hidden.
        assertEquals(View.GONE, visibility(upgrade, R.id.can_upgrade));
        assertEquals(View.VISIBLE, visibility(upgrade, R.id.camera_front));
        assertEquals(View.GONE, visibility(upgrade, R.id.camera_back));
        // Pay only shows an alert here; its message is matched by its start and by one phrase.
        pay(upgrade);
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(message.toString().startsWith("سنسور شما زیاد مناسب نیست"));
        assertTrue(message.toString().contains("دوربین جلو"));
    }

    @Test
    public void without_sensor_and_camera_the_upgrade_is_refused() {
        // With no hardware given, every "no" row shows, and pay is refused with an alert that
        // leaves the activity open.
        UpgradeActivity upgrade = start();
        for (int id : new int[] {R.id.sensor_accelerometer_no, R.id.camera_back_no, R.id.camera_front_no}) {
            assertEquals(View.VISIBLE, visibility(upgrade, id));
        }
        pay(upgrade);
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(message.toString().startsWith("متاسفانه شما حداقل سخت افزار لازم"));
        assertFalse(upgrade.isFinishing());
    }
}
