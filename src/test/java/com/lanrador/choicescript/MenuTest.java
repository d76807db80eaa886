/*
 * Drives the game activity's toolbar menu under Robolectric and checks what each item does.
 * Restart must first raise a confirmation dialog, the callback items must make App.page equal the
 * string App.call builds for their function, and the link-style items must start a view intent or
 * the credits activity. Each test starts a fresh activity through App.start before selecting any
 * item.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanrador.versus2.CreditsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Selects Restart, clicks the given button on the newest dialog, then runs App.idle so the
     * page check that follows sees the result of the click.
     */
    private static void answerRestart(ChoiceScriptActivity activity, int button) {
        App.select(activity, "Restart");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        App.idle();
    }

    @Test
    public void restartAsksFirstAndRestartsOnlyOnRestart() {
        ChoiceScriptActivity activity = App.start().get();
        // The negative answer is tried first. After a positive answer the page would already hold
        // the restart call, and the not-equal check could no longer pass.
        answerRestart(activity, DialogInterface.BUTTON_NEGATIVE);
        assertNotEquals(App.call("restartGame", ""), App.page(activity));
        answerRestart(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(App.call("restartGame", ""), App.page(activity));
    }

    @Test
    public void itemsSendTheirCallbacksOrStartTheirIntents() {
        ChoiceScriptActivity activity = App.start().get();
        // Each pair holds a menu title and the function name that App.call is given with an empty
        // argument string.
        String[][] callbacks = {{"More Games", "moreGames"}, {"Subscribe", "subscribeLink"}, {"Settings", "textOptionsMenu"}};
        for (String[] callback : callbacks) {
            App.select(activity, callback[0]);
            assertEquals(App.call(callback[1], ""), App.page(activity));
        }

        // Each pair holds a menu title and the data string that the started view intent must
        // carry.
        String[][] views = {{"Blog", "http://www.storyapp.example/blog/"},
                {"Contact Us", "mailto:support-versus2-gps@storyapp.example"}};
        for (String[] view : views) {
            App.select(activity, view[0]);
            Intent intent = App.nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(view[1], intent.getDataString());
        }

        // About opens an activity inside the app, so it is checked by component class name rather
        // than by action and data.
        App.select(activity, "About");
        assertEquals(CreditsActivity.class.getName(), App.nextStarted(activity).getComponent().getClassName());
    }
}
