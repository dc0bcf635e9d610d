// Stand-in for the mkMob ad SDK (an ad service, not rebuilt): it logs what it is asked, and a load
// answers the listener from the main looper, so a listener set after the call hears it.
package com.mkmob.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MKInterstitial {
	private MKInterstitialListener listener;
	private String state = "idle";

	public MKInterstitial(Context context, String propertyId, String slotId) {
		Log.i("mkMob", "MKInterstitial " + propertyId + " " + slotId);
	}

	public void loadInterstitial(AdRequest request) {
		Log.i("mkMob", "loadInterstitial");
		new Handler(Looper.getMainLooper()).post(() -> {
			state = "ready";
			if (listener != null) listener.onInterstitialLoaded();
		});
	}

	public void setAdListener(MKInterstitialListener listener) {
		this.listener = listener;
	}

	public String getState() {
		return state;
	}

	public void show() {
		Log.i("mkMob", "show interstitial");
	}
}
