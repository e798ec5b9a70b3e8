/*
 * Smooths a stream of level readings in static, shared state. Each reading moves the baseline a
 * fifth of the way toward it, always by at least 0.5. For example, baseline 40 and reading 50 give
 * delta 10 and current 42. A reading equal to the baseline gives -0.5, so current is 39.9. Minimum
 * starts at 100 and maximum at 0, so the first reading sets both.
 */
package com.pelvifen.hearingaid.audio.soundmeter;

public class AdjDbVal {

    // 每次调整的最小步长
    public static final double MIN_STEP = 0.5;
    public static double current    = 40, minimum = 100, maximum = 0, baseline = 40;
    public static double delta = 0;

    public static void  adjustLevel(double val) {

        if(val > AdjDbVal.baseline) {
            delta = val - AdjDbVal.baseline > MIN_STEP ? val - AdjDbVal.baseline : MIN_STEP;
        } else {
            delta = val - AdjDbVal.baseline < -MIN_STEP ? val - AdjDbVal.baseline : -MIN_STEP;
        }

        // 低通滤波系数 0.2
        current=AdjDbVal.baseline + 0.2f*delta;

        AdjDbVal.baseline = current;

        AdjDbVal.minimum = AdjDbVal.current < AdjDbVal.minimum ? AdjDbVal.current : AdjDbVal.minimum ;

        AdjDbVal.maximum = AdjDbVal.current > AdjDbVal.maximum ? AdjDbVal.current : AdjDbVal.maximum ;

    }
}
