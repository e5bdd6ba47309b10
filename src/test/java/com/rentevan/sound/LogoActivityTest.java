/*
 * Checks that LogoActivity, after half a second of main-looper time, starts RingMainActivity,
 * finishes itself, and has stored a positive LAST_CHECK_UPDATE value in Tools.sharedP.
 */
package com.rentevan.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rentevan.sound.ui.RingMainActivity;
import com.rentevan.sound.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	@Test
	public void logoGoesOnToRingMainActivity() {
		ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class).setup();
		LogoActivity logo = controller.get();
		// The content frame exists once setup has run the activity through create and resume.
		assertTrue(logo.getWindow().getDecorView().findViewById(android.R.id.content) != null);

		// Runs the tasks posted to the main looper that fall due within 500 ms of scheduled time,
		// so the next screen must be started within that window.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(RingMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
		assertTrue(Tools.sharedP.getLong("LAST_CHECK_UPDATE", 0) > 0);
	}
}
