package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lanrador.versus2.R;
import com.lanrador.versus2.Versus2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts Versus2 as the launcher does, and reads what it hands to the page. */
class App {
    static ActivityController<Versus2> start() {
        return Robolectric.buildActivity(Versus2.class).setup();
    }

    /** The last call into the page, or the last page loaded. */
    static String page(ChoiceScriptActivity activity) {
        return shadowOf(activity.appView).getLastLoadedUrl();
    }

    /** What callback sends to the page for a call of that function with those arguments. */
    static String call(String function, String arguments) {
        return "javascript:if (window." + function + ") try {window." + function + "(" + arguments + ");} catch (e) { alert(e);}";
    }

    static Object bridge(ChoiceScriptActivity activity, String name) {
        return shadowOf(activity.appView).getJavascriptInterface(name);
    }

    static Menu menu(ChoiceScriptActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    static MenuItem item(ChoiceScriptActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void select(ChoiceScriptActivity activity, String title) {
        activity.onOptionsItemSelected(item(activity, title));
        idle();
    }

    static Intent nextStarted(ChoiceScriptActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers Play's billing service, so that Billing builds the real billing client. */
    static void registerPlayBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(intent, new ResolveInfo());
    }
}
