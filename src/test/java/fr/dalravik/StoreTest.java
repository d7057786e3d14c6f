/*
 * Tests the in-app store as the engine uses it, through REActivity.initAppStore and
 * requestPurchase. Results are read back as engine calls logged under REEngine. The store
 * library's TransactionManager is reset before each test and holds item a, an entitlement, and
 * item b, a consumable. Each test first disposes the shared manager, so the next init builds a
 * fresh client instead of answering "already done".
 */
package fr.dalravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMABillingManager;
import com.garsazo.billingmanager.AMABillingObserver;
import com.mobiroo.xgen.iap.Item.ItemType;
import com.mobiroo.xgen.iap.TransactionManager;
import com.solravik.Quarto.QuartoTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The in-app store as the engine drives it through REActivity, on the Mobiroo stand-in. */
@RunWith(QuartoTestRunner.class)
public class StoreTest {
	/**
	 * Item a as the engine receives it: the title "Gold (pack)" arrives as "Gold " and the price
	 * "$1.99" as "1.99".
	 */
	private static final String A = "iapProductCode a|Gold |1.99";
	private final AMABillingManager mManager = AMABillingManager.getInstance();

	@Before
	public void setUp() {
		mManager.dispose();
		TransactionManager.reset();
		TransactionManager.addItem("a", ItemType.ENTITLEMENT, "$1.99", "Gold (pack)", "d");
		TransactionManager.addItem("b", ItemType.CONSUMABLE, "0.99", "Hint", "d");
	}

	/** The engine's calls since the last take, waiting (bounded) for the first one. */
	private static String take() throws InterruptedException {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("REEngine");
		// Polls up to 500 times, 10 ms apart (about 5 s), until something is logged; once the
		// first call is there, later ones are not waited for.
		for (int i = 0; logs.isEmpty() && i < 500; i++) {
			Thread.sleep(10);
			logs = ShadowLog.getLogsForTag("REEngine");
		}
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : logs)
			s.append(s.length() > 0 ? ";" : "").append(item.msg);
		ShadowLog.clear();
		return s.toString();
	}

	private static REActivity store(String products) throws InterruptedException {
		REActivity activity = Robolectric.buildActivity(REActivity.class).setup().get();
		activity.initAppStore(products);
		assertEquals(A + ";iapAnswer true true", take());
		return activity;
	}

	@Test
	public void storeProducts() throws Exception {
		REActivity activity = Robolectric.buildActivity(REActivity.class).setup().get();
		activity.initAppStore("a,b");
		// Both products are reported before the answer. A second init on the same client gets only
		// the answer, since it is already initialized.
		assertEquals(A + ";iapProductCode b|Hint|0.99;iapAnswer true true", take());
		activity.initAppStore("a,b");
		assertEquals("iapAnswer true true", take());
	}

	@Test
	public void purchase() throws Exception {
		REActivity activity = store("a");
		// Unpaid a fails; once paid it succeeds, and buying it again still succeeds. Paid b bought
		// with consume set succeeds, and an unknown product fails.
		activity.requestPurchase("a", false);
		assertEquals("iapAnswer false false", take());
		TransactionManager.markPaid("a");
		activity.requestPurchase("a", false);
		assertEquals("iapAnswer false true", take());
		activity.requestPurchase("a", false);
		assertEquals("iapAnswer false true", take());
		TransactionManager.markPaid("b");
		activity.requestPurchase("b", true);
		assertEquals("iapAnswer false true", take());
		activity.requestPurchase("x", false);
		assertEquals("iapAnswer false false", take());
	}

	@Test
	public void ownedItems() throws Exception {
		final Object[] owned = new Object[1];
		Activity activity = Robolectric.buildActivity(REActivity.class).setup().get();
		// Uses the manager directly, with a proxy observer that keeps only the owned-items result
		// as status and list.
		mManager.init(activity, null, (AMABillingObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AMABillingObserver.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("onRetrieveItemsOwned"))
							owned[0] = args[0] + " " + args[1];
						return null;
					}
				}));
		TransactionManager.markPaid("a");
		TransactionManager.markPaid("b");
		mManager.requestPurchase(activity, "a");
		mManager.requestPurchase(activity, "b");
		// The manager's client is private, so it is read by reflection. Only a is reported as
		// owned, though both items were paid and bought.
		Field client = AMABillingManager.class.getDeclaredField("mClient");
		client.setAccessible(true);
		((AMABillingClient) client.get(mManager)).getOwnedItems();
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED [a]", owned[0]);
	}

	@Test
	public void activityResultAndShutdown() throws Exception {
		ActivityController<REActivity> controller = Robolectric.buildActivity(REActivity.class).setup();
		controller.get().initAppStore("a");
		take();
		// The activity result never reaches the engine: the manager declines it and nothing is
		// logged.
		controller.get().onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(mManager.handleActivityResult(1, Activity.RESULT_OK, null));
		assertTrue(ShadowLog.getLogsForTag("REEngine").isEmpty());
		// Destroying the activity drops the store client, so the next init reports the product
		// again instead of only the answer a repeat init gives.
		controller.destroy();
		store("a");
	}
}
