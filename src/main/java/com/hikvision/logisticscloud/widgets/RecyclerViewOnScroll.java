/*
 * Scroll listener that drives a PullLoadMoreRecyclerView. On each scroll it reads the first and
 * last visible item positions from whichever layout manager is attached. It enables
 * swipe-to-refresh only at the top of the list and requests the next page when the last item comes
 * into view while scrolling forward. The owner's flags (pull enable, push enable, refresh,
 * has-more, load-more) gate each step.
 */
package com.hikvision.logisticscloud.widgets;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * @describe 下拉刷新与上拉加载更多
 */
public class RecyclerViewOnScroll extends RecyclerView.OnScrollListener {

    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;

    public RecyclerViewOnScroll(PullLoadMoreRecyclerView mPullLoadMoreRecyclerView) {
        this.mPullLoadMoreRecyclerView = mPullLoadMoreRecyclerView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        // Both stay 0 for any other layout manager type. That reads as being at the top, and it
        // matches the last item only when the list holds exactly one item.
        int firstVisibleItem = 0;
        int lastVisibleItem = 0;
		if (layoutManager instanceof GridLayoutManager) {
			firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
			lastVisibleItem = ((GridLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            // -1 means no item is fully visible, for example when one row is taller than the
            // screen. Falling back to the partly visible last item lets loading still fire.
            if(lastVisibleItem == -1) {
                lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            if(lastVisibleItem == -1) {
                lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
			// the last completely visible position is the largest one over all spans
            StaggeredGridLayoutManager straggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] lastPositions = new int[straggeredGridLayoutManager.getSpanCount()];
            straggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(lastPositions);
            lastVisibleItem = findMax(lastPositions);
			// Only the first span's first visible position is used.
			firstVisibleItem = straggeredGridLayoutManager.findFirstVisibleItemPositions(
					new int[straggeredGridLayoutManager.getSpanCount()])[0];
        }

        // pull-to-refresh only while the list is at its top
        if (firstVisibleItem != 0 && firstVisibleItem != -1) {
            mPullLoadMoreRecyclerView.setSwipeRefreshEnable(false);
        } else if (mPullLoadMoreRecyclerView.getPullRefreshEnable()) {
            mPullLoadMoreRecyclerView.setSwipeRefreshEnable(true);
        }

        if (mPullLoadMoreRecyclerView.getPushRefreshEnable()) {
            if (!mPullLoadMoreRecyclerView.isRefresh()) {
                if (mPullLoadMoreRecyclerView.isHasMore()) {
                    // load more once the last item is reached while scrolling forward
                    if ((lastVisibleItem == totalItemCount - 1) && !mPullLoadMoreRecyclerView.isLoadMore()
                            && ((dx > 0) || (dy > 0))) {
                        mPullLoadMoreRecyclerView.setIsLoadMore(true);
                        mPullLoadMoreRecyclerView.loadMore();
                    }
                }
            }
        }
    }

    /**
     * Returns the largest entry; for spans reporting [7, 9, -1] it gives 9.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
}
