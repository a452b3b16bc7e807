/*
 * Lets a test wait for work done on other threads: it polls a condition, runs the tasks posted to
 * Robolectric's main looper between checks, and fails the test after fifteen seconds.
 */
package net.obratec.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where background work posts its results, until a condition holds. */
final class Idle {
	static void until(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping gives background threads time to finish before the next check.
			Thread.sleep(10);
		}
	}
}
