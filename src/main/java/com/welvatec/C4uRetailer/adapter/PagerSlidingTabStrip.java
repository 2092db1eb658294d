/*
 * The strip is a HorizontalScrollView that holds one horizontal LinearLayout of TextViews, rebuilt
 * from the adapter each time setViewPager is called. A private page listener registered on the
 * pager drives every update. Scroll events move currentPosition and currentPositionOffset, scroll
 * the row and redraw the underline. A page selection restyles the titles. An idle state snaps the
 * position back to the pager's current item. onDraw reads that shared state to paint the
 * underline. setViewPager must run before any title is tapped or any page event arrives, because
 * those paths use pager.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles for a ViewPager. One TextView per page shows the adapter's page title;
 * tapping it shows that page. The strip follows the pager: the current title is highlighted and
 * underlined, and the row scrolls to keep it in view. Page events are passed on to the listener
 * set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Height in pixels of the underline, drawn along the bottom edge of the strip.
     */
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Page at the left of the swipe, as ViewPager reports it; the offset is how far the swipe has
     * gone toward the next page, from 0 up to just below 1.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the tab container stretch to at least the strip's width when the titles are
        // narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips its own onDraw by default; this is needed for the underline to be
        // painted.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(3);
        tabPadding = dp(16);
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // An adapter is required because the tabs are built from its count and page titles.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (this.pager != null) {
            // Detaching from the previous pager stops its events from moving this strip.
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        // Start under the pager's current page with no offset, so the underline is placed before
        // any scroll event arrives.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        addTabs(pager.getAdapter());
    }

    private void addTabs(PagerAdapter adapter) {
        // Clearing first means a repeated setViewPager does not append a second set of tabs.
        tabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null page title gives an empty tab rather than an error.
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(tabPadding, dp(12), tabPadding, dp(12));
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Styles are applied only after every tab exists, since updateTabStyles walks all
        // children.
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // The highlight follows pager.getCurrentItem(), not currentPosition, so the title
            // color changes only when a page is selected, while the underline moves smoothly.
            boolean selected = i == pager.getCurrentItem();
            tab.setSelected(selected);
            // Unselected titles are white with alpha 0xB3, which is 179 of 255, or about 70%
            // opaque.
            tab.setTextColor(selected ? Color.WHITE : Color.argb(0xB3, 0xFF, 0xFF, 0xFF));
        }
    }

    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        // There is no child when the position is out of range, for example before any tabs are
        // added.
        if (tab == null) {
            return;
        }
        // keep the current tab in the middle of the strip when the row is wider than the screen
        int scrollX = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        // For example, a tab at left 400 and width 120 with offset 0 in a 360-wide strip gives 400
        // - (360 - 120) / 2 = 280. Near the start the result goes negative and is clamped to 0.
        scrollTo(Math.max(0, scrollX), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        if (currentTab == null) {
            return;
        }
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        // while swiping, the underline slides towards the next tab
        View nextTab = tabsContainer.getChildAt(currentPosition + 1);
        // nextTab is null on the last page, and then the underline stays under the current tab.
        if (currentPositionOffset > 0f && nextTab != null) {
            // For example, with offset 0.25, a current tab spanning 0 to 100 and a next tab
            // spanning 100 to 220: left is 0.25*100 + 0.75*0 = 25, and right is 0.25*220 +
            // 0.75*100 = 130.
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        int height = getHeight();
        // Fills the bottom indicatorHeight pixels of the strip between left and right.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private int dp(int value) {
        // The result is truncated to whole pixels, e.g. 3 dp at density 1.5 is 4.5 and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when setViewPager adds it.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // The offset is turned into pixels of the current tab, e.g. 0.5 of a 120-wide tab
                // scrolls 60 further, so the row follows the finger.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            // Triggers onDraw so the underline moves with the new position and offset.
            invalidate();
            if (delegatePageListener != null) {
                // Callers get the same event after the strip has updated its own state.
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Titles are restyled only here and when tabs are built.
            updateTabStyles();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The last scroll event can leave a fractional offset or the left page of the swipe.
            // Snapping to the pager's current item keeps the underline exactly under the chosen
            // tab.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                scrollToChild(currentPosition, 0);
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };
}
