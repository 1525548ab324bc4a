/* Stand-in for the host framework (not the maker's code): a page hosted by a small shell Activity. */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.UUID;

public class FakeActivity {
	private static final String PAGE = "page";
	private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();
	protected Activity activity;

	/** Starts the shell, which hands itself to this page. */
	public void show(Context context, Intent i) {
		Intent intent = i == null ? new Intent() : new Intent(i);
		intent.setClass(context, Shell.class);
		String id = UUID.randomUUID().toString();
		intent.putExtra(PAGE, id);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		synchronized (waiting) {
			waiting.put(id, this);
		}
		context.startActivity(intent);
	}

	public Context getContext() {
		return activity;
	}

	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Answers true to consume the key. */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	/** The Activity that hosts one page and forwards its life to it. */
	public static class Shell extends Activity {
		private FakeActivity page;

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			synchronized (waiting) {
				page = waiting.remove(getIntent().getStringExtra(PAGE));
			}
			if (page == null) {
				finish();
				return;
			}
			page.activity = this;
			page.onCreate();
		}

		protected void onDestroy() {
			if (page != null) {
				page.onDestroy();
			}
			super.onDestroy();
		}

		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (page != null) {
				page.onActivityResult(requestCode, resultCode, data);
			}
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return (page != null && page.onKeyEvent(keyCode, event)) || super.onKeyDown(keyCode, event);
		}
	}
}
