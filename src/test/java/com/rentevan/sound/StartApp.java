/*
 * Runs the app under Robolectric as a JUnit test and prints each screen's visible text as an
 * indented tree. In each of at most three rounds it settles the screen, prints it, optionally
 * clicks the -Dclick view, and follows the next started intent into a new activity built with that
 * intent.
 */
package com.rentevan.sound;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ringserver.RingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the launcher activity named by -Dstart (LogoActivity
 * or GuideActivity) with the ring server stand-in running, follows the screens it opens, and prints
 * what each shows; -Dclick names a view id to tap on each screen that has it (tv_tiao: the guide's skip).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		RingServer.ensureStarted();
		String name = System.getProperty("start", "LogoActivity");
		// Names starting with Guide are looked up in the activity subpackage, and all others in
		// the base package.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.startsWith("Guide") ? "com.rentevan.sound.activity." + name
				: "com.rentevan.sound." + name);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		for (int i = 0; i < 3; i++) {
			settle();
			print(activity);
			String click = System.getProperty("click");
			// getIdentifier gives 0 for an unknown name, which skips the click.
			int id = click == null ? 0 : activity.getResources().getIdentifier(click, "id", activity.getPackageName());
			if (id != 0 && activity.findViewById(id) != null) {
				activity.findViewById(id).performClick();
				settle();
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			// No started intent, or one without a component, ends the walk.
			if (next == null || next.getComponent() == null) {
				break;
			}
			cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// Building with the intent hands its extras to the next screen.
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	/** Lets the screen's timers and worker threads (server requests) finish. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			// Each round advances main-looper time by 500 ms, running what falls due, then sleeps
			// 300 ms of real time so worker threads can post their results. Ten rounds give 5 s of
			// looper time.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(300);
		}
		// A final idle runs the tasks posted during the last sleep.
		ShadowLooper.idleMainLooper();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree, because its children are never visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextViews with text are printed, with one more space of indent per level of depth.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + " ");
			}
		}
	}
}
