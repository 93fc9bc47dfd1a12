/*
 * Runs a swipeable onboarding pager of three intro pages and, once the ad loader reports it is
 * initialized, may insert a full-screen native ad page at index 2. The adapter picks the page
 * layout from the item: an item whose resource ids are zero becomes the ad page. Every other item
 * becomes a normal intro page. The Next button moves forward; on the last page it logs an
 * analytics event and then either starts the purchase flow or shows the "IntroEnd" ad, finishing
 * the activity afterwards. The privacy link opens a bundled page in a dialog and falls back to a
 * browser.
 */
package ws.teltaza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;

import com.chad.library.adapter4.BaseDifferAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.Lists;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvefen.proAdQueue.AdLoadManager;
import com.solvefen.proAdQueue.admobClasses.AdMobNativeWorker;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import ws.teltaza.databinding.LayoutIntroAdBinding;
import ws.teltaza.databinding.LayoutIntroBinding;
import ws.teltaza.databinding.RawIntroBinding;
import ws.teltaza.videoDownloader.Utility;

public class IntroActivity extends AppCompatActivity {

    /**
     * Set in onCreate before initIntroPager runs; the adapter's click handlers and the
     * ad-insertion runnable read the pager through it.
     */
    private LayoutIntroBinding binding;

    private void initIntroPager(final FragmentActivity activity) {
        // Base list of the three intro pages; it is copied, not changed, when the ad page is
        // inserted, so the differ receives a new list.
        final var introList = Lists.newArrayList(
                new IntroItem(R.drawable.ic_intro_1, R.string.intro_title_1, R.string.intro_description_1),
                new IntroItem(R.drawable.ic_intro_2, R.string.intro_title_2, R.string.intro_description_2),
                new IntroItem(R.drawable.ic_intro_3, R.string.intro_title_3, R.string.intro_description_3));
        final var adapter = new BaseDifferAdapter<IntroItem, QuickViewHolder>(new DiffUtil.ItemCallback<>() {
            @Override
            public boolean areItemsTheSame(@NonNull final IntroItem oldItem, @NonNull final IntroItem newItem) {
                // Identity check: the ad insertion reuses these same objects, so the three intro
                // pages match across the update and only the new ad item counts as inserted.
                return oldItem == newItem;
            }

            @Override
            public boolean areContentsTheSame(@NonNull final IntroItem oldItem, @NonNull final IntroItem newItem) {
                return oldItem.titleRes == newItem.titleRes;
            }
        }, introList) {

            @Override
            protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
                // -2 marks the native ad page
                if (viewType == -2) {
                    return new QuickViewHolder(R.layout.layout_intro_ad, parent);
                }
                return new QuickViewHolder(R.layout.raw_intro, parent);
            }

            @Override
            protected void onBindViewHolder(QuickViewHolder holder, int position, IntroItem item) {
                if (item == null) {
                    return;
                }
                // The ad placeholder is built as (0, 0, 0), so it passes both this check and the
                // titleRes-only check in getItemViewType.
                if (item.titleRes == 0 && item.imageRes == 0) {
                    final LayoutIntroAdBinding binding = LayoutIntroAdBinding.bind(holder.itemView);
                    // The tag carries the same placement name that the load call below uses.
                    binding.adContainer.setTag("introFullScreen");
                    AdLoadManager.loadNativeAd(activity, activity, binding.adContainer, "introFullScreen");
                    binding.skipButton.setOnClickListener(this::onSkipClicked);
                    return;
                }
                final RawIntroBinding binding = RawIntroBinding.bind(holder.itemView);
                binding.titleText.setText(item.titleRes);
                binding.introImage.setImageResource(item.imageRes);
                binding.descriptionText.setText(item.descriptionRes);
                binding.privacyPolicyText.setPaintFlags(binding.privacyPolicyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                binding.privacyPolicyText.setOnClickListener(this::onPrivacyClicked);
                // With the ad page inserted the list is [page1, page2, ad, page3] and holds 4
                // items, so page3 at position 3 is still last and shows "get started".
                binding.nextButton.setText((position == getItemCount() - 1) ? R.string.get_started : R.string.next);
                binding.nextButton.setOnClickListener(view -> onNextClicked(activity, view));
            }

            @Override
            protected int getItemViewType(int position, List<? extends IntroItem> list) {
                if (list.get(position).titleRes == 0) {
                    return -2;
                }
                return super.getItemViewType(position, list);
            }

            // Passed to showAd as its callback; the flag does not change the outcome, and each
            // call finishes the activity.
            private void finishActivity(boolean reload) {
                finish();
            }

            private void onNextClicked(FragmentActivity activity, View v) {
                // Uses the pager's current page, not the bound holder position, to decide between
                // advancing and ending the intro.
                final int currentItem = binding.viewPager.getCurrentItem();
                if ((currentItem) == getItemCount() - 1) {
                    final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(IntroActivity.this);
                    firebaseAnalytics.logEvent("IntroEnd", null);
                    // In the purchase branch the activity finishes at once and no end ad is shown.
                    if (Utility.startPurchaseAfterIntro()) {
                        Utility.startPurchase(activity, true);
                        finish();
                        return;
                    }
                    // Finishing is left to the ad callback, so the activity stays open until
                    // showAd calls back.
                    AdLoadManager.showAd(activity, "IntroEnd", this::finishActivity);
                } else {
                    binding.viewPager.setCurrentItem(currentItem + 1);
                }
            }

            private void onPrivacyClicked(View view) {
                onClickPrivacyPolicy(view);
            }

            private void onSkipClicked(View view) {
                // The ad page sits at index 2, so skipping lands on index 3, the last intro page.
                binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1);
            }
        };
        binding.viewPager.setAdapter(adapter);
        // The callback is a Kotlin function type, hence the explicit Unit.INSTANCE return.
        AdLoadManager.whenInitialized(this, () -> {
            // Inserts the ad page as third page unless the user already got past it
            Runnable showNativeAd = () -> {
                // If the user is already on index 2 or later, inserting at index 2 would shift
                // pages under them, so no ad page is added.
                if (binding.viewPager.getCurrentItem() >= 2) {
                    return;
                }
                final ArrayList<IntroItem> list = new ArrayList<>(introList);
                list.add(2, new IntroItem(0, 0, 0));
                // Keeps up to three pages on each side of the current one attached, so the ad page
                // can be bound before the user reaches it.
                binding.viewPager.setOffscreenPageLimit(3);
                adapter.submitList(list);
            };
            // With a cached ad for the placement, the page is added now if the placement is
            // configured; otherwise it is added after the native worker loads. Without a cached
            // ad, no page is added and a native ad loads into the bottom container under
            // "introBottom" instead.
            if (AdLoadManager.hasCachedAd("introFullScreen")) {
                if (AdLoadManager.isAdConfigured("introFullScreen")) {
                    showNativeAd.run();
                } else {
                    AdMobNativeWorker.loadAd(this, showNativeAd);
                }
            } else {
                AdLoadManager.loadNativeAd(this, this, binding.bottomAdContainer, "introBottom");
            }
            return Unit.INSTANCE;
        });
    }

    public void onClickPrivacyPolicy(View view) {
        // Creating the WebView or showing the dialog can throw; in that case the policy opens in a
        // browser, and if no app handles that intent a toast is shown.
        try {
            final WebView webView = new WebView(this);
            webView.loadUrl("file:///android_asset/privacy.html");
            new MaterialAlertDialogBuilder(this, R.style.MyAlertDialogWhiteTheme).setView(webView).setTitle(R.string.privacy_policy).setPositiveButton(R.string.ok, null).show();
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vault-app.example/privacy-policy/"));
                this.startActivity(intent);
            } catch (Exception e1) {
                Utility.showToast(this, R.string.no_browser);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so the window is edge-to-edge before the content view is
        // set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        binding = LayoutIntroBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Pads the root on the left, top and right by the system bar insets but not the bottom, so
        // content extends under the bottom bar; the insets are returned unconsumed so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                binding.getRoot(), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(
                            @NonNull View v, @NonNull WindowInsetsCompat windowInsets) {
                        var insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        v.setPadding(insets.left, insets.top, insets.right, 0);
                        return windowInsets;
                    }
                });
        // Must follow setContentView because the adapter and its callbacks read binding.
        initIntroPager(this);
        final WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // The status bar stays hidden and a swipe only shows it for a moment.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars());
        // Hides the status bar again on each resume, since it can reappear after the user leaves
        // and returns.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                controller.hide(WindowInsetsCompat.Type.statusBars());
            }
        });
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back ends the intro with RESULT_OK instead of stepping to the previous page.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

}
