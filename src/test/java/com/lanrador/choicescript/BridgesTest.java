/*
 * Robolectric tests of the JavaScript bridges the game activity registers. Each test starts the
 * activity, fetches a bridge by the name the page uses and calls it as the page would. It then
 * checks the effect on preferences, the menu, playback, package queries, alarms and notifications,
 * or the alert dialog.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JsResult;

import com.lanrador.versus2.Versus2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * Casts the androidStorage bridge registered on the activity's WebView.
     */
    private static FakeLocalStorage storage(ChoiceScriptActivity activity) {
        return (FakeLocalStorage) App.bridge(activity, "androidStorage");
    }

    @Test
    public void storageCopiesOldPreferencesOnTheFirstRunAndKeepsItemsAcrossRecreation() {
        // Preferences under the old name are copied into storage on the first start, including a
        // non-string value. getItem turns the int 3 into "3".
        RuntimeEnvironment.getApplication().getSharedPreferences("Versus2", 0).edit()
                .putString("oldSave", "chapter 1").putInt("oldScore", 3).commit();
        ActivityController<Versus2> controller = App.start();
        assertEquals("chapter 1", storage(controller.get()).getItem("oldSave"));
        assertEquals("3", storage(controller.get()).getItem("oldScore"));

        storage(controller.get()).setItem("save", "chapter 2");
        // The item is read back through the recreated activity's bridge and survives, because it
        // lives in the settings preferences.
        controller.recreate();
        assertEquals("chapter 2", storage(controller.get()).getItem("save"));
    }

    @Test
    public void thePagesLoginItemSetsAndClearsLoginSoSignInAndSignOutTakeTurns() {
        ChoiceScriptActivity activity = App.start().get();
        SharedPreferences settings = activity.getSharedPreferences("settings", 0);
        assertNotNull(App.item(activity, "Sign In"));

        // PSstorePSlogin matches the login pattern with "store" between the markers, so storeName
        // becomes "store" and login becomes true.
        storage(activity).setItem("PSstorePSlogin", "player@storyapp.example");
        assertTrue(settings.getBoolean("login", false));
        assertEquals("store", settings.getString("storeName", null));
        assertNull(App.item(activity, "Sign In"));
        assertNotNull(App.item(activity, "Sign Out"));

        // Removing the item clears login, and the menu shows Sign In again.
        storage(activity).removeItem("PSstorePSlogin");
        assertFalse(settings.getBoolean("login", false));
        assertNotNull(App.item(activity, "Sign In"));
        assertNull(App.item(activity, "Sign Out"));
    }

    @Test
    public void aSoundPlaysAndStopsOnPause() {
        // Every data source gets empty media info, so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<Versus2> controller = App.start();
        SoundPlayer sound = (SoundPlayer) App.bridge(controller.get(), "androidSound");
        sound.play("mygame/placeholder.wav");
        MediaPlayer player = sound.mediaPlayer;
        assertTrue(player.isPlaying());
        // Pausing the activity releases the player, which leaves it in the END state.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void urlSupportTellsAUrlThatAnAppHandlesFromOneThatNoneDoes() {
        ChoiceScriptActivity activity = App.start().get();
        // Only the store link has a resolving activity registered, so the unknown scheme is
        // reported unsupported.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanrador.versus2")), new ResolveInfo());
        UrlSupportDetector urlSupport = (UrlSupportDetector) App.bridge(activity, "urlSupport");
        assertTrue(urlSupport.isSupported("market://details?id=com.lanrador.versus2"));
        assertFalse(urlSupport.isSupported("unknownscheme://details?id=com.lanrador.versus2"));
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresAndOpensTheGame() {
        ChoiceScriptActivity activity = App.start().get();
        long now = System.currentTimeMillis();
        ((NotificationBridge) App.bridge(activity, "notificationBridge")).scheduleNotification("Your turn", 60000);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time must lie between now + 60000 and the current time + 60000, which
        // brackets the scheduling call.
        assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Firing the alarm delivers the broadcast to AlarmNotification. That posts a notification
        // titled Versus2 with the message, on a channel that exists, and it opens Versus2.
        alarms.fireAlarm(alarm);
        App.idle();
        Notification notification =
                shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Versus2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
        assertEquals(Versus2.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anAlertShowsADialogAndIsConfirmedOnDismiss() {
        ChoiceScriptActivity activity = App.start().get();
        boolean[] confirmed = {false};
        shadowOf(activity.appView).getWebChromeClient().onJsAlert(activity.appView, "", "Something broke",
                new JsResult(result -> confirmed[0] = true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something broke", shadowOf(dialog).getMessage());
        // Confirmation waits for the dialog's dismissal, not for its OK button.
        dialog.dismiss();
        App.idle();
        assertTrue(confirmed[0]);
    }
}
