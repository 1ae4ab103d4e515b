/*
 * Collects pictures by camera or album and hands each one to the app's remote manager for upload,
 * either to a forum passed in the intent or to classes the teacher picks. Selected paths live in
 * the static Bimp lists, which are shared with the grid adapter and the album screen; the grid
 * shows them plus a trailing add cell, and the header's send text runs upLoadFiles. When no forum
 * is passed, tapping the class row fetches the teacher's classes on the app executor and delivers
 * them through MyHandler to the UI thread, which refills classList in place for the selection
 * dialog. Leaving with pictures selected asks for confirmation first, and Bimp.destory runs both
 * on that confirmation and in onDestroy.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.classFileDialog;
import cn.teldebex.xiaoxin.manager.dto.CCTagDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.AlbumActivity;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.GridAdapter;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.elrazo.multiselectalbum.PopWind;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 上传班级图片界面
 * 
 */
public class ClassFilePictures extends FoxIocActivity {

	/**
	 * Header image button; onCreate hides it, and isCanUpload disables it once an upload starts.
	 */
	private RotateImageView rivPlain;
	@ViewInject(id = R.id.noScrollgridview)
	private GridView photoGrid;
	/**
	 * Message codes for classHandler; ERROR covers both a failed request and an empty class list.
	 */
	private static final int VIEW_STATE_ERROR = 0;
	private static final int VIEW_STATE_SUCCESS = 1;
	private GridAdapter adapter;// 自定义的适配器
	private TextView tvSend;
	private String photoName;
	/**
	 * Path returned by the camera helper, kept until onActivityResult appends it to Bimp.drr.
	 */
	private String path = "";
	private HeaderView headerView;
	private AppContext appContext;
	/**
	 * Created on each class-list fetch and dismissed by classHandler on either outcome.
	 */
	private LoadingWindow loadingWindow;
	/********** 班级 *********/
	private ForumDTO forumDTO;
	private classFileDialog dialogClass;
	private ListDialogAdapter adtClass;
	@ViewInject(id = R.id.class_name)
	private View selectClassName;
	@ViewInject(id = R.id.class_file_classname)
	private TextView name;
	/**
	 * The same list object backs adtClass, so it is refilled in place rather than reassigned, or
	 * the dialog would keep the old data.
	 */
	private List<TagItem> classList = new ArrayList<TagItem>();
	/**
	 * Built as a field while the activity is created on the main thread, so its messages are
	 * handled on the UI thread.
	 */
	private MyHandler classHandler = new MyHandler(this);
	private FoxConfirmDialog dialogDeleteWarning;// 提示是否删除暂存的已选图

	@Inject
	private TagService tagService;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;

