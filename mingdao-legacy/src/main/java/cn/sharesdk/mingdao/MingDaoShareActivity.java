/*
 * Shows a share page for the Mingdao service in a WebView hosted by a FakeActivity and reports the
 * outcome to a PlatformActionListener. The caller sets the URL, the silent flag and a non-null
 * listener before onCreate, because the page-load paths call the listener without a null check. In
 * silent mode no page is built and the result arrives only through onActivityResult, which reads
 * error and response extras from the returned intent. The resultFailed and shareCompleted flags
 * are shared by every callback, so onDestroy can tell whether an outcome was already reported.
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

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.utils.d;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class MingDaoShareActivity extends FakeActivity {
	private String url;
	/**
	 * Read once in onCreate, so it must be set before then.
	 */
	private boolean silent;
	/**
	 * Each path that reports an outcome sets one of these two flags before finish runs, so
	 * onDestroy sees it.
	 */
	private boolean resultFailed;
	private boolean shareCompleted;
	private PlatformActionListener listener;
	private RegisterView contentView;
	private WebView webView;

	/**
	 * 设置要显示的WebView地址
	 * @param url 网页地址
	 */
	public void setUrlAndSilent(String url, boolean silent) {
		this.url = url;
		this.silent = silent;
	}

	public void setListener(PlatformActionListener l) {
		listener = l;
	}

	public void onCreate() {
		if (!silent) {
			loadShareWebPage();
		}
	}

	private void loadShareWebPage() {
		contentView = createContentView();
		try {
			// 设置窗口标题
			int resId = ResHelper.getStringRes(getContext(), "ssdk_share_to_mingdao");
			// Only a positive resource id is applied; otherwise the title text is left unchanged.
			if (resId > 0) {
				contentView.c().getTvTitle().setText(resId);
			}
		} catch(Throwable t) {
			d.a().d(t);
			// If the lookup or setText throws, the view returned by c() is hidden instead of
			// showing a wrong title.
			contentView.c().setVisibility(View.GONE);
		}
		activity.setContentView(contentView);

		//判断网络是否畅通，只有在网络畅通的状态下，才开始加载。
		DeviceHelper dh = DeviceHelper.getInstance(activity);
		String networkType = dh.getDetailNetworkTypeForStatic();
		// Setting resultFailed before finish keeps onDestroy from adding a cancel after this
		// onError.
		if("none".equals(networkType)){
			// 加载网页时网络断开，那么会受到通知
			resultFailed = true;
			finish();
			listener.onError(null, 0, new Throwable("failed to load webpage, network disconnected."));
		} else {
			// WebView的设置信息

			WebView webView = contentView.b();

			WebSettings webSettings = webView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true);
			// 自适应屏幕
			webSettings.setLoadWithOverviewMode(true);

			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					d.a().d("shouldOverrideUrlLoading:" + url, new Object[0]);
					// Every link is loaded in this same WebView, and returning true tells WebView
					// that the navigation was handled here.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					d.a().d("onPageFinished:" + url, new Object[0]);
					// This is a substring test on the finished URL, so a page such as
					// ShareSuccess?id=1 also counts as success.
					if(url.contains("http://www.mingdao.com/ShareSuccess")){
						shareCompleted = true;
						listener.onComplete(null, 0, new HashMap<String,Object>());
						finish();
					}
					super.onPageFinished(view, url);
				}
			});
			webView.loadUrl(url);
		}
	}

	protected  RegisterView createContentView() {
		RegisterView rv = new RegisterView(activity);
		// Hides the last child of c().
		int count = rv.c().getChildCount();
		View tvSkip = rv.c().getChildAt(count - 1);
		tvSkip.setVisibility(View.GONE);

		// 关闭按钮
		rv.a().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key injection runs on a background thread because
				// Instrumentation.sendKeyDownUpSync cannot be called from the main thread.
				new Thread() {
					@Override
					public void run() {
						try{
							Instrumentation in = new Instrumentation();
							//sendKeyDownUpSync注入Back键按下，使得Activity销毁。
							in.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						} catch (Throwable t) {
							d.a().d(t);
							// If the injection throws, the page is closed directly and cancel is
							// reported here instead; the flag keeps onDestroy from reporting it again.
							resultFailed = true;
							finish();
							listener.onCancel(null, 0);
						}
					}

				}.start();
			}
		});

		webView = rv.b();
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSavePassword(false);
		// Keeps WebView database storage in a private app directory named "database".
		settings.setDatabasePath(activity.getDir("database", Context.MODE_PRIVATE).getPath());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		return rv;
	}

	public void onDestroy() {
		// The cancel callback fires only when no result has been reported yet (by the network check,
		// the success page, the close button or onActivityResult), so each session reports exactly
		// one outcome.
		if (!resultFailed && !shareCompleted) {
			listener.onCancel(null, 0);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishing first is safe because each branch below sets its flag before it calls the
		// listener.
		finish();

		if (resultCode == Activity.RESULT_OK) {
			if (data == null) {
				resultFailed = true;
				if (listener!=null) {
					listener.onError(null, 0, new Throwable("response is empty"));
				}
				return;
			}

			// A missing extra defaults to 0, so an intent with no error code counts as success.
			int error = data.getIntExtra("key_error_code", 0);
			shareCompleted = error == 0;
			resultFailed = error != 0;
			if(error==0){
				String response = data.getStringExtra("key_response");
				if(response==null){
					if(listener!=null){
						listener.onComplete(null, 0, new HashMap<String,Object>());
					}
				}else{
					if(listener!=null){
						// The JSON response is parsed into the map that is passed on to
						// onComplete.
						listener.onComplete(null, 0, new Hashon().fromJson(response));
					}
				}
			}else{
				HashMap<String,Object> res = new HashMap<String, Object>();
				res.put("key_error_code", error);
				res.put("key_error_msg", data.getStringExtra("key_error_msg"));
				res.put("key_error_detail", data.getStringExtra("key_error_detail"));
				if(listener!=null){
					// The error fields are serialized to JSON as the Throwable message, for
					// example error 5 gives a message that contains "key_error_code":5.
					listener.onError(null, 0, new Throwable(new Hashon().fromHashMap(res)));
				}
			}
		} else {
			// Any result code other than RESULT_OK, such as RESULT_CANCELED, is reported as a
			// cancel.
			resultFailed = true;
			if (listener!=null) {
				listener.onCancel(null, 0);
			}
		}
	}

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// After a success, the back key reports completion and closes the page; returning
				// false leaves the key unconsumed.
				if(shareCompleted){
					listener.onComplete(null, 0, new HashMap<String,Object>());
					finish();
				}
				return false;
		}
		return false;
	}
}
