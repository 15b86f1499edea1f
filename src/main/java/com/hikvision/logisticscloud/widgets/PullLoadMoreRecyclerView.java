package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that asks its listener for more items when scrolled to the last one
 * (RecyclerViewOnScroll decides when). The owner says whether there is more with setHasMore and
 * clears the loading flag with setIsLoadMore(false) once the items are in.
 */
public class PullLoadMoreRecyclerView extends FrameLayout {

    public interface PullLoadMoreListener {
        void onLoadMore();
    }

    private final RecyclerView mRecyclerView;
    private PullLoadMoreListener mListener;
    private boolean pullRefreshEnable = true;
    private boolean pushRefreshEnable = true;
    /** Whether a pull at the top may refresh now: only while the list shows its first item. */
    private boolean swipeRefreshEnable = true;
    private boolean isRefresh = false;
    private boolean hasMore = true;
    private boolean isLoadMore = false;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.addOnScrollListener(new RecyclerViewOnScroll(this));
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        mListener = listener;
    }

    public void setSwipeRefreshEnable(boolean enable) {
        swipeRefreshEnable = enable;
    }

    public boolean getPullRefreshEnable() {
        return pullRefreshEnable;
    }

    public boolean getPushRefreshEnable() {
        return pushRefreshEnable;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isLoadMore() {
        return isLoadMore;
    }

    public void setIsLoadMore(boolean isLoadMore) {
        this.isLoadMore = isLoadMore;
    }

    public void loadMore() {
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }
}
