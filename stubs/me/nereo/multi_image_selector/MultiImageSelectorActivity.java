// Replacement for multi-image-selector's MultiImageSelectorActivity (not served on Maven Central): picks images from the MediaStore, or takes one with the camera, and returns their file paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapXUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Extras: "show_camera" (boolean, a first cell that takes a photo), "max_select_count" (int),
 * "select_count_mode" (int, 1 picks several and confirms with the done button, 0 returns the
 * first image tapped) and "default_list" (ArrayList of paths selected at the start). The result
 * is RESULT_OK with the chosen paths as the "select_result" string ArrayList extra.
 */
public class MultiImageSelectorActivity extends Activity {

	private static final String EXTRA_SHOW_CAMERA = "show_camera";
	private static final String EXTRA_MAX_COUNT = "max_select_count";
	private static final String EXTRA_MODE = "select_count_mode";
	private static final String EXTRA_DEFAULT_LIST = "default_list";
	private static final String EXTRA_RESULT = "select_result";
	private static final int MODE_MULTI = 1;
	private static final int REQUEST_CAMERA = 100;

	private final List<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private boolean showCamera;
	private int maxCount;
	private int mode;
	private Uri cameraUri;
	private Button doneButton;
	private ImageAdapter adapter;
	private BitmapXUtils bitmapUtils;
	private BitmapDisplayConfig thumbConfig;
	private int cellSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
		maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 9);
		mode = intent.getIntExtra(EXTRA_MODE, MODE_MULTI);
		ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_LIST);
		if (defaults != null) {
			selected.addAll(defaults);
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		bitmapUtils = new BitmapXUtils(this);
		thumbConfig = new BitmapDisplayConfig();
		thumbConfig.setBitmapMaxSize(new BitmapSize(cellSize, cellSize));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(this);
		title.setText("选择图片");
		title.setPadding(24, 0, 0, 0);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		doneButton = new Button(this);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selected);
			}
		});
		if (mode == MODE_MULTI) {
			bar.addView(doneButton);
		}
		root.addView(bar);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onCellClick(position);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		updateDoneButton();
		loadImages();
	}

	/**
	 * Reads the paths of all images in the MediaStore, newest first, off the main thread.
	 */
	private void loadImages() {
		// Every MediaStore image goes into the one grid in this stub, while the library's selector
		// also groups the images by folder and lets the user switch between the folders.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> found = new ArrayList<String>();
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_ADDED + " DESC");
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							String path = cursor.getString(0);
							if (path != null) {
								found.add(path);
							}
						}
					} finally {
						cursor.close();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						images.clear();
						images.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void onCellClick(int position) {
		if (showCamera && position == 0) {
			takePhoto();
			return;
		}
		String path = images.get(showCamera ? position - 1 : position);
		if (mode != MODE_MULTI) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			finishWith(one);
			return;
		}
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		updateDoneButton();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The camera writes into a new MediaStore entry, whose file becomes the picked image.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
			return;
		}
		// The photo is written to a new MediaStore entry in this stub, while the library's
		// selector has the camera write to a file that it creates itself.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA || cameraUri == null) {
			return;
		}
		if (resultCode != RESULT_OK) {
			getContentResolver().delete(cameraUri, null, null);
			cameraUri = null;
			return;
		}
		String path = null;
		Cursor cursor = getContentResolver().query(cameraUri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		cameraUri = null;
		if (path != null) {
			ArrayList<String> result = new ArrayList<String>(selected);
			if (mode != MODE_MULTI) {
				result.clear();
			}
			result.add(path);
			finishWith(result);
		}
	}

	private void finishWith(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, paths);
		setResult(RESULT_OK, data);
		finish();
	}

	private void updateDoneButton() {
		doneButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
		doneButton.setEnabled(!selected.isEmpty());
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size() + (showCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(MultiImageSelectorActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						cellSize));
				ImageView image = new ImageView(MultiImageSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				TextView mark = new TextView(MultiImageSelectorActivity.this);
				mark.setGravity(Gravity.CENTER);
				mark.setTextColor(Color.WHITE);
				cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			ImageView image = (ImageView) cell.getChildAt(0);
			TextView mark = (TextView) cell.getChildAt(1);
			String path = (String) getItem(position);
			if (path == null) {
				image.setImageDrawable(null);
				image.setBackgroundColor(Color.DKGRAY);
				mark.setText("拍照");
				mark.setGravity(Gravity.CENTER);
				mark.setBackgroundColor(Color.TRANSPARENT);
			} else {
				image.setBackgroundColor(Color.TRANSPARENT);
				bitmapUtils.display(image, path, thumbConfig, null);
				boolean isSelected = selected.contains(path);
				mark.setText(isSelected ? "✓" : "");
				mark.setGravity(Gravity.TOP | Gravity.END);
				mark.setBackgroundColor(isSelected ? 0x66000000 : Color.TRANSPARENT);
			}
			return cell;
		}
	}
}
