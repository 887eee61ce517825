/*
 * Starts analytics and, depending on remote settings, the ad and push libraries. The channel name
 * read from the manifest's UMENG_CHANNEL meta-data forms the keys for the online config values.
 * The ad value turns ads and push on, and the rec value, when it is a non-negative number, shows
 * the sprite.
 */
package com.zenvomex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.kuguo.ad.KuguoAdsManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.crazymedia.iad.AdPushManager;

public class touydig {
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static String date = "20120801";
	private static String CHANNEL_NAME = "gfan";
	public static void init(Context context) {
		MobclickAgent.updateOnlineConfig(context);
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Replaces the default channel; if the meta-data entry is absent the name becomes null
			// and the config keys start with "null".
			CHANNEL_NAME = appInfo.metaData.getString("UMENG_CHANNEL");
			System.out.println("CHANNEL_NAME=" + CHANNEL_NAME);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		MobclickAgent.onEvent(context, "start");
		String openAd = MobclickAgent.getConfigParams(context, CHANNEL_NAME + "_ad");
		String openRec = MobclickAgent.getConfigParams(context, CHANNEL_NAME + "_rec");
		if(openAd == null || openAd.equals("")) {
			openAd = null;
		}
		
		if(openAd == null) {
			// With no ad setting, ads turn on once today's yyyyMMdd value, compared as an integer,
			// is past the stored date.
			if(Integer.parseInt(sdf.format(new Date())) > Integer.parseInt(date))
			openAd = "1";
		}
		
		String kuguoId = "YOUR_KUGUO_COO_ID";
		if(openAd != null && openAd.equals("1")) {
		//开启酷果的广告 
		KuguoAdsManager.getInstance().setCooId(context, kuguoId);
		//开启推送 
		KuguoAdsManager.getInstance().receivePushMessage(context, true); 
		AdPushManager.init(context, "YOUR_ADPUSH_APP_ID", "YOUR_ADPUSH_APP_KEY", false) ;
		}
		if(openRec != null && !openRec.equals("")) {
			// A non-numeric rec value throws NumberFormatException out of init.
			if(Integer.parseInt(openRec) > -1) {
				KuguoAdsManager.getInstance().showKuguoSprite(context, Integer.parseInt(openRec));
			}
		}
	}
	
	public static void destroy(Context context) {
		KuguoAdsManager.getInstance().recycle(context);
	}
}
