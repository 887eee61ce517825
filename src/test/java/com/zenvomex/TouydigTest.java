/*
 * Checks which ad calls the game's start makes for a channel and its online params. It sets the
 * manifest's UMENG_CHANNEL meta-data, writes the params into the SharedPreferences that the
 * MobclickAgent stub reads, starts GameActivity and collects the messages that the Kuguo and
 * AdPush stubs log.
 */
package com.zenvomex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ads that the game's start switches on, by the channel's online params. */
@RunWith(RobolectricTestRunner.class)
public class TouydigTest {
	/** Starts the game under the channel with the given online config; returns what the ad SDKs were asked. */
	private static List<String> adsOnStart(String channel, String... config) {
		Context app = RuntimeEnvironment.getApplication();
		// A null channel leaves the manifest's own value in place.
		if (channel != null)
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
					.putString("UMENG_CHANNEL", channel);
		SharedPreferences.Editor online = app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, Context.MODE_PRIVATE).edit();
		// config holds key, value pairs, so an odd count throws on the last key.
		for (int i = 0; i < config.length; i += 2)
			online.putString(config[i], config[i + 1]);
		online.commit();
		// Clearing first keeps only this start's ad logs.
		ShadowLog.clear();
		Robolectric.buildActivity(GameActivity.class).setup();
		List<String> asked = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.matches("KuguoAdsManager|AdPushManager"))
				asked.add(item.msg);
		return asked;
	}

	@Test
	public void adsAndSpriteFollowTheManifestChannelsSwitches() {
		List<String> on = List.of("setCooId YOUR_KUGUO_COO_ID", "receivePushMessage true", "init YOUR_ADPUSH_APP_ID");
		List<String> onWithSprite = new ArrayList<String>(on);
		onWithSprite.add("showKuguoSprite 2");
		// Channels and params persist across the calls in one test, so the appchina start still
		// sees the gfan and anzhi values, yet it must switch ads on without the sprite.
		assertEquals(onWithSprite, adsOnStart(null, "gfan_ad", "1", "gfan_rec", "2"));
		assertEquals(List.of(), adsOnStart("anzhi", "anzhi_ad", "0", "anzhi_rec", "-1"));
		assertEquals(on, adsOnStart("appchina"));
	}
}
