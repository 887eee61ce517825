/*
 * Plays the game once end to end under Robolectric: the activity starts and gains focus, a
 * GLThreadStandIn creates, sizes and draws the surface, one touch goes in, back quits, and the
 * controller tears the activity down. The engine log must then hold each expected line, and the
 * Kuguo ad manager must have logged recycle.
 */
package com.zenvomex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.torvono.EngineLog;
import com.torvono.GLThreadStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as its host does, plays a little, quits with back and tears it down. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void gameStartsPlaysAndQuits() throws Exception {
		// Sends Robolectric's logcat to standard output, so ad and engine logs show in the run.
		ShadowLog.stream = System.out;
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		controller.windowFocusChanged(true);
		GLThreadStandIn gl = new GLThreadStandIn(activity);
		gl.surfaceCreated();
		gl.surfaceChanged(800, 480);
		gl.drawFrames(3);
		long now = SystemClock.uptimeMillis();
		activity.GetOpenGLView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.onBackPressed();
		gl.drawFrames(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		// Teardown may log from other threads, so the test waits up to five seconds for destroy.
		// The freeram and apk lines are checked only by prefix, as their values depend on the run.
		String log = EngineLog.await(activity, "destroy");
		for (String line : new String[] { "classloader set", "freeram ", "rate 22050", "apk /", "savedir " + activity.getFilesDir(),
				"init", "resize 800 480", "render frame", "pointer 0 10 20 1", "back quit", "render quit", "destroy" })
			assertTrue(line + " in\n" + log, log.contains(line));
		assertTrue(ShadowLog.getLogsForTag("KuguoAdsManager").stream().anyMatch(item -> item.msg.equals("recycle")));
	}
}
