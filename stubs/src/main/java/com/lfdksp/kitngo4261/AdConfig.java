// Stand-in for the Airpush ad SDK (an ad service, not rebuilt): it logs what it is asked.
package com.lfdksp.kitngo4261;

import android.util.Log;

public class AdConfig {
	public enum AdType {
		smartwall
	}

	public static void setAppId(int appId) {
		Log.i("Airpush", "setAppId " + appId);
	}

	public static void setApiKey(String apiKey) {
		Log.i("Airpush", "setApiKey " + apiKey);
	}
}
