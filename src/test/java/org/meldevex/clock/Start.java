package org.meldevex.clock;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Starts the program as Android would, with Robolectric as the host: the launcher opens Clock3D,
// and the wallpaper picker binds Clock and shows its engine on a surface of the screen's size.
// Run with: mvn -B test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(Clock3D.class).setup();

		Clock service = Robolectric.buildService(Clock.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, Clock.screenWidth, Clock.screenHeight);
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}
}
