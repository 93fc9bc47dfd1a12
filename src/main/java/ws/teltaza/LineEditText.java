/*
 * Draws a horizontal rule under every text line, like lined paper, filling the view's height even
 * when the text is short; lines are drawn before the text so the text sits on top.
 */
package ws.teltaza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {


    // we need this constructor for LayoutInflater
    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(context.getResources().getColor(R.color.text_brown_light));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Rules drawn are the larger of the lines that fit and the real line count: a 600 px view
        // with 40 px lines gives 15, but 20 text lines give 20.
        int count = (getHeight() / getLineHeight());
        if (getLineCount() > count)
            count = getLineCount();

        Rect r = mRect;
        Paint paint = mPaint;
        // Returns the first line's baseline and fills r with its horizontal bounds; each rule sits
        // 1 px below a baseline, stepping by line height.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();

        }

        super.onDraw(canvas);
    }

    private Rect mRect;
    private Paint mPaint;
}
