/*
 * Declares an empty subclass of the shared alarm notification, inheriting all behavior unchanged.
 */
package com.lanrador.versus2;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {}
