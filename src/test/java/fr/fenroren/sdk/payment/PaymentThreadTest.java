/*
 * Runs PaymentThread to the end on one shared PaymentHandler, whose methods only record
 * lastOutcome, and checks that string with no token, then with a finishing activity, then with
 * each pendingAction value.
 */
package fr.fenroren.sdk.payment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solravik.Quarto.QuartoTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The payment request thread: token refresh, unavailable activity, dispatch on the pending action. */
@RunWith(QuartoTestRunner.class)
public class PaymentThreadTest {

	/**
	 * join waits for the thread's run to end, so lastOutcome is read only after the thread has set
	 * it.
	 */
	static String run(PaymentHandler handler, Activity activity) throws InterruptedException {
		PaymentThread thread = new PaymentThread(handler, activity);
		thread.start();
		thread.join();
		return handler.lastOutcome;
	}

	@Test
	public void tokenThenActivityThenPendingAction() throws InterruptedException {
		PaymentHandler handler = new PaymentHandler();
		handler.requestExtras.putInt(PaymentConstants.REQUEST_TYPE_KEY, 7);
		assertEquals("token:7:false", run(handler, null));

		handler.tokenManager.setToken("t");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// finish makes isFinishing true, so isActivityReady refuses this activity.
		activity.finish();
		assertEquals("unavailable:7", run(handler, activity));

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Indexed by pendingAction; null means no handler call is expected, which is why
		// lastOutcome is cleared before each run.
		String[] outcomes = { null, "start", null, "status", "cancel", "restore", "complete", null };
		for (int action = 0; action < outcomes.length; action++) {
			handler.lastOutcome = null;
			handler.pendingAction = action;
			assertEquals(outcomes[action], run(handler, activity));
		}
	}
}
