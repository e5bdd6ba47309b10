/*
 * Two-button confirmation dialog that reuses the app-download layout, fills its title, version and
 * info text from the constructor arguments, and forwards button presses to an
 * OnDownloadClickListener.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentevan.sound.R;

public class DownloadDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "DownloadDialog";
	private OnDownloadClickListener mOnDownloadClickListener;

	/**
	 * Must be set before the user taps a button; without it, presses do nothing and the dialog
	 * stays open.
	 */
	public void setOnDownloadClickListener(
			OnDownloadClickListener onDownloadClickListener) {
		this.mOnDownloadClickListener = onDownloadClickListener;
	}

	public DownloadDialog(Context context, String title, String verstion,
			String message) {
		super(context, R.style.SaveFileDialogAnimation);
		setContentView(R.layout.dialog_download_app);
		TextView update_title = (TextView) findViewById(R.id.update_title);
		TextView update_version = (TextView) findViewById(R.id.update_version);
		TextView upd_ateinfo = (TextView) findViewById(R.id.upd_ateinfo);
		update_title.setText(title);
		update_version.setText(verstion);
		upd_ateinfo.setText(message);
		Button btn_cancle = (Button) findViewById(R.id.btn_cancle);
		Button btn_update = (Button) findViewById(R.id.btn_update);
		btn_cancle.setOnClickListener(DownloadDialog.this);
		btn_update.setOnClickListener(DownloadDialog.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			// The listener is called first, and the dialog closes only after it returns.
			if (null != mOnDownloadClickListener) {
				mOnDownloadClickListener.onCanel();
				dismiss();
			}
			break;
		case R.id.btn_update:
			if (null != mOnDownloadClickListener) {
				mOnDownloadClickListener.onDownload();
				dismiss();
			}
		}
	}

	/**
	 * Receives the update choice in onDownload and the cancel choice in onCanel.
	 */
	public interface OnDownloadClickListener {
		public void onDownload();

		public void onCanel();
	}

}
