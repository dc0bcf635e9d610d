/*
 * Tests MyRenderer by calling onSurfaceCreated, onSurfaceChanged and onDrawFrame with a GL10 proxy
 * that records every call. The tests then check the recorded calls, the renderer's static angle
 * and stop, its private star list and the "hour" log line. Each test gets a new renderer on a
 * 480x800 surface, and frame() clears the record before drawing, so each list it returns holds
 * exactly one frame.
 */
package org.meldevex.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyRendererTest {
	/**
	 * Each entry is the method name followed by its arguments; frame() empties this list before
	 * every frame.
	 */
	private final List<Object[]> calls = new ArrayList<Object[]>();
	/**
	 * Counts glGenTextures calls, and each call hands out the next count as its name.
	 */
	private int textureNames = 0;
	// A GL10 that notes each call as { name, args... } and hands out texture names 1, 2, ...
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				// args is null for methods without parameters, so their entry holds only the name.
				Object[] call = new Object[args == null ? 1 : args.length + 1];
				call[0] = method.getName();
				if (args != null) System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				// For glGenTextures(n, textures, offset), one name is written at textures[offset],
				// whatever n asks for.
				if (method.getName().equals("glGenTextures")) ((int[]) args[1])[(Integer) args[2]] = ++textureNames;
				return null;
			});
	private Context context;
	private MyRenderer renderer;

	@Before
	public void create() {
		// angle and stop are static, so a value left by an earlier test would otherwise carry into
		// this one.
		MyRenderer.angle = 0;
		MyRenderer.stop = false;
		context = RuntimeEnvironment.getApplication();
		renderer = new MyRenderer(context);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
	}

	private List<Object[]> frame() {
		calls.clear();
		renderer.onDrawFrame(gl);
		// The copy keeps this frame's calls when a later frame clears the shared list.
		return new ArrayList<Object[]>(calls);
	}

	private static List<Object[]> named(List<Object[]> calls, String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls) if (call[0].equals(name)) found.add(call);
		return found;
	}

	private static float[] rgb(Object[] glColor4f) {
		return new float[] { (Float) glColor4f[1], (Float) glColor4f[2], (Float) glColor4f[3] };
	}

	@Test
	public void starAndBackgroundLoadAsTextures() {
		List<Object[]> frame = frame();
		// Two names are generated on surface creation. The first quad of a frame binds name 2 and
		// every later quad binds name 1, with one bind per glDrawArrays.
		assertEquals(2, textureNames);
		List<Object[]> binds = named(frame, "glBindTexture");
		assertEquals(2, binds.get(0)[2]);
		assertTrue(binds.subList(1, binds.size()).stream().allMatch(b -> b[2].equals(1)));
		assertEquals(binds.size(), named(frame, "glDrawArrays").size());

		// A new surface has a new GL context, in which both textures must be loaded again.
		renderer.onSurfaceCreated(gl, null);
		binds = named(frame(), "glBindTexture");
		// The second surface generates names 3 and 4 in the same order, so the first quad now
		// binds 4 and the rest bind 3.
		assertEquals(4, binds.get(0)[2]);
		assertEquals(3, binds.get(1)[2]);
	}

	@Test
	public void heartIsRevealedTwoStarsAFrameThenSpinsUntilStopped() {
		// After the first frame, each of the next 40 frames draws exactly two more quads while the
		// angle stays 0. The following frames add none, and the angle grows by 1.5 each frame:
		// 1.5, 3.0, then 4.5.
		int heartPoints = 41;
		int before = named(frame(), "glDrawArrays").size();
		for (int i = 1; i < heartPoints; i++) {
			int drawn = named(frame(), "glDrawArrays").size();
			assertEquals(before + 2, drawn);
			assertEquals(0f, MyRenderer.angle, 0f);
			before = drawn;
		}
		for (int i = 1; i <= 3; i++) {
			assertEquals(before, named(frame(), "glDrawArrays").size());
			assertEquals(1.5f * i, MyRenderer.angle, 0f);
		}
		MyRenderer.stop = true;
		frame();
		// With stop set, a frame leaves the angle where it was.
		assertEquals(4.5f, MyRenderer.angle, 0f);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fallingStarsFallAndRespawnInsideTheirBounds() throws Exception {
		// stars is private, so it is read by reflection.
		Field field = MyRenderer.class.getDeclaredField("stars");
		field.setAccessible(true);
		List<Star> stars = (List<Star>) field.get(renderer);
		assertEquals(36, stars.size());
		// Stars 0 to 2 are pushed past the renderer's limits on y and on both sides of x. One
		// frame later, each must be placed again with x in [-15, 15), y in [10, 60) and z in [-70,
		// 0).
		stars.get(0).y = -41;
		stars.get(1).x = 21;
		stars.get(2).x = -21;
		Star falling = stars.get(3);
		falling.x = 0;
		falling.y = 0;
		// A star inside the limits moves by its step: x gains 0.2 and y loses three steps, ending
		// at 0.2 and -0.6.
		falling.step = 0.2f;
		frame();
		for (Star star : stars.subList(0, 3)) {
			assertTrue(star.x >= -15 && star.x < 15);
			assertTrue(star.y >= 10 && star.y < 60);
			assertTrue(star.z >= -70 && star.z < 0);
		}
		assertEquals(0.2f, falling.x, 1e-6);
		assertEquals(-0.6f, falling.y, 1e-6);
	}

	@Test
	public void hourHandFollowsTheTime() {
		TimeZone zone = TimeZone.getDefault();
		long day = 24 * 3600000L;
		// A zone in which it is now 3:30:00.
		TimeZone.setDefault(new SimpleTimeZone((int) ((3 * 3600000L + 30 * 60000L - System.currentTimeMillis() % day) % day), "T"));
		try {
			ShadowLog.clear();
			List<Object[]> frame = frame();
			String line = ShadowLog.getLogsForTag("hour").get(0).msg;
			// Only the start of the log line is fixed, because some milliseconds pass before the
			// frame. -105 is 3 hours at 30 degrees each plus 30 minutes at half a degree each,
			// negated.
			assertTrue(line, line.startsWith("-105.0 3.0 30.0 "));
			// glRotatef takes (angle, x, y, z), so r[4] equal to 1 means a turn about the z axis.
			assertTrue(named(frame, "glRotatef").stream().anyMatch(r -> r[1].equals(-105f) && r[4].equals(1f)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void themeIsReadOnSurfaceCreation() {
		// The background is the first colour of a frame; the heart's follows it.
		List<Object[]> colours = named(frame(), "glColor4f");
		assertArrayEquals(new float[] { .56078434f, .17254902f, .09019608f }, rgb(colours.get(0)), 0f);
		assertArrayEquals(new float[] { 1f, .9843137f, .39607844f }, rgb(colours.get(1)), 0f);

		// A frame drawn without a new surface keeps the old colour, so the theme is read only in
		// onSurfaceCreated.
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("theme", 1).commit();
		assertArrayEquals(new float[] { .56078434f, .17254902f, .09019608f }, rgb(named(frame(), "glColor4f").get(0)), 0f);
		renderer.onSurfaceCreated(gl, null);
		colours = named(frame(), "glColor4f");
		assertArrayEquals(new float[] { .007843138f, .07450981f, .52156866f }, rgb(colours.get(0)), 0f);
		assertArrayEquals(new float[] { 1f, 1f, 1f }, rgb(colours.get(1)), 0f);
	}
}
