package cn.teldebex.xiaoxin.view;

/**
 * The in-app web page screen opened for links, channels and the usage agreement. It is the same
 * screen as FleafWebView: it reads "key_url" and "key_title" from the intent and loads the page.
 */
public class WebViewActivity extends FleafWebView {

	/**
	 * The injected fields are declared by FleafWebView.
	 */
	@Override
	public Class<?> getViewClass() {
		return FleafWebView.class;
	}
}
