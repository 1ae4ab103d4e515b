/*
 * Loads an image named by the "uri" extra into a crop view and, when the user confirms, crops it
 * on a worker thread. The cropped bitmap is written as a JPEG to the "output" path, returned in
 * the result intent, or both. onCreate reads the extras: output size (default 300 by 300), quality
 * (default 100) and return_data. The load task's listener either shows the image in the crop view
 * or shows a toast and finishes. The status field stops a second tap on ok from starting another
 * worker.
 */
package cn.dorrolor.foxioc.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.LoadBitmapTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的裁切工具
 */
public class CropperActivity extends Activity implements View.OnClickListener {

	private CropImageView cropImage;
	private final int defaultOutputY = 300;
	private final int defaultOutputX = 300;
	private ViewSwitcher switcher;
	private Button ok;
	private Button cancel;
	private int outputX;
	private int outputY;
	private Intent intent;
	private String writePath;
	private boolean returnData;

	private int quality;
	private CropWorkerThread thread;
	
	/**
	 * Set to RUNNING on the first ok tap and never set back, so at most one crop worker runs for
	 * each activity instance.
	 */
	private WorkStatus status = WorkStatus.PENDING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropper_activity);
		initView();
		intent = getIntent();
		// The output size is handed to the crop view with the loaded drawable and fixes the size
		// of the crop result.
		outputX = intent.getIntExtra("outputX", defaultOutputX);
		outputY = intent.getIntExtra("outputY", defaultOutputY);

		// Passed to Bitmap.compress, which takes 0 to 100; 100 asks for the highest JPEG quality.
		quality = intent.getIntExtra("quality", 100);

		Uri uri = intent.getParcelableExtra("uri");
		// Without a uri only a toast is shown; the activity stays open with nothing loaded.
		if (uri == null) {
			FoxToast.showException(this, R.string.uri_read_failed, 1000);
		} else {
			String filePath = FileUtils.getAbsolutePathFromUri(this, uri);
			startLoadBitmapTask(filePath);
		}

		// These two extras are read after the load task starts; the worker uses them only after ok
		// is tapped.
		writePath = intent.getStringExtra("output");
		returnData = intent.getBooleanExtra("return_data", false);
	}

	/**
	 * 开始加载Bitmap的任务
	 * @param filePath 图片的路径
	 */
	private void startLoadBitmapTask(String filePath) {
		LoadBitmapTask mTask = (LoadBitmapTask) TaskFactory.getTaskInstance(
				this, TaskFactory.ACTION_LOAD_BITMAP);
		mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {
			
			@Override
			public void onSucess(Bitmap result) {
				switcher.showNext();
				cropImage.setDrawable(new BitmapDrawable(null, result), outputX,
						outputY);
			}
			
			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showException(CropperActivity.this, R.string.ex_picture_not_found, 1000);
				// A failed load closes the activity, so the user never reaches the crop step.
				CropperActivity.this.finish();
			}
		});
		mTask.execute(filePath);
	}

	private void initView() {
		cropImage = (CropImageView) findViewById(R.id.cropper);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			if (status == WorkStatus.PENDING) {
				status = WorkStatus.RUNNING;
				thread = new CropWorkerThread();
				thread.start();
			}
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}


	/**
	 * 裁切的工作线程
	 */
	class CropWorkerThread extends Thread {
		/**
		 * Stays false unless the file write completes without an IOException or return_data is
		 * set.
		 */
		private boolean resultOK;
		private boolean writeFailed;

		@Override
		public void run() {
			/* 输出到文件 */
			if (!StringUtils.isEmpty(writePath)) {
				writeImage(cropImage.getCropImage(), writePath, quality);

				// Only checked when an output path was given.
				resultOK = !writeFailed;
			}

			/* 直接返回 */
			if (returnData) {
				intent.putExtra("data", cropImage.getCropImage());

				// Returning data marks the result OK even if writing the file failed.
				resultOK = true;
			}

			// Without OK, setResult is never called, so the caller receives the activity's default
			// canceled result.
			if (resultOK) {
				setResult(RESULT_OK, intent);
			}

			finish();
		}

		/**
		 * 将Bitmap输出到文件
		 * @param bitmap Bitmap对象
		 * @param destPath 输出的路径
		 * @param quality 图像质量
		 */
		private void writeImage(Bitmap bitmap, String destPath, int quality) {
			try {
				// The old file is removed first so that createFile makes a new one; if createFile
				// returns false nothing is written.
				FileUtils.deleteFile(destPath);

				if (FileUtils.createFile(destPath)) {
					FileOutputStream out = new FileOutputStream(destPath);
					try {
						// Flushing is skipped when compress reports failure, but the finally block
						// closes the stream in both cases.
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality,
								out)) {
							out.flush();
						}
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
				// Only an IOException marks failure.
				writeFailed = true;
				e.printStackTrace();
			}
		}

	}
	
	private enum WorkStatus {
		//正在运行
		RUNNING,
		//空闲
		PENDING
	}
}
