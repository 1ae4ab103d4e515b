/*
 * Lets the user choose a background from a grid. Tapping a normal cell opens PreviewActivity with
 * that cell's position. Tapping the last cell opens a two-item dialog to pick an image from the
 * album or take a photo. Both choices start an activity for a result. On RESULT_OK the dialog is
 * dismissed and the image's URI is sent to CropViewActivity: from the returned intent for the
 * album, or from origUri for the camera. origUri is written in onSaveInstanceState and read back
 * in onCreate, so the camera result can still find its file if the activity is recreated while the
 * camera app runs.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ChangeAdapter;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 这里使用gridview来实现背景切换功能
 */
public class ChangeBackgroudActivity extends FoxIocActivity {

	/**
	 * Filled by the ViewInject annotation from the layout id, not by findViewById.
	 */
	@ViewInject(id = R.id.widget_class_pics_album_gridview)
	GridView gridView;

	/** toolbar必须的对象 */
	private HeaderView headerView;
	/** 换背景的adapter */
	private ChangeAdapter adapter;
	/** 操作dialog */
	private FoxListViewDialog dialogOperater;

	/**
	 * Set by getCameraTempUri when the camera starts. It is read when request 1 returns.
	 */
	private Uri origUri;
	/**
	 * File path built by Constants; the camera writes its photo here through getCameraTempUri.
	 */
	private String photoName = Constants
			.buildOriginPictureName("cropper.png");

	private FoxListViewDialog.OnDialogDisplayListener dialogDisplayListener = new FoxListViewDialog.OnDialogDisplayListener() {
		@Override
		public void onDialogShow() {
			// The dialog contents are refreshed every time it is shown.
			dialogOperater.flush();
		}

		@Override
		public void onDialogHide() {
		}
	};

	private AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = null;
			// Positions follow the order of operationsList in onCreate: 0 is album, 1 is camera.
			switch (position) {
			case 0:
				//从相册选取
				Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
				intentAlbum.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intentAlbum, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM);
				break;
			case 1:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", false);
				// getCameraTempUri also stores the URI in origUri, which onActivityResult reads
				// for the camera request, since that result is taken from origUri rather than from
				// the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempUri());
				startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//如果是"+"图标,弹出对话框，否则进行预览
			if ((adapter.getTotalItem() - 1) == position) {
				dialogOperater.show();
			} else {
				toPreview(position);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera URI saved before recreation so a pending camera result still knows
		// its file.
		if (savedInstanceState != null) {
			origUri = savedInstanceState.getParcelable("origUri");
		}
		setContentView(R.layout.view_change_backgroud);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_chage_title);
		adapter = new ChangeAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);

		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(getString(R.string.from_album)));
		operationsList.add(new TagItem(getString(R.string.from_camara)));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList,
				false, this, false);

		dialogOperater = new FoxListViewDialog(this, R.string.preview_chage_title, adtOperations);
		dialogOperater.setOnDialogDisplayListener(dialogDisplayListener);
		dialogOperater.setOnItemClickListener(popItemClickListener);

	}

	private Uri getCameraTempUri() {
		File file = new File(photoName);
		// Gives a file URI for the fixed photoName path, so every camera shot reuses the same
		// file.
		Uri uri = Uri.fromFile(file);
		origUri = uri;
		return uri;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("origUri", origUri);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored and leave the dialog open.
		if (resultCode == RESULT_OK) {
			dialogOperater.dismiss();
			switch (requestCode) {
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM:
				// The album picker returns the chosen image's URI as the intent data.
				startActionCrop(data.getData());
				break;
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				// The camera result's intent is not used; the photo is at the output URI set
				// before launch.
				startActionCrop(origUri);
				break;
			}
		}
	};

	/**
	 * 预览
	 * 
	 * @param position
	 */
	private void toPreview(int position) {
		Intent intent = new Intent();
		// The extra named drawbleId carries the grid position, not a resource id.
		intent.putExtra("drawbleId", position);
		intent.setClass(ChangeBackgroudActivity.this, PreviewActivity.class);
		startActivity(intent);
	}

	private void startActionCrop(Uri data) {
		Intent intent = new Intent();
		intent.setClass(ChangeBackgroudActivity.this, CropViewActivity.class);
		// The URI travels as a Parcelable extra under "uri".
		intent.putExtra("uri", data);
		startActivity(intent);
	}

}
