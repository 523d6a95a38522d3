/*
 * Runs UpgradeResultActivity under Robolectric with a true or false "result" extra. Each test
 * checks which of the two panels shows and that clicking the shown panel's last child starts the
 * expected activity and finishes the result screen.
 */
package com.jalbevan.metrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeResultActivityTest {

    /**
     * Shared by both tests: shown must be VISIBLE, hidden GONE, and next is the activity the shown
     * panel's button opens.
     */
    private static void check(boolean success, int shown, int hidden, Class<?> next) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeResultActivity.class)
                .putExtra("result", success);
        // setup() carries the activity through resume, so its views exist before the lookups.
        UpgradeResultActivity result = Robolectric.buildActivity(UpgradeResultActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(shown).getVisibility());
        assertEquals(View.GONE, result.findViewById(hidden).getVisibility());
        // The shown panel must be a ViewGroup whose last child is the control that moves on, or
        // the cast fails.
        ViewGroup panel = (ViewGroup) result.findViewById(shown);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        // Robolectric records started intents, so the started screen is compared by class name
        // without launching it.
        assertEquals(next.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void success_panel_leads_home() {
        check(true, R.id.frame_success, R.id.frame_failure, MainActivity.class);
    }

    @Test
    public void failure_panel_leads_back_to_the_upgrade() {
        check(false, R.id.frame_failure, R.id.frame_success, UpgradeActivity.class);
    }
}
