/*
 * Launcher activity that loads the native library engine once, when the class loads, then calls
 * touydig.init after the engine activity's onCreate and touydig.destroy before its onDestroy.
 */
package com.zenvomex;

import android.os.Bundle;

import com.torvono.TorvoNoEngineActivity;

/**
 * The game's launcher activity: loads the native engine, then switches on the ads of this channel.
 */
public class GameActivity extends TorvoNoEngineActivity {
	static {
		System.loadLibrary("engine");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		touydig.init(this);
	}

	@Override
	protected void onDestroy() {
		touydig.destroy(this);
		super.onDestroy();
	}
}
