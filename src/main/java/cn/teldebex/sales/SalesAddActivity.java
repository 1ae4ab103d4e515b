/*
 * Screen for creating or editing a trade post with a title, a body, a buy/sell type and up to five
 * pictures. When the launching intent carries a non-empty "id", getDataFromNet fills the form from
 * the server over Volley; otherwise the form starts blank. The submit button checks the title and
 * body, then upFile posts a multipart form over OkHttp with the text fields, the optional id and
 * each picked image file. Picked paths come back from the image selector opened by img1 through
 * onActivityResult and are kept in mSelectPath, which upFile reads. Images shown from the server
 * are not added to mSelectPath, so upFile uploads only newly picked files.
 */
package cn.teldebex.sales;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.util.JsonUtil;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.commons.lang3.StringUtils;

public class SalesAddActivity extends Activity{

	private EditText et_title;
	private EditText add_content;
	private Button btnSub;
	private ImageButton img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ImageView img5;
	private ImageView img6;
	private ImageView img7;
	/**
	 * Request code that links the picker launched in myOnclick to its result in onActivityResult.
	 */
	private static final int REQUEST_IMAGE = 2;
    /**
     * Local file paths of the picked images. Each selector result replaces the whole list, and
     * upFile uploads the paths in this order.
     */
    private ArrayList<String> mSelectPath;
    private RadioButton radio0;
    private RadioButton radio1;
    private RadioGroup typeGroup;
    /**
     * Progress dialog shown by upFile and dismissed in its failure callback.
     */
    public ProgressDialog myDialog = null;  
    /**
     * Id of the trade being edited, taken from the intent extras. Null or empty means a new post.
     * It decides whether upFile sends an id part and where submit and back navigate.
     */
    private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_sales_add);
		
		mSelectPath = new ArrayList<String>();
		et_title = (EditText) findViewById(R.id.et_title);
		add_content = (EditText) findViewById(R.id.add_content);
		btnSub = (Button) findViewById(R.id.btnSub);
		img1 = (ImageButton) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		img4 = (ImageView) findViewById(R.id.img4);
		img5 = (ImageView) findViewById(R.id.img5);
		img6 = (ImageView) findViewById(R.id.img6);
		img7 = (ImageView) findViewById(R.id.img7);
		typeGroup = (RadioGroup) findViewById(R.id.typeGroup);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		
		
		myOnclick();
		Bundle extras = getIntent().getExtras();
		// Edit mode applies only when the extras hold a non-empty id; otherwise no load request is
		// made.
		if(extras != null){
			id = extras.getString("id");
			if(!StringUtil.isEmpty(id)){
				getDataFromNet();
			}
		}
		
		btnSub.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	// Concatenating with "" turns the Editable into a String. An empty title or body
	        	// stops submission with a toast before any request is built.
	        	if(StringUtils.isEmpty(""+et_title.getText())){
	        		Toast.makeText(SalesAddActivity.this.getApplicationContext(), "标题不能为空！", Toast.LENGTH_SHORT).show();
	        	}else if(StringUtils.isEmpty(""+add_content.getText())){
	        		Toast.makeText(SalesAddActivity.this.getApplicationContext(), "正文不能为空！", Toast.LENGTH_SHORT).show();
	        	}else{
	        		upFile();
	        	}
	        }
	    });
	}
	
	private void getDataFromNet() {
		String url = "http://m.campus.example/opencampus/trade/getTrade";
		// Volley POST whose form fields come from getParams below. Volley delivers its callbacks
		// on the main thread, so the listeners set views directly.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
					url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Map<String,Object> json = JsonUtil.toMap(response);
							String errcode = StringUtil.getStrFromMap(json, "errcode");
							// errcode "0" means success. Any other code, like the error listener,
							// shows the same load-failure toast.
							if("0".equals(errcode)){
								// imgUrl is a base prefix; each image name from dto is appended to
								// it to form the picture address.
								String imgUrl = StringUtil.getStrFromMap(json, "imgUrl");
								Map<String, Object> dto = (Map<String, Object>) json.get("dto");
								{//文本
									et_title.setText(StringUtil.getStrFromMap(dto, "title"));
									add_content.setText(StringUtil.getStrFromMap(dto, "content"));
									String type = StringUtil.getStrFromMap(dto, "type");
									// type "0" checks radio0, and any other value, including a
									// missing one, checks radio1.
									if("0".equals(type)){
										radio0.setChecked(true);
									}else{
										radio1.setChecked(true);
									}
								}
								
								{//图片
									String _img1 = StringUtil.getStrFromMap(dto, "img1");
									String _img2 = StringUtil.getStrFromMap(dto, "img2");
									String _img3 = StringUtil.getStrFromMap(dto, "img3");
									String _img4 = StringUtil.getStrFromMap(dto, "img4");
									String _img5 = StringUtil.getStrFromMap(dto, "img5");
									// Each non-empty imgN reveals the preview one slot to the
									// right (img1 into img2, up to img5 into img6) and loads it
									// through the app's bitmap manager using this path.
									String filepath = Constants.buildAppiconPath();
									if(!StringUtil.isEmpty(_img1)){
										img2.setVisibility(View.VISIBLE);
										((AppContext)getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + _img1, filepath, "", img2);
									}
									if(!StringUtil.isEmpty(_img2)){
										img3.setVisibility(View.VISIBLE);
										((AppContext)getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + _img2, filepath, "", img3);
									}
									if(!StringUtil.isEmpty(_img3)){
										img4.setVisibility(View.VISIBLE);
										((AppContext)getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + _img3, filepath, "", img4);
									}
									if(!StringUtil.isEmpty(_img4)){
										img5.setVisibility(View.VISIBLE);
										((AppContext)getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + _img4, filepath, "", img5);
									}
									if(!StringUtil.isEmpty(_img5)){
										img6.setVisibility(View.VISIBLE);
										((AppContext)getApplicationContext()).getBitmapManager().loadBitmap(imgUrl + _img5, filepath, "", img6);
									}
								}
								
							}else{
								Toast.makeText(SalesAddActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
							}
							
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(SalesAddActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					// The edited trade id and the current app username are sent as POST form
					// fields.
					map.put("id", id);
					map.put("username", AppContext.getInstance().getAppUsername());
					return map;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return new HashMap<String, String>();
				}

			}; 
			AppContext.getHttpQueue().add(stringRequest);
	}
	
	private void upFile() {
	    // Indeterminate progress dialog that stays up while the request runs.
	    myDialog = ProgressDialog.show(this, "",  "正在提交", true);
	    OkHttpClient mOkHttpClient = new OkHttpClient();
	    // A fresh client with 100-minute connect and write timeouts, so slow multi-image uploads
	    // do not time out.
	    mOkHttpClient.setConnectTimeout(100, TimeUnit.MINUTES);
	    mOkHttpClient.setWriteTimeout(100, TimeUnit.MINUTES);
	    // The multipart/form-data body starts with the title and content parts, which carry no
	    // media type.
	    MultipartBuilder mtBody = new MultipartBuilder().type(MultipartBuilder.FORM)
			                     .addPart(
			                     Headers.of("Content-Disposition", "form-data; name=\"title\""),
					            RequestBody.create(null, et_title.getText()+""))
					            .addPart(
				                        Headers.of("Content-Disposition", "form-data; name=\"content\""),
						            RequestBody.create(null, add_content.getText()+""));
	    
	    // Requires a checked radio button, because its label is read directly. The label "求购"
	    // sends type "0", and any other label sends "1".
	    RadioButton radioButton = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());  
	    String type = radioButton.getText()+"";
	    if("求购".equals(type)){
	    	type = "0";
	    }else{
	    	type = "1";
	    }
	    // The id part is added only when editing an existing trade.
	    if(!StringUtil.isEmpty(id)){
	    	mtBody.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"id\""),
                    RequestBody.create(null, id));
	    }
	    mtBody.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"type\""),
                RequestBody.create(null, type));
	    
	    String username = AppContext.getInstance().getAppUsername();
	    mtBody.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"username\""),
                RequestBody.create(null, username));
	    
	    //采用循环方式，选择的附件时拼接在数据里的
	    for(int i=0;i<mSelectPath.size();i++){
	    	// Each picked path becomes one "imgs" file part named after the file, in selection
	    	// order. With nothing picked, no file parts are sent.
	    	File file1 = new File(mSelectPath.get(i));
		    RequestBody fileBody1 = RequestBody.create(MediaType.parse("application/octet-stream"), file1);
	        mtBody.addPart(
	                Headers.of("Content-Disposition", "form-data; name=\"imgs\";filename=\"" + file1.getName() + "\""),
	                fileBody1);
	    }
	    
	    RequestBody requestBody = mtBody.build();
	    String url = "http://m.campus.example/opencampus/trade/saveTrade";
	    Request request = new Request.Builder()
	            .url(url)
	            .post(requestBody)
	            .build();
	    try {
	        Call call = mOkHttpClient.newCall(request);
	        // enqueue runs the call on an OkHttp worker thread, so both callbacks switch to the UI
	        // thread with runOnUiThread before touching views.
	        call.enqueue(new Callback() {
	            @Override
	            public void onFailure(Request request, IOException e) {
	            	runOnUiThread(new Runnable() {
	            		@Override
	            		public void run() {
	            			myDialog.dismiss();
	            			Toast.makeText(SalesAddActivity.this, "提交失败！", Toast.LENGTH_LONG).show();
	            		}
	            	});
	            }
	            @Override
	            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
	                    // An HTTP error status and an errcode other than "0" both go through
	                    // onFailure with a null exception, giving one failure toast for either
	                    // case. The body is read only once, here.
	                    if (!response.isSuccessful() || !"0".equals(StringUtil.getStrFromMap(
	                    		JsonUtil.toMap(response.body().string()), "errcode"))) {
	                    	onFailure(response.request(), null);
	                    	return;
	                    }
	                    runOnUiThread(new Runnable() {
	                    	@Override
	                    	public void run() {
	                    		Toast.makeText(SalesAddActivity.this, "提交成功！", Toast.LENGTH_LONG).show();
	                    		// When editing, opens SalesUserDataActivity. When creating,
	                    		// finishes any live SalesMainActivity instance and starts a new
	                    		// one. In both cases this screen then finishes.
	                    		if(!StringUtil.isEmpty(id)){
	                    			Intent intent = new Intent(SalesAddActivity.this, SalesUserDataActivity.class);
	                    			startActivity(intent);
	                    		}else{
	                    			if (SalesMainActivity.instance != null)
	                    		    {
	                    		    	SalesMainActivity.instance.finish();
	                    		    }
	                    			Intent intent = new Intent(SalesAddActivity.this, SalesMainActivity.class);
	                    		    startActivity(intent);
	                    		}
	                    		SalesAddActivity.this.finish();
	                    	}
	                    });
	            }
	        });
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}	
	
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only RESULT_OK from the image selector request is handled. A cancelled pick leaves
	        // the previous selection and previews as they were.
	        if (requestCode == REQUEST_IMAGE) {
	            if (resultCode == RESULT_OK) {
	                // The selector returns the full new selection, which replaces the old list
	                // rather than being added to it.
	                mSelectPath = data.getStringArrayListExtra("select_result");
	                if(mSelectPath != null){
	                	// Paths 0 to 4 fill img2 to img6, and each slot past the number picked is
	                	// hidden. For example, two paths fill img2 and img3 and hide img4 to img6.
	                	if(mSelectPath.size() > 0){
	                		BitMapUtil.setBitMap(mSelectPath.get(0), img2);
	                	}else{
	                		img2.setVisibility(View.GONE);
	                	}if(mSelectPath.size() > 1){
	                		BitMapUtil.setBitMap(mSelectPath.get(1), img3);
	                	}else{
	                		img3.setVisibility(View.GONE);
	                	}if(mSelectPath.size() > 2){
	                		BitMapUtil.setBitMap(mSelectPath.get(2), img4);
	                	}else{
	                		img4.setVisibility(View.GONE);
	                	}if(mSelectPath.size() > 3){
	                		BitMapUtil.setBitMap(mSelectPath.get(3), img5);
	                	}else{
	                		img5.setVisibility(View.GONE);
	                	}if(mSelectPath.size() > 4){
	                		BitMapUtil.setBitMap(mSelectPath.get(4), img6);
	                	}else{
	                		img6.setVisibility(View.GONE);
	                	}
	                }
	                
	            }
	        }
	    }    
	    
	    	//按钮事件
	        private void myOnclick() {
			// The picker allows the camera, at most 5 images (matching the five preview slots) and
			// mode 1. It receives the current selection as default_list when there is one.
			img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean showCamera = true;//可以直接选取照相功能
					int maxNum = 5;//最大可以选取的张数
					int selectedMode = 1;//选中的模式(多张或者单张)
					Intent intent = new Intent(SalesAddActivity.this,MultiImageSelectorActivity.class);
					intent.putExtra("show_camera", showCamera);
					intent.putExtra("max_select_count", maxNum);
					intent.putExtra("select_count_mode",selectedMode);
					if(mSelectPath != null && mSelectPath.size()>0){
						intent.putExtra("default_list", mSelectPath);
					}		
					// The picked paths come back in onActivityResult under REQUEST_IMAGE.
					startActivityForResult(intent, REQUEST_IMAGE);
				}
			});
		}

	        //按键拦截处理
	        @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		        boolean handled = false;
		        // Only the first back event (repeat count 0) is handled. When editing, it opens
		        // SalesUserDataActivity first; then it finishes and consumes the event. Other keys
		        // fall through to the default handling.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		        	if(!StringUtil.isEmpty(id)){
				    	Intent intent= new Intent(SalesAddActivity.this, SalesUserDataActivity.class);
		                startActivity(intent);
				    }
		            finish();
		            handled = true;
		        } else {
		            handled = super.onKeyDown(keyCode, event);
		        }
		        return handled;
		    }
	        
		    /**
		     * The public method taking a View matches the signature of an android:onClick handler.
		     * It uses the same navigation as the back key.
		     */
		    public void goBack(View v){
		    	if(!StringUtil.isEmpty(id)){
		    		Intent intent = new Intent(SalesAddActivity.this, SalesUserDataActivity.class);
		    		startActivity(intent);
		    	}
		    	this.finish();
		    }
}
