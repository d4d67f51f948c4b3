package com.belvonex.controlcenter.util;

import android.support.v4.math.MathUtils;

/**
 * Smooths input in (0,1): rising input maps from the last low output up to 1, falling input scales
 * down from the last high output, so direction changes never jump.
 */
public final class SmoothingFilter {
    private final float minBase = 0f;
    private final float maxBase = 1f;

    private float output = 0f;

    private float maxSeen = 0f;
    private float minSeen = 1f;

    private float highOutput = 0f;
    private float lowOutput = 0f;

    private float lastInput = 0f;

    public SmoothingFilter() {
    }

    public float smooth(float input) {
        // At 0, 1 or outside, the range resets so the next move starts from the full 0..1 span.
        if (input <= minBase || input >= maxBase) {
            // we are at or outside the base boundaries so reset filter
            resetRange();
            output = MathUtils.clamp(input, minBase, maxBase);
            lastInput = input;
            return output;
        }

        // adjust range if needed
        if (input > maxSeen) maxSeen = input;
        if (input < minSeen) minSeen = input;

        // check if input is ascending or descending
        if (input > lastInput) {
            // input is ascending

            // map input onto range going from last low to max
            output = lowOutput + (maxBase - lowOutput) * ((input - minSeen) / (maxBase - minSeen));

            // adjust reference point
            maxSeen = input;
            highOutput = output;
        } else if (input < lastInput) {
            // input is descending

            // map input onto range going from min to last high
            output = highOutput * input / maxSeen;

            // adjust reference point
            minSeen = input;
            lowOutput = output;
        }
        // Equal input leaves output unchanged.
        lastInput = input;

        return output;
    }

    private void resetRange() {
        maxSeen = maxBase;
        minSeen = minBase;

        highOutput = maxBase;
        lowOutput = minBase;
    }

    /**
     * Restores the constructor state, unlike resetRange which opens the full 0..1 span.
     */
    public void reset() {
        maxSeen = 0f;
        minSeen = 1f;

        output = 0f;
        highOutput = 0f;
        lowOutput = 0f;
        lastInput = 0f;
    }


}
