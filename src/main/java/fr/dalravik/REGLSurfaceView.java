/*
 * Shows the OpenGL view, which creates its renderer and takes keyboard and touch focus. On resume
 * it dims the system bars where the platform supports this. Touches go to native code as action 0
 * for down, 1 for up and 2 for move, but only after the renderer has completed its first native
 * setup.
 */
package fr.dalravik;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

class REGLSurfaceView extends GLSurfaceView {
	
    public REGLSurfaceView(Context context) {

        super(context);
        mRenderer = new RERenderer(context);
        setRenderer(mRenderer);
        setFocusable(true);
        requestFocus();
        setFocusableInTouchMode(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SYSTEM_UI_FLAG_LOW_PROFILE exists only from Honeycomb onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
		// Returning false before the renderer is ready lets the system treat the touch as
		// unhandled instead of sending it to native code that is not set up yet.
		if (!mRenderer.readyForInput) {
			return false;
		}
        // getAction is compared whole, so pointer down and up events from a second finger match
        // none of the three cases and are still reported as handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            nativeMotion(0, (int)event.getX(), (int)event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            nativeMotion(1, (int)event.getX(), (int)event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            nativeMotion(2, (int)event.getX(), (int)event.getY());
        }
        return true;
    }
    
    RERenderer mRenderer;
    
    private static native void nativeMotion(int action, int x, int y);
    
 }
