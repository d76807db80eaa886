/*
 * Declares an empty subclass of the shared login activity, inheriting all behavior unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractLoginActivity;

public class LoginActivity extends AbstractLoginActivity {}
