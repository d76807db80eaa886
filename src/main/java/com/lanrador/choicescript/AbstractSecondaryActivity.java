package com.lanrador.choicescript;

/**
 * The game page run as a secondary activity, which the page opens at one of its screens.
 */
public abstract class AbstractSecondaryActivity extends ChoiceScriptActivity {
    private final String scene;

    AbstractSecondaryActivity(String scene) {
        this.scene = scene;
    }

    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    public QueryString getQueryString() {
        QueryString result = super.getQueryString();
        result.queryString = "?forcedScene=" + scene;
        return result;
    }
}
