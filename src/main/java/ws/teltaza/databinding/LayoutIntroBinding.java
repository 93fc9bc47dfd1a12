/*
 * Inflates the intro layout and keeps its ViewPager2 and bottom ad container, each found once by
 * id.
 */
package ws.teltaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import ws.teltaza.R;

/** View binding of layout/layout_intro.xml. */
public final class LayoutIntroBinding implements ViewBinding {
    private final View rootView;
    public final ViewPager2 viewPager;
    public final ViewGroup bottomAdContainer;

    private LayoutIntroBinding(View rootView) {
        this.rootView = rootView;
        viewPager = rootView.findViewById(R.id.view_pager);
        bottomAdContainer = rootView.findViewById(R.id.bottom_ad_container);
    }

    public static LayoutIntroBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must attach the root, as
        // setContentView would.
        return new LayoutIntroBinding(inflater.inflate(R.layout.layout_intro, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
