/*
 * Shows a web page whose title and address arrive as the intent extras key_title and key_url, and
 * finishes with an error toast when the address is empty. MyWebViewClient shows the loading box
 * while a page loads, sends tel: links to the dialer, and shows the header close button only when
 * there is history to go back through. The header back button steps back through that history and
 * finishes the activity once none is left. getHtmlContent, loadWebDataTask and the handler from
 * initHandler form a second path: they fetch HTML over HTTP, add a click call to img tags, and
 * hand the result to mHandler for loading.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.Result;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FleafWebView extends FoxIocActivity implements View.OnClickListener {
	/**
	 * Message what codes sent by loadWebDataTask and matched in handleMessage.
	 */
	private static final int LOAD_DATA_SUCESSED = 1;
	private static final int LOAD_DATA_FAILED = -1;
	@ViewInject(id = R.id.webview)
	private WebView mWebView;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	private String url;
	private String webTitle;
	private Button backButton;
	private Button closeButton;
	private Handler mHandler;
	private HeaderView headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_webview);
		webTitle = (String) this.getIntent().getExtras().get("key_title");
		url = (String) this.getIntent().getExtras().get("key_url");
		
		if(ivLoading != null){
			vLoading.setVisibility(View.GONE);
		}
		
		headerView = new HeaderView(this,ViewType.WEBVIEW_APP);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(webTitle);
		this.backButton = headerView.getWebViewBack();
		this.backButton.setOnClickListener(this);
		this.closeButton = headerView.getWebViewClose();
		this.closeButton.setOnClickListener(this);

		// Zoom and JavaScript must be configured before loadUrl below so that they apply to the
		// first page.
		this.mWebView.getSettings().setSupportZoom(true);
		this.mWebView.getSettings().setBuiltInZoomControls(true);
		this.mWebView.getSettings().setDefaultFontSize(15);
		this.mWebView.setWebViewClient(new MyWebViewClient());
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		UIhelper.addWebImageShow(FleafWebView.this, mWebView, url);
		// With no address there is nothing to show, so the activity ends right after the toast.
		if (!StringUtils.isEmpty(url)) {
			this.mWebView.loadUrl(url);
		} else {
			FoxToast.showException(this, R.string.uri_read_failed,
					Toast.LENGTH_SHORT);
			this.finish();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_DATA_SUCESSED:
					String htmlString = (String) msg.obj;
					// Passing url as the base lets relative links and images in the fetched HTML
					// resolve against the page's own address.
					mWebView.loadDataWithBaseURL(url, htmlString, "text/html","utf-8", null);
					break;
				// 发生异常，提示异常
				case LOAD_DATA_FAILED:
					FoxToast.showException(FleafWebView.this, (String) msg.obj, Toast.LENGTH_SHORT);
					break;
				}
			}
		};
	}

	private class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// tel: links open the dialer and are reported as handled, so the WebView does not try
			// to load them.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				FleafWebView.this.startActivity(intent);
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 网页加载完成关闭提示
			vLoading.setVisibility(View.GONE);
			// Close is offered only when back would move through history rather than finish the
			// activity.
			if (mWebView.canGoBack()) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the dialer with "tel:" prepended to the number, for example "tel:123".
	 */
	final class Phone {
		public void call(String mMobile) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mMobile));
			FleafWebView.this.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.widget_header_webview_back:
			// Back walks the page history first; the activity finishes only when no history is
			// left.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				this.finish();
			}
			break;
		case R.id.widget_header_webview_close:
			this.finish();
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	private Result getHtmlContent(String apiUrl, String encode) {
		String url = apiUrl;
		if (!(url.toLowerCase().startsWith("http://"))) {
			url = "http://" + apiUrl;
		}
		Result result = new Result();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet getHttp = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(getHttp);
			// Success here means the request returned without an exception, and the message then
			// holds the response body.
			result.setSuccess(true);
			result.setMessage(EntityUtils.toString(response.getEntity()));// 返回源代码
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the message carries "error: " plus the exception text, which the handler
			// shows as a toast.
			result.setMessage("error: " + e.getMessage());
			result.setSuccess(false);
		}

		return result;
	}

	private Runnable loadWebDataTask = new Runnable() {
		@Override
		public void run() {
			Result result = getHtmlContent(url, "utf-8");
			if (result.isSuccess()) {
				// 为图片添加点击事件
				String htmlString = result.getMessage().replaceAll("(<img[^>]+src=\")(\\S+)\"","$1$2\" onClick=\"javascript:mWebViewImageListener.onImageClick('$2')\"");
				// The task posts its result through mHandler, whose handleMessage loads the page
				// or shows the error.
				mHandler.obtainMessage(LOAD_DATA_SUCESSED, htmlString).sendToTarget();
			} else {
				mHandler.obtainMessage(LOAD_DATA_FAILED, result.getMessage()).sendToTarget();
			}
		}
	};
}
