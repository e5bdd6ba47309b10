/*
 * Shows the search history, with a delete icon on each row and one extra clean-all row at the end.
 * The same row layout serves both kinds of row: getView toggles which views are visible by
 * comparing the position with the list size. Taps go to one optional OnCleanClickListener.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevan.sound.R;

import java.util.List;

/**
 * 搜索历史列表：每行可单独删除，有历史时最后一行清除全部。
 */
public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mList;
	private OnCleanClickListener mOnCleanClickListener;

	public SearchListAdapter(Context context, List<String> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	/**
	 * Only swaps the reference; call notifyDataSetChanged to redraw.
	 */
	public void setList(List<String> list) {
		mList = list;
	}

	public void setOnCleanClickListener(OnCleanClickListener listener) {
		mOnCleanClickListener = listener;
	}

	@Override
	public int getCount() {
		// Three entries give four rows, the last being clean-all; an empty or null list gives
		// none, so clean-all never shows alone.
		return mList == null || mList.size() == 0 ? 0 : mList.size() + 1;
	}

	/**
	 * The clear-all row, and any position outside the history, has no text.
	 */
	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mList.size() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_search_history_item, parent, false);
		}
		TextView history = (TextView) convertView.findViewById(R.id.tv_history);
		ImageView delete = (ImageView) convertView.findViewById(R.id.iv_delete);
		TextView cleanAll = (TextView) convertView.findViewById(R.id.tv_clean_all);
		// Position size is the row after the last entry; three entries make position 3 the
		// clean-all row.
		boolean isCleanAll = position == mList.size();
		// Visibility is set both ways, because a recycled view may have been the other kind of
		// row.
		history.setVisibility(isCleanAll ? View.GONE : View.VISIBLE);
		delete.setVisibility(isCleanAll ? View.GONE : View.VISIBLE);
		cleanAll.setVisibility(isCleanAll ? View.VISIBLE : View.GONE);
		if (isCleanAll) {
			// Only the clean-all view gets a listener here; a recycled history row keeps its old
			// delete listener but that view is hidden.
			cleanAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnCleanClickListener != null) {
						mOnCleanClickListener.onCleanAllClick();
					}
				}
			});
		} else {
			// Reached only for positions below mList.size(), so the index is always valid.
			history.setText(mList.get(position));
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnCleanClickListener != null) {
						// Passes the row's position, which is the same as the index in the history
						// list.
						mOnCleanClickListener.onCleanClick(position);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * onCleanAllClick does nothing unless a listener overrides it.
	 */
	public static abstract class OnCleanClickListener {
		public abstract void onCleanClick(int position);

		public void onCleanAllClick() {
		}
	}
}
