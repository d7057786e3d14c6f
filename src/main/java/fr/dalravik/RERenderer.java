/*
 * Drives the native renderer from the GL thread. The first surface creation sets up native state
 * with data loading and enables input, and later size changes set it up again without data. Each
 * frame renders, passes keyboard show or hide requests to the UI thread and watches the activity's
 * quit flag. After a quit request, frames only clear the screen while the activity is moved to the
 * back and finished.
 */
package fr.dalravik;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class RERenderer implements GLSurfaceView.Renderer {
	
	public RERenderer(Context context) {
		m_activity = (REBaseActivity)context;
		quitting = false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The size is read from the static view instead of from callback arguments, and it is
		// stored only after native setup.
		int iW = REBaseActivity.myGLView.getWidth();
		int iH = REBaseActivity.myGLView.getHeight();
		// inInit stops rendering and a second setup from running while a native setup call is
		// still in progress.
		if (!inInit) {
			inInit = true;
			nativeInit(iW, iH, true);
			inInit = false;
			readyForInput = true;
		}
		m_iWidth = iW;
		m_iHeight = iH;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (!inInit) {
			inInit = true;
			nativeInit(w, h, false);
			inInit = false;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!inInit && !quitting) {
			nativeRender();
			
			// Input-method calls must run on the UI thread. bShowKeyboard is updated at once on
			// this thread, so a single request posts only one runnable even though many frames
			// follow.
			if (REBaseActivity.bShowKeyboard != REBaseActivity.bRequestedKeyboard) {
				final boolean show = REBaseActivity.bRequestedKeyboard;
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (show) {
							REBaseActivity.myGLView.requestFocus();
							InputMethodManager mgr = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(REBaseActivity.myGLView, 0);
						}
						else {
							InputMethodManager mgr = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(REBaseActivity.myGLView.getWindowToken(), 0);
						}
					}
				});
				REBaseActivity.bShowKeyboard = show;
			}
		} else if (!quitting) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		} else if (quitting) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
		
		// The flag is cleared as soon as it is seen, so the finish runnable is posted once.
		// quitting is set first so that the next frames stop native rendering.
		if (m_activity.m_bHaveToQuitApp){
			quitting = true;
			m_activity.m_bHaveToQuitApp = false;
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("REBaseActivity","$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
					Log.i("REBaseActivity","$$          finish         $$");
					Log.i("REBaseActivity","$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
					m_activity.moveTaskToBack(true);
					m_activity.finish();    
				}
			});
		}
	}

	public static int m_iHeight;
	public static int m_iWidth;
	public static boolean isQuitting() {return quitting;}

	private static native void nativeInit(int w, int h, boolean initData);
	private static native void nativeRender();

	/**
	 * Being static, the flag can be read through isQuitting without a renderer instance, and each
	 * new renderer resets it in its constructor.
	 */
	private static boolean quitting = false;
	private boolean inInit = false;
	public boolean readyForInput = false;
	private REBaseActivity m_activity;
}
