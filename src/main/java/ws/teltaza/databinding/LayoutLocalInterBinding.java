/*
 * Inflates the local interstitial layout and keeps its views, each found once by id: media and
 * icon images, headline and body text, a call-to-action label, a close image and a progress bar.
 */
package ws.teltaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import ws.teltaza.R;

/** View binding of layout/layout_local_inter.xml. */
public final class LayoutLocalInterBinding implements ViewBinding {
    private final View rootView;
    /**
     * findViewById's generic return is cast to each field's declared type, so a different view
     * class at one of these ids throws while the binding is built.
     */
    public final AppCompatImageView mediaView;
    public final AppCompatImageView ivIcon;
    public final TextView tvHeadline;
    public final TextView tvBody;
    public final TextView btCallToAction;
    public final ImageView ivClose;
    public final ProgressBar progressBar;

    private LayoutLocalInterBinding(View rootView) {
        this.rootView = rootView;
        mediaView = rootView.findViewById(R.id.media_view);
        ivIcon = rootView.findViewById(R.id.iv_icon);
        tvHeadline = rootView.findViewById(R.id.tv_headline);
        tvBody = rootView.findViewById(R.id.tv_body);
        btCallToAction = rootView.findViewById(R.id.bt_call_to_action);
        ivClose = rootView.findViewById(R.id.iv_close);
        progressBar = rootView.findViewById(R.id.progress_bar);
    }

    public static LayoutLocalInterBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached; the caller must add the root to a parent.
        return new LayoutLocalInterBinding(inflater.inflate(R.layout.layout_local_inter, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
