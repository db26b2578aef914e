/*
 * A small stand-in for com.github.jjobes.slidedatetimepicker, written for this build because no
 * registry serves the original. Only what the app uses is here.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Receives the result of a SlideDateTimePicker.
 */
public abstract class SlideDateTimeListener
{
    /**
     * The user pressed OK.
     * @param date The chosen date and time, seconds zero
     */
    public abstract void onDateTimeSet(Date date);

    /**
     * The user pressed Cancel or dismissed the dialog. Does nothing unless overridden.
     */
    public void onDateTimeCancel() {
    }
}
