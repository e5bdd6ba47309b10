/*
 * Tests the my tab of RingMainActivity. A ring favourited from the hottest home list must appear
 * there and be deletable, and the system-ring button must set the default ringtone through the
 * ringtone picker. Favouriting and deleting report through toasts after background work, so the
 * test waits with OldDoor.waitFor. The picker is answered by handing a result straight to the
 * activity's shadow.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.RingRowsTest;
import com.rentevan.sound.bean.RingInfo;
import com.rentevan.sound.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class MainMyFragmentTest {

	@Before
	public void server() {
		RingServer.ensureStarted();
	}

	private static View myTab(RingMainActivity main) {
		((TabHost) main.findViewById(R.id.ring_main_tabhost)).setCurrentTab(3);
		return main.findViewById(R.id.ring_main_mine_f);
	}

	@Test
	public void favouriteFromHomeListShowsInMyTabAndIsDeleted() {
		// Fetches the first hottest page through Tools and registers each served ring's
		// getRingName value with ShadowMediaPlayer, so whichever row is tapped can be prepared and
		// played.
		for (RingInfo served : Tools.GetRingInfofromUrl("http://m.5577.com/ring/xml.asp?a=0&PageSize=100&p=1")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.getRingName()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		RingMainActivity main = OldDoor.start();
		ListView hottest = OldDoor.homeList(main, 0);
		OldDoor.waitFor(() -> hottest.getAdapter() != null);
		View ring = hottest.getAdapter().getView(0, null, hottest);
		String title = ((TextView) ring.findViewById(R.id.tv_ring_name)).getText().toString();
		// tv_collect favourites the row, and the 已收藏 toast confirms it was stored.
		ring.findViewById(R.id.tv_collect).performClick();
		OldDoor.waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));

		View tab = myTab(main);
		ListView favourites = (ListView) tab.findViewById(R.id.main_my_list);
		// The list turns visible once the tab has loaded favourites; exactly the one just added is
		// expected.
		OldDoor.waitFor(() -> favourites.getVisibility() == View.VISIBLE);
		assertEquals(1, favourites.getAdapter().getCount());
		View row = favourites.getAdapter().getView(0, null, favourites);
		assertEquals(title, ((TextView) row.findViewById(R.id.favorite_title)).getText().toString());

		// a tap plays the ring and opens its buttons
		row.findViewById(R.id.favorite_all).performClick();
		// Passing the old row as convertView makes the adapter rebind it in its new, expanded
		// state.
		row = favourites.getAdapter().getView(0, row, favourites);
		assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_delBtn).getVisibility());
		row.findViewById(R.id.favorite_delBtn).performClick();
		// Delete asks for confirmation; the positive button removes the favourite, after which the
		// empty view shows and the list is hidden.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		OldDoor.waitFor(() -> tab.findViewById(R.id.main_my_null_rl).getVisibility() == View.VISIBLE);
		assertEquals("删除收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, favourites.getVisibility());
	}

	@Test
	public void pickedRingBecomesTheDefaultRingtone() {
		// the media store answers that a picked ring is audio, which the settings take
		Robolectric.setupContentProvider(RingRowsTest.MediaStoreProvider.class, "media");
		RingMainActivity main = OldDoor.start();
		// Takes the confirm dialog's start off the queue, so later reads see only the pickers.
		shadowOf(main).getNextStartedActivity();
		View sysBtn = myTab(main).findViewById(R.id.main_my_sysBtn);
		// the alarm picked once: the dialog opens again with 来电铃声 checked, and 确定 opens that picker
		sysBtn.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The alarm picker's start is discarded without a result, before the dialog is opened a
		// second time.
		shadowOf(main).getNextStartedActivityForResult();
		sysBtn.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The second picker must ask for TYPE_RINGTONE.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult hands the picked uri to the activity as the picker would; the media
		// provider set up at the top answers for that uri.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The system settings now hold the picked uri as the default ringtone, and 设置成功 is
		// toasted.
		assertEquals(picked, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
	}
}
