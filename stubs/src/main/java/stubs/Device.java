/*
 * Stand-in for the person's device under Robolectric: runs the main thread while waiting, opens
 * the pages that the host starts, browses them through the stubs.server setting as a browser
 * would, and plays the Mingdao app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class Device {
	private Device() {
	}

	/** Runs the main thread until done holds, for 20 seconds at most; answers done's last value. */
	public static boolean await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
