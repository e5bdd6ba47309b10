package com.rentevan.sound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentevan.sound.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class RingMainActivityTest {

	@Before
	public void server() {
		RingServer.ensureStarted();
	}

	@Test
	public void homeTabShowsHottestNewestSharedAndBackAsksToExit() {
		RingMainActivity main = OldDoor.start();
		assertEquals(MyConfirmDialog.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ListView[] lists = new ListView[3];
		for (int i = 0; i < 3; i++) {
			lists[i] = OldDoor.homeList(main, i);
		}
		OldDoor.waitFor(() -> lists[0].getAdapter() != null && lists[1].getAdapter() != null
				&& lists[2].getAdapter() != null);
		// hottest by play count, newest by id, shared rings by grade
		assertEquals(Arrays.asList("短信提示音 叮咚", "DJ 最炫民族风", "晴天"), OldDoor.titles(lists[0]).subList(0, 3));
		assertEquals(Arrays.asList("童谣 40", "童谣 39", "童谣 38"), OldDoor.titles(lists[1]).subList(0, 3));
		assertEquals(Arrays.asList("情侣 我们的爱", "小星星", "月亮代表我的心"), OldDoor.titles(lists[2]).subList(0, 3));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void categoryPushesItsListAndBackPopsIt() {
		RingMainActivity main = OldDoor.start();
		TabHost tabHost = (TabHost) main.findViewById(R.id.ring_main_tabhost);
		// Robolectric's TabHost keeps the indicators out of its TabWidget: select the tab as a tap on
		// its indicator does.
		tabHost.setCurrentTab(1);
		View type = main.findViewById(R.id.ring_main_type_f);

		type.findViewById(R.id.main_type_dj).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) type.findViewById(R.id.list_fragment_list);
		OldDoor.waitFor(() -> list.getAdapter() != null);
		assertEquals("DJ劲爆", ((TextView) type.findViewById(R.id.list_fragment_title)).getText());
		assertEquals(Arrays.asList("DJ 小苹果", "DJ 最炫民族风"), OldDoor.titles(list));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		FragmentManager child = main.getSupportFragmentManager().findFragmentById(R.id.ring_main_type_f)
				.getChildFragmentManager();
		assertEquals(0, child.getBackStackEntryCount());
		assertNull(type.findViewById(R.id.list_fragment_list));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
