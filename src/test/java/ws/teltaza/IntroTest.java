/*
 * Walks through the intro pager. The test opens the privacy policy dialog from the first page,
 * then presses each of the three pages' next buttons and records each label. Finally it waits for
 * the activity to finish once the "IntroEnd" ad path reports back. The pages are reached through
 * the pager's inner RecyclerView and its view holders, because each button lives inside a bound
 * page view.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.solvefen.proAdQueue.AdLoadManagerTest;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introShowsThePrivacyPolicyPagesThroughAndEndsOnTheIntroEndAdPath() throws InterruptedException {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager2 pager = intro.findViewById(R.id.view_pager);
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, and the pages'
        // views are reached through that view's holders.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Pages bind after setup, so the test waits for position 0 to have a holder before
        // clicking inside it.
        AdLoadManagerTest.await(() -> pages.findViewHolderForAdapterPosition(0) != null);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.privacy_policy_text).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.dismiss();
        String[] labels = new String[3];
        for (int page = 0; page < 3; page++) {
            // Copies the loop variable into an effectively final local so the lambda below can
            // capture it.
            int current = page;
            // The wait needs both the pager moved to this page and the page's holder bound;
            // without it the click could reach the previous page's button or a null holder.
            AdLoadManagerTest.await(() -> pager.getCurrentItem() == current
                    && pages.findViewHolderForAdapterPosition(current) != null);
            TextView next = pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.next_button);
            labels[page] = next.getText().toString();
            // Checked before every click, so the intro stays open on each of the three pages until
            // the last press.
            assertFalse(intro.isFinishing());
            next.performClick();
        }
        // Only the first and last labels are asserted: page 0 reads "next" and page 2 reads "get
        // started".
        assertEquals(intro.getString(R.string.next), labels[0]);
        assertEquals(intro.getString(R.string.get_started), labels[2]);
        // No remote purchase-after-intro flag: the "IntroEnd" ad (no fill) reports back and the intro finishes
        AdLoadManagerTest.await(intro::isFinishing);
        assertTrue(intro.isFinishing());
    }
}
