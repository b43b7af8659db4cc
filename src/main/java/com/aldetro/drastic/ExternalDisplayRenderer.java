/*
 * Draws one emulated screen on an external display's GLSurfaceView, scaled into a rectangle that
 * ScreenLayout computes for the surface size. onSurfaceCreated links a pass-through shader and
 * creates a 256x256 frame texture and one 192-byte array buffer. That buffer holds the drawn quad
 * at byte 0, a full-surface quad at byte 48 and two texture-coordinate sets at byte 96.
 * onSurfaceChanged builds the layout and an optional 512x512 offscreen target, and onDrawFrame
 * rebuilds the quad when layoutDirty is set, then passes the texture to DraSticJNI. Filter modes 2
 * and 3 render offscreen first and draw that result as a quad; other modes render straight to the
 * surface.
 */
package com.aldetro.drastic;

import static android.opengl.GLES20.*;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.aldetro.drastic.data.NdcRect;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.data.ShaderUtils;
import com.aldetro.drastic.ui.DebugLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class ExternalDisplayRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Supplies the context for ScreenLayout and has its texUpdateTime reset by applyFilter.
	 */
	final DraSticExtGlView view;
	private final String vertexShaderSource;

	private final String fragmentShaderSource;

	/**
	 * Filter program from ShaderUtils, fetched only when the filter mode uses a shader filter;
	 * used for the offscreen pass in modes 2 and 3 and for the direct draw in mode 4.
	 */
	private int extProgram;
	/**
	 * Program for the final on-screen draw; onSurfaceCreated and applyFilter both set it to
	 * defaultProgram.
	 */
	private int screenProgram;
	private int defaultProgram;
	private int positionLocation;
	private int texCoordLocation;
	/**
	 * The 256x256 frame texture, created in onSurfaceCreated and passed to every native render
	 * call.
	 */
	private int texture;
	private int vertexBuffer;
	private int viewWidth;
	private int viewHeight;
	private ScreenLayout layout;
	/**
	 * Set by onSurfaceChanged and onModeChanged; onDrawFrame clears it once the quad has been
	 * rewritten.
	 */
	private boolean layoutDirty;
	/**
	 * Stays 0 until createOffscreenTarget runs with a two-pass filter; offscreenTexture is then
	 * its colour attachment.
	 */
	private int framebuffer;
	private int offscreenTexture;

	public ExternalDisplayRenderer (DraSticExtGlView view2)
	{
		view=view2;
		// Positions arrive already in clip space, and sTexture is never set, so it samples the
		// default texture unit 0.
		vertexShaderSource =
			"attribute vec2 aPosition;\n"
			+ "attribute vec2 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n"
			+ "  vTextureCoord = aTextureCoord;\n"
			+ "}\n";
	fragmentShaderSource =
			"precision mediump float;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ "}\n";
	}

	/**
	 * Returns 0 if the shader object cannot be created or fails to compile; on a compile failure
	 * the info log goes to DebugLog and the shader is deleted.
	 */
	private int compileShader(final int shaderType, final String source) 
	{
		int shader = glCreateShader(shaderType);
		if (shader != 0) 
		{
			glShaderSource(shader, source);
			glCompileShader(shader);
			int[] compiled = new int[1];
			glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				DebugLog.log("Could not compile shader " + shaderType + ":");
				DebugLog.log(glGetShaderInfoLog(shader));
				glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}



	/**
	 * Returns 0 when either shader fails, no program can be created or linking fails, so callers
	 * need only test for 0; a failed link deletes the program.
	 */
	private int linkProgram (String vertexSource, String fragmentSource) 
	{
		int program = 0;
		int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
		if (vertexShader != 0) 
		{
			int pixelShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
			if (pixelShader != 0) 
			{
				program = glCreateProgram();
				if (program != 0) 
				{
					glAttachShader(program, vertexShader);
					checkGlError("glAttachShader");
					glAttachShader(program, pixelShader);
					checkGlError("glAttachShader");
					glLinkProgram(program);
					int[] linkStatus = new int[1];
					glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
					if (linkStatus[0] != GL_TRUE)
					{
						glDeleteProgram(program);
						program = 0;
					}
				}
			}
		}
		return program;
	}

	private void checkGlError(final String op) 
	{
		int error;
		// glGetError hands back one queued error per call, so the loop drains them all, logging
		// each under the DraStic tag.
		while ((error = glGetError()) != GL_NO_ERROR)
			Log.e("DraStic", op + ": glError " + error);
	}

	private void uploadTexCoords (boolean flipHorizontal) 
	{
		// The first six vertices map V 0 to the quad's top edge; the second six swap the V values,
		// so the same triangle order samples the image upside down.
		final float[] texCoordData = new float[] 
		{ 
			0.0f,  0.0f,
			0.0f,  0.7480469f, 
			1.0f,  0.7480469f,
			0.0f,  0.0f,
			1.0f,  0.7480469f, 
			1.0f,  0.0f,
		 	0.0f,  0.7480469f,
		 	0.0f,  0.0f,
			1.0f,  0.0f,
		 	0.0f,  0.7480469f,
			1.0f,  0.0f,
			1.0f,  0.7480469f,
		};
		// Writes 96 bytes at offset 96, the second half of the buffer, into whichever array buffer
		// is bound, which must be the one from onSurfaceCreated.
		FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(texCoordData);
		texCoordBuffer.flip();
		glBufferSubData(GL_ARRAY_BUFFER, 4*2*12, 4*2*12, texCoordBuffer);
	}

	private boolean createOffscreenTarget()
	{
		
		// A 0 from ShaderUtils returns false before any texture is generated.
		if (ShaderUtils.usesShaderFilter(Settings2.filterMode))
		{
			extProgram = ShaderUtils.getFilterProgram(Settings2.filterMode);
			
			
			if (extProgram==0)
			{
				return false;
			}
		}
		glActiveTexture(GL_TEXTURE0);
		int[] texForFrame = new int[1];
		glGenTextures(1, texForFrame, 0);
		offscreenTexture = texForFrame[0];
		// A texture is generated on every call, but only two-pass filters give it storage and a
		// framebuffer.
		if(ShaderUtils.isTwoPassFilter(Settings2.filterMode))
		{
			glBindTexture(GL_TEXTURE_2D, offscreenTexture);
			if(!Settings2.use16BitColor)
			{
				// 512x512 holds the 512x384 viewport that onDrawFrame renders into. The pixel
				// format follows use16BitColor.
				glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 512, 512, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
			} else
			{
				glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, 512, 512, 0, GL_RGB, GL_UNSIGNED_SHORT_5_6_5, null);
			}
			glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			int[] fb = new int[1];
			glGenFramebuffers(1, fb, 0);
			framebuffer = fb[0];
			glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
			glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, offscreenTexture, 0);
			// Clears the new attachment while it is bound; onDrawFrame binds framebuffer 0 before
			// drawing to the surface.
			glClear(GL_COLOR_BUFFER_BIT);
			glBindTexture(GL_TEXTURE_2D, 0);
		}
		
		return true;
	}

	/**
	 * Fills the first six positions, bytes 0–47, of the currently bound array buffer. Example:
	 * extBorder 10 gives modifier 0.9, pulling every corner 10% toward the centre.
	 */
	private final void updateVertexBuffer () 
	{
		FloatBuffer vbb = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// extDisplayMode 2 stretches to fill the surface (mode 4); anything else keeps the 4:3
		// main screen at full height (mode 3).
		if (Settings2.extDisplayMode==2)
			layout.computeLayout(4);
		else
			layout.computeLayout(3);
		// Example, mode 3 on a 1920x1080 surface: 1080·4/3 = 1440 of 1920 pixels gives mainLeft
		// -0.75 and mainRight 0.75, with top and bottom at ±1.
		NdcRect ndc = layout.getNdc();
		float modifier = 1.0f-(Settings2.extBorder/100.0f);
		// Corner order matches the texture coordinates: top-left, bottom-left, bottom-right, then
		// top-left, bottom-right, top-right.
		final float[] vertexData = new float[] 
		                                      {
				ndc.mainLeft*modifier, ndc.mainTop*modifier, ndc.mainLeft*modifier, ndc.mainBottom*modifier, ndc.mainRight*modifier, ndc.mainBottom*modifier,
				ndc.mainLeft*modifier, ndc.mainTop*modifier, ndc.mainRight*modifier, ndc.mainBottom*modifier, ndc.mainRight*modifier, ndc.mainTop*modifier
		                                      };
		vbb.put(vertexData);
		vbb.flip();
		// 16 * 3 is 48 bytes, exactly the 12 floats, at offset 0 where the position attribute
		// pointer starts.
		glBufferSubData(GL_ARRAY_BUFFER, 0, 16 * 3, vbb);
	}

	public void onPause() 
	{
		// Do nothing.
	}

	/**
	 * Only marks the layout dirty; the vertices are rebuilt in the next onDrawFrame from
	 * Settings2.extDisplayMode, not from this argument.
	 */
	public void onModeChanged(int mode)
	{
		// Modes other than 3 and 4 leave the flag untouched.
		switch (mode)
		{
		case 3:
		case 4:
			layoutDirty = true;
			break;
		}
	}

	public void applyFilter()
	{
		// Makes GL calls, so it needs the GL context current; the mag filter is linear only for
		// mode 1, whereas onSurfaceCreated also picks linear for mode 4.
		view.texUpdateTime = 0;
		screenProgram = defaultProgram;
		final int magFilter = Settings2.filterMode==1 ? GL_LINEAR : GL_NEAREST;
		glBindTexture(GL_TEXTURE_2D, texture);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
		glBindTexture(GL_TEXTURE_2D, 0);
		
	}

	@Override
	public void onDrawFrame (GL10 unused) 
	{
		// Rebuilding here keeps the buffer upload on the rendering thread, whichever thread called
		// onModeChanged.
		if (layoutDirty) 
		{
			updateVertexBuffer();
			layoutDirty = false;
		}

		glClear(GL_COLOR_BUFFER_BIT);
		
		// The native call renders into a 512x384 viewport of the offscreen texture; if the
		// framebuffer is incomplete that step is skipped but the quad is still drawn.
		if (Settings2.filterMode == 2 || Settings2.filterMode == 3)
		{
			glUseProgram(extProgram);
			glViewport(0, 0, 512, 384);
			glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
			if(glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE)
			{
				// Only bit 0 of extDisplayScreen is passed, as an int.
				DraSticJNI.renderFrameTexExt(texture, (Settings2.extDisplayScreen & 1));
			}
			glBindFramebuffer(GL_FRAMEBUFFER, 0);
			glViewport(0, 0, viewWidth, viewHeight);
			glUseProgram(screenProgram);
			
			glBindTexture(GL_TEXTURE_2D, offscreenTexture);
			glDrawArrays(GL_TRIANGLES, 0, 6);
		} else
		{
			glBindFramebuffer(GL_FRAMEBUFFER, 0);
			glViewport(0, 0, viewWidth, viewHeight);
			// Mode 4 draws straight to the surface with the ShaderUtils program; any other mode
			// besides 2 and 3 uses screenProgram.
			if (Settings2.filterMode == 4)
			{
				glUseProgram(extProgram);
			} else
			{
				glUseProgram(screenProgram);
			}
			// Here bit 0 of extDisplayScreen becomes a boolean, true when set.
			DraSticJNI.renderFrame(texture, 0, (Settings2.extDisplayScreen & 1) == 1);
			
		}
		glBindTexture(GL_TEXTURE_2D, 0);
	}

	@Override
	public void onSurfaceChanged (GL10 unused, int width, int height)
	{
		glViewport(0, 0, width, height);
		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		checkGlError("init (" + width + "x" + height + ")");
		
		viewWidth = width;
		viewHeight = height;
		
		// Each surface change builds a fresh ScreenLayout for the new size; the quad itself is
		// rewritten on the next frame.
		layout = new ScreenLayout(view.context, width, height);
		layoutDirty = true;
		
		final float[] positionData = new float[] 
		{ 
			-1.0f,  1.0f,
			-1.0f,  -1.0f, 
			1.0f,  -1.0f,
			-1.0f,  1.0f,
			1.0f,  -1.0f, 
			1.0f,  1.0f
		};
		FloatBuffer positionBuffer = ByteBuffer.allocateDirect(6 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		positionBuffer.put(positionData);
		positionBuffer.flip();
		// Fills bytes 48–95; the glDrawArrays call in onDrawFrame reads positions from offset 0.
		glBufferSubData(GL_ARRAY_BUFFER, 6*2*4, 4*2*6, positionBuffer);

		// Reads Settings2.filterMode now, so the offscreen target follows the filter mode in force
		// when the surface changed.
		createOffscreenTarget();
		DebugLog.log("Video:: External display 'onSurfaceChanged' " + width + "x" + height);

	}

	@Override
	public void onSurfaceCreated (GL10 unused, EGLConfig config)
	{
		// On a link failure this returns before any texture or buffer exists, leaving texture,
		// vertexBuffer and both locations at 0.
		defaultProgram = linkProgram(vertexShaderSource, fragmentShaderSource);
		if (defaultProgram == 0)
			return;
		glUseProgram(defaultProgram);
		screenProgram=defaultProgram;
		positionLocation = glGetAttribLocation(screenProgram, "aPosition");
		checkGlError("glGetAttribLocation aPosition");
		// Throws rather than returning, since the attribute pointers set below need both
		// locations.
		if (positionLocation == -1)
			throw new RuntimeException("Could not get attrib location for aPosition");
		texCoordLocation = glGetAttribLocation(screenProgram, "aTextureCoord");
		checkGlError("glGetAttribLocation aTextureCoord");
		if (texCoordLocation == -1)
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		
		glActiveTexture(GL_TEXTURE0);
		int[] texForFrame = new int[1];
		glGenTextures(1, texForFrame, 0);
		texture = texForFrame[0];
		// Mag filter is linear for modes 1 and 4 and nearest otherwise; the min filter is always
		// nearest.
		final int magFilter=((Settings2.filterMode==1)||(Settings2.filterMode==4)) ? GL_LINEAR : GL_NEAREST;
		glBindTexture(GL_TEXTURE_2D, texture);
		if(!Settings2.use16BitColor)
		{
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 256, 256, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
		} else
		{
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, 256, 256, 0, GL_RGB, GL_UNSIGNED_SHORT_5_6_5, null);
		}
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		int[] temp = new int[1];
		glGenBuffers(1, temp, 0);
		vertexBuffer = temp[0];
		glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
		// 12 * 4 * 2 * 2 = 192 bytes: 12 vec2 positions in bytes 0–95, 12 vec2 texture coordinates
		// in 96–191. It stays bound for the glBufferSubData calls that follow.
		glBufferData(GL_ARRAY_BUFFER, (12 * 4 * 2 * 2), null, GL_STATIC_DRAW);
		uploadTexCoords(false);
		
		glEnableVertexAttribArray(positionLocation);
		// Both attributes are tightly packed, so vertex i reads position i from byte 0 and texture
		// coordinate i from byte 96.
		glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);
		glEnableVertexAttribArray(texCoordLocation);
		glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 96);
		glEnable(GL_BLEND);
		glBindTexture(GL_TEXTURE_2D, 0);
		
		// GLSurfaceView calls onSurfaceChanged before the first onDrawFrame, so layout exists when
		// the dirty quad is rebuilt.
		onModeChanged(4);
		DebugLog.log("Video:: External display 'onSurfaceCreated'");
	}
}
