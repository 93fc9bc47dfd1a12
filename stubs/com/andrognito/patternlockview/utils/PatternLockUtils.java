package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Stand-in for PatternLockUtils.patternToString of the PatternLockView library (not served): a
 * pattern as the digits of its dots, row * dot count + column, in the order drawn.
 */
public final class PatternLockUtils {

    private PatternLockUtils() {
    }

    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder text = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            text.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        }
        return text.toString();
    }
}
