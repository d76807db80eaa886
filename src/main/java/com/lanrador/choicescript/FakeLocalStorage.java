package com.lanrador.choicescript;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exposed to the page as "androidStorage": the page's local storage, kept in the shared "settings"
 * preferences so that a saved game outlives the app. When the page stores or removes its login
 * item, "PS" + storeName + "PSlogin", the "storeName" and "login" settings that the menu and
 * onResume read follow it.
 */
public class FakeLocalStorage {
    private static final Pattern loginKeyPattern = Pattern.compile("^PS(.*)PSlogin$");

    private final ChoiceScriptActivity activity;
    private final SharedPreferences settings;
    private final int textZoom;

    public FakeLocalStorage(ChoiceScriptActivity activity, SharedPreferences settings, int textZoom) {
        this.activity = activity;
        this.settings = settings;
        this.textZoom = textZoom;
    }

    @JavascriptInterface
    public String getItem(String key) {
        // Values copied from old preferences may be of any type
        Object value = settings.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        SharedPreferences.Editor editor = settings.edit().putString(key, value);
        Matcher loginKey = loginKeyPattern.matcher(key);
        boolean isLoginKey = loginKey.matches();
        if (isLoginKey) {
            editor.putString("storeName", loginKey.group(1)).putBoolean("login", true);
        }
        commit(editor, isLoginKey);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        SharedPreferences.Editor editor = settings.edit().remove(key);
        boolean isLoginKey = loginKeyPattern.matcher(key).matches();
        if (isLoginKey) {
            editor.remove("login");
        }
        commit(editor, isLoginKey);
    }

    private void commit(SharedPreferences.Editor editor, boolean loginChanged) {
        editor.commit();
        if (loginChanged) {
            // Sign In and Sign Out follow the login setting
            activity.runOnUiThread(activity::supportInvalidateOptionsMenu);
        }
    }

    /**
     * The device's text zoom, which the activity overrides in the WebView itself.
     */
    @JavascriptInterface
    public int getTextZoom() {
        return textZoom;
    }
}
