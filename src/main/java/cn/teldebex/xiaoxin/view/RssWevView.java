/*
 * Loads the URL from the "link" extra into a WebView. The extra must be present, since toString()
 * is called on it, and MyWebChromeClient adds nothing to WebChromeClient's defaults.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.teldebex.xiaoxin.R;

public class RssWevView extends Activity {
	WebView webView;
	private String RSS_LINK = "link";
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_webview);
		webView = (WebView) findViewById(R.id.rss_webview);
		webView.setWebChromeClient(new MyWebChromeClient());
		link = getIntent().getCharSequenceExtra(RSS_LINK).toString();
		webView.loadUrl(link);
	}

	class MyWebChromeClient extends WebChromeClient {
	}
}
