/*
 * Stand-in for the Kuguo ad SDK, which no registry serves: it shows no ads and only logs what it is
 * asked, under the tag "KuguoAdsManager".
 */
package com.kuguo.ad;

import android.content.Context;
import android.util.Log;

public class KuguoAdsManager {
	private static final String TAG = "KuguoAdsManager";
	private static final KuguoAdsManager s_instance = new KuguoAdsManager();

	public static KuguoAdsManager getInstance() {
		return s_instance;
	}

	public void setCooId(Context context, String cooId) {
		Log.i(TAG, "setCooId " + cooId);
	}

	public void receivePushMessage(Context context, boolean receive) {
		Log.i(TAG, "receivePushMessage " + receive);
	}

	public void showKuguoSprite(Context context, int type) {
		Log.i(TAG, "showKuguoSprite " + type);
	}

	public void recycle(Context context) {
		Log.i(TAG, "recycle");
	}
}
