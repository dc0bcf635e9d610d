/*
 * Renders an OpenGL ES 1.0 live wallpaper: a tinted background quad, a heart outline of sprites
 * that grows and then spins, sprites drifting down the screen, and an analog clock made of sprites
 * that follows the system time. The wallpaper service calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame, and onSurfaceCreated must come first because it stores the GL handle and builds the
 * scene. The inner classes Background, Stars and Clock share the outer gl, textures, themeColor,
 * theme and themeId. As a result, all sprites use one texture and take their colours from the
 * current theme row.
 */
package org.meldevex.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.xmlpull.v1.XmlPullParser;

public class MyRenderer implements GLWallpaperService.Renderer {
	/**
	 * Assigned in the constructor from the "setting" preferences file; initPara reads the "theme"
	 * key from it.
	 */
	public static SharedPreferences preferences;
	private Context context;
	private Stars heartStars;
	private int numStar = 36;
	/**
	 * Stays true until init has run, so scene objects are built once while textures are reloaded
	 * for every new surface.
	 */
	private boolean first = true;
	private GL10 gl;
	/**
	 * Each sprite's modelview starts with this push of 45 units into the screen; the background
	 * uses its own depth of -100.
	 */
	private final float zoom = -45;
	/**
	 * Row index into theme; Background also uses it directly as a row of themeColor. It is read
	 * from preferences with default 0.
	 */
	private int themeId;
	/**
	 * Number of heart sprites drawn so far; it rises by two per frame until it reaches
	 * heartStars.num.
	 */
	private int starsPart = 0;
	private Background bg;
	public static boolean stop = false;
	public static float angle = 0;
	private float[][] themeColor;
	/**
	 * Each row holds five indices into themeColor: slot 1 colours falling sprites, slot 2 the
	 * quarter marks, slot 3 the minor marks, slot 4 the heart and hands. Slot 0 equals the row's
	 * own index, matching Background's direct use of themeId.
	 */
	private int[][] theme;
	private Clock clock;
	private ArrayList<Star> stars = new ArrayList<Star>();
	/**
	 * GL name of the sprite texture, shared by drawStars, Stars.draw and Clock.
	 */
	private int textures[] = new int[1];

	/**
	 * Only stores the context and preferences; all GL work waits for onSurfaceCreated.
	 */
	public MyRenderer(Context ctx) {
		super();
		context = ctx;
		preferences = ctx.getSharedPreferences("setting",
				Context.MODE_PRIVATE);

	}

	/**
	 * Must run after this.gl is set, because the Background constructor uploads its texture
	 * through it. The heart uses every path point, scaled by 1.6 and raised by 4.3.
	 */
	private void init() {
		themeColor = new float[][] { { .56078434f, .17254902f, .09019608f },
				{ .007843138f, .07450981f, .52156866f },
				{ .24705882f, .5058824f, .015686275f }, { 1f, 1f, 1f },
				{ 1f, .9843137f, .39607844f }, { .7019608f, .83137256f, .39607844f },
				{ .13333334f, .6745098f, .21960784f } };
		theme = new int[][] { { 0, 4, 6, 4, 4 }, { 1, 3, 3, 2, 3 },
				{ 2, 3, 3, 4, 0 } };
		heartStars = new Stars(1, 1.6f, 4.3f);
		createStars();
		bg = new Background(context, gl, R.drawable.bg);
		clock = new Clock();
	}

	private void initPara() {
		themeId = preferences.getInt("theme", 0);
	}

	/**
	 * Each sprite gets a step in [-0.5, 0.5), x in [0, 1), y in [0, 50) and z in [-70, 0).
	 */
	private void createStars() {
		for (int i = 0; i < numStar; i++) {
			float f = (float) (Math.random() - .5);
			float x = (float) (Math.random());
			float z = ((float) (Math.random())) * 70 - 70;
			float y = ((float) (Math.random())) * 50;
			Star star = new Star(x, y, z);
			star.step = f;
			stars.add(star);
		}
	}

