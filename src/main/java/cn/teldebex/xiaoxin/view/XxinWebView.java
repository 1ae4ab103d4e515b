/*
 * Shows a web page inside the app: the page address and header title come from the "key_url" and
 * "key_title" intent extras. The HTML is downloaded on the app's shared executor, not through the
 * WebView. Every img tag is rewritten to call mWebViewImageListener.onImageClick with its src, and
 * the result is posted through mHandler to the main thread. There it is loaded with the original
 * address as base URL. A loading overlay shows while the WebView renders, and an empty address
 * shows a toast and closes the screen.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.Result;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class XxinWebView extends FoxIocActivity {
    /**
     * Message codes from loadWebDataTask to mHandler; msg.obj carries the page body on success or
     * the error text on failure.
     */
    private static final int LOAD_DATA_FAILED = -1;
	private HeaderView headerView;
    private static final int LOAD_DATA_SUCESSED = 1;

    @ViewInject(id = R.id.webview)
	private WebView mWebView;
    @ViewInject(id = R.id.loading)
	private ImageView ivLoading;
    
    @ViewInject(id = R.id.loading_box)
	private View vLoading;
    
    private String url;
    private String webTitle;
    
    /**
     * Created in initHandler on the thread running onCreate, so handleMessage, and with it every
     * WebView call, runs on the main thread.
     */
    private Handler mHandler;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_webview);
		
		// getExtras() must be non-null here, so the launching intent has to carry at least one of
		// these extras.
		webTitle = (String) getIntent().getExtras().get("key_title");
		url = (String) getIntent().getExtras().get("key_url");
		vLoading.setVisibility(View.VISIBLE);
		
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(webTitle);
		
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDefaultFontSize(15);
		mWebView.setWebViewClient(new MyWebViewClient());
		UIhelper.addWebImageShow(this, mWebView, url);
		if(!StringUtils.isEmpty(url)){
			// The handler must exist before the task is submitted, because the task posts its
			// result through mHandler.
			initHandler();
			AppContext.getInstance().getExecutor().execute(loadWebDataTask);
		}else{
			FoxToast.showException(this, R.string.uri_read_failed, Toast.LENGTH_SHORT);
			finish();
		}
	}
    
    
	@SuppressLint("HandlerLeak")
	private void initHandler(){
    	mHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
				case LOAD_DATA_SUCESSED:
					String body = (String) msg.obj;
					// Passing url as the base URL lets relative links and image paths in the
					// downloaded HTML resolve against the page's own address.
					mWebView.loadDataWithBaseURL(url, body, "text/html", "utf-8", null);
					break;
				case LOAD_DATA_FAILED:
					String errMsg = (String) msg.obj;
					FoxToast.showException(XxinWebView.this, errMsg, Toast.LENGTH_SHORT);
				}
    		}
    	};
    }
    
    private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The overlay turned on in onCreate and onPageStarted is hidden only once the WebView
			// reports the page finished.
			vLoading.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vLoading.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * 加载显示数据
     */
    private Runnable loadWebDataTask = new Runnable() {
		@Override
		public void run() {
			Result result = getHtmlContent(url, "utf-8");
			if(result.isSuccess()){
				String body = result.getMessage();
	    		// For each img tag whose src value has no whitespace, an onClick attribute is
	    		// appended that passes that src along, e.g. <img src="a.png"> becomes <img
	    		// src="a.png" onClick="javascript:mWebViewImageListener.onImageClick('a.png')">.
	    		body = body.replaceAll("(<img[^>]+src=\")(\\S+)\"","$1$2\" onClick=\"javascript:mWebViewImageListener.onImageClick('$2')\"");
	    		mHandler.obtainMessage(LOAD_DATA_SUCESSED, body).sendToTarget();
			}else{
				mHandler.obtainMessage(LOAD_DATA_FAILED, result.getMessage()).sendToTarget();
			}
    		
		}
    };
    
    /**
     * Fetches the page with 20-second connect and read timeouts. A response code of -1 (no valid
     * HTTP response) or 400 and above gives a failed Result carrying a message. Otherwise the
     * success Result's message holds the whole body, and an IOException becomes a failed Result
     * with "error: " plus its message.
     */
    private Result getHtmlContent(URL url, String encode){
    	StringBuffer contentBuffer = new StringBuffer();
    	Result result = new Result();
    	HttpURLConnection con = null;
    	try {
			con = (HttpURLConnection) url.openConnection();
			// set user-agent and timeouts
			con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			int responseCode = con.getResponseCode();
			if(responseCode == -1) {
				result.setMessage(url.toString() + " : connection is failure...");
				result.setSuccess(false);
				con.disconnect();
				return result;
			}
			if (responseCode >= 400) {
				result.setMessage("请求失败:get response code: " + responseCode);
				result.setSuccess(false);
				con.disconnect();
				return result;
			}
			InputStream inStr = con.getInputStream();
			InputStreamReader istreamReader = new InputStreamReader(inStr, encode);
			BufferedReader buffStr = new BufferedReader(istreamReader);
			String str = null;
			// readLine strips line terminators and none are added back, so the returned body is
			// one continuous line.
			while ((str = buffStr.readLine()) != null)
				contentBuffer.append(str);
			
			inStr.close();
			result.setSuccess(true);
			result.setMessage(contentBuffer.toString());
			return result;

		} catch (IOException e) {
			e.printStackTrace();
			result.setMessage("error: "+e.getMessage());
			result.setSuccess(false);
			return result;
		} finally {
			con.disconnect();
		}
    }
    
    @SuppressLint("DefaultLocale")
	private Result getHtmlContent(String url, String encode){
    	if (! url.toLowerCase().startsWith("http://") && ! url.toLowerCase().startsWith("https://")){
    		url = "http://" + url;
    	}
    	Result htmlContent = null;
    	try {
			URL rUrl = new URL(url);
			htmlContent = getHtmlContent(rUrl, encode);
		} catch (Exception e) {
			e.printStackTrace();
			htmlContent = new Result();
			htmlContent.setMessage("error: "+e.getMessage());
			htmlContent.setSuccess(false);
		}
    	return htmlContent;
    }
 
}
