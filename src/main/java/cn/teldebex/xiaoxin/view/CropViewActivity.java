/*
 * Lets the user crop a picture, passed in by URI, into a new background and upload it. Clicking
 * the header's action text crops the image, writes it as a JPEG to a cache file and runs a
 * ChangeBackTask on that file. On success the result is saved to preferences, and both the memory
 * and disk cache entries for the background URL are cleared. Whichever clear callback arrives
 * second caches the cropped bitmap and returns to UserCenterRoom. The callbacks share
 * croppedBitmap, loadingWindow and the two completion flags.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.ChangeBackTask;
import cn.teldebex.xiaoxin.cropper.CropImageView;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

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
 * 裁剪背景图片
 * 
 */
public class CropViewActivity extends FoxIocActivity {

	/**
	 * 相片的uri
	 */
	public static final String URI = "uri";

	/**
	 * header view
	 */
	HeaderView headerView;

	/**
	 * 裁剪的对象
	 */
	@ViewInject(id = R.id.CropImageView)
	CropImageView cropImageView;

	/**
	 * origin bitmap
	 */
	Bitmap origBitmap;

	/**
	 * cropped bitmap
	 */
	Bitmap croppedBitmap;
	
	

	/**
	 * http
	 */
	@Inject
	private HttpUtils httpUtils;

	/**
	 * 保存本次裁剪的图片的名称
	 */
	private String fileName = "cover_cach.jpg";

	/**
	 * 当前用户的id
	 */
	private String uid;

	/**
	 * preferenceUtils
	 */
	private SharedPreferenceUtils preferenceUtils;

	/**
	 * loading
	 */
	private LoadingWindow loadingWindow;

	/**
	 * bitmapManager
	 */
	private BitmapManager bitmapManager;

	/**
	 * memory is cleared
	 */
	boolean memoryCacheFinished = false;

