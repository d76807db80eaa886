/*
 * Declares an empty subclass of the shared achievements activity, inheriting all behavior
 * unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractAchievementsActivity;

public class AchievementsActivity extends AbstractAchievementsActivity {}
