/*
 * Draws the text twice when a stroke color is set: first as an outline in that color, then filled
 * in the normal text colors on top. The color is read once from the layout attributes in the
 * constructor. Without that attribute, drawing is unchanged.
 */
package com.ixlevia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ws.teltaza.R;

public class StokeTextView extends AppCompatTextView {
    /**
     * Null means the layout gave no stroke color, and onDraw then skips the outline pass.
     */
    private Integer strokeColor;
    public StokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(attrs);
    }

    private void readStyleAttributes(AttributeSet styleSet) {
        TypedArray styleAttrSet = getContext().obtainStyledAttributes(styleSet, R.styleable.StokeTextView);
        if (styleAttrSet.hasValue(0)) {
            strokeColor = styleAttrSet.getColor(0, -1);
        }

        styleAttrSet.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeColor != null) {
            // The outline color reaches the paint through setTextColor. The saved colors are
            // restored after the outline pass, so the second draw fills in the usual colors.
            ColorStateList textColor = getTextColors();
            Paint p = getPaint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.BEVEL);
            p.setStrokeMiter(10.0F);
            setTextColor(strokeColor);
            p.setStrokeWidth(5.0F);
            super.onDraw(canvas);
            p.setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }
        super.onDraw(canvas);
    }
}
