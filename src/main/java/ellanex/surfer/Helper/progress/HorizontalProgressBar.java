/*
 * A custom view that paints a rectangle from the left edge, as wide as progress percent of the
 * view's width; setProgress stores the value and asks for a redraw.
 */
package ellanex.surfer.Helper.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The page's loading progress as a bar across the top, filled to progress percent. */
public class HorizontalProgressBar extends View {
    private final Paint paint = new Paint();
    private int progress;

    public HorizontalProgressBar(Context context) {
        super(context);
        // The fill colour is set once, here.
        paint.setColor(0xFF1A73E8);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At 100 or above nothing is drawn, so the bar vanishes when loading ends. Example: width
        // 1080 and progress 40 give a rectangle 432 px wide.
        if (progress < 100) canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
