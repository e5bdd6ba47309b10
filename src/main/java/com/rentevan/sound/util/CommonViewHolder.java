/*
 * Ties one holder to each row view. createCVH either inflates a new row and tags it with a new
 * holder, or takes the holder back from a recycled row's tag. getIv and getTv find child views
 * once and cache them by id.
 */
package com.rentevan.sound.util;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用的ViewHolder：convertView为空时加载布局，否则取其tag
 */
public class CommonViewHolder {
	public View convertView;
	private SparseArray<View> mViews = new SparseArray<View>();

	private CommonViewHolder(View convertView) {
		this.convertView = convertView;
		convertView.setTag(this);
	}

	public static CommonViewHolder createCVH(View convertView, ViewGroup parent, int layoutRes) {
		if (convertView == null) {
			return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
		}
		// Assumes convertView was made by createCVH; a row tagged with anything else fails this
		// cast.
		return (CommonViewHolder) convertView.getTag();
	}

	private View getView(int id) {
		View view = mViews.get(id);
		if (view == null) {
			view = convertView.findViewById(id);
			// A missing id caches null, which get treats as absent, so the lookup is repeated on
			// the next call.
			mViews.put(id, view);
		}
		return view;
	}

	public ImageView getIv(int id) {
		return (ImageView) getView(id);
	}

	public TextView getTv(int id) {
		return (TextView) getView(id);
	}
}
