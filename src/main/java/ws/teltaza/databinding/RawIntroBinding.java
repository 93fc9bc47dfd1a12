/*
 * Binds one intro page view: the title, image, description, privacy-policy text and next button,
 * each looked up once by id.
 */
package ws.teltaza.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import ws.teltaza.R;

/** View binding of layout/raw_intro.xml. */
public final class RawIntroBinding implements ViewBinding {
    private final View rootView;
    public final TextView titleText;
    public final ImageView introImage;
    public final TextView descriptionText;
    public final TextView privacyPolicyText;
    public final Button nextButton;

    private RawIntroBinding(View rootView) {
        this.rootView = rootView;
        titleText = rootView.findViewById(R.id.title_text);
        introImage = rootView.findViewById(R.id.intro_image);
        descriptionText = rootView.findViewById(R.id.description_text);
        privacyPolicyText = rootView.findViewById(R.id.privacy_policy_text);
        nextButton = rootView.findViewById(R.id.next_button);
    }

    /**
     * Wraps a view that was inflated elsewhere; nothing is inflated or attached here, so the
     * caller decides the view's parent, and an id missing from that view leaves its field null.
     */
    public static RawIntroBinding bind(View rootView) {
        return new RawIntroBinding(rootView);
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
