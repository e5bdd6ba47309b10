/*
 * Shows a fixed "..." text. showAndPlay and hideAndStop only toggle visibility, and GONE also
 * frees the dots' space in the layout.
 */
package com.rentevan.sound.view.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The waiting dots after a loading text: shown while loading, hidden after.
 */
public class DotsTextView extends TextView {

	public DotsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("...");
	}

	public void showAndPlay() {
		setVisibility(VISIBLE);
	}

	public void hideAndStop() {
		setVisibility(GONE);
	}
}
