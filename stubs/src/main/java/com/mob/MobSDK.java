/* Stand-in for the host framework (not the maker's code): the app context the plug-ins reach. */
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;

	/** Called once by the app before any platform is used. */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
