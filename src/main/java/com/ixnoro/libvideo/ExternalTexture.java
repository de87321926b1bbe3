package com.ixnoro.libvideo;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The external OES texture that the video's SurfaceTexture fills, and the 2D texture that Unity
 * reads: DrawToTexture2D draws the latched frame into the 2D texture through a framebuffer. All
 * calls must run on the thread that holds the GL context.
 */
public class ExternalTexture{
	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main(){\n" +
			"  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform samplerExternalOES uTexture;\n" +
			"void main(){\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";
	// A quad over the whole target as a triangle strip, x, y, u, v per corner.
	private static final float[] QUAD = {
			-1f, -1f, 0f, 0f,
			 1f, -1f, 1f, 0f,
			-1f,  1f, 0f, 1f,
			 1f,  1f, 1f, 1f};

	public int ExternalTexture;
	public int Texture;
	int FrameBuffer;
	int Program;
	int Width, Height;
	private final FloatBuffer Quad = ByteBuffer.allocateDirect(QUAD.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

	public ExternalTexture(){
		ExternalTexture = GenTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}

	private static int GenTexture(int Target){
		int[] Ids = new int[1];
		GLES20.glGenTextures(1, Ids, 0);
		GLES20.glBindTexture(Target, Ids[0]);
		GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(Target, 0);
		return Ids[0];
	}

	private static int CompileShader(int Type, String Source){
		int Shader = GLES20.glCreateShader(Type);
		GLES20.glShaderSource(Shader, Source);
		GLES20.glCompileShader(Shader);
		int[] Status = new int[1];
		GLES20.glGetShaderiv(Shader, GLES20.GL_COMPILE_STATUS, Status, 0);
		if (Status[0] == 0)
			Util.ERROR("Shader compile failed: " + GLES20.glGetShaderInfoLog(Shader));
		return Shader;
	}

	/**
	 * Makes the 2D texture of the video's size, the framebuffer that targets it and the shader
	 * that samples the external texture.
	 */
	public void Initialize(int Width, int Height){
		this.Width = Width;
		this.Height = Height;
		Texture = GenTexture(GLES20.GL_TEXTURE_2D);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Texture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, Width, Height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		int[] Ids = new int[1];
		GLES20.glGenFramebuffers(1, Ids, 0);
		FrameBuffer = Ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, FrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, Texture, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		int VertexShader = CompileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int FragmentShader = CompileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		Program = GLES20.glCreateProgram();
		GLES20.glAttachShader(Program, VertexShader);
		GLES20.glAttachShader(Program, FragmentShader);
		GLES20.glLinkProgram(Program);
		// The linked program keeps what it needs; the shaders go once it is deleted.
		GLES20.glDeleteShader(VertexShader);
		GLES20.glDeleteShader(FragmentShader);
	}

	/**
	 * Draws the latched external frame into Texture, then restores Unity's framebuffer and
	 * viewport.
	 */
	public void DrawToTexture2D(){
		int[] Previous = new int[5];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, Previous, 0);
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, Previous, 1);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, FrameBuffer);
		GLES20.glViewport(0, 0, Width, Height);
		GLES20.glUseProgram(Program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ExternalTexture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(Program, "uTexture"), 0);

		int Position = GLES20.glGetAttribLocation(Program, "aPosition");
		int TexCoord = GLES20.glGetAttribLocation(Program, "aTexCoord");
		Quad.position(0);
		GLES20.glVertexAttribPointer(Position, 2, GLES20.GL_FLOAT, false, 16, Quad);
		GLES20.glEnableVertexAttribArray(Position);
		Quad.position(2);
		GLES20.glVertexAttribPointer(TexCoord, 2, GLES20.GL_FLOAT, false, 16, Quad);
		GLES20.glEnableVertexAttribArray(TexCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(Position);
		GLES20.glDisableVertexAttribArray(TexCoord);

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, Previous[0]);
		GLES20.glViewport(Previous[1], Previous[2], Previous[3], Previous[4]);
	}

	/**
	 * Deletes what this object made; a second call deletes nothing more.
	 */
	public void FreeResources(){
		GLES20.glDeleteTextures(2, new int[]{ExternalTexture, Texture}, 0);
		GLES20.glDeleteFramebuffers(1, new int[]{FrameBuffer}, 0);
		GLES20.glDeleteProgram(Program);
		ExternalTexture = Texture = FrameBuffer = Program = 0;
	}
}
