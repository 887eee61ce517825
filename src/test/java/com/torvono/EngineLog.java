/*
 * Test helper that reads the engine.log file in the activity's files dir as text, giving an empty
 * string before that file exists.
 */
package com.torvono;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

/** Reads what the engine logged in the activity's save dir. */
public class EngineLog {
	public static String read(Activity activity) throws Exception {
		File file = new File(activity.getFilesDir(), "engine.log");
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	/** Waits up to five seconds for a line that other threads log. */
	public static String await(Activity activity, String line) throws Exception {
		// Polls every 10 ms, at most 500 times, and returns the log whether or not the line
		// arrived.
		for (int i = 0; i < 500 && !read(activity).contains(line + "\n"); i++)
			Thread.sleep(10);
		return read(activity);
	}
}
