/*
 * Shows an icon above a centred label and switches the label between 0xFFFF6600 and gray along
 * with the view's selected state. selected and unSelected each set both, so callers call one of
 * them for every tab on each change.
 */
package com.rentevan.sound.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Tab indicator of RingMainActivity: an icon above a label, highlighted while its tab is selected.
 */
public class WJTabMenuView extends TextView {

	public WJTabMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setIcon(int resId) {
		// Places the drawable on top at its intrinsic size; resId 0 removes it.
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}

	public void selected() {
		setSelected(true);
		setTextColor(0xFFFF6600);
	}

	public void unSelected() {
		setSelected(false);
		setTextColor(Color.GRAY);
	}
}
