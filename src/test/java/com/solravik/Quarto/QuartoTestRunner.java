package com.solravik.Quarto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one Robolectric runner of the project (one sandbox, so the engine library loads once).
 * android-all holds Android's own copies of a few org.apache.http classes, which clash with
 * httpclient 4.5: that package is left to the test class path.
 */
public class QuartoTestRunner extends RobolectricTestRunner {

	public QuartoTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Applies to every test's class loader; without it android-all's org.apache.http copies
		// would replace the httpclient 4.5 classes.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
