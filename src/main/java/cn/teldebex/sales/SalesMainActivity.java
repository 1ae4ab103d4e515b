/*
 * Shows a paged list of trade posts fetched by POST from the trade list endpoint. Pulling down
 * reloads from the first page, and pulling up loads the next one. initView builds the shared data
 * list and SalesAdapter, wires up the pull-to-refresh list and fires the first request.
 * getDataFromNet's response listener turns each returned item into a row map, appends it to data
 * and advances pageNo, which getParams then reads to pick the page to send. Tapping a row opens
 * SalesDetailActivity with that row's id, and the button handlers open the user page or the add
 * page, or close the screen.
 */
package cn.teldebex.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.adapter.SalesAdapter;
import cn.teldebex.sales.util.JsonUtil;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.utils.ImageDownLoader;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesMainActivity extends Activity{

	private PullToRefreshListView pullToRefresh;
	private ListView listView;
	
	private SalesAdapter adapter;
	/**
	 * Rows shown by the list; this same list object is handed to SalesAdapter, so rows are only
	 * added or cleared here and the adapter is then notified, never given a new list.
	 */
	private List<Map<String, Object>> data;
	
	private ImageDownLoader mImageDownLoader;
	
	/**
	 * Next page to request, starting at 1; reset to 1 on pull-down or when the response has no
	 * result list, and raised by one after each non-empty page is appended.
	 */
	private int pageNo = 1;
	private int pageSize = 15;

	/**
	 * Most recently created instance, set once its views are built and cleared again in onDestroy.
	 */
	public static SalesMainActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sales);
		mImageDownLoader = new ImageDownLoader(this);

		initView();
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points here, so destroying an older instance after a newer
		// one was created keeps the newer reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	private void initView(){
		data = new ArrayList<Map<String,Object>>();
		adapter = new SalesAdapter(this, data);
		
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		pullToRefresh.setAdapter(adapter);
		pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(SalesMainActivity.this, SalesDetailActivity.class);
				Bundle bundle = new Bundle();
				// Click positions count the list's header row, so clicked position 1 maps to data
				// index 0.
				bundle.putString("id", StringUtil.getStrFromMap(data.get(position - 1), "id"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});

		// BOTH enables pulling from the top and from the bottom, which route to the two callbacks
		// below.
		pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
		
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reset before the request so the response handler clears the old rows and the
				// list restarts at page 1.
				pageNo = 1;
				// 下拉加载列表数据
				getDataFromNet();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载列表数据
				getDataFromNet();
			}
		});
		
		// Initial load of page 1 when the screen opens.
		getDataFromNet();
	}
	
	private void initData(){
		for (int i = 0; i < 2; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data1", "司马长空");
			map.put("data2", "2016-10-23 11:23:34");
			map.put("data3", "出售");
			map.put("data4", "出售此二手自行车,去联系我.");
			map.put("data5", "888");
			map.put("data6", "888");
			map.put("data7", "888");
			data.add(map);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void getDataFromNet(){
		String url = "http://m.campus.example/opencampus/trade/list";
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Map<String, Object> map = JsonUtil.toMap(response);
				String errcode = StringUtil.getStrFromMap(map, "errcode");
				if ("0".equals(errcode)) {
					String imgUrl = StringUtil.getStrFromMap(map, "imgUrl");
					List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("result"); 
					
					// A missing result list resets paging to page 1 but leaves the rows already
					// shown in place.
					if(list == null){
						pageNo = 1;
				 	}else{
					 	// Page 1 replaces the current rows instead of appending to them.
					 	if(pageNo == 1)
					 		data.clear();

					 	for (int i = 0; i < list.size(); i++) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("data1", StringUtil.getStrFromMap(list.get(i), "xm"));
							item.put("data2", StringUtil.getStrFromMap(list.get(i), "createTime"));
							
							String type = StringUtil.getStrFromMap(list.get(i), "type");
							// A type of 0 marks a wanted-to-buy post (求购); any other value is
							// shown as for sale (出售).
							item.put("data3", "0".equals(type) ? "求购" : "出售");
							item.put("data4", StringUtil.getStrFromMap(list.get(i), "title"));
							item.put("data5", StringUtil.getStrFromMap(list.get(i), "countEye"));
							item.put("data6", StringUtil.getStrFromMap(list.get(i), "countMessage"));
							item.put("data7", StringUtil.getStrFromMap(list.get(i), "countZan"));
							String img2 = StringUtil.getStrFromMap(list.get(i), "img1");
							// The image path is the response-level imgUrl prefix joined to the
							// item's img1, so prefix P and img1 a.jpg give P + a.jpg; an empty
							// img1 stays empty.
							item.put("img2", StringUtil.isEmpty(img2)  ? "" : imgUrl + img2);
							item.put("id", StringUtil.getStrFromMap(list.get(i), "id"));
							item.put("userid", StringUtil.getStrFromMap(list.get(i), "userid"));
							data.add(item);
						}

					 	// Only a non-empty page advances pageNo, so after the last page each
					 	// pull-up asks for the same page again. Example: pages of 15, 15 and 0
					 	// items leave 30 rows and pageNo at 3.
					 	if(list.size() > 0){
							adapter.notifyDataSetChanged();
							pageNo++;
						}
				 	}
				} else {
					Toast.makeText(SalesMainActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				}
				
				// Stops the refresh indicator whether the page loaded or the server returned a
				// non-zero errcode.
				pullToRefresh.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// pageNo is left unchanged here, so the next pull-up retries the same page.
				Toast.makeText(SalesMainActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				pullToRefresh.onRefreshComplete();
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("page", String.valueOf(pageNo));
				map.put("limit", String.valueOf(pageSize));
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
	
	public void toUser(View v){
		Intent intent = new Intent(SalesMainActivity.this, SalesUserActivity.class);
		startActivity(intent);
	}
	
	public void toAdd(View v){
		Intent intent = new Intent(SalesMainActivity.this, SalesAddActivity.class);
		startActivity(intent);
	}
	
	public void goBack(View v){
		finish();
	}
	
}
