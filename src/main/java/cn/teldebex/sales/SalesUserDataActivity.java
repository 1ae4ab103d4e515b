/*
 * Shows the user's trade posts in a swipe-to-delete list, loads them from a paged POST endpoint
 * and deletes one on request. initView hands the shared data list to SalesDataAdapter and starts
 * the first load. getDataFromNet maps each server record into the keys data1 to data7, img2, id
 * and userid that the adapter reads. A delete tap in a row reaches onDelete, which stores
 * delPosition and opens an action sheet; choosing button 0 runs delTrade, which drops the row only
 * when the reply's errcode is "0".
 */
package cn.teldebex.sales;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.adapter.SalesDataAdapter;
import cn.teldebex.sales.util.JsonUtil;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.sales.widget.DelSlideListView;
import cn.teldebex.sales.widget.ListViewonSingleTapUpListenner;
import cn.teldebex.sales.widget.OnDeleteListioner;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.utils.ImageDownLoader;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesUserDataActivity extends Activity implements  OnDeleteListioner,ListViewonSingleTapUpListenner,ActionSheet.OnActionSheetSelected, DialogInterface.OnCancelListener{
	DelSlideListView mDelSlideListView;
	/**
	 * Row index set by onDelete and read by delTrade after the action sheet returns button 0.
	 */
	int delPosition=0;
	private SalesDataAdapter adapter;
	private List<Map<String, Object>> data;
	private ImageDownLoader mImageDownLoader;
	/**
	 * Page sent as the page parameter: it starts at 1, rises by one after each non-empty reply and
	 * goes back to 1 when the reply has no result list. Page 1 replaces the rows, and later pages
	 * append to them.
	 */
	private int pageNo = 1;
	private int pageSize = 15;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sales_user_data);
		mImageDownLoader = new ImageDownLoader(this);
		initView();
	}

	private void initView() {
		// The adapter gets this same list object, so rows added or removed here appear after
		// notifyDataSetChanged.
		data = new ArrayList<Map<String, Object>>();
		mDelSlideListView = (DelSlideListView) findViewById(R.id.listv);
		adapter = new SalesDataAdapter(this,data);
		mDelSlideListView.setAdapter(adapter);
		mDelSlideListView.setDeleteListioner(this);
		mDelSlideListView.setSingleTapUpListenner(this);
		adapter.setOnDeleteListioner(this);
		mDelSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent i = new Intent(SalesUserDataActivity.this,SalesDetailActivity.class);
				Bundle bundle = new Bundle();
				// The detail screen receives the id that getDataFromNet stored for this row.
				bundle.putString("id", StringUtil.getStrFromMap(data.get(position),"id"));
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		getDataFromNet();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onSingleTapUp() {
	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}

	@Override
	public void onDelete(int position) {
		delPosition = position;
		// The activity passes itself as both the selection and the cancel listener, so the chosen
		// button arrives in onClick.
		ActionSheet.showSheet(this, this, this); 
	}

	@Override
	public void onBack() {
	}
	
	public void goBack(View v){
		finish();
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		
	}

	@Override
	public void onClick(int whichButton) {
		// Only button 0 deletes; other buttons and cancelling leave the list unchanged.
		switch (whichButton) {
        case 0:
        	delTrade();
            break;
    }
	}
	
	private void delTrade() {
		String urlString = "http://m.campus.example/opencampus/trade/delTrade";
		// The row is captured as an object when the request is built, so the posted id and the
		// later removal refer to this entry even if delPosition changes before the reply.
		final Map<String, Object> delItem = data.get(delPosition);
		StringRequest mStringRequest = new StringRequest(Request.Method.POST,urlString, 
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map resultMap = JsonUtil.toMap(response);
				String errorcode = StringUtil.getStrFromMap(resultMap,"errcode");
				// Any errcode other than "0", including a missing one (read as ""), keeps the row
				// and shows the failure toast.
				if(!"0".equals(errorcode)){
					Toast.makeText(SalesUserDataActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				}else{
					data.remove(delItem);
					mDelSlideListView.closeOpenedRow();
					adapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SalesUserDataActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
			}
		}){
			        // Volley calls getParams to build the POST form body; the item's id and the
			        // app username are sent.
			        protected Map<String, String> getParams() throws AuthFailureError {
			            Map<String, String> params = new HashMap<String, String>();
			            params.put("id", StringUtil.getStrFromMap(delItem,"id"));
			            params.put("username", AppContext.getInstance().getAppUsername());
			            return params;
			        }
			         public Map<String, String> getHeaders() throws AuthFailureError {
			  			return new HashMap<String, String>();
			  		};
			    }; 
		AppContext.getHttpQueue().add(mStringRequest);
	}

	private void initData(){
		for(int i=0;i<2;i++){
			Map<String, Object> data1 = new HashMap<String, Object>();
			data1.put("data1","司马长空");
			data1.put("data2","2016-10-23 11:23:34");
			data1.put("data3","出售");
			data1.put("data4","出售此二手自行车,去联系我.");
			data1.put("data5","888");
			data1.put("data6","888");
			data1.put("data7","888");
			data.add(data1);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void getDataFromNet() {
		String urlString = "http://m.campus.example/opencampus/trade/list";
		StringRequest mStringRequest = new StringRequest(Request.Method.POST,urlString, 
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map resultMap = JsonUtil.toMap(response);
				String errorcode = StringUtil.getStrFromMap(resultMap,"errcode");
				if(!"0".equals(errorcode)){
					Toast.makeText(SalesUserDataActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
				}else{
					String imgUrl = StringUtil.getStrFromMap(resultMap,"imgUrl");
					// The result is cast without a check; a reply without it resets paging and
					// leaves the rows as they are.
					List<Map<String, Object>> result = (List<Map<String, Object>>) resultMap.get("result");
					if(result == null){
						pageNo = 1;
					}else{
						if(pageNo == 1){
							data.clear();
						}
						for(int i=0;i<result.size();i++){
							Map<String, Object> m = new HashMap<String, Object>();
							m.put("data1",StringUtil.getStrFromMap(result.get(i),"xm"));
							m.put("data2",StringUtil.getStrFromMap(result.get(i),"createTime"));
							String type = StringUtil.getStrFromMap(result.get(i),"type");
							// A type of "0" becomes the wanted label 求购, and any other value,
							// including an empty one, becomes the for-sale label 出售.
							if("0".equals(type)){
								m.put("data3","求购");
							}else{
								m.put("data3","出售");
							}
							m.put("data4",StringUtil.getStrFromMap(result.get(i),"title"));
							m.put("data5",StringUtil.getStrFromMap(result.get(i),"countEye"));
							m.put("data6",StringUtil.getStrFromMap(result.get(i),"countMessage"));
							m.put("data7",StringUtil.getStrFromMap(result.get(i),"countZan"));
							String img2 = StringUtil.getStrFromMap(result.get(i),"img1");
							// Image paths are joined to the reply's imgUrl: imgUrl "/files/" and
							// img1 "a.jpg" give "/files/a.jpg". An empty img1 stays "", and the
							// adapter then hides the image.
							if(StringUtil.isEmpty(img2)){
								img2 = "";
							}else{
								img2 = imgUrl+img2;
							}
							m.put("img2",img2);
							m.put("id",StringUtil.getStrFromMap(result.get(i),"id"));
							m.put("userid",StringUtil.getStrFromMap(result.get(i),"userid"));
							data.add(m);
						}
						// An empty page neither refreshes the list nor advances pageNo, so the
						// next request asks for the same page.
						if(result.size()>0){
							adapter.notifyDataSetChanged();
							pageNo++;
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SalesUserDataActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
			}
		}){
			        protected Map<String, String> getParams() throws AuthFailureError {
			            Map<String, String> params = new HashMap<String, String>();
			            // pageNo is read when Volley builds the body, not when the request object
			            // is created.
			            params.put("page", String.valueOf(pageNo));
			            params.put("limit", String.valueOf(pageSize));
			            return params;
			        }
			         public Map<String, String> getHeaders() throws AuthFailureError {
			  			return new HashMap<String, String>();
			  		};
			    }; 
		AppContext.getHttpQueue().add(mStringRequest);
	}
	
}
