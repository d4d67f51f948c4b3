package com.belvonex.controlcenter.util;

public abstract class SnapHelper {

    /**
     * Returns the nearest of ascending snap points; exact midpoints snap to the lower point, and
     * pos past the last point snaps to the last.
     */
    public static int snapToPoint(int pos, int... snapPoints) {
        // any value smaller than end point will snap to end point
        if (snapPoints.length == 0) throw new IllegalArgumentException("snapPoints must have at least 1 value");

        // single point or pos < first snap point will always return first snap point
        if (snapPoints.length == 1 || pos < snapPoints[0])
            return snapPoints[0];

        // else snap to one of the surrounding points
        for (int i = 1; i < snapPoints.length; i++) {
            // Order is checked only up to the bracket found, so later unsorted points go
            // unnoticed.
            if (snapPoints[i] < snapPoints[i-1]) throw new IllegalArgumentException("snapPoints not properly sorted");

            if (pos < snapPoints[i]) {
                int distanceToLastSnapPoint = pos - snapPoints[i-1];
                int distanceToNextSnapPoint = snapPoints[i] - pos;

                return distanceToLastSnapPoint > distanceToNextSnapPoint ?
                        snapPoints[i] : snapPoints[i-1];
            }
        }

        // biggest value is a possible snap point
        return snapPoints[snapPoints.length-1];
    }
}
