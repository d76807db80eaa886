/*
 * Runs the game page as a secondary activity that opens at its upgrade scene.
 */
package com.lanrador.choicescript;

public abstract class AbstractUpgradeActivity extends AbstractSecondaryActivity {
    public AbstractUpgradeActivity() {
        super("upgrade");
    }
}
