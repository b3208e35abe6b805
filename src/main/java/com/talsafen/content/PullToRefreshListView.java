package com.talsafen.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a "pull to refresh" header above its first row. The header is hidden (zero
 * height) until the list, scrolled to its top, is pulled down. A pull shorter than the header
 * shows the pull label; a longer one shows the release label, and releasing it there switches to
 * the refreshing state (spinner and refreshing label) and calls the OnRefreshListener. The owner
 * calls onRefreshComplete() when its reload ends; setRefreshed() shows the refreshing state from
 * code, without calling the listener.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int            STATE_DONE
                                                = 0;
    private static final int            STATE_PULL
                                                = 1;
    private static final int            STATE_RELEASE
                                                = 2;
    private static final int            STATE_REFRESHING
                                                = 3;
    /** The header follows the finger at half its speed. */
    private static final float          PULL_RATIO
                                                = 2.0f;

    private LinearLayout                header;
    private ProgressBar                 headerProgress;
    private TextView                    headerLabel;
    private int                         headerHeight;
    private int                         headerTopPadding;

    private int                         state
                                                = STATE_DONE;
    private int                         labelPull;
    private int                         labelRelease;
    private int                         labelRefreshing;
    private OnRefreshListener           onRefreshListener;

    private boolean                     isTracking
                                                = false;
    /** The list got a CANCEL: the moves of this gesture belong to the header. */
    private boolean                     isPulling
                                                = false;
    private float                       startY;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int                 pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(pad, pad, pad, pad);

        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setIndeterminate(true);
        headerProgress.setVisibility(View.GONE);
        header.addView(headerProgress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        headerLabel = new TextView(context);
        headerLabel.setGravity(Gravity.CENTER);
        headerLabel.setPadding(pad, 0, pad, 0);
        header.addView(headerLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The header is not a data row: it cannot be selected or clicked.
        addHeaderView(header, null, false);

        headerTopPadding = header.getPaddingTop();
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        // The progress row may be taller than one line of text.
        headerHeight = Math.max(headerHeight, headerProgress.getMeasuredHeight() + 2 * pad);

        setState(STATE_DONE);
    }

    /**
     * Pulled distance 0 hides the header (its top padding takes back its whole height); the
     * header height shows it in full, and more stretches it.
     */
    private void setHeaderOffset(int pulled) {
        header.setPadding(header.getPaddingLeft(), headerTopPadding - headerHeight + pulled,
                header.getPaddingRight(), header.getPaddingBottom());
    }

    private void setLabel(int resId) {
        if (resId != 0) {
            headerLabel.setText(resId);
        } else {
            headerLabel.setText(null);
        }
    }

    private void setState(int newState) {
        state = newState;
        switch (state) {
            case STATE_DONE:
                headerProgress.setVisibility(View.GONE);
                setLabel(labelPull);
                setHeaderOffset(0);
                break;
            case STATE_PULL:
                headerProgress.setVisibility(View.GONE);
                setLabel(labelPull);
                break;
            case STATE_RELEASE:
                headerProgress.setVisibility(View.GONE);
                setLabel(labelRelease);
                break;
            case STATE_REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                setLabel(labelRefreshing);
                setHeaderOffset(headerHeight);
                break;
        }
    }

    /** True when the first row (the header) is shown from its top. */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        View                first = getChildAt(0);
        return (first == null) || (first.getTop() >= getListPaddingTop());
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /**
     * Ends the refreshing state and hides the header again.
     */
    public void onRefreshComplete() {
        isTracking = false;
        isPulling = false;
        setState(STATE_DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != STATE_REFRESHING) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    isTracking = isAtTop();
                    isPulling = false;
                    startY = ev.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!isTracking && isAtTop()) {
                        // The list reached its top while scrolling: the pull starts here.
                        isTracking = true;
                        startY = ev.getY();
                    }
                    if (isTracking) {
                        int         pulled = (int) ((ev.getY() - startY) / PULL_RATIO);
                        if (pulled > 0) {
                            if (!isPulling) {
                                // The list must not take the gesture for a tap, long press or
                                // scroll.
                                MotionEvent     cancel = MotionEvent.obtain(ev);
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                super.onTouchEvent(cancel);
                                cancel.recycle();
                                isPulling = true;
                            }
                            setHeaderOffset(pulled);
                            setState(pulled >= headerHeight ? STATE_RELEASE : STATE_PULL);
                            return true;
                        } else if (isPulling) {
                            setState(STATE_DONE);
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean         wasPulling = isPulling;
                    isTracking = false;
                    isPulling = false;
                    if (wasPulling) {
                        if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            setState(STATE_REFRESHING);
                            if (onRefreshListener != null) {
                                onRefreshListener.onRefresh();
                            }
                        } else {
                            setState(STATE_DONE);
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setLabelPull(int resId) {
        labelPull = resId;
        setState(state);
    }

    public void setLabelRefreshing(int resId) {
        labelRefreshing = resId;
        setState(state);
    }

    public void setLabelRelease(int resId) {
        labelRelease = resId;
        setState(state);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Shows the refreshing header from code (a reload the owner started itself); the listener is
     * not called.
     */
    public void setRefreshed() {
        isTracking = false;
        isPulling = false;
        setState(STATE_REFRESHING);
    }
}
