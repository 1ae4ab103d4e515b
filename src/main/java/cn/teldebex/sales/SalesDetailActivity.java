/*
 * Shows one market trade. onCreate binds the text views and five image views, reads the trade id
 * from the intent extras and queues a Volley POST; onResponse parses the JSON and, when errcode is
 * "0", showTrade fills the views from the dto map and loads each named picture from imgUrl. Any
 * other errcode, or a network error, only shows a toast. The id field links onCreate to getParams,
 * which reads it when Volley builds the request body.
 */
package cn.teldebex.sales;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.util.JsonUtil;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * One trade of the market, opened from a list with the trade's id in the extra "id".
 */
public class SalesDetailActivity extends Activity {

	private TextView nameTv;
	private TextView timeTv;
	private TextView typeTv;
	private TextView titleTv;
	private TextView contentTv;
	private TextView eyeTv;
	private TextView messageTv;
	private TextView zanTv;
	/**
	 * Index i holds the view for the dto key img(i + 1).
	 */
	private ImageView[] imgs;

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sales_detail);
		// The generic ids data1 to data7 map to name, time, type, title, view count, message count
		// and like count.
		nameTv = (TextView) findViewById(R.id.data1);
		timeTv = (TextView) findViewById(R.id.data2);
		typeTv = (TextView) findViewById(R.id.data3);
		titleTv = (TextView) findViewById(R.id.data4);
		eyeTv = (TextView) findViewById(R.id.data5);
		messageTv = (TextView) findViewById(R.id.data6);
		zanTv = (TextView) findViewById(R.id.data7);
		contentTv = (TextView) findViewById(R.id.sales_detail_content);
		imgs = new ImageView[] { (ImageView) findViewById(R.id.img1), (ImageView) findViewById(R.id.img2),
				(ImageView) findViewById(R.id.img3), (ImageView) findViewById(R.id.img4),
				(ImageView) findViewById(R.id.img5) };

		// The intent must carry extras; getExtras returns null without any, and this line would
		// then throw.
		id = getIntent().getExtras().getString("id");
		// Runs after all views are bound, since showTrade writes to them from the response.
		getDataFromNet();
	}

	private void getDataFromNet() {
		String url = "http://m.campus.example/opencampus/trade/getTrade";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, Object> json = JsonUtil.toMap(response);
				String errcode = StringUtil.getStrFromMap(json, "errcode");
				if ("0".equals(errcode)) {
					String imgUrl = StringUtil.getStrFromMap(json, "imgUrl");
					Map<String, Object> dto = (Map<String, Object>) json.get("dto");
					showTrade(dto, imgUrl);
				} else {
					Toast.makeText(SalesDetailActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SalesDetailActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				map.put("username", AppContext.getInstance().getAppUsername());
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return new HashMap<String, String>();
			}
		};
		// Volley delivers onResponse and onErrorResponse on the main thread, so both may touch
		// views directly.
		AppContext.getHttpQueue().add(stringRequest);
	}

	private void showTrade(Map<String, Object> dto, String imgUrl) {
		nameTv.setText(StringUtil.getStrFromMap(dto, "xm"));
		timeTv.setText(StringUtil.getStrFromMap(dto, "createTime"));
		// Type "0" is a wanted ad, anything else an offer, as in the lists.
		if ("0".equals(StringUtil.getStrFromMap(dto, "type"))) {
			typeTv.setText("求购");
			typeTv.setBackgroundResource(R.drawable.btn_blue_style);
		} else {
			typeTv.setText("出售");
			typeTv.setBackgroundResource(R.drawable.btn_red_style);
		}
		titleTv.setText(StringUtil.getStrFromMap(dto, "title"));
		contentTv.setText(StringUtil.getStrFromMap(dto, "content"));
		eyeTv.setText(StringUtil.getStrFromMap(dto, "countEye"));
		messageTv.setText(StringUtil.getStrFromMap(dto, "countMessage"));
		zanTv.setText(StringUtil.getStrFromMap(dto, "countZan"));

		// Pictures img1 to img5 are file names under imgUrl; empty ones stay hidden.
		String filepath = Constants.buildAppiconPath();
		// i = 0 reads key img1, up to img5 for the fifth view.
		for (int i = 0; i < imgs.length; i++) {
			String img = StringUtil.getStrFromMap(dto, "img" + (i + 1));
			// A slot whose name is empty is hidden, leaving only the pictures the trade has.
			if (StringUtil.isEmpty(img)) {
				imgs[i].setVisibility(View.GONE);
			} else {
				imgs[i].setVisibility(View.VISIBLE);
				((AppContext) getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + img, filepath, "",
						imgs[i]);
			}
		}
	}

	/**
	 * Public, void and taking one View, the form an android:onClick layout attribute requires.
	 */
	public void goBack(View v) {
		finish();
	}

}
