/*
 * Declares an empty subclass of the shared stats activity, inheriting all behavior unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {}
