/*
 * Previews one of eight built-in cover backgrounds beside the user's avatar and signature, then
 * applies the choice on the server. onCreate reads the chosen index from the "drawbleId" extra,
 * falling back to 0. Confirming decodes that drawable, shows a LoadingWindow and runs a
 * ChangeBackTask with the id BACKGROUND_ID_BASE plus the index. A reply other than "0" is stored
 * in preferences, and the memory and disk cache entries for the user's background URL are cleared.
 * Once both clear callbacks for that URL have arrived, the decoded bitmap is written to the disk
 * cache and UserCenterRoom is opened with CLEAR_TOP.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.ChangeBackTask;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 预览视图为背景大图更换提供预览
 */
public class PreviewActivity extends FoxIocActivity {

	/**个人中心头像*/
	@ViewInject(id=R.id.user_avatar)
	ImageView avar;
	/**个人中心用户名字*/
	@ViewInject(id=R.id.user_name)
	TextView userName;
	/**个人中心用户签名*/
	@ViewInject(id=R.id.sign_tv)
	TextView signTextView;
	/**预览背景图*/
	@ViewInject(id=R.id.background_img)
	ImageView backImageView;
	/**预览背景名称*/
	@ViewInject(id=R.id.pic_name_tv)
	TextView picNameTextView;
	@ViewInject(id=R.id.pic_content_tv)
	TextView conTextView;
	/**取消更改按钮*/
	@ViewInject(id=R.id.dialog_button_negative)
	private Button cancleButton;
	/**确定更改按钮*/
	@ViewInject(id=R.id.dialog_button_positive)
	private Button changeButton;
	
