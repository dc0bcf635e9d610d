/*
 * Opens Clock3D through Robolectric and checks its full-screen window, the ad banner, the three
 * buttons, and what each button and the back key start. The ad SDKs are seen only through their
 * log tags, so a test clears the log, acts, and then collects which of the three tags appeared.
 */
package org.meldevex.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mkmob.ads.sdk.AdView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private Clock3D activity;

	@Before
	public void open() {
		// setup takes the activity through create, start and resume, so its views and banner exist
		// before each test.
		activity = Robolectric.buildActivity(Clock3D.class).setup().get();
	}

	private boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
	}

	// The tags of the ad SDKs that were called since the last clear, after the main looper ran.
	private Set<String> adsCalled() {
		// Work posted to the main looper, such as an interstitial load answering its listener,
		// runs before the log is read.
		ShadowLooper.idleMainLooper();
		Set<String> tags = new HashSet<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only the three ad tags count; any other log lines are ignored.
			if (item.tag.equals("AppLovin") || item.tag.equals("Airpush") || item.tag.equals("mkMob")) tags.add(item.tag);
		}
		return tags;
	}

	@Test
	public void opensFullScreenWithBannerAndButtons() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		LinearLayout banner = activity.findViewById(R.id.linearLayout);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertTrue(logged("mkMob", "loadAd banner"));
		assertEquals("Set wallpaper", ((Button) activity.findViewById(R.id.set)).getText().toString());
		assertEquals("More wallpapers", ((Button) activity.findViewById(R.id.visit)).getText().toString());
		assertEquals("Close", ((Button) activity.findViewById(R.id.close)).getText().toString());
		assertTrue(logged("AppLovin", "initializeSdk"));
	}

	@Test
	public void setOpensTheLiveWallpaperChooser() {
		activity.findViewById(R.id.set).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", started.intent.getAction());
		// The chooser is started for a result with request code 0.
		assertEquals(0, started.requestCode);
	}

	@Test
	public void visitOpensThePublisherThenAnAd() {
		ShadowLog.clear();
		activity.findViewById(R.id.visit).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://search?q=pub:ExampleStudio"), started.getData());
		// After the store page opens, exactly one ad SDK is called.
		assertEquals(1, adsCalled().size());
	}

	@Test
	public void closeFinishes() {
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backShowsOneOfThreeAdsAndStays() {
		Set<String> seen = new HashSet<String>();
		// Which SDK a back press calls varies, so the loop presses up to 200 times until all three
		// tags have shown. Every press must call exactly one SDK.
		for (int press = 0; press < 200 && seen.size() < 3; press++) {
			ShadowLog.clear();
			activity.onBackPressed();
			Set<String> called = adsCalled();
			assertEquals(called.toString(), 1, called.size());
			seen.addAll(called);
			if (called.contains("AppLovin")) {
				assertTrue(logged("AppLovin", "show interstitial"));
			} else if (called.contains("Airpush")) {
				// One SDK is expected to start four kinds of ad at once; each of the others shows
				// a single interstitial.
				assertTrue(logged("Airpush", "start360BannerAd"));
				assertTrue(logged("Airpush", "startInterstitialAd smartwall"));
				assertTrue(logged("Airpush", "startPushAd"));
				assertTrue(logged("Airpush", "startIconAd"));
			} else {
				assertTrue(logged("mkMob", "show interstitial"));
			}
		}
		assertEquals(3, seen.size());
		// Back never finishes the activity.
		assertFalse(activity.isFinishing());
	}
}
