/*
 * Stand-in for the AdPush SDK, which no registry serves: it pushes nothing and logs what it is
 * asked under the tag "AdPushManager".
 */
package net.crazymedia.iad;

import android.content.Context;
import android.util.Log;

public class AdPushManager {
	public static void init(Context context, String appId, String appKey, boolean testMode) {
		Log.i("AdPushManager", "init " + appId);
	}
}
