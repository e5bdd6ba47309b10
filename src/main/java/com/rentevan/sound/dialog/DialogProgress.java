/*
 * Progress dialog in the shared animation style with one title view, looked up once in the
 * constructor, whose text setMessage replaces.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rentevan.sound.R;

public class DialogProgress extends Dialog {
	private final TextView mTitle;

	public DialogProgress(Context context) {
		super(context, R.style.SaveFileDialogAnimation);
		setContentView(R.layout.dialog_progress);
		mTitle = (TextView) findViewById(R.id.tv_title);
	}

	public void setMessage(String msg){
		mTitle.setText(msg);
	}
}
