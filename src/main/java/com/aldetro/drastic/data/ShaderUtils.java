package com.aldetro.drastic.data;

import android.opengl.GLES20;

import com.aldetro.drastic.ui.DebugLog;

/**
 * Shader programs of the screen filters (Settings2.filterMode: 0 none, 1 linear, 2 scale 2x,
 * 3 smooth 2x, 4 smooth texels). Every program binds aPosition to attribute 0 and aTextureCoord to
 * 1, because the renderers set the attribute pointers once for all their programs. GL thread only.
 */
public class ShaderUtils {
	private static final String VERTEX_SHADER = "attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}\n";

	// The screens fill 256x192 of a 256x256 texture, so one texel is 1/256 on both axes. e is the
	// texel drawn; b, h, d, f are its neighbours above, below, left and right.
	private static final String NEIGHBOURS = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  vec2 t = vec2(1.0 / 256.0);\n  vec2 p = vTextureCoord * 256.0;\n  vec2 q = fract(p);\n  vec2 c = (floor(p) + 0.5) * t;\n  vec4 e = texture2D(sTexture, c);\n  vec4 b = texture2D(sTexture, c - vec2(0.0, t.y));\n  vec4 h = texture2D(sTexture, c + vec2(0.0, t.y));\n  vec4 d = texture2D(sTexture, c - vec2(t.x, 0.0));\n  vec4 f = texture2D(sTexture, c + vec2(t.x, 0.0));\n  vec4 v = q.y < 0.5 ? b : h;\n  vec4 s = q.x < 0.5 ? d : f;\n";

	// Scale2x: each quarter of the texel takes the colour of its two outer neighbours where they
	// agree and the texel is not on a straight edge.
	private static final String SCALE_2X = NEIGHBOURS + "  gl_FragColor = (v == s && b != h && d != f) ? s : e;\n}\n";

	// The same rule, blending half of the neighbours' colour instead of taking it.
	private static final String SMOOTH_2X = NEIGHBOURS + "  gl_FragColor = (v == s && b != h && d != f) ? mix(e, s, 0.5) : e;\n}\n";

	// Linear sampling with the position in the texel eased by a quintic curve, sharp inside a texel
	// and smooth across its edges.
	private static final String SMOOTH_TEXELS = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  vec2 p = vTextureCoord * 256.0 + 0.5;\n  vec2 i = floor(p);\n  vec2 f = p - i;\n  f = f * f * f * (f * (f * 6.0 - 15.0) + 10.0);\n  gl_FragColor = texture2D(sTexture, (i + f - 0.5) / 256.0);\n}\n";

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				DebugLog.log("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/** The linked program, or 0 when a shader does not compile or the link fails. */
	public static int linkProgram(String vertexSource, String fragmentSource) {
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glBindAttribLocation(program, 0, "aPosition");
			GLES20.glBindAttribLocation(program, 1, "aTextureCoord");
			GLES20.glLinkProgram(program);
			int[] linked = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
			if (linked[0] != GLES20.GL_TRUE) {
				DebugLog.log("Could not link program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	/** Whether the filter mode draws through a program of its own. */
	public static boolean usesShaderFilter(int mode) {
		return mode >= 2 && mode <= 4;
	}

	/** Whether the filter mode first draws each screen at 512x384 into a framebuffer. */
	public static boolean isTwoPassFilter(int mode) {
		return mode == 2 || mode == 3;
	}

	/** The filter mode's program, or 0 when it has none or it fails to build. */
	public static int getFilterProgram(int mode) {
		switch (mode) {
		case 2:
			return linkProgram(VERTEX_SHADER, SCALE_2X);
		case 3:
			return linkProgram(VERTEX_SHADER, SMOOTH_2X);
		case 4:
			return linkProgram(VERTEX_SHADER, SMOOTH_TEXELS);
		default:
			return 0;
		}
	}
}
