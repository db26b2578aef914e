package com.gallelix.embedalibrary.bleDeviceList.filter;

/**
 * Simple one-dimensional Kalman filter.
 *
 * Start by configuring the noise using the covariance, process noise & measurement noise.
 */
public class KalmanFilter extends Filter {

    /** The variance or the amount of spread. */
    private double covariance = 50.0;

    /** Process noise. */
    private double processNoise = 0.00001;

    /** Measurement noise. */
    private double measurementNoise = 0.005;

    private double gain = 0.0;

    private double estimate = 0.0;

    @Override
    public void reset () {
        // This restores covariance and process noise to the field defaults but sets measurement
        // noise to 0.0001.
        configure(50.0, 0.00001, 0.0001);
    }


    public void configure(double covariance, double processNoise, double measurementNoise) {
        this.covariance = covariance;
        this.processNoise = processNoise;
        this.measurementNoise = measurementNoise;
        this.gain = 0.0;
        this.estimate = 0.0;
    }


    @Override
    public int filter(int value) {
        // Predict step, then update step. With covariance 50 and measurement noise 0.005, the
        // first gain is about 0.9999, so the estimate jumps almost straight to the first sample.
        covariance += processNoise;
        gain = covariance / (covariance + measurementNoise);
        estimate += gain * (value - estimate);
        covariance *= (1-gain);

        // The cast truncates toward zero, so -70.6 becomes -70.
        return (int) estimate;
    }

    public double getEstimate () {
        return estimate;
    }
}