	/**
	 * Sprites move only while inside the band y > -40 and -20 < x < 20. The fall per frame,
	 * (step+1)/2, is always 0.25 to 0.75. For example, step 0.3 drops a sprite 0.65 and shifts it
	 * right 0.3 each frame.
	 */
	private void drawStars() {
		for (int i = 0; i < stars.size(); i++) {
			Star star = stars.get(i);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glLoadIdentity();
			gl.glTranslatef(0, 0, zoom);
			if (star.y > -40 && star.x > -20 && star.x < 20) {
				if (!stop) {
					star.y -= (star.step + 1) / 2;
					star.x += star.step;
				}
			} else {
				// On leaving the band, a sprite respawns at x in [-15, 15), y in [10, 60) and is
				// drawn there in the same frame.
				star.x = ((float) (Math.random())) * 30 - 15;
				star.z = ((float) (Math.random())) * 70 - 70;
				star.y = ((float) (Math.random())) * 50 + 10;
			}
			gl.glTranslatef(star.x, star.y, star.z);
			gl.glColor4f(themeColor[theme[themeId][1]][0],
					themeColor[theme[themeId][1]][1],
					themeColor[theme[themeId][1]][2], 1);
			star.draw(gl);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0f, 0f, 0f, 0.5f);
		gl.glClearDepthf(1.0f);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		// Additive blending with the depth test off makes overlapping sprites brighten, so draw
		// order decides layering but never hides anything.
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		// Kept in the field because init and the inner classes draw through it rather than through
		// a parameter.
		this.gl = gl;
		// A new surface comes with a new GL context, so both textures are loaded again each time. The
		// scene objects are built only on the first surface creation.
		loadGLTexture(this.gl, context, R.drawable.star);
		if (first) {
			init();
			first = false;
		} else {
			bg.loadGLTexture(gl, context, R.drawable.bg, bg.textures);
		}
		// The theme is re-read only here, so a preference change shows once the surface is created
		// again.
		initPara();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Guards the aspect-ratio division below against a zero height.
		if (height == 0) {
			height = 1;
		}

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// A far plane of 500 covers the background at z = -100 and the deepest sprites at about
		// -115 (zoom -45 plus z -70).
		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f,
				500.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// image
		bg.draw(gl);

		// Heart sprites come in mirrored pairs, so num is even and starsPart lands on it exactly.
		// The heart then spins 1.5 degrees per frame, a full turn every 240 frames.
		if (!stop) {
			if (starsPart < heartStars.num) {
				starsPart += 2;
			} else {
				angle += 1.5;
			}

		}

		// heart
		heartStars.draw(starsPart, angle, 0, zoom);
		// Falling sprites and the clock come after the heart, so with additive blending they add
		// on top of it.
		drawStars();
		clock.draw();

	}

	/**
	 * Decodes the resource and closes the stream, ignoring close errors. It then creates a fresh
	 * texture name in textures[0], sets linear filtering and uploads level 0. The bitmap can be
	 * recycled afterwards because GL already holds its own copy.
	 */
	public void loadGLTexture(GL10 gl, Context context, int resourceId) {
		InputStream is = context.getResources().openRawResource(resourceId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		bitmap.recycle();
	}

	/**
	 * Full-screen backdrop: a unit quad scaled by 100 at depth -100 and tinted by the theme
	 * colour.
	 */
	public class Background {
		/**
		 * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right;
		 * bgTexture lists the matching texture corners.
		 */
		private float bgVertices[] = { -1.0f, -1.0f, 0, 1.0f, -1.0f, 0, -1.0f,
				1.0f, 0, 1.0f, 1.0f, 0 };
		private float[] bgTexture = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
				1.0f };
		private FloatBuffer bgVertexBuffer, bgTextureBuffer;
		private int textures[] = new int[1];

		public Background(Context context, GL10 gl, int resourceId) {
			makeBuffer();
			loadGLTexture(gl, context, resourceId, textures);
		}

		private void makeBuffer() {
			// Buffers to be passed to gl*Pointer() functions
			// must be direct, i.e., they must be placed on the
			// native heap where the garbage collector cannot
			// move them.
			//
			// Buffers with multi-byte datatypes (e.g., short, int, float)
			// must have their byte order set to native order

			ByteBuffer vbb = ByteBuffer.allocateDirect(bgVertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			bgVertexBuffer = vbb.asFloatBuffer();
			bgVertexBuffer.put(bgVertices);
			bgVertexBuffer.position(0);

			ByteBuffer tbb = ByteBuffer.allocateDirect(bgTexture.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			bgTextureBuffer = tbb.asFloatBuffer();
			bgTextureBuffer.put(bgTexture);
			bgTextureBuffer.position(0);
		}

		public void draw(GL10 gl) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glLoadIdentity();
			gl.glTranslatef(0, 0, -100);
			// The zero z scale is harmless because the quad is flat.
			gl.glScalef(100, 100, 0);
			gl.glColor4f(themeColor[themeId][0], themeColor[themeId][1],
					themeColor[themeId][2], 1);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bgVertexBuffer);

			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bgTextureBuffer);

			// Draw all of the triangles in one shot.

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, bgVertices.length / 3);

			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		/**
		 * Writes the new name into the array passed in, which lets onSurfaceCreated refresh
		 * bg.textures after a context loss.
		 */
		public void loadGLTexture(GL10 gl, Context context, int resourceId,
				int[] textures) {
			InputStream is = context.getResources().openRawResource(resourceId);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			gl.glGenTextures(1, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			bitmap.recycle();
		}
	}

