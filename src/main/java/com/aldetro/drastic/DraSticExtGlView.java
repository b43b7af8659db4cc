/*
 * A GLSurfaceView for the external display that asks for an OpenGL ES 2 context with a 5-6-5
 * colour buffer and no depth or stencil, and renders continuously through ExternalDisplayRenderer.
 * Pause, resume and layout changes are forwarded to that renderer.
 */
package com.aldetro.drastic;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class DraSticExtGlView extends GLSurfaceView {

	private ExternalDisplayRenderer renderer;
	Context context;
	float texUpdateTime;
	private float fps;

	public DraSticExtGlView(Context context) {
		super(context);
		this.context = context;
		initRenderer();
	}

	public DraSticExtGlView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.context = context;
		initRenderer();
	}

	private void initRenderer() {
		setEGLContextClientVersion(2);
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);

		renderer = new ExternalDisplayRenderer(this);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setKeepScreenOn(true);
	}

	public float getFps() {
		return fps;
	}

	public float getTexUpdateTime() {
		return texUpdateTime;
	}

	@Override
	public void onPause() {
		super.onPause();
		renderer.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter is reapplied after the surface resumes, once the GL thread is running again.
		renderer.applyFilter();
	}

	public void setScreenLayout(int layout) {
		renderer.onModeChanged(layout);
	}
}
