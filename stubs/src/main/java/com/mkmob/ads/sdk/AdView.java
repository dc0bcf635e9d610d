// Stand-in for the mkMob ad SDK (an ad service, not rebuilt): an empty banner view that logs what it
// is asked.
package com.mkmob.ads.sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setPropertyID(String propertyId) {
		Log.i("mkMob", "setPropertyID " + propertyId);
	}

	public void setAdSlotID(String slotId) {
		Log.i("mkMob", "setAdSlotID " + slotId);
	}

	public void loadAd(AdRequest request) {
		Log.i("mkMob", "loadAd banner");
	}
}
