package androidx.media3.effect;

import static java.lang.Math.max;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.OverlaySettings;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;
import androidx.media3.common.util.UnstableApi;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * {@link TextureOverlay} that uses a {@link LottieComposition} loaded by a {@link LottieProvider}
 * to provide overlays onto video frames.
 */
@UnstableApi
public final class LottieOverlay extends CanvasOverlay {

  /**
   * An interface representing a resource provider for a {@link LottieComposition} to be used in a
   * {@link LottieOverlay}.
   */
  @UnstableApi
  public interface LottieProvider {
    /** Returns the {@link LottieComposition} to be used for the {@link LottieOverlay}. */
    LottieComposition getComposition();

    /**
     * Returns a mapping from the font names used by the Lottie composition to the {@link
     * Typeface}s to use for them.
     *
     * <p>An empty map is returned by default.
     */
    default Map<String, Typeface> getFontMap() {
      return ImmutableMap.of();
    }

    /**
     * Returns a delegate used to provide the images used by the Lottie composition, or {@code null}
     * if none is needed.
     */
    @Nullable
    default ImageAssetDelegate getImageAssetDelegate() {
      return null;
    }

    /** Releases the resources held by this provider. */
    void release();
  }

  /** A builder for {@link LottieOverlay} instances. */
  public static final class Builder {}

  private StaticOverlaySettings overlaySettings;
  private LottieProvider lottieProvider;
  private float timeBase;

  private LottieDrawable drawable;
  private float progressScale;

  private synchronized void applyComposition(LottieComposition composition) {
    // These settings do not vary with time, so reading them at time 0 is enough.
    OverlaySettings overlaySettings = getOverlaySettings(0);
    float scaleX = overlaySettings.getScale().first;
    float scaleY = overlaySettings.getScale().second;
    int width = (int) (composition.getBounds().width() * scaleX);
    int height = (int) (composition.getBounds().height() * scaleY);
    // Clamped to at least 1 so that a small scale or empty bounds never request a zero-sized
    // canvas.
    setCanvasSize(max(width, 1), max(height, 1));
    long duration = (long) (composition.getDuration() * C.MILLIS_PER_SECOND);
    // Progress gained per unit of presentation time, so that one full animation cycle spans
    // duration units. For example, a timeBase of 1 and a duration of 2,000,000 give 5e-7, so
    // 3,000,000 maps to 1.5 cycles. A non-positive duration gives 0, which pins every frame to
    // progress 0.
    progressScale = duration > 0 ? timeBase / ((float) duration) : 0.f;
  }

  @Override
  public void configure(Size videoSize) {
    super.configure(videoSize);

    LottieComposition composition = lottieProvider.getComposition();

    drawable.setComposition(composition);
    ImageAssetDelegate iad = lottieProvider.getImageAssetDelegate();
    if (iad != null) {
      drawable.setImageAssetDelegate(iad);
    }
    drawable.setFontMap(lottieProvider.getFontMap());
    drawable.setRepeatCount(LottieDrawable.INFINITE);
    drawable.invalidateSelf();

    applyComposition(composition);
  }

  @Override
  public OverlaySettings getOverlaySettings(long presentationTimeUs) {
    return overlaySettings;
  }

  @Override
  public synchronized void release() throws VideoFrameProcessingException {
    lottieProvider.release();
    drawable.clearComposition();
    progressScale = 0;
    super.release();
  }

  @Override
  public synchronized void onDraw(Canvas canvas, long presentationTimeUs) {
    // CLEAR replaces every pixel, alpha included, so nothing from an earlier draw shows through
    // transparent areas.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    float timeCycle = presentationTimeUs * progressScale;
    // Keeping only the fractional part wraps time into one cycle, so 1.5 cycles draws at progress
    // 0.5 and the animation loops.
    float progress = timeCycle % 1.f;
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.setProgress(progress);
    // Maps the alpha scale onto 0 to 255. A scale of 0.5 gives 127 after truncation.
    drawable.setAlpha((int) (255.f * getOverlaySettings(presentationTimeUs).getAlphaScale()));
    drawable.draw(canvas);
  }
}
