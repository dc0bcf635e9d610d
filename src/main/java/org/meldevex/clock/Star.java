/*
 * Holds one star's position, fall step, scale and a fixed flag. It draws the star as a unit
 * square, textured with whatever texture the caller has bound, from vertex and texture-coordinate
 * buffers that are built once and shared by every instance.
 */
package org.meldevex.clock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Star {
	public float x, y, z;
	public float step;
	public float scale = 1;
	public boolean fixed;

	// One small quad shared by every star, drawn as a triangle strip like MyRenderer.Background.
	private static final float vertices[] = { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f,
			0.5f, 0, 0.5f, 0.5f, 0 };
	/**
	 * Each pair maps the matching corner of vertices to the same corner of the texture, so (-0.5,
	 * -0.5) takes (0, 0) and (0.5, 0.5) takes (1, 1).
	 */
	private static final float texture[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
			1.0f };
	private static final FloatBuffer vertexBuffer = makeBuffer(vertices);
	private static final FloatBuffer textureBuffer = makeBuffer(texture);

	public Star(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * GL reads these buffers from native memory, so they are direct, four bytes per float and in
	 * the platform's byte order. The position goes back to 0 because put leaves it at the end, and
	 * GL reads from the current position.
	 */
	private static FloatBuffer makeBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	// Draws the bound texture on the quad at the current position, scaled by scale.
	public void draw(GL10 gl) {
		// The scale multiplies the current matrix and is not undone here, so it is still in effect
		// after draw returns.
		gl.glScalef(scale, scale, scale);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// Twelve coordinates give four vertices, which the strip turns into the two triangles of
		// the square.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
