/*
 * Checks the game activity's stats mode. Show Stats must set a Stats title with an up arrow, empty
 * the menu, set the statsMode bridge true and make the page match the showStats call. Each way out
 * must restore the Versus2 title and menu, clear the flag and keep the activity running. These
 * exits are back, the home item and the bridge's three exit methods. Stats mode must also survive
 * recreation, and must not stop the closer bridge from finishing the activity.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import com.lanrador.versus2.Versus2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatsModeTest {
    /**
     * Casts the statsMode bridge so a test can read its flag and call its exit methods directly.
     */
    private static ChoiceScriptActivity.StatsMode bridge(ChoiceScriptActivity activity) {
        return (ChoiceScriptActivity.StatsMode) App.bridge(activity, "statsMode");
    }

    /**
     * The test calls enter again after every exit, so each exit path starts from a freshly entered
     * stats mode.
     */
    private static void enter(ChoiceScriptActivity activity) {
        App.select(activity, "Show Stats");
        assertInStats(activity);
        assertEquals(App.call("showStats", ""), App.page(activity));
    }

    private static void assertInStats(ChoiceScriptActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Stats", actionBar.getTitle());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked out rather than
        // compared with the whole value.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(0, App.menu(activity).size());
        assertTrue(bridge(activity).get());
    }

    private static void assertLeft(ChoiceScriptActivity activity, String call) {
        assertFalse(bridge(activity).get());
        assertEquals("Versus2", activity.getSupportActionBar().getTitle());
        // A zero result after masking means the up arrow is gone again.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
        assertTrue(App.menu(activity).size() > 0);
        assertEquals(call, App.page(activity));
        // Leaving stats must return to the game, not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showStatsEntersStatsModeAndBackUpAndThePageLeaveIt() {
        ChoiceScriptActivity activity = App.start().get();
        enter(activity);
        activity.onBackPressed();
        // Back, home and returnToGame make no new page call, so the page still holds the showStats
        // call made on entry.
        assertLeft(activity, App.call("showStats", ""));

        enter(activity);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertLeft(activity, App.call("showStats", ""));

        enter(activity);
        bridge(activity).returnToGame();
        assertLeft(activity, App.call("showStats", ""));

        enter(activity);
        bridge(activity).redirectFromStats("chapter2", "start", "12");
        // The three strings become quoted, comma-separated arguments of the redirectScene call.
        assertLeft(activity, App.call("redirectScene", "\"chapter2\",\"start\",\"12\""));

        enter(activity);
        bridge(activity).restoreCheckpointFromStats("1");
        // The checkpoint id is passed on as the single quoted argument of restoreCheckpoint.
        assertLeft(activity, App.call("restoreCheckpoint", "\"1\""));
    }

    @Test
    public void statsModeSurvivesRecreation() {
        ActivityController<Versus2> controller = App.start();
        enter(controller.get());
        // recreate rebuilds the activity, and controller.get() then returns the new instance.
        // Stats mode must therefore be carried across the rebuild.
        controller.recreate();
        assertInStats(controller.get());
    }

    @Test
    public void theCloserClosesTheActivityEvenInStatsMode() {
        ChoiceScriptActivity activity = App.start().get();
        enter(activity);
        ((ChoiceScriptActivity.Closer) App.bridge(activity, "closer")).close();
        // Unlike back, which only leaves stats mode, the closer finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
