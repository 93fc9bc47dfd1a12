/*
 * Wraps an intro-ad view that was inflated elsewhere and finds its ad container and skip button by
 * id.
 */
package ws.teltaza.databinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import ws.teltaza.R;

/** View binding of layout/layout_intro_ad.xml. */
public final class LayoutIntroAdBinding implements ViewBinding {
    private final View rootView;
    public final ViewGroup adContainer;
    public final View skipButton;

    private LayoutIntroAdBinding(View rootView) {
        this.rootView = rootView;
        adContainer = rootView.findViewById(R.id.ad_container);
        skipButton = rootView.findViewById(R.id.skip_button);
    }

    /**
     * Nothing is inflated here: rootView must already hold these ids, and a missing id leaves its
     * field null.
     */
    public static LayoutIntroAdBinding bind(View rootView) {
        return new LayoutIntroAdBinding(rootView);
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
