package com.evvivo.common.services.sensors.internal;

/**
 * Smooths sensor readings: each call moves the output toward the new reading by the filter's
 * factor, given in percent.
 */
final class LowPassFilter {
    private final float factor;

    LowPassFilter(int factorInPercent) {
        this.factor = factorInPercent / 100f;
    }

    void filter(float[] input, float[] output) {
        for (int i = 0; i < output.length; i++) {
            output[i] += (input[i] - output[i]) * factor;
        }
    }
}
