/* Stand-in for the host framework (not the maker's code): device lookups answered on the main thread. */
package com.mob.tools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the asked package's info and the network type when request runs, then gives the response
 * on the main thread: directly when already there, otherwise by posting.
 */
public class DH {
	public static DHRequester requester(Context context) {
		return new DHRequester(context);
	}

	public interface DHResponder {
		void onResponse(DHResponse res);
	}

	public static class DHResponse {
		private PackageInfo packageInfo;
		private String networkType;

		public PackageInfo getPInfoForce() {
			return packageInfo;
		}

		public String getNetworkTypeForStatic() {
			return networkType;
		}
	}

	public static class DHRequester {
		private final Context context;
		private String packageName;
		private int flags;
		private boolean networkType;

		private DHRequester(Context context) {
			this.context = context;
		}

		/** Asks for a package's info, read afresh; null when it is not installed. */
		public DHRequester getPInfoForce(boolean force, String packageName, int flags) {
			this.packageName = packageName;
			this.flags = flags;
			return this;
		}

		public DHRequester getNetworkTypeForStatic() {
			networkType = true;
			return this;
		}

		public void request(final DHResponder responder) {
			final DHResponse res = new DHResponse();
			if (packageName != null) {
				try {
					res.packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
				} catch (Throwable t) {
					res.packageInfo = null;
				}
			}
			if (networkType) {
				res.networkType = DeviceHelper.getInstance(context).getDetailNetworkTypeForStatic();
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				responder.onResponse(res);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						responder.onResponse(res);
					}
				});
			}
		}
	}
}
