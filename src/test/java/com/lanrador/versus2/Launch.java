/*
 * Finds the launcher activity from the package manager's launch intent and builds it under
 * Robolectric with that same intent. It then prints the activity's class, toolbar title, each menu
 * title, and the last URL its WebView loaded. It asserts nothing, so it fails only if one of these
 * steps throws.
 */
package com.lanrador.versus2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app's launcher activity under Robolectric and prints
 * what its screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException unless the launcher is an AppCompatActivity, which
        // getSupportActionBar below requires.
        Class<? extends AppCompatActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println("Activity: " + launcher.getName());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Menu items are read from the toolbar view with id my_toolbar, so only items placed on
        // that toolbar are printed.
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // The URL comes from the WebView's Robolectric shadow, which records the last page the
        // activity asked it to load.
        System.out.println("Page: " + shadowOf((WebView) activity.findViewById(R.id.appView)).getLastLoadedUrl());
    }
}
