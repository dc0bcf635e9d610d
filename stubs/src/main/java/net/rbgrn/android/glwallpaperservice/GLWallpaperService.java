// Stand-in for the GLWallpaperService library, which no registry serves: a small working replacement
// written from this project's callers. The GPU is a device, so the GL10 handed to the renderer is a
// plain stand-in that draws nothing.
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		public static final int RENDERMODE_CONTINUOUSLY = 1;
		private static final long FRAME_MS = 16;

		private final ArrayList<Runnable> events = new ArrayList<Runnable>();
		private Renderer renderer;
		private int renderMode;
		private Thread thread;
		private boolean visible;
		private int width, height;

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
		}

		// Runs the event on the renderer's thread, between frames.
		public synchronized void queueEvent(Runnable event) {
			events.add(event);
			notifyAll();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			synchronized (this) {
				this.visible = visible;
				notifyAll();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			synchronized (this) {
				thread = new Thread(this::run, "GLThread");
				thread.start();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			synchronized (this) {
				this.width = width;
				this.height = height;
				notifyAll();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			stopThread();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			stopThread();
			super.onDestroy();
		}

		private void stopThread() {
			Thread old;
			synchronized (this) {
				old = thread;
				thread = null;
				notifyAll();
			}
			if (old != null && old != Thread.currentThread()) {
				try {
					old.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void run() {
			// Every int method of this GL10 returns 0, every boolean method returns false and
			// every other method returns null, so nothing is drawn and no texture name is ever
			// generated. The library instead hands the renderer a working GL context.
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> method.getReturnType() == int.class ? 0
							: method.getReturnType() == boolean.class ? false : null);
			boolean created = false;
			int drawnWidth = 0, drawnHeight = 0;
			while (true) {
				Runnable event = null;
				int w, h;
				synchronized (this) {
					if (thread != Thread.currentThread()) return;
					if (!events.isEmpty()) {
						event = events.remove(0);
					} else if (!visible || width == 0 || renderer == null) {
						waitFor(0);
						continue;
					}
					w = width;
					h = height;
				}
				if (event != null) {
					event.run();
					continue;
				}
				if (!created) {
					// The config is always null here, while the library passes the EGLConfig it
					// chose.
					renderer.onSurfaceCreated(gl, null);
					created = true;
				}
				if (w != drawnWidth || h != drawnHeight) {
					renderer.onSurfaceChanged(gl, w, h);
					drawnWidth = w;
					drawnHeight = h;
				}
				if (renderMode == RENDERMODE_CONTINUOUSLY) {
					renderer.onDrawFrame(gl);
				}
				synchronized (this) {
					waitFor(FRAME_MS);
				}
			}
		}

		private void waitFor(long ms) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				thread = null;
			}
		}
	}
}
