/*
 * Checks that menu items start secondary ChoiceScriptActivity subclasses that load the game's page
 * with a query string forcing one scene, and that these report themselves as secondary.
 * startFromMenu builds each new activity from the intent the previous one started. This lets a
 * test follow a chain of screens from one to the next.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanrador.versus2.AchievementsActivity;
import com.lanrador.versus2.LoginActivity;
import com.lanrador.versus2.StatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecondaryActivitiesTest {
    /**
     * Fetches the androidQueryString bridge through App.bridge and returns its current value.
     */
    private static String queryString(ChoiceScriptActivity activity) {
        return ((ChoiceScriptActivity.QueryString) App.bridge(activity, "androidQueryString")).get();
    }

    /**
     * Besides the target class, the intent must carry "Versus2" under choiceScriptParent. The same
     * intent then builds and sets up the new activity, so its extras reach it. asSubclass throws
     * ClassCastException if expected is not a ChoiceScriptActivity.
     */
    private static ChoiceScriptActivity startFromMenu(ChoiceScriptActivity activity, String title, Class<?> expected) {
        App.select(activity, title);
        Intent intent = App.nextStarted(activity);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertEquals("Versus2", intent.getStringExtra("choiceScriptParent"));
        return Robolectric.buildActivity(expected.asSubclass(ChoiceScriptActivity.class), intent).setup().get();
    }

    @Test
    public void theMenuStartsSecondaryScreensThatRunTheGamePageAtTheirSceneUnderTheFirstActivitysName() {
        ChoiceScriptActivity game = App.start().get();
        assertFalse(game.isSecondaryActivity());
        // The first activity gets the bare "?" query, with no forced scene.
        assertEquals("?", queryString(game));

        ChoiceScriptActivity achievements = startFromMenu(game, "Achievements", AchievementsActivity.class);
        // A secondary screen loads the same URL as the game activity, and only its query string
        // differs.
        assertEquals(game.getUrl(), App.page(achievements));
        assertEquals("?forcedScene=achievements", queryString(achievements));
        assertTrue(achievements.isSecondaryActivity());

        // Starting Sign In from achievements shows that a secondary activity's own menu still
        // launches screens and passes on the parent name.
        ChoiceScriptActivity login = startFromMenu(achievements, "Sign In", LoginActivity.class);
        assertEquals("?forcedScene=login", queryString(login));
        startFromMenu(login, "Achievements", AchievementsActivity.class);
    }

    @Test
    public void statsActivityOpensTheStatsScene() {
        // Even when built without an intent, StatsActivity forces the stats scene and counts as
        // secondary.
        ChoiceScriptActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("?forcedScene=stats", queryString(stats));
        assertTrue(stats.isSecondaryActivity());
    }
}
