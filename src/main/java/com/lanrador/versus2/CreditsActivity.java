/*
 * Declares an empty subclass of the shared credits activity, inheriting all behavior unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractCreditsActivity;

public class CreditsActivity extends AbstractCreditsActivity {}
