/*
 * Extends the shared ChoiceScript activity, overriding only shouldShowTitle so it always returns
 * true.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class Versus2 extends ChoiceScriptActivity {

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

}
