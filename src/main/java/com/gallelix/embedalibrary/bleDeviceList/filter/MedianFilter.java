/*
 * Smooths integer samples by keeping the latest three in a circular window and returning their
 * median. Reset fills the window with -100, and the median step reads that value as a slot not yet
 * written.
 */
package com.gallelix.embedalibrary.bleDeviceList.filter;

/**
 * Rolling median filter over the last three samples for smoothing RSSI signal.
 */
public class MedianFilter extends Filter {

    private int[] window = new int[3];
    private int index = 0;

    public MedianFilter() {
        reset();
    }

    @Override
    public int filter(int value) {

        // Positive inputs are shifted down by 128 before they are stored, so 30 is stored as -98;
        // zero and negative inputs pass through unchanged.
        if (value > 0)
            value -= 128;

        window[index++] = value;

        if (index >= 3)
            index = 0;

        return median();
    }

    @Override
    public void reset() {
        index = 0;
        window[0] = -100;
        window[1] = -100;
        window[2] = -100;
    }

    private int median () {

        // Right after the first sample, slots 1 and 2 still hold -100, so the lone sample is
        // returned instead of -100.
        if (window[1] == -100 && window[2] == -100)
            return window[0];

        if (window[0] <= window[1] && window[1] <= window[2] || window[0] >= window[1] && window[1] >= window[2])
            return window[1];

        if (window[1] <= window[0] && window[0] <= window[2] || window[1] >= window[0] && window[0] >= window[2])
            return window[0];

        if (window[0] <= window[2] && window[2] <= window[1] || window[0] >= window[2] && window[2] >= window[1])
            return window[2];

        return -100;
    }
}
