package fr.dalravik;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.opengles.GL10;

import com.solravik.Quarto.QuartoTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Android host for the launcher activity (Robolectric is the host here).
 * Robolectric's GL thread never calls a renderer, so this calls the view's renderer as a GL thread
 * would, then sends one touch. It prints what the game shows and the engine's calls; it asserts nothing.
 */
@RunWith(QuartoTestRunner.class)
public class StartGame {

	@Test
	public void start() {
		// Log lines, including the engine's calls, go to standard output.
		ShadowLog.stream = System.out;
		REActivity activity = Robolectric.buildActivity(REActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.content);
		System.out.println("Label: " + activity.getString(activity.getApplicationInfo().labelRes));
		System.out.println("Content view: " + ((ViewGroup) content).getChildAt(0));

		REGLSurfaceView view = REBaseActivity.myGLView;
		GL10 gl = GameActivityTest.GL;
		// The same order a GL thread uses: created, changed, then frames.
		view.mRenderer.onSurfaceCreated(gl, null);
		view.mRenderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		for (int i = 0; i < 3; i++) {
			view.mRenderer.onDrawFrame(gl);
		}
		long now = SystemClock.uptimeMillis();
		// One down event at 100,200; with the surface created the engine takes it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
	}
}
