// Stand-in for the Airpush ad SDK (an ad service, not rebuilt): it logs what it is asked.
package com.lfdksp.kitngo4261;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Main {
	public Main(Context context) {
		Log.i("Airpush", "Main");
	}

	public void start360BannerAd(Activity activity) {
		Log.i("Airpush", "start360BannerAd");
	}

	public void startInterstitialAd(AdConfig.AdType adType) {
		Log.i("Airpush", "startInterstitialAd " + adType);
	}

	public void startPushAd() {
		Log.i("Airpush", "startPushAd");
	}

	public void startIconAd() {
		Log.i("Airpush", "startIconAd");
	}
}
