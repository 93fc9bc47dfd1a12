package customprogress.com.circularprogressbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A configurable progress bar that can be used as indeterminate drawable.
 * 
 */
public class CircularProgressBar extends ProgressBar {

    /**
     * Construct a new {@link CircularProgressBar} with default styling.
     * 
     * @param context The Context that will contain the progress bar.
     */
    public CircularProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Construct a new {@link CircularProgressBar} using the "cpbStyle" theme attribute as default style.
     * 
     * @see #CircularProgressBar(Context, AttributeSet, int)
     */
    public CircularProgressBar(Context context, AttributeSet attrs) {
        // Resolving the default style through the cpbStyle theme attribute lets a theme restyle
        // every bar that does not pass its own style.
        this(context, attrs, R.attr.cpbStyle);
    }

    /**
     * Construct a new {@link CircularProgressBar} according to a specific style resource.
     * 
     * In addition, it will load the following default values:
     * <ul>
     * <li>Color: <item name="cpb_color">@color/cpb_default_color</item></li>
     * <li>Stroke width: <item name="cpb_stroke_width">@dimen/cpb_default_stroke_width</item></li>
     * <li>Sweep speed: <item name="cpb_sweep_speed">@string/cpb_default_sweep_speed</item></li>
     * <li>Rotation speed: <item name="cpb_rotation_speed">@string/cpb_default_rotation_speed</item></li>
     * <li>Minimum sweep angle: <item name="cpb_min_sweep_angle">@integer/cpb_default_min_sweep_angle</item></li>
     * <li>Maximum sweep angle: <item name="cpb_max_sweep_angle">@integer/cpb_default_max_sweep_angle</item></li>
     * </ul>
     * 
     * @param context The Context that will contain the progress bar.
     * @param attrs An attribute set that will override default values and those specified in the style.
     * @param defStyle Optional default style override (in addition to default style and theme).
     */
    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In edit mode, draw only a placeholder.
        ProgressDrawable indeterminateProgressDrawable;
        // The layout editor preview gets a placeholder drawable, and no styled attributes or
        // resources are read for it.
        if (isInEditMode()) {
            indeterminateProgressDrawable = new ProgressDrawable.Builder(context, true).build();
        } else {
            final Resources res = context.getResources();

            // Load attributes.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
            final int color = a.getColor(R.styleable.CircularProgressBar_cpb_color,
                    res.getColor(R.color.cpb_default_color));
            final float strokeWidth = a.getDimension(R.styleable.CircularProgressBar_cpb_stroke_width,
                    res.getDimension(R.dimen.cpb_default_stroke_width));
            // The speed defaults are stored as string resources and parsed here. A non-numeric
            // string throws NumberFormatException while the view is being constructed.
            final float sweepSpeed = a.getFloat(R.styleable.CircularProgressBar_cpb_sweep_speed,
                    Float.parseFloat(res.getString(R.string.cpb_default_sweep_speed)));
            final float rotationSpeed = a.getFloat(R.styleable.CircularProgressBar_cpb_rotation_speed,
                    Float.parseFloat(res.getString(R.string.cpb_default_rotation_speed)));
            // 0 means cpb_colors was not given.
            final int colorsId = a.getResourceId(R.styleable.CircularProgressBar_cpb_colors, 0);
            final int minSweepAngle = a.getInteger(R.styleable.CircularProgressBar_cpb_min_sweep_angle,
                    res.getInteger(R.integer.cpb_default_min_sweep_angle));
            final int maxSweepAngle = a.getInteger(R.styleable.CircularProgressBar_cpb_max_sweep_angle,
                    res.getInteger(R.integer.cpb_default_max_sweep_angle));
            // All reads from the TypedArray must happen before this recycle.
            a.recycle();

            final int[] colors = (colorsId != 0) ? res.getIntArray(colorsId) : null;

            final ProgressDrawable.Builder builder = new ProgressDrawable.Builder(context).sweepSpeed(sweepSpeed).rotationSpeed(
                    rotationSpeed).strokeWidth(strokeWidth).minSweepAngle(minSweepAngle).maxSweepAngle(maxSweepAngle);
            // A non-empty color array takes precedence over cpb_color. A null or empty array falls
            // back to the single color.
            if (colors != null && colors.length > 0) {
                builder.colors(colors);
            } else {
                builder.color(color);
            }
            indeterminateProgressDrawable = builder.build();
        }

        // Both branches build a drawable, so the indeterminate drawable is always replaced.
        setIndeterminateDrawable(indeterminateProgressDrawable);
    }
}
