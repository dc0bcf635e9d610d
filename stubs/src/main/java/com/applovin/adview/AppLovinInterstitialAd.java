// Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): it logs what it is asked.
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd {
	public static void show(Activity activity) {
		Log.i("AppLovin", "show interstitial");
	}
}
