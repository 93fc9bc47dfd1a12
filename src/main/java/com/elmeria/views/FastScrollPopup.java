/*
 * Draws the rounded label bubble that a FastScrollRecyclerView shows while fast scrolling.
 * computeBounds places the bubble either centred in the list or beside the scrollbar thumb. draw
 * then paints it inside those bounds. The text size measured in setText feeds both steps, so the
 * text must be set before bounds are computed, and bounds before drawing. Fading in and out runs
 * through an ObjectAnimator on the "alpha" property. That property is reached through getAlpha and
 * setAlpha, and each frame invalidates the bubble's area.
 */
package com.elmeria.views;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.Keep;

import utils.DisplayUtil;

public class FastScrollPopup {
    private FastScrollRecyclerView recyclerView;
    private Resources resources;
    private Paint bgPaint;
    private Paint textPaint;
    private Path path = new Path();
    private RectF rect = new RectF();
    /**
     * Value 1 centres the bubble in the view; any other value places it beside the scrollbar.
     */
    private int position;
    private int size;
    private int radius;
    /**
     * Value 1 centres the text vertically by font metrics; any other value centres it by the
     * measured text bounds.
     */
    private int textAlign;
    private boolean showing;
    private String text;
    /**
     * Only this colour's alpha channel is scaled by the fade in draw, so a translucent background
     * stays proportionally translucent.
     */
    private int bgColor = 0xFF000000;
    /**
     * Holds the old bounds joined with the new ones, so the caller can repaint both where the
     * bubble was and where it is now.
     */
    private Rect unionRect = new Rect();
    private Rect drawRect = new Rect();
    private Rect bounds = new Rect();
    private Rect textBounds = new Rect();
    /**
     * At 0 the bubble is hidden, because shouldDraw returns false.
     */
    private float alpha = 1f;
    private ObjectAnimator animator;

    FastScrollPopup(Resources res, FastScrollRecyclerView rv) {
        resources = res;
        recyclerView = rv;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAlpha(0);

        // Defaults are 32sp text and a 62dp bubble; setPopupSize also makes the radius half the
        // size, so a short label gets a circle.
        setTextSize(DisplayUtil.spToPx(resources, 32));
        setPopupSize(DisplayUtil.dpToPx(resources, 62));
    }

    /**
     * The eight values are x/y radius pairs for the corners in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects. Beside the scrollbar, the corner
     * nearest the thumb stays square: bottom-right in LTR, bottom-left in RTL.
     */
    private float[] getCornerRadii() {
        // position 1: popup centered in the view, all corners rounded
        if (position == 1) {
            return new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        } else {
            if (DisplayUtil.isRtl(resources)) {
                return new float[]{radius, radius, radius, radius, radius, radius, 0, 0};
            } else {
                return new
                        float[]{radius, radius, radius, radius, 0, 0, radius, radius};
            }
        }
    }

    public void animateVisibility(boolean visible) {
        // Repeated calls with the same state do nothing, so a running fade is not restarted.
        if (showing != visible) {
            showing = visible;

            if (animator != null) {
                // Cancelling first stops an unfinished fade from competing with the new one.
                animator.cancel();
            }

            // With only a target value, ObjectAnimator reads the start value through getAlpha, so
            // a fade reversed midway continues from the current alpha.
            animator = ObjectAnimator.ofFloat(this, "alpha", visible ? 1f :
                    0f);
            animator.setDuration(visible ? 200 : 150);
            animator.start();
        }
    }

