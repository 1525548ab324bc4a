/* Stand-in for the host app's listener: keeps each callback in order, and prints it when given a stream. */
package stubs;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Calls implements PlatformActionListener {
	public static class Call {
		/** "complete", "error" or "cancel". */
		public final String kind;
		public final Platform platform;
		public final int action;
		public final HashMap<String, Object> res;
		public final Throwable error;

		Call(String kind, Platform platform, int action, HashMap<String, Object> res, Throwable error) {
			this.kind = kind;
			this.platform = platform;
			this.action = action;
			this.res = res;
			this.error = error;
		}

		public String toString() {
			String name = platform == null ? "?" : platform.getName();
			String detail = error != null ? String.valueOf(error.getMessage()) : res != null ? String.valueOf(res) : "";
			return name + " action " + action + " " + kind + (detail.isEmpty() ? "" : ": " + detail);
		}
	}

	private final ConcurrentLinkedQueue<Call> calls = new ConcurrentLinkedQueue<Call>();
	private final PrintStream out;

	public Calls(PrintStream out) {
		this.out = out;
	}

	public Calls() {
		this(null);
	}

	private void add(Call call) {
		calls.add(call);
		if (out != null) {
			out.println(call);
		}
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		add(new Call("complete", platform, action, res, null));
	}

	public void onError(Platform platform, int action, Throwable t) {
		add(new Call("error", platform, action, null, t));
	}

	public void onCancel(Platform platform, int action) {
		add(new Call("cancel", platform, action, null, null));
	}

	/** The next callback, waited for while the main thread runs; null when none comes in time. */
	public Call next(long millis) {
		Device.await(millis, () -> !calls.isEmpty());
		return calls.poll();
	}

	public Call next() {
		return next(20000);
	}
}
