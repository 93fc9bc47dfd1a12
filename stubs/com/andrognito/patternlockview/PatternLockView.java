package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

/**
 * Stand-in for the PatternLockView library (com.andrognito.patternlockview, not served): a 3x3
 * grid of dots; a finger drawn over them makes a pattern, reported to the listeners.
 */
public class PatternLockView extends View {

    /** The colour the drawn pattern shows in. */
    public @interface PatternViewMode {
        int CORRECT = 0;
        int WRONG = 2;
    }

    /**
     * The grid is always 3x3 here; the library reads its dot count from the dotCount XML
     * attribute, with 3 as default.
     */
    private static final int DOT_COUNT = 3;

    /** One dot of the grid. */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tactileFeedback = true;
    private int viewMode = PatternViewMode.CORRECT;

    /**
     * attrs only reach View; the library also reads its colours, sizes and dot count from them.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** {@link PatternViewMode#CORRECT} or {@link PatternViewMode#WRONG}. */
    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onCleared();
    }

    private float centerX(int column) {
        return getWidth() * (2 * column + 1) / (2f * DOT_COUNT);
    }

    private float centerY(int row) {
        return getHeight() * (2 * row + 1) / (2f * DOT_COUNT);
    }

    private Dot dotAt(float x, float y) {
        float radius = Math.min(getWidth(), getHeight()) / (2f * DOT_COUNT) * 0.6f;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                // Only the dot under the finger joins the pattern; the library also adds a dot
                // lying between the last dot and the new one when the line passes over it.
                if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    for (Dot drawn : pattern) if (drawn.row == row && drawn.column == column) return null;
                    return new Dot(row, column);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                for (PatternLockViewListener listener : listeners) listener.onStarted();
                // falls through: the first dot may be under the finger
            case MotionEvent.ACTION_MOVE:
                Dot dot = dotAt(event.getX(), event.getY());
                if (dot != null) {
                    pattern.add(dot);
                    if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    for (PatternLockViewListener listener : listeners) listener.onProgress(new ArrayList<>(pattern));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) listener.onComplete(new ArrayList<>(pattern));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / (2f * DOT_COUNT) * 0.25f;
        int lineColor = viewMode == PatternViewMode.WRONG ? Color.RED : Color.rgb(0x2E, 0x7D, 0x32);
        paint.setColor(lineColor);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                boolean selected = false;
                for (Dot drawn : pattern) if (drawn.row == row && drawn.column == column) selected = true;
                paint.setColor(selected ? lineColor : Color.WHITE);
                canvas.drawCircle(centerX(column), centerY(row), radius, paint);
            }
        }
    }
}
