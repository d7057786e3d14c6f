/*
 * Tests the game activity as Robolectric starts it. The renderer and touch are driven by hand on
 * the test thread, and the engine's native calls are read back as messages logged under the
 * REEngine tag. setUp clears the keyboard flags because they are static on REBaseActivity and
 * would otherwise carry over between tests.
 */
package fr.dalravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.garsazo.GMGActivity;
import com.solravik.Quarto.QuartoTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Game start, engine loop and touch, through REActivity as the Android host starts it. */
@RunWith(QuartoTestRunner.class)
public class GameActivityTest {

	/**
	 * A GL10 whose methods all do nothing and return null, passed to the renderer in place of a
	 * real GL context.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					return null;
				}
			});

	REActivity activity;

	@Before
	public void setUp() {
		REBaseActivity.bShowKeyboard = REBaseActivity.bRequestedKeyboard = false;
		activity = Robolectric.buildActivity(REActivity.class).setup().get();
	}

	static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REEngine"))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Sends one touch at (x, y) through the view's normal dispatch and returns whether the view
	 * handled it.
	 */
	boolean touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		return REBaseActivity.myGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void startShowsTheEngineViewAndPreparesMoreGamesAndPush() throws Exception {
		assertEquals("Quarto", activity.getString(activity.getApplicationInfo().labelRes));
		assertSame(REBaseActivity.myGLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(GMGActivity.class.getName(), REActivity.getMoreGamesIntent.getComponent().getClassName());
		Intent request = null;
		// The REGISTER request may arrive late, so this polls up to 100 times, 50 ms apart (about
		// 5 s).
		for (int i = 0; i < 100 && request == null; i++) {
			request = shadowOf(activity.getApplication()).getNextStartedService();
			Thread.sleep(50);
		}
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
	}

	@Test
	public void engineLoop() {
		RERenderer renderer = REBaseActivity.myGLView.mRenderer;
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 200, 100);
		renderer.onDrawFrame(GL);
		// The first nativeInit comes from onSurfaceCreated with the view's own size and true.
		// onSurfaceChanged then sends 200 by 100 with false, and the frame renders.
		assertEquals("[nativeInit " + REBaseActivity.myGLView.getWidth() + " " + REBaseActivity.myGLView.getHeight()
				+ " true, nativeInit 200 100 false, nativeRender]", engineCalls().toString());
		assertTrue(renderer.readyForInput);

		InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// On the next frame, the renderer turns the keyboard request flag into showing or hiding
		// the soft keyboard.
		REBaseActivity.bRequestedKeyboard = true;
		renderer.onDrawFrame(GL);
		assertTrue(shadowOf(ime).isSoftInputVisible());
		REBaseActivity.bRequestedKeyboard = false;
		renderer.onDrawFrame(GL);
		assertFalse(shadowOf(ime).isSoftInputVisible());

		// The quit flag makes the next frame finish the activity once the main looper runs, and
		// clears the flag.
		activity.m_bHaveToQuitApp = true;
		renderer.onDrawFrame(GL);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(activity.m_bHaveToQuitApp);

		// A second activity replaces the static view; its first frame renders without any
		// nativeInit.
		Robolectric.buildActivity(REActivity.class).setup();
		ShadowLog.clear();
		REBaseActivity.myGLView.mRenderer.onDrawFrame(GL);
		assertEquals("[nativeRender]", engineCalls().toString());
	}

	@Test
	public void touchReachesTheEngineOnceReady() {
		// Before the surface exists the view rejects touches. Afterwards each touch reaches the
		// engine as nativeMotion with the action code (down 0, move 2, up 1) and its coordinates.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 1, 2));
		REBaseActivity.myGLView.mRenderer.onSurfaceCreated(GL, null);
		ShadowLog.clear();
		assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
		touch(MotionEvent.ACTION_MOVE, 11, 21);
		touch(MotionEvent.ACTION_UP, 12, 22);
		assertEquals("[nativeMotion 0 10 20, nativeMotion 2 11 21, nativeMotion 1 12 22]", engineCalls().toString());
	}
}
