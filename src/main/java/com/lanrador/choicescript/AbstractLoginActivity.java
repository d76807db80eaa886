/*
 * Runs the game page as a secondary activity that opens at its login scene.
 */
package com.lanrador.choicescript;

public abstract class AbstractLoginActivity extends AbstractSecondaryActivity {
    public AbstractLoginActivity() {
        super("login");
    }
}
