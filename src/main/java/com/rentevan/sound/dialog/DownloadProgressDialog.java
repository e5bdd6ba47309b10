/*
 * Empty dialog with only the shared animation style; callers supply its content.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;

import com.rentevan.sound.R;

public class DownloadProgressDialog extends Dialog{

	public DownloadProgressDialog(Context context) {
		super(context, R.style.SaveFileDialogAnimation);
	}

}
