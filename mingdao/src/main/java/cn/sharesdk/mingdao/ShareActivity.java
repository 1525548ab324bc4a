/*
 * Shows the share page in the WebView of a RegisterView and reports the outcome to pa. Callers set
 * the URL and callback through setUrl and setSharedCallback before onCreate, because several paths
 * call pa without a null check. When userClient is false the page is loaded and success is
 * recognized when a finished page's URL contains the success address. When userClient is true no
 * page is shown, and the outcome comes from onActivityResult, which reads the error code and
 * response from the returned Intent extras.
 */
package cn.sharesdk.mingdao;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.i;
import cn.sharesdk.framework.utils.n;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * Hosts the web share page. The resultOk and resultFailed flags make sure onDestroy does not
 * report a cancel after a result has already been sent to pa; resultFailed also marks a cancel
 * that was already reported.
 */
public class ShareActivity extends FakeActivity {
	private String url;
	/**
	 * When true, onCreate skips the web page, and the outcome is expected through
	 * onActivityResult.
	 */
	private boolean userClient;
	private boolean resultOk;
	private RegisterView rv;
	private WebView webView;
	private PlatformActionListener pa;
	private boolean resultFailed;

	public void setUrl(String url, boolean userClient) {
		this.url = url;
		this.userClient = userClient;
	}

	public void setSharedCallback(PlatformActionListener pa) {
		this.pa = pa;
	}

	public void onCreate() {
		try {
			// An empty layout is set first so the activity has content even when userClient is
			// true. A failure here is only logged.
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			activity.setContentView(ll);
		} catch (Exception e) {
			SSDKLog.b().a(e);
		}

		if (!userClient) {
			webShare();
		}
	}

	/** 网页分享 */
	private void webShare() {
		rv = getBodyView();
		try {
			int resId = ResHelper.getStringRes(getContext(), "ssdk_share_to_mingdao");
			if (resId > 0) {
				// The title comes from a string resource when it exists. If setting it throws, the
				// whole title bar is hidden.
				rv.c().getTvTitle().setText(resId);
			}
		} catch(Throwable t) {
			SSDKLog.b().a(t);
			rv.c().setVisibility(View.GONE);
		}
		i.a(rv);
		activity.setContentView(rv);

		// The network type is checked before loading. With no network, resultFailed is set before
		// finish so onDestroy does not add a cancel after the error.
		DH.requester(MobSDK.getContext()).getNetworkTypeForStatic().request(new DH.DHResponder() {
			public void onResponse(DH.DHResponse res) {
				if("none".equals(res.getNetworkTypeForStatic())) {
					resultFailed = true;
					finish();
					pa.onError(null, 0,
							new Throwable("failed to load webpage, network disconnected."));
				} else {
					final WebView browser = rv.b();
					WebSettings settings = browser.getSettings();
					settings.setBuiltInZoomControls(true);
					settings.setSupportZoom(true);
					settings.setJavaScriptCanOpenWindowsAutomatically(true);
					n.a(settings, true);
					settings.setUseWideViewPort(true);
					settings.setLoadWithOverviewMode(true);
					settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					settings.setDomStorageEnabled(true);
					settings.setDatabaseEnabled(true);
					browser.setWebViewClient(new WebViewClient() {
						// Every navigation is loaded inside this same WebView instead of leaving
						// the app.
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							SSDKLog.b().a("shouldOverrideUrlLoading:" + url, new Object[0]);
							view.loadUrl(url);
							return true;
						}

						public void onPageFinished(WebView view, String url) {
							// 如果分享成功，页面会出现重定向
							String resultUrl = "http://www.mingdao.com/ShareSuccess";
							SSDKLog.b().a("onPageFinished:" + url, new Object[0]);
							// A plain substring test is used, so the success address still matches
							// with a query string appended.
							if (url.contains(resultUrl)) {
								// resultOk is set before finish so onDestroy does not report a
								// cancel after this completion.
								resultOk = true;
								pa.onComplete(null, 0, new HashMap<String, Object>());
								finish();
							}
							super.onPageFinished(view, url);
						}

					});
					browser.loadUrl(url);
				}
			}
		});
	}

	protected RegisterView getBodyView() {
		RegisterView view = new RegisterView(activity);
		int count = view.c().getChildCount();
		// The last child of the title bar is hidden.
		View divider = view.c().getChildAt(count - 1);
		divider.setVisibility(View.GONE);

		view.a().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 关闭WebView
				(new Thread() {
					public void run() {
						try {
							Instrumentation in = new Instrumentation();
							in.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						} catch (Throwable t) {
							SSDKLog.b().a(t);
							resultFailed = true;
							finish();
							pa.onCancel(null, 0);
						}
					}
				}).start();
			}
		});

		this.webView = view.b();
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		n.a(webView.getSettings(), true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSavePassword(false);
		// WebView databases are kept in the app's private "database" directory.
		settings.setDatabasePath(activity.getDir("database", Context.MODE_PRIVATE).getPath());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		return view;
	}

	public void onDestroy() {
		// A cancel is reported only when no success or failure was recorded, for example when the
		// user leaves before the page reaches the success address.
		if(!resultFailed && !resultOk) {
			pa.onCancel(null, 0);
		}

		if(webView != null) {
			webView.setFocusable(false);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity is finished first, and every branch below then reports exactly one result.
		finish();
		if(resultCode == Activity.RESULT_OK) {
			if(data == null) {
				resultFailed = true;
				if(pa != null) {
					pa.onError(null, 0, new Throwable("response is empty"));
				}
				return;
			}

			// A missing error code reads as 0 and counts as success. resultOk and resultFailed are
			// always set to opposite values here.
			final int errorCode = data.getIntExtra("key_error_code", 0);
			resultOk = errorCode == 0;
			resultFailed = errorCode != 0;
			if(errorCode == 0) {
				final String response = data.getStringExtra("key_response");
				if(response == null) {
					if(pa != null) {
						pa.onComplete(null, 0, new HashMap<String, Object>());
					}
				} else if(pa != null) {
					// The response text is parsed as JSON into the completion map.
					pa.onComplete(null, 0, new Hashon().fromJson(response));
				}
			} else {
				HashMap<String, Object> errorMap = new HashMap<String, Object>();
				errorMap.put("key_error_code", errorCode);
				errorMap.put("key_error_msg", data.getStringExtra("key_error_msg"));
				errorMap.put("key_error_detail", data.getStringExtra("key_error_detail"));
				if(pa != null) {
					// The error code, message and detail are serialized to a JSON string that
					// becomes the Throwable's message.
					pa.onError(null, 0, new Throwable(new Hashon().fromHashMap(errorMap)));
				}
			}
		} else {
			// Any result code other than RESULT_OK, such as RESULT_CANCELED, is reported as a
			// cancel.
			resultFailed = true;
			if(pa != null) {
				pa.onCancel(null, 0);
			}
		}
	}

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// After a recorded success, back reports completion and finishes. Returning false
				// leaves the key event unconsumed in every case.
				if(resultOk) {
					pa.onComplete(null, 0, new HashMap<String, Object>());
					finish();
				}
				break;
		}
		return false;
	}


}
