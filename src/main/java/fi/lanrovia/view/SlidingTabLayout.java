/*
 * Keeps a scrolling row of tab views in step with a ViewPager and its adapter. setViewPager first
 * detaches from any earlier pager and adapter, then registers a page listener and a data set
 * observer. populateTabStrip builds one tab per page and runs again whenever the adapter reports a
 * change. Page events go to PageListener, which tells the inner TabStrip where to draw the
 * indicator and scrolls this view so the current tab stays near the left edge. Subclasses fill
 * each tab through bindTab.
 */
package fi.lanrovia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontally scrolling strip of tabs, one per page of a ViewPager. The strip follows the
 * pager (the selected tab is underlined and scrolled into view) and a tab tap selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * These sizes are in density-independent pixels and are converted to pixels with the display
     * density. For example, at density 2.0 the indicator is 6 px thick and the title offset is 48
     * px.
     */
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int TITLE_OFFSET_DIPS = 24;

    private final TabStrip tabStrip;
    private final int titleOffset;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private final ViewPager.OnPageChangeListener pageListener = new PageListener();
    /**
     * Any change in the adapter rebuilds every tab from scratch, so anything set on a tab view
     * directly is lost.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            tabStrip.removeAllViews();
            populateTabStrip();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // When the tabs together are narrower than this view, the strip stretches to the full
        // width.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tabs are inflated from layoutResId and their title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int color) {
        tabStrip.setIndicatorColor(color);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        // The old pager and adapter are unhooked first so that they no longer move this strip
        // after the switch.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }
        viewPager = pager;
        // The strip is cleared even for a null pager, which leaves it empty.
        tabStrip.removeAllViews();
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            // The adapter is read only here, so set it on the pager before this call. If the
            // pager's adapter is replaced later, that change is not followed until setViewPager is
            // called again.
            observedAdapter = pager.getAdapter();
            if (observedAdapter != null) {
                // The tabs follow the adapter's page set, e.g. a changed page count.
                observedAdapter.registerDataSetObserver(adapterObserver);
            }
            populateTabStrip();
        }
    }

    protected ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Fills a tab's views for a page; subclasses add what else their tab shows.
     */
    protected void bindTab(View tabView, TextView titleView, PagerAdapter adapter, int position) {
        // titleView is null when a custom tab layout has no view with the given text id, and the
        // tab then shows no title.
        if (titleView != null) {
            titleView.setText(adapter.getPageTitle(position));
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A non-zero layout id from setCustomTabView inflates that layout. Otherwise a plain
            // centred TextView serves as both the tab and its title.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = createDefaultTabView(getContext());
                tabView = titleView;
            }
            bindTab(tabView, titleView, adapter, i);
            final int position = i;
            // The loop index is copied to a final local because the lambda can only capture a
            // fixed value for each tab.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tabView);
        }
        // Places the indicator under the current page. The tabs' selected state is set only later,
        // in onPageSelected.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolls back to the current tab when the view is attached again.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the tab's left edge, plus positionOffset pixels of paging progress, lands
     * titleOffset pixels from the left, which keeps part of the previous tab visible. The first
     * tab at rest scrolls to its own left edge with no offset. For example, tab 2 with left 300,
     * offset 40 and titleOffset 48 scrolls to 292. An index outside the strip is ignored.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        /**
         * ViewPager reports the left-hand page and a fraction in [0, 1) toward the next page. For
         * example, position 1, fraction 0.25 and a tab width of 200 add 50 px to the scroll and
         * slide the indicator a quarter of the way to tab 2.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell a selection made at rest from one made during a
            // drag or a fling.
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is moving, onPageScrolled already places the indicator and the
            // scroll, so only a selection made while idle is placed here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Marks only the chosen tab as selected, so state-list drawables in the tab views can
            // style it.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected tab, sliding it while paging.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        /**
         * The page and fraction last reported to the strip; onDraw blends between this tab and the
         * next one.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so the flag is cleared to let the indicator
            // be drawn.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            // The indicator stays white until setIndicatorColor is called.
            indicatorPaint.setColor(Color.WHITE);
        }

        void setIndicatorColor(int color) {
            indicatorPaint.setColor(color);
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn while there are no tabs, for example between removeAllViews and the
            // rebuild, or when the stored position is past the last tab.
            if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Blends the edges linearly toward the next tab. For example, a fraction of 0.25, this
            // tab spanning 0 to 100 and the next spanning 100 to 300 give an indicator from 25 to
            // 150.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            int height = getHeight();
            // Draws a bar indicatorThickness pixels tall along the strip's bottom edge.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
