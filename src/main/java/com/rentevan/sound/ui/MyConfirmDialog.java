/*
 * Activity that shows a confirm prompt with OK, Cancel and a checkbox. OK calls Tools.wjMarket and
 * closes; Cancel only closes. The checkbox state and the time the prompt was shown are written to
 * shared preferences.
 */
package com.rentevan.sound.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.rentevan.sound.activity.BaseActivity;
import com.rentevan.sound.R;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.H3cTextView;

public class MyConfirmDialog extends BaseActivity implements OnClickListener {
	private AQuery aQuery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);
		aQuery = new AQuery(this);
		aQuery.id(R.id.confirm_OKBtn).clicked(this);
		aQuery.id(R.id.confirm_cancelBtn).clicked(this);
		aQuery.id(R.id.confirm_cb).clicked(this);
		// Records the display time each time the activity is created.
		Tools.sharedP.edit().putLong("SHOW_5577MARKET_CONFIRM_TIME", System.currentTimeMillis()).commit();
	}
	@Override
	protected void onResume() {
		super.onResume();
		((H3cTextView)findViewById(R.id.confirm_txt)).setText("更多安卓应用，尽在我机市场!");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_OKBtn:
			// There is no break here, so OK runs Tools.wjMarket and then falls through to finish,
			// as Cancel does.
			Tools.wjMarket();
		case R.id.confirm_cancelBtn:
			finish();
			break;
		case R.id.confirm_cb:
			CheckBox tmpCB = (CheckBox)v;
			// Each toggle saves the box's current state at once, whichever button later closes the
			// prompt.
			Tools.sharedP.edit().putBoolean("SHOW_5577MARKET_CONFIRM", tmpCB.isChecked()).commit();
			break;
		default:
			break;
		}
	}
	
}
