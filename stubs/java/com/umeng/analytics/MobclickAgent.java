/*
 * Stand-in for Umeng's analytics SDK, whose served versions lack the online config: it sends
 * nothing and logs what it is asked under the tag "MobclickAgent". The online config server is a
 * local SharedPreferences file, "umeng_online_config", that a try or a test writes.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	public static final String ONLINE_CONFIG = "umeng_online_config";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig");
	}

	public static void onEvent(Context context, String event) {
		Log.i(TAG, "onEvent " + event);
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(ONLINE_CONFIG, Context.MODE_PRIVATE).getString(key, "");
	}
}
