/*
 * Builds a horizontal strip of text tabs inside a scroll view from a ViewPager's adapter and keeps
 * both in sync. A tab tap sets the pager's page, and a page change calls select. select restyles
 * the tabs, scrolls the chosen one into view and redraws the underline in dispatchDraw. Tabs come
 * from the adapter present when setViewPager runs, so a later adapter change needs another call.
 */
package com.qualaro.widget.customTabLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.utils.AppUtils;

/**
 * A scrollable row of tabs, one per page of a ViewPager, titled by the pager adapter's page
 * titles. Tapping a tab shows its page; the tab of the current page is highlighted.
 */
public class CustomTabLayout extends HorizontalScrollView {
    private final LinearLayout strip;
    private ViewPager viewPager;
    private final Paint indicator = new Paint();
    /**
     * Index of the highlighted tab, read by dispatchDraw; if it is past the last tab, no underline
     * is drawn.
     */
    private int selected;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CustomTabLayout(Context context) {
        this(context, null);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Opaque white underline, matching the white tab text.
        indicator.setColor(0xFFFFFFFF);
    }

    /** Builds one tab per page of the pager's adapter and follows the pager's page. */
    public void setViewPager(ViewPager pager) {
        // The old pager is detached first so it no longer moves the selection.
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives an empty strip.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = AppUtils.dpToPx(16);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(padding, AppUtils.dpToPx(12), padding, AppUtils.dpToPx(12));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(0xFFFFFFFF); // the bar sits on the primary colour
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            strip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(pageListener);
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            boolean current = i == position;
            tab.setSelected(current);
            tab.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // Unselected tabs are dimmed to 60% opacity and drawn in normal weight.
            tab.setAlpha(current ? 1f : 0.6f);
        }
        View tab = strip.getChildAt(position);
        // Scrolls so the tab starts 32dp from the left edge, clamped at 0: at 3x density a tab at
        // 400px scrolls to 304px.
        if (tab != null) smoothScrollTo(Math.max(0, tab.getLeft() - AppUtils.dpToPx(32)), 0);
        invalidate();
    }

    // Underlines the selected tab.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = strip.getChildAt(selected);
        // Drawn after the children, so the 3dp bar sits over the tab's bottom edge, spanning the
        // tab's left to right.
        if (tab != null) canvas.drawRect(tab.getLeft(), getHeight() - AppUtils.dpToPx(3), tab.getRight(), getHeight(), indicator);
    }
}
