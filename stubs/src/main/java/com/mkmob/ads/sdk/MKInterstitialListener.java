// Stand-in for the mkMob ad SDK (an ad service, not rebuilt): the listener its interstitial calls.
package com.mkmob.ads.sdk;

public interface MKInterstitialListener {
	void onInterstitialLoaded();

	void onLeaveApplication();

	void onInterstitialFailed(int errorCode);

	void onDismissInterstitialScreen();

	void onShowInterstitialScreen();
}
