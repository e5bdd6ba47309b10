/*
 * Shows each category name in a grid cell, reusing cells that the grid passes back. The item's id
 * is simply its position.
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
 * 分类表格的适配器：一格一个分类名
 */
public class ItemizeGrideAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mTitles;

	public ItemizeGrideAdapter(Context context, List<String> titles) {
		mContext = context;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout's root view must itself be a TextView, because the view is cast directly
			// when the text is set.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gv_itemize_item, parent, false);
		}
		((TextView) convertView).setText(mTitles.get(position));
		return convertView;
	}
}