	/**uid*/
	private String uid;
	/**header视图*/
	private HeaderView headerView;
	/**bitmap管理*/
	private BitmapManager bitmapManager;
	/**appContext*/
	private AppContext appContext;
	/**图片ID*/
	int backgroundIndex;
	/**
	 * Decoded from ids[backgroundIndex] on confirm; once both cache clears finish it is written to
	 * the disk cache under the background URL.
	 */
	Bitmap bitmap;
	/**图片名称*/
	private String[] picNames;
	/***基础http请求工具类*/
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Opened on the "account_settings" store in initView; taskListener writes the server reply
	 * into it.
	 */
	private SharedPreferenceUtils preferenceUtils;
	/**
	 * Created anew on each confirm click, and dismissed on failure, on a "0" reply, or after both
	 * cache clears complete.
	 */
	private LoadingWindow loadingWindow;
	/**
	 * Eight drawables indexed in step with picNames, so indexes 0 to 7 are valid.
	 */
	int[] ids={R.drawable.preview_backgroud_1,R.drawable.preview_backgroud_2,R.drawable.preview_backgroud_3,
			R.drawable.preview_backgroud_4,R.drawable.preview_backgroud_5,R.drawable.preview_backgroud_6,
			R.drawable.preview_backgroud_7,R.drawable.preview_backgroud_8};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_preview);
		initView(savedInstanceState);
	}
	/**
	 * The id sent to the server is BACKGROUND_ID_BASE plus the background index. For example, index 2 gives
	 * "153".
	 */
	private static final int BACKGROUND_ID_BASE=151;
	private String fileName="cover_cach.jpg";
	
	/**
	 * 初始化视图控件及数据
	 * @param savedInstanceState
	 */
	private void initView(Bundle savedInstanceState) {
		preferenceUtils=SharedPreferenceUtils.getInstances("account_settings", this);
		appContext=AppContext.getInstance();
		// uid keys both the avatar URL and the background URL whose cache entries are cleared
		// later.
		uid=appContext.getHost().getId();
		picNames=getResources().getStringArray(R.array.preview_name_list);
		bitmapManager=appContext.getBitmapManager();
		// The URL base is the injected httpUtils host plus "xiaoxun/", so httpUtils must already
		// be populated when initView runs.
		bitmapManager.loadAvatarBitmap(PreviewActivity.this, 
				Constants.buildLoadAvatarUrl(httpUtils.getHost()+"xiaoxun/", uid), uid, "teacher", avar);
		if (!StringUtils.isEmpty(AppContext.getInstance().getHost().getStatus())) {
			signTextView.setText(AppContext.getInstance().getHost().getStatus());
		}else{
			signTextView.setText(R.string.view_settings_signature_nodata);
		}
		headerView=new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_title);
		backgroundIndex=getIntent().getIntExtra("drawbleId", 0);
		// Only indexes below ids.length are used; for example 9 resets to 0 and the first
		// background is shown.
		if (backgroundIndex<this.ids.length) {
			backImageView.setBackgroundResource(ids[backgroundIndex]);
			picNameTextView.setText(picNames[backgroundIndex]);
		}else{
			// The stored index is reset too, so the id sent and the bitmap decoded on confirm
			// match the preview shown.
			backgroundIndex=0;
			backImageView.setBackgroundResource(ids[0]);
			picNameTextView.setText(picNames[0]);
		}
		cancleButton.setOnClickListener(cancleClickListener);
		changeButton.setOnClickListener(changeClickListener);
	}
	
	/***取消点击事件**/
	private View.OnClickListener cancleClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PreviewActivity.this.finish();
		}
	};
	
	
	/***确定点击事件**/
	private View.OnClickListener  changeClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabled until a reply arrives so a second tap cannot start another task; both
			// listener callbacks re-enable it.
			changeButton.setEnabled(false);
			// Decoded before the request so the bitmap is ready when the cache callbacks write it.
			bitmap =BitmapFactory.decodeResource(getResources(),ids[backgroundIndex]);
			loadingWindow=new LoadingWindow(PreviewActivity.this, v);
			loadingWindow.show();
			// No file is uploaded; only the background id string is sent.
			initTask(null);
		}
	};
	/**
	 * 执行网络请求更改图片操作
	 * @param file 图片源文件
	 */
	private void initTask(File file){
		ChangeBackTask changeBackTask=new ChangeBackTask(this);
		changeBackTask.setTaskListener(taskListener);
		// For index 7 this sends "158" (151+7).
		changeBackTask.execute(file,""+(BACKGROUND_ID_BASE+backgroundIndex));
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	/**网络请求监听**/
	private BaseTask.TaskListener<String> taskListener=new BaseTask.TaskListener<String>() {
		@Override
		public void onSucess(String result) {
			changeButton.setEnabled(true);
			// A reply of "0" counts as failure; any other value counts as success. On success the
			// loading window stays open until the cache callbacks close it.
			if (!"0".equals(result)) {
				FoxToast.showToast(PreviewActivity.this, R.string.preview_success_chage,1000);
				// The key is "center_room_update" followed by the host id, and the value is the
				// raw server reply.
				preferenceUtils.put("center_room_update"+AppContext.getInstance().getHost().getId(), result);
				// The listener must be set before clearing, or the clear-finished callbacks that
				// drive navigation would not reach this activity.
				bitmapManager.setBitmapCacheListener(bitmapCacheListener);
				if (bitmap!=null) {
					bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
					bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
				}else{
					bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
					bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
				}

			}else {
				loadingWindow.dismiss();
				FoxToast.showWarning(PreviewActivity.this, R.string.preview_fail_chage,1000);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			changeButton.setEnabled(true);
			loadingWindow.dismiss();
			// The message shown comes from the exception's cause, not the exception itself.
			FoxToast.showWarning(PreviewActivity.this, exception.getCause().getMessage(),1000);
		}
	};
	/**
	 * The two clears may finish in either order. Each callback sets its own flag and proceeds only
	 * when the other is already set, so the cache write and navigation run once both are done.
	 */
	boolean memoryCacheFinished=false;
	boolean diskCacheFinished=false;
	/**bitmap缓存监听**/
	private BitmapCacheListener bitmapCacheListener=new BitmapCacheListener() {
		@Override
		public void onInitMemoryCacheFinished() {
			
		}
		
		@Override
		public void onInitDiskFinished() {
			
		}
		
		@Override
		public void onFlushCacheFinished() {
			
		}
		
		@Override
		public void onCloseCacheFinished() {
			
		}
		
		@Override
		public void onClearMemoryCacheFinished(String uri) {
			// Clears of any other URI are ignored; only this user's background URL counts.
			if (Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid).equals(uri)) {
				memoryCacheFinished=true;
				if (diskCacheFinished) {
					// Quality 100 is passed, so the next load of the background URL finds the
					// newly chosen image in the disk cache.
					bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid), bitmap, 100);
					loadingWindow.dismiss();
					Intent intent=new Intent();
					intent. setClass(PreviewActivity.this, UserCenterRoom.class);
					// CLEAR_TOP removes the activities above an existing UserCenterRoom in the
					// task, so the user returns to it instead of stacking a copy.
					intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					startActivity(intent);
					finish();
				}
			}
		}
		
		@Override
		public void onClearMemoryCacheFinished() {
			
		}
		
		@Override
		public void onClearDiskCacheFinished(String uri) {
			if (Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid).equals(uri)) {
				diskCacheFinished=true;
				if (memoryCacheFinished) {
					bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid), bitmap, 100);
					loadingWindow.dismiss();
					Intent intent=new Intent();
					intent. setClass(PreviewActivity.this, UserCenterRoom.class);
					intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					startActivity(intent);
					finish();
				}
			}
		}
		
		@Override
		public void onClearDiskCacheFinished() {
			
		}
		@Override
		public void onClearCacheFinished(String uri) {
			
		}
		
		@Override
		public void onClearCacheFinished() {
			
		}
	};
	/**
	 * 执行保存源文件
	 * @param bitmap 图片文件
	 * @param destPath 图片保存路径
	 * @param quality 图片质量建议100
	 * @return 是否保存文件成功
	 */
    private boolean writeImage(Bitmap bitmap,String destPath,int quality){  
        try{  
            FileUtils.deleteFile(destPath); 
            if (FileUtils.createFile(destPath)) {  
                FileOutputStream out = new FileOutputStream(destPath);  
                if( bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)){  
                    out.flush();  
                    out.close();  
                    return true;  
                }  
            }
        }catch (IOException e) {  
        	changeButton.setEnabled(true);
		}
        return false;  
    } 
}