	/**
	 * Sprite outline built from the point list in the heartpath XML resource, mirrored about x =
	 * 0.
	 */
	public class Stars {
		private float x,y;
		/**
		 * Stays 1 if the resource yields no data; otherwise it becomes the number of sprites
		 * created.
		 */
		private int num = 1;
		public ArrayList<Star> stars = new ArrayList<Star>();

		/**
		 * The data has the form "x,y#x,y#…". Every step-th point gives a mirrored pair at
		 * ±x/80*zoom and (y/80-8)*zoom. For example, "160,320" with zoom 1.6 gives (±3.2, -6.4).
		 */
		public Stars(int step, float zoom,float y) {
			this.y=y;
			String data = parse(R.xml.heartpath);
			if (data != null) {
				String[] arrayXY = data.split("#");
				this.num = arrayXY.length;

				for (int i = 0; i < this.num; i += step) {
					String[] xy = arrayXY[i].split(",");
					float px = Float.parseFloat(xy[0]) / 80 * zoom;
					float py = (Float.parseFloat(xy[1]) / 80 - 8) * zoom;
					Star star1 = new Star(-px, py, 0);
					Star star2 = new Star(px, py, 0);
					stars.add(star1);
					stars.add(star2);
				}
				this.num = stars.size();
			}
		}
		/**
		 * Same as above, but y is flipped about 2.5 (2.5-py) and the x and y offsets are stored
		 * for draw.
		 */
		public Stars(int step, float zoom,float x,float y) {
			String data = parse(R.xml.heartpath);
			if (data != null) {
				this.x=x;
				this.y=y;
				String[] arrayXY = data.split("#");
				this.num = arrayXY.length;

				for (int i = 0; i < this.num; i += step) {
					String[] xy = arrayXY[i].split(",");
					float px = Float.parseFloat(xy[0]) / 80 * zoom;
					float py = (Float.parseFloat(xy[1]) / 80 - 8) * zoom;
					Star star1 = new Star(-px, 2.5f-py, 0);
					Star star2 = new Star(px, 2.5f-py, 0);
					stars.add(star1);
					stars.add(star2);
				}
				this.num = stars.size();
			}
		}

		/**
		 * Walks the pull events up to the first start tag named data and returns its value
		 * attribute. It returns null if there is no such tag or an exception is thrown, and the
		 * constructors then add no sprites.
		 */
		private String parse(int resource) {
			XmlResourceParser xml = MyRenderer.this.context.getResources()
					.getXml(resource);
			String data = null;
			try {
				while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xml.getEventType() == XmlPullParser.START_TAG) {
						if (xml.getName().equals("data")) {
							data = xml.getAttributeValue(null, "value");
							// Only the first <data> element is used.
							xml.close();
							return data;
						}
					}
					xml.next();
				}
				xml.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		/**
		 * Draws the first part sprites. The transform is: push back by zoom, turn by rotateZ about
		 * z, spin by angle about y, move to the sprite plus offset, then undo the y spin. This
		 * keeps each sprite facing the viewer while its position orbits.
		 */
		public void draw(int part,float angle,float rotateZ,float zoom) {
			for (int i = 0; i < part; i++) {
				Star star = stars.get(i);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				gl.glLoadIdentity();
				gl.glTranslatef(0, 0, zoom);
				gl.glRotatef(rotateZ, 0, 0, 1);
				gl.glRotatef(angle, 0, 1, 0);
				gl.glTranslatef(star.x, star.y, star.z);
				gl.glTranslatef(x, y, 0);
				gl.glRotatef(-angle, 0, 1, 0);
				gl.glColor4f(themeColor[theme[themeId][4]][0],
						themeColor[theme[themeId][4]][1],
						themeColor[theme[themeId][4]][2], 1);
				star.draw(gl);
			}
		}

	}

