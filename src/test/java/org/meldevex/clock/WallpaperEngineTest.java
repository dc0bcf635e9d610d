/*
 * Tests Clock's wallpaper engine on GLWallpaperService. A Watch placed between the engine and its
 * renderer records the order and thread of every renderer call through the surface lifecycle.
 * Other tests swap in a recording Timer to check that the ad check is scheduled once per service
 * and cancelled when the service is destroyed, and check that the scroll offset reaches
 * Clock.offsetX.
 */
package org.meldevex.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
	// Hands each call on to the engine's MyRenderer, noting what it was and on which thread it ran.
	static class Watch implements GLWallpaperService.Renderer {
		/**
		 * The engine's own MyRenderer, which gets every call after it is noted.
		 */
		final GLWallpaperService.Renderer renderer;
		final List<String> calls = new ArrayList<String>();
		final List<Thread> threads = new ArrayList<Thread>();

		Watch(GLWallpaperService.Renderer renderer) {
			this.renderer = renderer;
		}

		/**
		 * The GL thread appends here while the test thread reads under the same lock.
		 */
		synchronized void note(String call) {
			calls.add(call);
			threads.add(Thread.currentThread());
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			note("created");
			renderer.onSurfaceCreated(gl, config);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			note("changed " + width + "x" + height);
			renderer.onSurfaceChanged(gl, width, height);
		}

		public void onDrawFrame(GL10 gl) {
			note("frame");
			renderer.onDrawFrame(gl);
		}
	}

	@Test
	public void engineDrawsFramesOnItsOwnThreadUntilDestroyed() throws InterruptedException {
		Clock service = Robolectric.buildService(Clock.class).create().get();
		Clock.MyEngine engine = (Clock.MyEngine) service.onCreateEngine();
		Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// screenWidth and screenHeight already match the default display once the engine exists.
		assertEquals(display.getWidth(), Clock.screenWidth);
		assertEquals(display.getHeight(), Clock.screenHeight);

		Watch watch = new Watch(engine.renderer);
		// Set before the surface exists, so the GL thread only ever sees the watch.
		engine.setRenderer(watch);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// The wait lasts until "created", "changed" and four frames have arrived, or 100 rounds of
		// 50 ms.
		for (int i = 0; i < 100 && watch.calls.size() < 6; i++) Thread.sleep(50);
		// onDestroy joins the GL thread, so no renderer call can follow it; the sleep and count
		// check at the end rely on this.
		engine.onDestroy();

		int seen;
		synchronized (watch) {
			seen = watch.calls.size();
			assertEquals("created", watch.calls.get(0));
			assertEquals("changed 480x800", watch.calls.get(1));
			assertEquals(seen - 2, watch.calls.subList(2, seen).stream().filter("frame"::equals).count());
			assertTrue(seen >= 6);
			// Every call runs on one thread, and that thread is not the main looper's.
			assertNotEquals(Looper.getMainLooper().getThread(), watch.threads.get(0));
			assertTrue(watch.threads.stream().allMatch(watch.threads.get(0)::equals));
		}
		// A drawn frame writes the "hour" log line.
		assertFalse(ShadowLog.getLogsForTag("hour").isEmpty());
		Thread.sleep(100);
		assertEquals(seen, watch.calls.size());
	}

	@Test
	public void oneAdCheckIsScheduledPerServiceAndCancelledWithIt() throws Exception {
		ServiceController<Clock> controller = Robolectric.buildService(Clock.class).create();
		List<String> timer = new ArrayList<String>();
		// timerAD is private, so a Timer that records schedule and cancel is put in by reflection
		// before any engine is made.
		Field field = Clock.class.getDeclaredField("timerAD");
		field.setAccessible(true);
		field.set(controller.get(), new Timer() {
			@Override
			public void schedule(TimerTask task, long delay) {
				timer.add("schedule " + delay);
				super.schedule(task, delay);
			}

			@Override
			public void cancel() {
				timer.add("cancel");
				super.cancel();
			}
		});
		// A preview engine and the wallpaper's own.
		controller.get().onCreateEngine();
		controller.get().onCreateEngine();
		controller.destroy();
		// Two engines give one schedule of 300000 ms, and destroying the service gives one cancel.
		assertEquals(Arrays.asList("schedule 300000", "cancel"), timer);
	}

	@Test
	public void scrollingKeepsTheXOffset() {
		Clock service = Robolectric.buildService(Clock.class).create().get();
		Clock.MyEngine engine = (Clock.MyEngine) service.onCreateEngine();
		// The arguments are xOffset, yOffset, xStep, yStep, xPixels and yPixels. Only the 0.75
		// xOffset is expected in offsetX.
		engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, -360, 0);
		assertEquals(0.75f, Clock.offsetX, 0f);
	}
}
