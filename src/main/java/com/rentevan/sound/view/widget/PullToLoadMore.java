/*
 * Adapts PullToRefresh's two-callback OnRefreshListener to a one-callback load-more listener.
 * setOnLoadMoreListener replaces any refresh listener set before, and the listener must be
 * non-null, because onLoadingMore calls it directly.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullToRefresh whose callers only load more at the end of the list. A pull-down has nothing to
 * refresh here, so its header closes again at once.
 */
public class PullToLoadMore extends PullToRefresh {

	public PullToLoadMore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLoadMoreListener(final OnLoadMoreListener listener) {
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onLoadingMore() {
				listener.onLoadingMore();
			}

			@Override
			public void onDownPullRefresh() {
				hideHeaderView();
			}
		});
	}

	public interface OnLoadMoreListener {
		void onLoadingMore();
	}
}
