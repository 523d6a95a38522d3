/*
 * Checks that on a fresh install the splash screen waits five seconds of looper time, then starts
 * UpgradeActivity and finishes.
 */
package com.jalbevan.metrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void fresh_install_hands_on_to_upgrade_after_five_seconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // After 4 s of simulated time nothing has started, so the hand-off is not early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // One more second reaches 5 s, and with no stored code the next screen is UpgradeActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