	/**
	 * Dial of radius 6 around the centre of the zoom plane, with three hands built from sprites.
	 */
	public class Clock {
		private float radius=6;
		private float secAngle,minAngle,hourAngle;
		private Date date;
		private ArrayList<Star> minorLabels = new ArrayList<Star>();
		private ArrayList<Star> mainLabels = new ArrayList<Star>();
		private Finger hourFinger = new Finger(0.14f,0f,0.2f);
		private Finger minFinger = new Finger(0.22f,1f,0.17f);
		private Finger secFinger = new Finger(0.31f,2.2f,0.12f);
		
		
		public Clock() {
			// p = 6·cos30° ≈ 5.196 and q = 3; the sign swaps place the eight minor marks at the
			// clock positions between the quarters.
			float p=(float) (radius*Math.cos(Math.PI/6));
			float q=(float) (radius*Math.sin(Math.PI/6));
			Star star1 = new Star(p, q, 0f);
			Star star2 = new Star(q, p, 0f);
			Star star3 = new Star(-q, p, 0f);
			Star star4 = new Star(-p, q, 0f);
			Star star5 = new Star(-p, -q, 0f);
			Star star6 = new Star(-q, -p, 0f);
			Star star7 = new Star(q, -p, 0f);
			Star star8 = new Star(p, -q, 0f);
			minorLabels.add(star1);
			minorLabels.add(star2);
			minorLabels.add(star3);
			minorLabels.add(star4);
			minorLabels.add(star5);
			minorLabels.add(star6);
			minorLabels.add(star7);
			minorLabels.add(star8);
			for (int i=0;i<minorLabels.size();i++) {
				Star star = minorLabels.get(i);
				star.fixed = true;
				star.scale = 1.1f;
			}

			// 3 o'clock
			Star label3 = new Star(radius, 0f, 0f);
			label3.scale = 1.85f;
			label3.fixed = true;
			// 6 o'clock
			Star label6 = new Star(0f, -radius, 0f);
			label6.scale = 1.85f;
			label6.fixed = true;
			// 9 o'clock
			Star label9 = new Star(-radius, 0, 0f);
			label9.scale = 1.85f;
			label9.fixed = true;
			// 12 o'clock
			Star label12 = new Star(0, radius, 0f);
			label12.scale = 1.85f;
			label12.fixed = true;
			mainLabels.add(label3);
			mainLabels.add(label6);
			mainLabels.add(label9);
			mainLabels.add(label12);
		}

		/**
		 * Angles are negative because a positive glRotatef about z turns counter-clockwise. At
		 * 15:30:15 the second hand is at -90, the minute hand at -180 and the hour hand at -465,
		 * which is -105 after a full turn. The minute hand moves in whole-minute steps.
		 */
		public void draw() {
			date = new Date();
			float second = date.getSeconds();
			float min = date.getMinutes();
			float hour = date.getHours();
			secAngle = -(second/60)*360;
			minAngle = -(min/60)*360;
			hourAngle = -hour*360/12-(min/60)*360/12;
			Log.i("hour",hourAngle+" "+hour+" "+min+" "+second);
			for (int i =0;i<minorLabels.size();i++) {
				Star star = minorLabels.get(i);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				gl.glLoadIdentity();
				gl.glTranslatef(0, 0, zoom);
				gl.glTranslatef(star.x, star.y, star.z);
				gl.glColor4f(themeColor[theme[themeId][3]][0],
						themeColor[theme[themeId][3]][1],
						themeColor[theme[themeId][3]][2], 1);
				star.draw(gl);
			}
			for (int i =0;i<mainLabels.size();i++) {
				Star star = mainLabels.get(i);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				gl.glLoadIdentity();
				gl.glTranslatef(0, 0, zoom);
				gl.glTranslatef(star.x, star.y, star.z);
				gl.glColor4f(themeColor[theme[themeId][2]][0],
						themeColor[theme[themeId][2]][1],
						themeColor[theme[themeId][2]][2], 1);
				star.draw(gl);
			}
			hourFinger.draw(hourAngle);
			minFinger.draw(minAngle);
			secFinger.draw(secAngle);
		}
		/**
		 * One hand: 20 sprites in a line plus a small heart from every tenth path point.
		 */
		class Finger {
			float x,y,scale = 1.0f;
			ArrayList<Star> stars = new ArrayList<Star>();
			Stars starsPointer;
			public Finger(float spacing,float y,float scale){
				// A hand is 20 stars, one spacing apart from y = -1, so its length grows with spacing.
				// Example: the second hand spans -1 to 4.89.
				for (int i=0;i<20;i++){
					float k=(i)*spacing;
					Star star = new Star(0,k-1,0f);
					stars.add(star);
				}
				// The heart uses the hand's scale and is raised by y: 0, 1 and 2.2 for the hour,
				// minute and second hands.
				starsPointer = new Stars(10, scale, 0,y);
			}
			/**
			 * The heart is drawn with no y spin and rotateZ set to the hand angle, so it turns
			 * with the line of sprites drawn next.
			 */
			public void draw(float angle){
				starsPointer.draw(starsPointer.stars.size(),0f,angle, zoom);
					for (int i =0;i<stars.size();i++) {
							Star star = stars.get(i);
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
							gl.glLoadIdentity();
							gl.glTranslatef(0, 0, zoom);
							gl.glRotatef(angle, 0, 0, 1);
							gl.glTranslatef(star.x, star.y, star.z);
							gl.glColor4f(themeColor[theme[themeId][4]][0],
									themeColor[theme[themeId][4]][1],
									themeColor[theme[themeId][4]][2], 1);
							star.draw(gl);
					}
			}
		}
	}
}