    public void draw(Canvas c) {
        if (!shouldDraw()) {
            return;
        }

        int restore = c.save();
        // The canvas is shifted to the bubble's corner, so the path and text are laid out from
        // (0,0); restoreToCount undoes the shift.
        c.translate(bounds.left, bounds.top);
        drawRect.set(bounds);
        drawRect.offsetTo(0, 0);
        path.reset();
        rect.set(drawRect);
        float[] radii = getCornerRadii();
        float th;
        // text align 1: center the text vertically by its font metrics
        if (textAlign == 1) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            th = (bounds.height() - fontMetrics.ascent - fontMetrics.descent) / 2f;
        } else {
            // Baseline example: a height of 62 and a text height of 24 give (62+24)/2 = 43.
            th = (bounds.height() + textBounds.height()) / 2f;
        }
        path.addRoundRect(rect, radii, Path.Direction.CW);
        bgPaint.setAlpha((int) (Color.alpha(bgColor) * alpha));
        // This overwrites any alpha in the text colour, so the text is always fully opaque when
        // not fading.
        textPaint.setAlpha((int) (255 * alpha));
        c.drawPath(path, bgPaint);
        // The x position centres the advance width stored by setText; the y value is the baseline.
        c.drawText(text, (bounds.width() - textBounds.width()) / 2f, th, textPaint);
        c.restoreToCount(restore);
    }

    public boolean shouldDraw() {
        return alpha > 0f && !TextUtils.isEmpty(text);
    }

    @Keep
    @SuppressWarnings("unused")
    public float getAlpha() {
        return alpha;
    }

    @Keep
    @SuppressWarnings("unused")
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        // Invalidating on each change lets every animation frame repaint the bubble.
        recyclerView.invalidate(bounds);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPopupSize(int size) {
        this.size = size;
        this.radius = size / 2;
        recyclerView.invalidate(bounds);
    }

    public void setBgColor(int color) {
        bgColor = color;
        bgPaint.setColor(color);
        recyclerView.invalidate(bounds);
    }

    public void setTextAlign(int align) {
        this.textAlign = align;
    }

    public void setText(String text) {
        // text must be non-null; an unchanged string skips the measuring.
        if (!text.equals(this.text)) {
            this.text = text;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // The right edge is replaced by the advance width from measureText, which includes
            // side spacing that getTextBounds' tight ink box leaves out.
            textBounds.right = (int) (textBounds.left +
                    textPaint.measureText(text));
        }
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        recyclerView.invalidate(bounds);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        recyclerView.invalidate(bounds);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        recyclerView.invalidate(bounds);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public Rect computeBounds(FastScrollRecyclerView rv, int scrollBarY) {
        unionRect.set(bounds);

        if (shouldDraw()) {
            int sb = rv.getScrollBarWidth();
            // Example: a size of 62 and a text height of 24 give 38/10 = 3.8, rounded to 4, times
            // 5 = 20, so the width is max(62, textWidth + 40).
            int padding = Math.round((size - textBounds.height()) / 10f)
                    * 5; //rounded to a multiple of 5
            int width = Math.max(size, textBounds.width() + padding * 2);
            int height = size;

            if (position == 1) {
                bounds.left = (rv.getWidth() - width) / 2;
                bounds.right = bounds.left + width;
                bounds.top = (rv.getHeight() - height) / 2;
            } else {
                if (DisplayUtil.isRtl(resources)) {
                    bounds.left = rv.getScrollBarWidth() * 2;
                    bounds.right = bounds.left + width;
                } else {
                    bounds.right = rv.getWidth() - rv.getScrollBarWidth() * 2;
                    bounds.left = bounds.right - width;
                }

                //align it next to the thumb
                bounds.top = rv.getPaddingTop() - rv.getPaddingBottom() +
                        scrollBarY - height + (rv.getScrollBarThumbHeight() / 2);

                //put it back in the recyclerview
                bounds.top = Math.max(rv.getPaddingTop() + sb,
                        Math.min(bounds.top, rv.getPaddingTop() + rv.getHeight() - sb -
                                height));
            }

            bounds.bottom = bounds.top + height;
        } else {
            // Empty bounds make the union just the previous area, so the caller clears the old
            // bubble.
            bounds.setEmpty();
        }

        unionRect.union(bounds);
        return unionRect;
    }
}
