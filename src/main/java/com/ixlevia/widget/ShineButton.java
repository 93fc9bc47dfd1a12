/*
 * Gives a button a shine effect that runs once the view first gets a non-zero width. The
 * constructor reads a base drawable, a shine drawable and a shine width from XML attributes.
 * onSizeChanged then builds an AnimationDrawable from them and sets it as the background. It shows
 * the base alone for 3000 ms, then 100 frames of 20 ms in which the shine layer slides across the
 * button.
 */
package com.ixlevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import ws.teltaza.R;

public class ShineButton extends AppCompatButton {

    private Drawable shineDrawable;
    private int shineWidth;
    private Drawable baseDrawable;

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ShineButton,
                0, 0);

        try {
            // Attributes are read by position in R.styleable.ShineButton: 0 base, 1 shine, 2
            // width, with the width defaulting to 200 px.
            shineDrawable = a.getDrawable(1);
            shineWidth = a.getDimensionPixelSize(2, 200);
            baseDrawable = a.getDrawable(0);
        } catch (Exception e) {
            Log.e("ShiningButton", "Failed to initialize!");
        } finally {
            // The TypedArray is recycled in finally so it is released even when reading fails.
            a.recycle();
        }

    }

    
    private void startShineAnimation() {
        AnimationDrawable shineAnimation = new AnimationDrawable();
        shineAnimation.addFrame(baseDrawable, 3000);

        int width = getWidth();

        for (int i = 0; i < 100; i++) {
        	//Build LayerDrawable with shining drawable
            Drawable[] drawables = new Drawable[2];
            drawables[0] = baseDrawable;
            drawables[1] = shineDrawable;

            LayerDrawable progress = new LayerDrawable(drawables);

            // Shine moves from fully left of the button to fully right of it over the frames
            int widthLeft = (int) (i * 1.0f * (width + shineWidth) / 99.0f - shineWidth);

            // The right inset keeps the shine layer exactly shineWidth wide, and the -10 insets
            // stretch it 10 px past the top and bottom. For width 400 and shineWidth 200, i=0
            // gives insets 0=-200 and 400, and i=99 gives 400 and -200, moving about 6 px per
            // frame.
            progress.setLayerInset(1, widthLeft, -10, width - shineWidth - widthLeft, -10);

            shineAnimation.addFrame(progress, 20);
        }
        
        setBackground(shineAnimation);
        shineAnimation.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the change from zero to non-zero width starts the animation, so later resizes keep
        // the frames built from the first width.
        if (w != 0) {
            if (oldw == 0) {
                startShineAnimation();
            }
        }
    }

}
