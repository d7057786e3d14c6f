package fr.dalravik;

import android.app.Activity;
import android.os.Bundle;

import com.solravik.Quarto.BuildConfig;

/**
 * Base of the game activity: shows the engine's GL view and holds what the engine and the renderer
 * share. The engine sets the keyboard and quit flags, and calls the store and "more games" entry
 * points that the game activity implements.
 */
public abstract class REBaseActivity extends Activity {

	static {
		// Loaded once when the class is first used, before any native entry point can be called.
		System.loadLibrary("reengine");
	}

	/**
	 * Static so the engine and the renderer reach the current view; each onCreate replaces it.
	 */
	static REGLSurfaceView myGLView;
	static boolean bShowKeyboard = false;
	/**
	 * Read on every frame: a change shows or hides the soft keyboard.
	 */
	static boolean bRequestedKeyboard = false;
	/**
	 * Checked on every frame; when set, the activity finishes and the flag is cleared.
	 */
	boolean m_bHaveToQuitApp = false;

	protected static boolean isNotificationActive = true;
	protected static boolean isNotificationTest = BuildConfig.DEBUG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myGLView = new REGLSurfaceView(this);
		setContentView(myGLView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view must follow the activity's pause and resume, or it keeps rendering in the
		// background.
		myGLView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myGLView.onPause();
	}

	// ---- Engine entry points ----

	public static native void iapAnswer(boolean bInit, boolean bSucceeded);

	public static native void iapProductCode(String strSku, String strTitle, String strPrice);

	// ---- Called by the engine ----

	public abstract void showAMAAd();

	public abstract void initAppStore(String strProductList);

	public abstract void requestPurchase(String strProduct, boolean bConsume);
}
