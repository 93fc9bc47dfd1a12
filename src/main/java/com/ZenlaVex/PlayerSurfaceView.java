/*
 * Fits the surface inside the offered space at the video's aspect, read from PlayerManager; with
 * no video size yet (zero), it takes the whole offered space.
 */
package com.ZenlaVex;

import android.content.Context;
import android.view.SurfaceView;

/** The surface the video is drawn on, sized to the video's aspect within its parent. */
public class PlayerSurfaceView extends SurfaceView {
    public PlayerSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
        int vw = PlayerManager.getInstance().videoWidth, vh = PlayerManager.getInstance().videoHeight;
        if (vw > 0 && vh > 0) {
            // Example: 1080x1920 offered and a 1920x1080 video give 1920*1920 > 1080*1080, so the
            // height becomes 1080*1080/1920 = 607.
            if (vw * h > w * vh) h = w * vh / vw;
            else w = h * vw / vh;
        }
        setMeasuredDimension(w, h);
    }
}
