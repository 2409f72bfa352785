/*
 * Stand-in for the cocos2d-x engine's activity (the engine is C++ in libcocos2dcpp, not in this
 * repository). No renderer: it shows the view that onCreateView() gives, and runOnGLThread runs
 * the task at once, as there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * runOnGLThread runs each task on the calling thread, unlike cocos2d-x, which queues it for the GL
 * render thread.
 */
public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
