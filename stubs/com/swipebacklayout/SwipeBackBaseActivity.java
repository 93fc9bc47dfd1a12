package com.swipebacklayout;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Replacement for the SwipeBackLayout library's base activity (not served): the screen's content
 * sits in a {@link SwipeBackLayout}, so a drag from a tracked edge slides it away and closes it.
 */
public class SwipeBackBaseActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        getSwipeBackLayout().addView(content);
        decor.addView(swipeBackLayout);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) swipeBackLayout = new SwipeBackLayout(this);
        return swipeBackLayout;
    }
}
