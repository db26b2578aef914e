package com.gallelix.embedalibrary.bleDeviceList.filter;

/**
 * Base class for a signal filter. Implement filter() to add a new filter.
 */
abstract public class Filter {
    /**
     * Returns the smoothed value for one new sample. Implementations keep state between calls.
     */
    public abstract int filter(int value);

    /**
     * Clears that state so the next sample starts a fresh series.
     */
    public abstract void reset();
}
