/*
 * Steps shared by the main-screen tests. The app is opened the way the launcher opens it, lists
 * are reached through the fragments and pager that hold them, and conditions are polled in real
 * time while the main looper's clock moves on, so results posted by worker threads get handled.
 * Nothing is kept between calls: every helper works on the activity or list passed in.
 */
package com.rentevan.sound.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.LogoActivity;
import com.rentevan.sound.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test steps shared by the old door's tests: the start from LogoActivity, waits, shown rows. */
final class OldDoor {
	private OldDoor() {
	}

	/** LogoActivity, then the RingMainActivity it starts, as the launcher opens them. */
	static RingMainActivity start() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// Moving the clock 500 ms ahead runs what LogoActivity has posted up to then, so the
		// RingMainActivity intent can be taken from its shadow.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return Robolectric.buildActivity(RingMainActivity.class, shadowOf(logo).getNextStartedActivity())
				.setup().get();
	}

	/** The ring list of a home page (0 hottest, 1 newest, 2 shared). */
	static ListView homeList(RingMainActivity main, int page) {
		MainHomeFragment home = (MainHomeFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.ring_main_home_f);
		ViewPager pager = (ViewPager) home.getView().findViewById(R.id.main_home_viewpager);
		// getItem returns the pager's fragment for that page; its view holds the list, so the page
		// must already have been created.
		return (ListView) ((MainHomeFragment.MyPagerAdapter) pager.getAdapter()).getItem(page).getView()
				.findViewById(R.id.list_fragment_list);
	}

	/** Runs the main looper (and its clock) until the condition holds; worker threads answer meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// After 15 seconds the test fails instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Each round moves the looper's clock 100 ms ahead, so delayed messages run as well,
			// not only those already due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** The ring titles a ring list shows, top down (footer left out). */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		if (list.getAdapter() == null) {
			return titles;
		}
		// Footer views come after the rows, so subtracting their count leaves only ring rows.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.tv_ring_name)).getText().toString());
		}
		return titles;
	}
}
