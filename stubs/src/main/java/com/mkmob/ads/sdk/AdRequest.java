// Stand-in for the mkMob ad SDK (an ad service, not rebuilt): it logs what it is asked.
package com.mkmob.ads.sdk;

import android.util.Log;

public class AdRequest {
	public void setTestMode(boolean testMode) {
		Log.i("mkMob", "setTestMode " + testMode);
	}
}
