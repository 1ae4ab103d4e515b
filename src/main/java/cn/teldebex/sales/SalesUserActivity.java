/*
 * Shows the current user's trade summary. On creation it POSTs the app username to the userInfo
 * endpoint and, when errcode is 0, fills three text views with the user's name and the post and
 * reply counts. If the request fails or errcode is non-zero, only a toast is shown and the views
 * keep whatever the layout set. The remaining handlers open SalesAddActivity,
 * SalesUserDataActivity or SalesReActivity, or close the screen.
 */
package cn.teldebex.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.util.JsonUtil;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.xiaoxin.AppContext;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class SalesUserActivity extends Activity{

	private TextView dataTv1;
	private TextView dataTv2;
	private TextView dataTv3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sales_user);
		initView();
	}
	
	private void initView(){
		dataTv1 = (TextView) findViewById(R.id.data1);
		dataTv2 = (TextView) findViewById(R.id.data2);
		dataTv3 = (TextView) findViewById(R.id.data3);
		
		getDataFromNet();
	}

	private void getDataFromNet(){
		String url = "http://m.campus.example/opencampus/trade/userInfo";
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Map<String, Object> map = JsonUtil.toMap(response);
				String errcode = StringUtil.getStrFromMap(map, "errcode");
				if ("0".equals(errcode)) {
					// The name comes from the nested user object, while data1 and data2 are read
					// from the top level of the response.
					Map<String, Object> dto = (Map<String, Object>)map.get("user"); 
					String data1 = StringUtil.getStrFromMap(map, "data1");
					String data2 = StringUtil.getStrFromMap(map, "data2");
					dataTv1.setText(StringUtil.getStrFromMap(dto, "name"));
					// The labels read 发帖数 (posts) and 回帖数 (replies), each followed by the count
					// from the server.
					dataTv2.setText("发帖数    "+data1);
					dataTv3.setText("回帖数    "+data2);
				} else {
					Toast.makeText(SalesUserActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				}

			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SalesUserActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				// The username is taken from AppContext when Volley builds the request body.
				map.put("username", AppContext.getInstance().getAppUsername());
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Adds no headers beyond Volley's defaults.
				return new HashMap<String, String>();
			}
			
		};

		AppContext.getHttpQueue().add(stringRequest);
	
	}
	
	public void toSales(View v){
		// Closing this screen returns to the one beneath it in the back stack.
		finish();
	}
	
	public void toAdd(View v){
		Intent intent = new Intent(SalesUserActivity.this, SalesAddActivity.class);
		startActivity(intent);
	}
	
	public void toUserData(View v){
		Intent intent = new Intent(SalesUserActivity.this, SalesUserDataActivity.class);
		startActivity(intent);
	}
	public void toUserDataRe(View v){
		Intent intent = new Intent(SalesUserActivity.this, SalesReActivity.class);
		startActivity(intent);
	}
	
	public void goBack(View v){
		finish();
	}
	
}
