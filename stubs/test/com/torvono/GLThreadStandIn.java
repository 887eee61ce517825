/*
 * Stand-in for the GL thread's part, which Robolectric never plays: on a thread of its own it hands
 * the activity's renderer its surface and frames, with a GL10 that records the calls made to it.
 */
package com.torvono;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

public class GLThreadStandIn {
	public final List<String> m_glCalls = new CopyOnWriteArrayList<String>();
	/**
	 * Each call is only recorded and returns null, so unlike a real GL10, any method with a
	 * primitive result throws.
	 */
	private final GL10 m_gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> { m_glCalls.add(method.getName() + " " + Arrays.toString(args)); return null; });
	private final ExecutorService m_thread = Executors.newSingleThreadExecutor();
	private final EngineGLRenderer m_renderer;

	public GLThreadStandIn(TorvoNoEngineActivity activity) {
		m_renderer = ((EngineGLSurfaceView) activity.GetOpenGLView()).mRenderer;
	}

	private void onGLThread(Runnable runnable) {
		try {
			m_thread.submit(runnable).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void surfaceCreated() {
		onGLThread(() -> m_renderer.onSurfaceCreated(m_gl, null));
	}

	public void surfaceChanged(int width, int height) {
		onGLThread(() -> m_renderer.onSurfaceChanged(m_gl, width, height));
	}

	public void drawFrames(int count) {
		for (int i = 0; i < count; i++)
			onGLThread(() -> m_renderer.onDrawFrame(m_gl));
	}
}
