/*
 * Runs the game page as a secondary activity that opens at its stats scene.
 */
package com.lanrador.choicescript;

public abstract class AbstractStatsActivity extends AbstractSecondaryActivity {
    public AbstractStatsActivity() {
        super("stats");
    }
}
