/*
 * Shows popular search words as tappable grid cells and passes the tapped word to one optional
 * listener. The list can be swapped later with setData, and a null list shows as an empty grid.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentevan.sound.R;

import java.util.List;

/**
 * 热门搜索的关键字表格，list 可为 null（没有关键字时）。
 */
public class SearchGridItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mList;
	private OnGridItemClickListener mOnGridItemClickListener;

	public SearchGridItemAdapter(Context context, List<String> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	/**
	 * Only swaps the reference; the grid redraws once notifyDataSetChanged is called.
	 */
	public void setData(List<String> list) {
		mList = list;
	}

	public void setOnGridItemClickListener(OnGridItemClickListener listener) {
		mOnGridItemClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list reports zero cells, so getView and getItem are not asked for any position.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this has no null check, so it relies on positions taken from getCount.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell is the layout's root TextView, so it is cast directly.
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) mInflater.inflate(R.layout.grid_search_item, parent, false);
		}
		text.setText(mList.get(position));
		// The word is read from the list when tapped, so after setData the tap reports the word
		// now at that position.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnGridItemClickListener != null) {
					mOnGridItemClickListener.onItemClick(mList.get(position));
				}
			}
		});
		return text;
	}

	public interface OnGridItemClickListener {
		void onItemClick(String text);
	}
}
