/*
 * Drives GameActivity under Robolectric and checks each job of the engine activity through the
 * engine.log lines that EngineLog reads and through Robolectric's shadows. create() builds and
 * resumes the activity. start() adds the first window focus, which makes the GL view, and only
 * then wraps that view's renderer in a GLThreadStandIn, because GetOpenGLView is null before that
 * focus. Each test calls create or start before it uses the fields.
 */
package com.torvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
import com.zenvomex.GameActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** The jobs of the game's front end, each run from GameActivity as its host starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	private ActivityController<GameActivity> m_controller;
	private GameActivity m_activity;
	private GLThreadStandIn m_gl;

	private void create() {
		m_controller = Robolectric.buildActivity(GameActivity.class).setup();
		m_activity = m_controller.get();
	}

	private void start() {
		create();
		m_controller.windowFocusChanged(true);
		m_gl = new GLThreadStandIn(m_activity);
	}

	private String log() throws Exception {
		return EngineLog.read(m_activity);
	}

	@Test
	public void startHandsFreeRamToEngineAndFirstFocusCreatesTheView() throws Exception {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 1610612736 bytes is 1536 × 1048576, so the engine must log freeram 1536 and
		// ndkGameGetRAMInMb must return 1536.
		memoryInfo.availMem = 1610612736L;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		create();
		assertTrue(m_activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(m_activity.GetOpenGLView());

		// The first focus adds the GL view as the content's first child, and losing then regaining
		// focus must keep that same view.
		m_controller.windowFocusChanged(true);
		View view = m_activity.GetOpenGLView();
		assertSame(view, ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0));
		m_controller.windowFocusChanged(false);
		m_controller.windowFocusChanged(true);
		assertSame(view, m_activity.GetOpenGLView());
		String apk = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).applicationInfo.sourceDir;
		assertTrue(log(), log().startsWith("classloader set\nrate 22050\nfreeram 1536\napk " + apk + "\nsavedir "
				+ m_activity.getFilesDir() + "\npaused 0\n"));
		assertEquals(1536, TorvoNoEngineActivity.ndkGameGetRAMInMb());
	}

	@Test
	public void renderHoldsEarlyResizesThenQuitsOnTheUiThread() throws Exception {
		start();
		m_gl.surfaceCreated();
		m_gl.surfaceChanged(100, 50);
		m_gl.drawFrames(1);
		// The frame after a 100 by 50 resize only clears the screen, 16384 being
		// GL_COLOR_BUFFER_BIT.
		assertEquals("[glClearColor [0.0, 0.0, 0.0, 255.0], glClear [16384]]", m_gl.m_glCalls.toString());
		m_gl.surfaceChanged(800, 480);
		m_gl.drawFrames(1);
		m_gl.surfaceChanged(640, 360);
		// Neither the 100 by 50 resize nor the frame after it reaches the log, while the 800 by
		// 480 resize and every later one do.
		assertTrue(log(), log().endsWith("\ninit\nresize 800 480\nrender frame\nresize 640 360\n"));

		m_activity.onBackPressed();
		// Back only asks the engine to quit: the activity stays open through two frames that each
		// log render quit. It finishes, and static_activity_ref is cleared, only once the main
		// looper runs what was posted.
		m_gl.drawFrames(2);
		assertFalse(m_activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.isFinishing());
		assertNull(TorvoNoEngineActivity.static_activity_ref);
		assertTrue(log(), log().endsWith("\nback quit\nrender quit\nrender quit\n"));
	}

	@Test
	public void backBeforeEngineInitFallsThrough() throws Exception {
		start();
		// No surface was created, so the engine never initialised: back logs back ignored and the
		// default handling finishes the activity.
		m_activity.onBackPressed();
		assertTrue(log().endsWith("\nback ignored\n"));
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void focusAndLicenceCheckPauseAudioAndRendering() throws Exception {
		start();
		AudioTrack track = trackOf(m_activity);
		m_gl.surfaceCreated();
		// Losing focus stops the track at once and logs paused 1, and the three frames after it
		// log nothing.
		m_controller.windowFocusChanged(false);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		m_gl.drawFrames(3);
		assertTrue(log(), log().endsWith("\ninit\npaused 1\n"));

		m_controller.windowFocusChanged(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		m_gl.drawFrames(1);
		assertTrue(log(), log().endsWith("\npaused 0\nrender frame\n"));

		// The licence flag pauses as focus loss does. While so paused, back neither logs nor
		// finishes and the frame adds nothing, so paused 1 stays last.
		m_activity.m_bPauseGameWhileCheckingLicense = true;
		m_activity.UpdateFocusOnChanged();
		m_activity.onBackPressed();
		m_gl.drawFrames(1);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertTrue(log(), log().endsWith("\nrender frame\npaused 1\n"));
		assertFalse(m_activity.isFinishing());
	}

	@Test
	public void destroyBeforeFirstFocusEndsTheAudioThreadAndReleasesTheTrack() throws Exception {
		create();
		AudioTrack track = trackOf(m_activity);
		// Reflection reaches the private audio thread to check two things after destroy: the
		// thread ends within five seconds though focus never came, and the track is released,
		// which leaves it uninitialised.
		Field audioThread = TorvoNoEngineActivity.class.getDeclaredField("mAudioThread");
		audioThread.setAccessible(true);
		Thread thread = (Thread) audioThread.get(m_activity);
		m_controller.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	private static AudioTrack trackOf(TorvoNoEngineActivity activity) throws Exception {
		Field track = AudioTrackThread.class.getDeclaredField("mTrack");
		track.setAccessible(true);
		// The read works only if mAudioRunnable is an AudioTrackThread.
		return (AudioTrack) track.get(activity.mAudioRunnable);
	}

	@Test
	public void engineFillsTheTrackWhichPausesBetweenWrites() throws Exception {
		start();
		AudioTrack track = trackOf(m_activity);
		List<byte[]> writes = new CopyOnWriteArrayList<byte[]>();
		// The listener is global to ShadowAudioTrack, so only writes to this activity's track are
		// kept.
		ShadowAudioTrack.addAudioDataListener((written, data, format) -> {
			if (written == track)
				writes.add(data);
		});
		awaitWrites(writes, 1);
		assertEquals(22050, track.getSampleRate());
		assertEquals(4096, writes.get(0).length);
		// 4096 bytes are 2048 16-bit samples, and the first one, rebuilt low byte first, must have
		// magnitude 8000.
		assertEquals(8000, Math.abs((short) ((writes.get(0)[1] << 8) | (writes.get(0)[0] & 0xff))));

		m_controller.windowFocusChanged(false);
		int count = writes.size();
		Thread.sleep(300);
		// With focus gone no write may land for 300 ms, and regaining focus must bring at least
		// one more within five seconds.
		assertEquals(count, writes.size());
		m_controller.windowFocusChanged(true);
		awaitWrites(writes, count + 1);
	}

	private static void awaitWrites(List<byte[]> writes, int count) throws Exception {
		for (int i = 0; i < 500 && writes.size() < count; i++)
			Thread.sleep(10);
		assertTrue(writes.size() >= count);
	}

	@Test
	public void pauseAndResumeWithAndWithoutTheView() throws Exception {
		create();
		// Pausing and resuming with no GL view yet must not fail, and after focus the cycle leaves
		// paused 0 as the last line.
		m_controller.pause().resume();
		m_controller.windowFocusChanged(true);
		m_controller.pause().resume();
		assertTrue(log().endsWith("\npaused 0\n"));
	}

	private static MotionEvent touch(int action, int... idXY) {
		// idXY holds id, x, y triples, one per pointer, and the division drops a trailing one or
		// two values.
		int count = idXY.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = idXY[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[3 * i + 1];
			coords[i].y = idXY[3 * i + 2];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineByPointer() throws Exception {
		start();
		View view = m_activity.GetOpenGLView();
		// Puts pointer index 1 in the action's index bits, so the pointer down and up below name
		// the pointer with id 5.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		MotionEvent move = touch(MotionEvent.ACTION_MOVE, 0, 1, 1, 5, 2, 2);
		MotionEvent.PointerCoords[] now = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		now[0].x = 11; now[0].y = 21; now[1].x = 31; now[1].y = 41;
		// The batch turns the first coordinates into history and makes 11,21 and 31,41 current,
		// and only the current ones reach the log.
		move.addBatch(0, now, 0);
		for (MotionEvent event : new MotionEvent[] { touch(MotionEvent.ACTION_DOWN, 0, 10, 20),
				touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 20, 5, 30, 40), move,
				touch(MotionEvent.ACTION_POINTER_UP | second, 0, 11, 21, 5, 31, 41),
				touch(MotionEvent.ACTION_UP, 0, 12, 22), touch(MotionEvent.ACTION_CANCEL, 0, 13, 23) })
			view.dispatchTouchEvent(event);
		// Each line reads pointer id x y code, with 1 for down, 3 for move and 2 for up and
		// cancel. Pointer down and up report only the pointer at the action's index, while move
		// reports every pointer.
		assertTrue(log(), log().endsWith("\npaused 0\npointer 0 10 20 1\npointer 5 30 40 1\npointer 0 11 21 3\npointer 5 31 41 3\n"
				+ "pointer 5 31 41 2\npointer 0 12 22 2\npointer 0 13 23 2\n"));
	}

	@Test
	public void urlsGLThreadEventsAndEngineCallsFromJava() throws Exception {
		start();
		TorvoNoEngineActivity.android_open_url("market://details?id=com.zenvomex");
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.zenvomex"), intent.getData());

		// Port 0 lets the system pick a free loopback port. The handler answers with as many bytes
		// as the query names and sets the last one to 7, so the copy can be checked to its end.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[Integer.parseInt(exchange.getRequestURI().getQuery())];
			body[body.length - 1] = 7;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
		byte[] data = new byte[2048];
		// A 1024-byte body fits the limit of 1024 and is copied whole. A 1025-byte body, a 9-byte
		// body into an 8-byte buffer, and a fetch after the server stops each return 0.
		assertEquals(1024, TorvoNoEngineActivity.android_get_data_from_url(url + 1024, data, 1024));
		assertEquals(7, data[1023]);
		assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(url + 1025, data, 1024));
		assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(url + 9, new byte[8], 1024));
		server.stop(0);
		assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(url + 1, data, 1024));

		CompletableFuture<String> thread = new CompletableFuture<String>();
		m_activity.queueEventRender(() -> thread.complete(Thread.currentThread().getName()));
		// The queued event must run on a thread named GLThread, not on the test's thread.
		assertTrue(thread.get(5, TimeUnit.SECONDS).startsWith("GLThread"));

		TorvoNoEngineActivity.ndkOnBillingFinished(1, "gold");
		TorvoNoEngineActivity.ndkOnAdRecieved(2);
		TorvoNoEngineActivity.ndkSetNumTapjoyCoins(30);
		assertTrue(log(), log().endsWith("\nbilling 1 gold\nad 2\ncoins 30\n"));
	}
}