	private AdapterView.OnItemClickListener photoItemClickListener = new AdapterView.OnItemClickListener() {
		// Rebuilt on each tap of the add cell; the pop-up listener below dismisses whichever
		// window was created last.
		PopWind window;
		private View.OnClickListener popItemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.item_popupwindows_camera:
					startActionCamera();
					break;
				case R.id.item_popupwindows_Photo:
					startPickPicture();
					break;
				default:
					break;
				}
				window.dismiss();
			}
		};

		// The add cell sits right after the last picture, so its position equals Bimp.bmp.size();
		// with three pictures, positions 0 to 2 open a picture and position 3 opens the
		// camera/album pop-up.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 辨认是+还是照片
			if (position == Bimp.bmp.size()) {

				window = new PopWind(
				// Context context = ClassFilePictures.this 继承的FoxIocActivity的Context
						ClassFilePictures.this,
						// View parent = 当前Activity的布局
						photoGrid,
						// final OnClickListener itemsOnClick = 外DialogUI布局的返回逻辑
						popItemClickListener);
			} else {
				UIhelper.lookPictureAtIndex(ClassFilePictures.this, position);
			}
		}
	};
	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			// Asks only when pictures are selected; with none the activity closes at once.
			// onKeyDown applies the same rule to the back key.
			if (Bimp.drr.size() > 0) {
				dialogDeleteWarning.show();
			} else {
				finish();
			}
			return true;
		}
	};

	/**
	 * Refreshes the grid from the shared Bimp state when the activity receives a new intent.
	 */
	protected void onNewIntent(Intent intent) {
		adapter.update();
	}

	private View.OnClickListener plusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			upLoadFiles();
		}
	};

	/**************************** 取照片 *****************************************/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only camera results are handled; the saved path is appended only while fewer than nine
		// are held, so a tenth shot is dropped without notice.
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA) {
			if (Bimp.drr.size() < 9) {
				Bimp.drr.add(path);
				adapter.update();
			}
		}
	}

	/**
	 * 开启摄像功能
	 */
	private void startActionCamera() {
		// Keeps the returned path so onActivityResult can add it once the camera reports success.
		path = UIhelper.startActionCamera(this, "start_from_file");
	}

	/**
	 * 开启选择图片功能
	 */
	private void startPickPicture() {
		Intent intent = new Intent(ClassFilePictures.this, AlbumActivity.class);
		startActivity(intent);

		// Set after launching AlbumActivity, with the same tag that startActionCamera passes to
		// the camera helper.
		AppContext.getInstance().setCameraAction("start_from_file");
	}

	@Override
	public String getBeanLocation() {
		// Bean configuration file name supplied to FoxIocActivity.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return ClassFilePictures.this.getClass();
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		setContentView(R.layout.class_file_pictures);
		appContext = (AppContext) getApplicationContext();
		forumDTO = getIntent().getParcelableExtra("key_forum_dto");
		if (forumDTO != null) {
			selectClassName.setVisibility(View.GONE);
		}
		headerView = new HeaderView(ClassFilePictures.this,
				ViewType.TWEET_PUB_NOTE);
		headerView.setOnButtonClickListener(buttonClickListener);
		headerView.onCreate(arg0);

		// The header's image button is hidden and its text view becomes the send button.
		rivPlain = headerView.getRivPlain();
		rivPlain.setVisibility(View.GONE);
		tvSend = headerView.getOperateTextView();
		tvSend.setVisibility(View.VISIBLE);
		tvSend.setText(R.string.headerview_right_tv_send);
		tvSend.setOnClickListener(plusClickListener);
		headerView.setTitle(R.string.classfile_tv_pic);
		selectClassName.setOnClickListener(clickListener);
		photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去掉鼠标选择时的阴影视图
		adapter = new GridAdapter(ClassFilePictures.this);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(photoItemClickListener);
		dialogDeleteWarning = new FoxConfirmDialog(ClassFilePictures.this,
				R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);

		dialogDeleteWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						// Tears down the shared picture state before closing, so the selection is
						// discarded.
						Bimp.destory();
						ClassFilePictures.this.finish();
					}

				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						dialogDeleteWarning.dismiss();
					}

				});

		// The adapter wraps classList itself, which is why MyHandler's in-place refill reaches the
		// dialog.
		adtClass = new ListDialogAdapter(classList, true,
				ClassFilePictures.this);
		dialogClass = new classFileDialog(this, adtClass);
		dialogClass.setOnItemClickListener(dialogItemClickListener);
		dialogClass.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the joined titles of the selected classes, or the placeholder text
						// when none are selected.
						name.setText(getClassName());
					}
				});
		dialogClass.setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.class_name:
				// The first tap fetches; later taps reuse the cached list. A failed or empty fetch
				// leaves the list empty, so the next tap fetches again.
				if (!CollectionUtils.isEmpty(classList)) {
					dialogClass.show();
				} else {
					loadingWindow = new LoadingWindow(
							ClassFilePictures.this, v);
					loadingWindow.show();
					loadClassrooms();
				}
				break;
			}
		}

	};

	/**
	 * 加载班级 begin
	 */
	private Runnable loadClassroomsTask = new Runnable() {

		@Override
		public void run() {
			List<TagItem> tagItems = new ArrayList<TagItem>();
			List<CCTagDTO> ccTagDTOs;
			try {
				// Runs on an executor thread; results go to classHandler as messages instead of
				// touching views here.
				ccTagDTOs = tagService.loadClassroomsOfTeacher(
						((AppContext) getApplication()).getHost().getId(),
						ClassFilePictures.this);
			} catch (HttpException e) {
				e.printStackTrace();
				Message msMessage = classHandler.obtainMessage();
				msMessage.obj = e.getMessage();
				msMessage.what = VIEW_STATE_ERROR;
				classHandler.sendMessage(msMessage);
				return;
			}
			if (!CollectionUtils.isEmpty(ccTagDTOs)) {
				for (CCTagDTO ccTagDTO : ccTagDTOs) {
					Tag tag = new Tag();
					tag.setId(ccTagDTO.getId());
					// The title is the level directly followed by the name, with no separator.
					tag.setTitle(ccTagDTO.getLevel() + ccTagDTO.getName());
					tagItems.add(new TagItem(tag, true));
				}
				classHandler.sendMessage(classHandler.obtainMessage(VIEW_STATE_SUCCESS, tagItems));
			} else {
				// An empty result counts as an error: the loading window closes and no dialog
				// opens.
				classHandler.sendEmptyMessage(VIEW_STATE_ERROR);
			}
		}

	};

	static class MyHandler extends Handler {
		WeakReference<ClassFilePictures> reference;

		public MyHandler(ClassFilePictures activity) {
			reference = new WeakReference<ClassFilePictures>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ClassFilePictures activity = reference.get();
			// Drops messages that arrive after the activity has been collected or is finishing, so
			// no view of a dead activity is touched.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_ERROR:
				// The error text in msg.obj is not shown; only the loading window closes.
				activity.loadingWindow.dismiss();
				break;
			case VIEW_STATE_SUCCESS:
				activity.loadingWindow.dismiss();
				// The list is replaced here, on the UI thread, in place for adtClass.
				activity.classList.clear();
				activity.classList.addAll((List<TagItem>) msg.obj);
				activity.dialogClass.notifyDataSetChanged();
				activity.dialogClass.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	private void loadClassrooms() {

		// Keeps the network call off the UI thread; the outcome returns through classHandler.
		appContext.getExecutor().execute(loadClassroomsTask);
	}

	/**
	 * 加载班级 end
	 */

	private AdapterView.OnItemClickListener dialogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Each tap flips one class; the label below the picker changes only when the dialog's
			// positive button is pressed.
			if (classList.get(position).isSelected()) {
				classList.get(position).setSelected(false);
			} else {
				classList.get(position).setSelected(true);
			}
			dialogClass.notifyDataSetChanged();
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && Bimp.drr.size() > 0) {
			dialogDeleteWarning.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// A class list that arrives after this is dropped by classHandler.
		classHandler.reference.clear();
		super.onDestroy();
		// Bimp is static, so its state outlives this activity unless it is torn down here.
		Bimp.destory();
	}

	/**
	 * Joins the selected titles with "、" and trims the trailing separator; with "3A" and "3B"
	 * selected it returns "3A、3B", and with none selected it returns the classfile_select_class
	 * string.
	 */
	private String getClassName() {
		if (!CollectionUtils.isEmpty(classList)) {
			StringBuffer buffer = new StringBuffer();
			for (TagItem classItem : classList) {
				if (classItem.isSelected()) {
					buffer.append(classItem.getTitle()).append("、");
				}
			}
			int index = buffer.lastIndexOf("、");
			if (index > -1) {
				buffer = new StringBuffer(buffer.substring(0, index));
			}
			if (!StringUtils.isEmpty(buffer.toString())) {
				return buffer.toString();
			}
		}
		return getString(R.string.classfile_select_class);
	}

	/**
	 * 上传
	 */
	private void upLoadFiles() {
		// With no picture selected, a warning is shown and nothing is sent.
		if(isCanUpload()){
			for (String path : Bimp.drr) {
				ClassFileDTO classFileDTO = new ClassFileDTO();
				Map<String, Object> params = new HashMap<String, Object>();
				// Each file gets its own params map and DTO, so one file's values never leak into
				// another.
				params.put("uid", AppContext.getInstance().getHost().getId());
				if (forumDTO != null) {
					params.put("forumId", forumDTO.getId());
					params.put("fieldId", forumDTO.getFieldId());
					classFileDTO.setUrl(Constants.buildUpLoadGroupFileUrl(
							httpUtils.getHost() + "xiaoxun/", AppContext.getInstance()
									.getHost().getId(), forumDTO.getId(), forumDTO
									.getFieldId()));
				} else {
					// getClassIds is empty when no class or every class is selected, and classIds
					// is then left out of the request.
					if (!"".equals(getClassIds())) {
						params.put("classIds", getClassIds());
					}
					classFileDTO.setUrl(Constants.buildUpLoadFileUrl(
							httpUtils.getHost() + "xiaoxun/", AppContext.getInstance()
									.getHost().getId()));
				}
				classFileDTO.setFilePath(path);
				classFileDTO.setAction("upload");
				// For "/sdcard/DCIM/a.b.jpg", resName is "a.b" and the suffix is "jpg". A name
				// without a dot is kept whole, with no suffix.
				String nameString = path.substring(path.lastIndexOf("/") + 1);
				int dot = nameString.lastIndexOf(".");
				// The name and suffix split at the last dot of the file name, after the final
				// slash.
				classFileDTO.setResName(dot > -1 ? nameString.substring(0, dot) : nameString);
				classFileDTO.setSuffix(dot > -1 ? nameString.substring(dot + 1) : "");
				// A fresh random id for every file, even when the same path appears twice.
				classFileDTO.setId(UUID.randomUUID().toString());
				classFileDTO.setFileType(1);
				classFileDTO.setUid(AppContext.getInstance().getHost().getId());
				File file = new File(path);
				// The size stays unset when the file is missing.
				if (file.exists()) {
					classFileDTO.setSize(file.length());
				}

				classFileDTO.setParamas(params);
				AppContext.getInstance().getRemoteManager()
						.remoteLoad(classFileDTO);
			}

			// After every file is handed to the remote manager, ClassFilesDown opens and this
			// screen finishes; onDestroy then calls Bimp.destory.
			Intent intent = new Intent();
			intent.setClass(ClassFilePictures.this, ClassFilesDown.class);
			startActivity(intent);
			finish();
		}
	}

	
	/**
	 * 是否能上传
	 */
	private boolean isCanUpload() {
		boolean result = false;
		if (Bimp.drr.size() == 0) {
			FoxToast.showWarning(ClassFilePictures.this,
					R.string.classfile_select_no, Toast.LENGTH_SHORT);
		} else {
			// Disables the header image button once the upload is accepted.
			headerView.getRivPlain().setEnabled(false);
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds a comma-separated list of selected class ids; with classes 4, 7 and 9 and only 4 and
	 * 7 selected it returns "4,7".
	 */
	private String getClassIds(){
		String sendToClassid = "";
		StringBuffer buffer = new StringBuffer();
		int selectedCount = 0;
		for (TagItem classItem : classList) {
			if (classItem.isSelected()) {
				buffer.append(classItem.getId()).append(",");
				selectedCount++;
			}
		}
		// Returns "" both when nothing and when everything is selected, so in both cases
		// upLoadFiles sends no classIds.
		if (selectedCount != classList.size() && selectedCount != 0) {
			int index = buffer.lastIndexOf(",");
			if (index > -1) {
				sendToClassid = buffer.substring(0, index).toString();
			}
		}
		return sendToClassid;
	}

}