	/**
	 * disk is cleared
	 */
	boolean diskCacheFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView puts a bitmap into cropImageView and builds the header, so the layout has to be
		// set before it runs.
		setContentView(R.layout.cropview_layout);
		initView(savedInstanceState);
	}

	/**
	 * 读取待裁剪的图片并初始化标题栏
	 * 
	 * @param savedInstanceState
	 */
	private void initView(Bundle savedInstanceState) {
		// This "account_settings" preference store is where onSucess later records the upload
		// result.
		preferenceUtils = SharedPreferenceUtils.getInstances("account_settings", this);
		Uri uri = getIntent().getParcelableExtra(URI);
		if (uri == null) {
			FoxToast.showWarning(this, R.string.uri_read_failed, 1000);
			finish();
		} else {
			String filePath = FileUtils.getAbsolutePathFromUri(this, uri);
			// decodeFile returns null when the file cannot be decoded, and the null check below
			// then leaves the crop view empty.
			origBitmap = BitmapFactory.decodeFile(filePath);
		}
		if (origBitmap != null) {
			cropImageView.setImageBitmap(origBitmap);
		}

		// init HeaderView
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getOperateTextView().setVisibility(View.VISIBLE);
		headerView.getOperateTextView().setText(R.string.crop_chage);
		headerView.setTitle(R.string.crop_title);

		headerView.getOperateTextView().setOnClickListener(changeClickListener);
		// uid and bitmapManager are read here because the upload and cache callbacks later rebuild
		// the same background URL from uid and clear it through bitmapManager.
		uid = AppContext.getInstance().getHost().getId();
		bitmapManager = AppContext.getInstance().getBitmapManager();
	}

	private View.OnClickListener changeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabling the action stops a second crop and upload from starting while one is
			// running. It is re-enabled when the write fails, when the task fails or when the task
			// returns a result.
			headerView.getOperateTextView().setEnabled(false);
			croppedBitmap = cropImageView.getCroppedImage();
			// The file name is fixed, so each crop overwrites the previous cache file before it is
			// uploaded.
			boolean isSucces = writeImage(croppedBitmap, Constants.buildCropCachPath() + fileName, 100);
			if (isSucces) {
				// The loading window is only created after a successful write, and the task and
				// cache callbacks are what dismiss it.
				loadingWindow = new LoadingWindow(CropViewActivity.this, v);
				loadingWindow.show();
				File file = new File(Constants.buildCropCachPath() + fileName);
				initTask(file);
			} else {
				headerView.getOperateTextView().setEnabled(true);
				FoxToast.showWarning(CropViewActivity.this, R.string.preview_fail_chage, 1000);
			}
		}
	};

	/**
	 * 初始化上传任务
	 * 
	 */
	private void initTask(java.io.File file) {
		// The upload result reaches this activity only through taskListener, as onSucess or
		// onFailed.
		ChangeBackTask changeBackTask = new ChangeBackTask(this);
		changeBackTask.setTaskListener(taskListener);
		changeBackTask.execute(file);
	}

	/**
	 * 任务回调
	 * 
	 */
	private BaseTask.TaskListener<String> taskListener = new BaseTask.TaskListener<String>() {

		@Override
		public void onSucess(String result) {
			headerView.getOperateTextView().setEnabled(true);
			// A result of "0" is treated as failure. Any other string counts as success and is
			// stored under a key made from "center_room_update" plus the user id.
			if (!"0".equals(result)) {
				FoxToast.showToast(CropViewActivity.this, R.string.preview_success_chage, 1000);
				// 记录本次修改到用户配置中去
				preferenceUtils.put("center_room_update" + AppContext.getInstance().getHost().getId(), result);
				//清除缓存
				bitmapManager.setBitmapCacheListener(bitmapCacheListener);
				// The listener must be set before the clears so their completion callbacks reach
				// bitmapCacheListener. The loading window stays open until both have finished.
				if(croppedBitmap != null){
					bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
					bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
				}else{
					bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
					bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid));
				}
			} else {
				loadingWindow.dismiss();
				FoxToast.showWarning(CropViewActivity.this, R.string.preview_fail_chage, 1000);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			headerView.getOperateTextView().setEnabled(true);
			loadingWindow.dismiss();
			// The toast shows the message of the exception's cause, not of the exception itself.
			FoxToast.showWarning(CropViewActivity.this, exception.getCause().getMessage(), 1000);
		}
	};

	/**
	 * 缓存回调
	 */
	private BitmapCacheListener bitmapCacheListener = new BitmapCacheListener() {

		@Override
		public void onInitMemoryCacheFinished() {}

		@Override
		public void onInitDiskFinished() {}

		@Override
		public void onFlushCacheFinished() {}

		@Override
		public void onCloseCacheFinished() {}

		@Override
		public void onClearMemoryCacheFinished(String uri) {
			// Only completions for this user's background URL count; clears of any other URI are
			// ignored.
			if(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid).equals(uri)){
				// Memory and disk clears can finish in either order. For example, if the disk
				// clear finishes first it only sets diskCacheFinished, and this memory callback
				// then sees it and does the finishing steps.
				memoryCacheFinished = true;
				if(diskCacheFinished){
					// Writing the cropped bitmap into the disk cache under the cleared URL at
					// quality 100 lets the background show the new image on its next load.
					bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid),croppedBitmap,100);
					loadingWindow.dismiss();
					Intent intent = new Intent();
					intent.setClass(CropViewActivity.this, UserCenterRoom.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing UserCenterRoom to the front and
					// removes the activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		public void onClearMemoryCacheFinished() {}

		@Override
		public void onClearDiskCacheFinished(String uri) {
			// This mirrors the memory callback: it sets diskCacheFinished and finishes only if the
			// memory clear already reported in.
			if(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid).equals(uri)){
				diskCacheFinished = true;
				if(memoryCacheFinished){
					bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost()+"xiaoxun/", uid),croppedBitmap,100);
					loadingWindow.dismiss();
					Intent intent = new Intent();
					intent.setClass(CropViewActivity.this, UserCenterRoom.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		public void onClearDiskCacheFinished() {}

		@Override
		public void onClearCacheFinished(String uri) {}

		@Override
		public void onClearCacheFinished() {}
		

	};

	/**
	 * 把图片以JPEG格式写入文件
	 * 
	 * @param image
	 */
	private boolean writeImage(Bitmap image, String destPath, int quality) {

		try {

			// Deleting any old file first lets createFile make a fresh, empty file for this crop.
			FileUtils.deleteFile(destPath);

			if (FileUtils.createFile(destPath)) {

				FileOutputStream out = new FileOutputStream(destPath);
				try {
					// compress returns false if encoding fails, and the method then returns false.
					// The finally block closes the stream on both paths.
					if (image.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
						out.flush();
						return true;
					}
				} finally {
					out.close();
				}
			}

		} catch (IOException e) {
			// An IOException falls through to return false. The caller also re-enables the action
			// when it sees false.
			headerView.getOperateTextView().setEnabled(true);
		}
		return false;
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public String getBeanLocation() {
		// The base activity is given the fixed resource name "beans.xml".
		return "beans.xml";
	}

}
