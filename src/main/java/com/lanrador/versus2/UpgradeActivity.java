/*
 * Declares an empty subclass of the shared upgrade activity, inheriting all behavior unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {}
