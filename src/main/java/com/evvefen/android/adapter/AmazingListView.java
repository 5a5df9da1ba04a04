/*
 * Extends ListView with two extras that its EventDayAdapter drives. The first is a pinned header
 * view, measured and laid out here, given its day text by the adapter and drawn over the rows. The
 * second is a loading footer, added or removed as the adapter reports whether more pages may come.
 * setAdapter links the adapter both ways and makes it the scroll listener. Each scroll then calls
 * configureHeaderView, which places the header, and may trigger the adapter's next page.
 */
package com.evvefen.android.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the top day pinned above its rows, pushed up by the next
 * day's header as it arrives, and shows a loading view at its end while its EventDayAdapter may
 * have more pages. The adapter is also the list's scroll listener.
 */
public class AmazingListView extends ListView {
    private View mHeaderView;
    /**
     * Set by configureHeaderView and read by dispatchDraw to decide whether the header is drawn.
     */
    private boolean mHeaderViewVisible;
    /**
     * Both come from onMeasure and are used for every layout of the header.
     */
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private View mLoadingView;
    private EventDayAdapter mAdapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // A pinned header over a fading edge would look cut.
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setLoadingView(View view) {
        mLoadingView = view;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A page still loading for the adapter replaced here must leave this list alone.
        if (mAdapter != null) {
            mAdapter.setListView(null);
        }
        // Any other adapter type leaves no paging or pinned header, and the scroll listener is
        // cleared.
        mAdapter = adapter instanceof EventDayAdapter ? (EventDayAdapter) adapter : null;
        if (mAdapter != null) {
            mAdapter.setListView(this);
        }
        setOnScrollListener(mAdapter);
        super.setAdapter(adapter);
    }

    void mayHaveMorePages() {
        // The footer-count check keeps the loading view from being added twice. It is added as not
        // selectable.
        if (mLoadingView != null && getFooterViewsCount() == 0) {
            addFooterView(mLoadingView, null, false);
        }
    }

    void noMorePages() {
        if (mLoadingView != null) {
            removeFooterView(mLoadingView);
        }
    }

    /**
     * Shows the header of the day at position on top, moved up as far as the next day's first
     * row has come up.
     */
    void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        switch (mAdapter.getPinnedHeaderState(position)) {
        case EventDayAdapter.PINNED_HEADER_GONE:
            mHeaderViewVisible = false;
            break;
        case EventDayAdapter.PINNED_HEADER_VISIBLE:
            mAdapter.configurePinnedHeader(mHeaderView, position);
            // The header is laid out again only when it has moved, not on every scroll.
            if (mHeaderView.getTop() != 0) {
                mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
            mHeaderViewVisible = true;
            break;
        case EventDayAdapter.PINNED_HEADER_PUSHED_UP:
            View firstView = getChildAt(0);
            // First row's bottom edge. With a header 40 high and a bottom at 25, y is -15, so the
            // header spans -15 to 25 and slides up with the row. With a bottom of 40 or more, y
            // stays 0. With no child, the height is used, giving 0.
            int bottom = firstView != null ? firstView.getBottom() : mHeaderViewHeight;
            int y = bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0;
            mAdapter.configurePinnedHeader(mHeaderView, position);
            if (mHeaderView.getTop() != y) {
                mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
            }
            mHeaderViewVisible = true;
            break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs so that onLayout and configureHeaderView have its
            // size.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Reset to the top first, then moved if the top row's day is being pushed up.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows, so the header covers them.
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
