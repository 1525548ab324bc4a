/* Stand-in for the host framework (not the maker's code): a page with a title bar over a WebView. */
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RegisterView extends LinearLayout {
	private final TitleLayout titleLayout;
	private final WebView webView;

	public RegisterView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		titleLayout = new TitleLayout(context);
		addView(titleLayout);
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** The close button. */
	public View a() {
		return titleLayout.close;
	}

	public WebView b() {
		return webView;
	}

	/** The title bar. */
	public TitleLayout c() {
		return titleLayout;
	}

	public static class TitleLayout extends LinearLayout {
		private final TextView close;
		private final TextView tvTitle;

		TitleLayout(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(0x2b, 0x5d, 0x8c));
			close = new TextView(context);
			close.setText("Close");
			close.setTextColor(Color.WHITE);
			addView(close);
			tvTitle = new TextView(context);
			tvTitle.setTextColor(Color.WHITE);
			addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			View divider = new View(context);
			divider.setBackgroundColor(Color.LTGRAY);
			addView(divider, new LayoutParams(1, LayoutParams.MATCH_PARENT));
		}

		public TextView getTvTitle() {
			return tvTitle;
		}
	}
}
