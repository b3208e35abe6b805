package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.Typeface;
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
 * A strip of tabs over a ViewPager, one tab per page with the adapter's page title. The selected
 * tab is underlined by an indicator that follows the pager while it scrolls, and a divider
 * separates the tabs; both colours come per position from a TabColorizer. Tapping a tab shows
 * its page. The strip scrolls sideways when the tabs are wider than the view; when they are
 * narrower, they share its width.
 *
 * Use: setCustomTabView (optional, before setViewPager), then setViewPager once the pager has its
 * adapter. Page changes reach the listener given to setOnPageChangeListener (the pager's own
 * listener is taken by this view).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator and divider colours of the tab at a position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /** How far left of the strip's edge a tab is kept when scrolled to (so the previous one shows). */
    private final int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private InternalViewPagerListener mInternalPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // A strip narrower than this view is stretched to its width.
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the colours of the indicator and dividers; without one, fixed defaults are used.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the listener that gets the pager's page changes, after this view has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Makes each tab from a layout: layoutResId is inflated per page and the title goes into its
     * TextView textViewId. Takes effect on the next setViewPager.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Shows the tabs of the pager's pages and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        if (mViewPager != null && mInternalPageChangeListener != null)
            mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);

        mViewPager = viewPager;
        if (viewPager != null) {
            mInternalPageChangeListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(mInternalPageChangeListener);
            populateTabStrip();
        }
    }

    /**
     * The tab used without setCustomTabView: a bold, centred, all-caps title.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);

        TypedValue outValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true))
            textView.setBackgroundResource(outValue.resourceId);

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null)
            return;
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            }

            if (tabView == null)
                tabView = createDefaultTabView(getContext());

            if (tabTitleView == null && TextView.class.isInstance(tabView))
                tabTitleView = (TextView) tabView;

            if (tabTitleView != null)
                tabTitleView.setText(adapter.getPageTitle(i));

            // The tabs share the width left over when they don't fill the strip.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            tabView.setLayoutParams(lp);
            tabView.setOnClickListener(tabClickListener);
            tabView.setSelected(i == mViewPager.getCurrentItem());

            mTabStrip.addView(tabView);
        }
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null)
            scrollToTab(mViewPager.getCurrentItem(), 0);
    }

    /**
     * Scrolls so that the tab (moved on by positionOffset pixels while the pager scrolls) is in
     * view, mTitleOffset from the left edge unless it is the first one.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
            return;

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0)
                targetScrollX -= mTitleOffset;

            scrollTo(targetScrollX, 0);
        }
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++)
            mTabStrip.getChildAt(i).setSelected(i == position);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount)
                return;

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = selectedTitle != null
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled moves the indicator;
            // a page set directly (setCurrentItem without scrolling) moves it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            setSelectedTab(position);

            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageSelected(position);
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
