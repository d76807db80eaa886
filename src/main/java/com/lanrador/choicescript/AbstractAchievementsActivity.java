/*
 * Runs the game page as a secondary activity that opens at its achievements scene.
 */
package com.lanrador.choicescript;

public abstract class AbstractAchievementsActivity extends AbstractSecondaryActivity {
    public AbstractAchievementsActivity() {
        super("achievements");
    }
}
