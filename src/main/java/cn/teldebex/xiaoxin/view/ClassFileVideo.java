/*
 * Lets the user record or pick videos, shows their thumbnails in a grid, optionally picks target
 * classes, and then queues one upload per video. Tapping the trailing "add" grid cell opens a
 * bottom popup that starts the camera or a local picker. Each result lands in onActivityResult,
 * which appends to filepaths and bitmaps and refreshes the grid. Class choices come from a
 * background load whose result reaches MyHandler on the main thread, and the send button turns
 * filepaths into ClassFileDTOs for the remote manager. A ForumDTO passed in the intent hides class
 * selection and sends uploads to the group URL instead.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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
import cn.teldebex.xiaoxin.manager.dto.ClassFilePathDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.BottomPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 类文件视频
 */
public class ClassFileVideo extends FoxIocActivity {

	/** 班级列表加载失败 */
	private static final int VIEW_STATE_ERROR = 0;
	/** 班级列表加载成功 */
	private static final int VIEW_STATE_SUCCESS = 1;

	/*
	 * 全局参数
	 */
	List<String> itemName = new ArrayList<String>();
	/**
	 * Backs the grid: its size is both the thumbnail count and the index of the "add" cell.
	 */
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	List<String> videoPaths = new ArrayList<String>();
	/**
	 * One entry per video whose MediaStore query returned a row; upLoadFiles walks this list, and
	 * when it is empty sending is refused.
	 */
	List<ClassFilePathDTO> filepaths = new ArrayList<ClassFilePathDTO>();

	/**
	 * Shared by the loader thread, which refills it, the class dialog, whose item clicks toggle
	 * selection, and getClassName/getClassIds, which read the selected flags.
	 */
	private List<TagItem> classList = new ArrayList<TagItem>();
	/**
	 * 标题栏
	 */
	private HeaderView headerView;
	/**
	 * 头部右边布局
	 */
	private TextView tvSend;// 发布标签
	/**
	 * 头部代替保存按钮
	 */
	private RotateImageView rivPlain;

	/**
	 * 视频布局
	 */
	@ViewInject(id = R.id.noScrollgridview)
	private GridView photoGrid;
	private MyAdapter adapter;
	@Inject
	private TweetService tweetService;
	/**
	 * 弹出框
	 */
	private BottomPopuWindow bottomPopuWindow;

	@Inject
	private TagService tagService;

	/** 教室列表 显示的 视图winow */
	private classFileDialog dialogClass;
	private ListDialogAdapter adtClass;

	/**
	 * 返回时的确认框
	 */
	private FoxConfirmDialog dialogDeleteWarning;

	/** 班级名称 */
	@ViewInject(id = R.id.class_file_classname)
	private TextView name;

	/**
	 * 加载数据的窗口
	 */
	LoadingWindow loadingWindow;

	/**
	 * Row that opens the class picker; it is hidden when a forum is supplied, because forum
	 * uploads send no class ids.
	 */
	@ViewInject(id = R.id.class_name)
	private View selectClassName;

	@ViewInject(id = R.id.class_file_classname)
	private TextView nameTextView;

	@Inject
	private HttpUtils httpUtils;

	/**
	 * 班级文件DTO
	 */
	private ForumDTO forumDTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set before init because init configures the grid and class-name views.
		setContentView(R.layout.class_file_video);

		init(savedInstanceState);
	}

	/**
	 * 视频布局初始化
	 */
	private void init(Bundle savedInstanceState) {

		// When present, uploads carry forumId and fieldId and use the group upload URL; when
		// absent, selected class ids may be sent instead.
		forumDTO = (ForumDTO) getIntent().getParcelableExtra("key_forum_dto");
		if (forumDTO != null) {
			selectClassName.setVisibility(View.GONE);
		}
		headerView = new HeaderView(this, ViewType.TWEET_PUB_NOTE);
		headerView.setOnButtonClickListener(buttonClickListener);
		headerView.onCreate(savedInstanceState);
		// The save icon is hidden and the header's right text becomes the send button, which calls
		// upLoadFiles.
		rivPlain = headerView.getRivPlain();
		rivPlain.setVisibility(View.GONE);
		tvSend = headerView.getOperateTextView();
		tvSend.setVisibility(View.VISIBLE);
		tvSend.setText(R.string.headerview_right_tv_send);
		tvSend.setOnClickListener(plusClickListener);

		headerView.setTitle(R.string.classfile_tv_video);
		// Order matters: itemClickListener maps position 0 to record, 1 to local and 2 to cancel.
		itemName.add(getString(R.string.classfile_veido_record));
		itemName.add(getString(R.string.classfile_vedio_local));
		itemName.add(getString(R.string.cancel));
		adapter = new MyAdapter();
		photoGrid.setAdapter(adapter);

		photoGrid.setOnItemClickListener(gridViewClickListener);

		selectClassName.setOnClickListener(clickListener);

		// Shown both for the header back button and for the system back key; confirming finishes
		// and discards any picked videos.
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);
		dialogDeleteWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialogDeleteWarning.hide();
			}
		});

		// Class picker: item clicks only toggle flags, and the positive button writes the joined
		// names of the selected classes into the class-name label.
		adtClass = new ListDialogAdapter(classList, true, this);
		dialogClass = new classFileDialog(this, adtClass);
		dialogClass.setOnItemClickListener(dialogItemClickListener);
		dialogClass.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				name.setText(getClassName());
			}
		});
		dialogClass.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

	}

	/**
	 * 选择本地视频
	 */
	private void localVedio() {
		// The picked video comes back through onActivityResult, which ignores requestCode, so both
		// sources are handled the same way.
		UIhelper.startTakeVideo(ClassFileVideo.this);

	}

	/**
	 * 录制视频
	 */
	private void recordVideo() {

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);// 启动系统的拍摄程序
		intent.putExtra("return-data", true);
		// Request code 0; the capture result is processed exactly like a local pick.
		startActivityForResult(intent, 0);
	}

	/**
	 * 视频
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result carrying a Uri goes on; a cancelled capture or pick leaves
		// every list unchanged.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {

			ClassFilePathDTO classFilePathDTO = new ClassFilePathDTO();
			Bitmap bitmap = null;
			String path = null;
			String id = null;
			String name = null;
			long size = 0;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Uri uri = data.getData();
			String[] filePathColumn = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
					MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME };
			Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor != null) {
				int columnIndex_path = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int columnIndex_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int columnIndex_size = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				// Only the first row is read.
				cursor.moveToFirst();
				path = cursor.getString(columnIndex_path);
				id = cursor.getString(columnIndex_id);
				size = cursor.getLong(columnIndex_size);
				// Example: path "/sdcard/DCIM/clip.mp4" gives name "clip", and the suffix comes
				// from FileUtils.getExt on the full path.
				if (path != null && path.lastIndexOf("/") > -1) {
					name = path.substring(path.lastIndexOf("/") + 1);
				}
				if (name != null && name.lastIndexOf(".") > -1) {
					name = name.substring(0, name.lastIndexOf("."));
				}

				classFilePathDTO.setPath(path);
				classFilePathDTO.setSize(size);
				classFilePathDTO.setName(name);
				classFilePathDTO.setSuffix(FileUtils.getExt(path));
				filepaths.add(classFilePathDTO);
				cursor.close();
			}

			// The grid counts bitmaps while the upload walks filepaths. A row added above whose
			// thumbnail comes back null is shown with the video icon.
			if (id != null) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Long.valueOf(id),
						MediaStore.Video.Thumbnails.MICRO_KIND, options);
			}
			if (bitmap == null && filepaths.contains(classFilePathDTO)) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_files_vedio);
			}
			// If the cursor was null, no row and no bitmap are added, so the grid does not change.
			if (bitmap != null) {
				bitmaps.add(bitmap);
			}
			if (path != null) {
				videoPaths.add(path);
			}
			adapter.notifyDataSetChanged();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 数据适配器
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the add button; with 3 videos there are 4 cells and the add cell
			// is at index 3.
			return bitmaps.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, and convertView is not reused.
			View view = View.inflate(ClassFileVideo.this, R.layout.item_published_grida, null);
			ImageView image = (ImageView) view.findViewById(R.id.item_grida_image);
			if (position == bitmaps.size()) {
				image.setVisibility(View.GONE);
				TextView addText = (TextView) view.findViewById(R.id.btn_add_picture);
				addText.setVisibility(View.VISIBLE);
				addText.setText(getString(R.string.add_member));
				// Once nine thumbnails exist, the add cell's text is hidden, but the cell itself
				// is still counted.
				if (position == 9) {
					addText.setVisibility(View.GONE);
				}
			} else {
				image.setImageBitmap(bitmaps.get(position));
			}
			return view;
		}
	}

	@Override
	public String getBeanLocation() {
		// Gives the FoxIocActivity base class the bean file name.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * 监听返回按钮
	 */
	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View v) {
			dialogDeleteWarning.show();

			// Returning true follows showing the confirm dialog instead of leaving directly.
			return true;
		}
	};

	/**
	 * 右上角发送按钮 事件监听
	 */
	private View.OnClickListener plusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			upLoadFiles();

		}
	};

	/**
	 * 班级名称点击事件监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.class_name:
				// Classes already loaded open the dialog at once; otherwise a loading window
				// anchored on the row is shown first, and MyHandler later dismisses it.
				if (!CollectionUtils.isEmpty(classList)) {
					dialogClass.show();
				} else {
					loadingWindow = new LoadingWindow(ClassFileVideo.this, view);
					loadingWindow.show();
					loadClassrooms();
				}

				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onBackPressed() {
		dialogDeleteWarning.show();
	}

	/**
	 * 加载教室列表
	 */
	private void loadClassrooms() {
		// Runs the load off the main thread on the application's shared executor.
		AppContext.getInstance().getExecutor().execute(loadClassroomsTask);
	}

	/**
	 * 加载老师的所教授班级列表
	 */
	private Runnable loadClassroomsTask = new Runnable() {

		@Override
		public void run() {
			List<TagItem> tagItems = new ArrayList<TagItem>();
			List<CCTagDTO> ccTagDTOs;
			try {
				// Classes are fetched for the logged-in host's id; an HttpException ends the load
				// with an error message.
				ccTagDTOs = tagService.loadClassroomsOfTeacher(
						((AppContext) ClassFileVideo.this.getApplication()).getHost().getId(), ClassFileVideo.this);
			} catch (HttpException e) {
				e.printStackTrace();

				Message msg = classHandler.obtainMessage();
				// The handler only dismisses the loading window on error and does not use this
				// text.
				msg.obj = e.getMessage();
				msg.what = VIEW_STATE_ERROR;
				classHandler.sendMessage(msg);
				return;
			}
			// An empty result leaves classList as it was and only dismisses the loading window.
			if (!CollectionUtils.isEmpty(ccTagDTOs)) {
				for (CCTagDTO ccTagDTO : ccTagDTOs) {
					Tag tag = new Tag();
					tag.setId(ccTagDTO.getId());
					// Title is level directly followed by name, so level "Grade 3" and name "Class
					// 2" give "Grade 3Class 2"; every new item is marked selected.
					tag.setTitle(ccTagDTO.getLevel() + ccTagDTO.getName());
					tagItems.add(new TagItem(tag, true));
				}
				// classList is replaced on the worker thread before the success message is posted,
				// and the handler then refreshes and shows the dialog.
				classList.clear();
				classList.addAll(tagItems);
				classHandler.sendEmptyMessage(VIEW_STATE_SUCCESS);
			} else {
				classHandler.sendEmptyMessage(VIEW_STATE_ERROR);
			}

		}
	};

	/**
	 * 弹出框的消息处理器
	 */
	private MyHandler classHandler = new MyHandler(this);

	/**
	 * Static and holding only a weak reference, so a queued message does not keep the activity
	 * alive; messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ClassFileVideo> reference;

		public MyHandler(ClassFileVideo activity) {
			reference = new WeakReference<ClassFileVideo>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ClassFileVideo activity = reference.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case VIEW_STATE_SUCCESS:

				// loadingWindow is always assigned in clickListener before loadClassrooms runs, so
				// it exists here.
				activity.loadingWindow.dismiss();
				activity.dialogClass.notifyDataSetChanged();
				activity.dialogClass.show();
				break;
			case VIEW_STATE_ERROR:

				activity.loadingWindow.dismiss();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 弹出框选项点击监听
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Each option first closes the popup, and the first two then start a video source.
			switch (position) {
			case 0:
				bottomPopuWindow.dismiss();
				recordVideo();
				break;
			case 1:
				bottomPopuWindow.dismiss();
				localVedio();
				break;
			case 2:
				bottomPopuWindow.dismiss();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 教室列表 点击事件监听
	 */
	private AdapterView.OnItemClickListener dialogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Toggles the tapped class's selection; the label is updated only when the dialog's
			// positive button is pressed.
			if (classList.get(position).isSelected()) {
				classList.get(position).setSelected(false);
			} else {
				classList.get(position).setSelected(true);
			}
			dialogClass.notifyDataSetChanged();
		}
	};

	/**
	 * gridView 选项点击 监听
	 */
	private AdapterView.OnItemClickListener gridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// Only the add cell reacts, and a new popup is built on each tap, anchored on the
			// tapped cell.
			if (index == bitmaps.size()) {
				bottomPopuWindow = new BottomPopuWindow(ClassFileVideo.this, view);
				bottomPopuWindow.setInitAdapter(itemName);
				bottomPopuWindow.setListViewItemListener(itemClickListener);
				bottomPopuWindow.show();

			}

		}
	};

	/**
	 * Joins the selected class titles with "、", so A and C selected give "A、C"; with no selection
	 * or no classes it returns the placeholder string.
	 */
	private String getClassName() {
		if (!CollectionUtils.isEmpty(classList)) {
			StringBuffer buffer = new StringBuffer();
			for (TagItem tagItem : classList) {
				if (tagItem.isSelected())
					buffer.append(tagItem.getTitle()).append("、");
			}
			// Removes the trailing separator left by the loop.
			int index = buffer.lastIndexOf("、");
			if (index > -1) {
				buffer = new StringBuffer(buffer.substring(0, index));
			}
			if (!StringUtils.isEmpty(buffer.toString()))
				return buffer.toString();
		}

		return getString(R.string.classfile_select_class);
	}

	/** 上传文件 */
	private void upLoadFiles() {
		// isCanUpload also disables the send button, so a second tap cannot queue the same files
		// again.
		if (isCanUpload()) {

			for (ClassFilePathDTO classFilePathDTO : filepaths) {
				ClassFileDTO classFileDTO = new ClassFileDTO();
				// Each video becomes its own DTO with a fresh UUID, file type 2, and the host id
				// as uid.
				classFileDTO.setUrl(Constants.buildUpLoadFileUrl(
						httpUtils.getHost() + "xiaoxun/",
						AppContext.getInstance().getHost().getId()));
				classFileDTO.setFilePath(classFilePathDTO.getPath());
				classFileDTO.setAction("upload");
				classFileDTO.setResName(classFilePathDTO.getName());
				classFileDTO.setSuffix(classFilePathDTO.getSuffix());
				classFileDTO.setId(UUID.randomUUID().toString());
				classFileDTO.setSize(classFilePathDTO.getSize());
				classFileDTO.setFileType(2);
				classFileDTO.setUid(AppContext.getInstance().getHost().getId());
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", AppContext.getInstance().getHost().getId());
				// With a forum, the URL is switched to the group upload URL built from forum id
				// and field id.
				if (forumDTO != null) {
					map.put("forumId", forumDTO.getId());
					map.put("fieldId", forumDTO.getFieldId());
					classFileDTO.setUrl(Constants.buildUpLoadGroupFileUrl(httpUtils.getHost()
							+ "xiaoxun/", AppContext.getInstance().getHost().getId(), forumDTO.getId(),
							forumDTO.getFieldId()));
				} else {
					// getClassIds returns "" when no class or every class is selected, so classIds
					// is left out in both cases.
					if (!"".equals(getClassIds())) {
						map.put("classIds", getClassIds());
					}
					classFileDTO.setUrl(Constants.buildUpLoadFileUrl(
							httpUtils.getHost() + "xiaoxun/",
							AppContext.getInstance().getHost().getId()));
				}
				classFileDTO.setParamas(map);
				// Uploads are handed to the remote manager without waiting, then the activity
				// opens ClassFilesDown and finishes.
				AppContext.getInstance().getRemoteManager()
						.remoteLoad(classFileDTO);
			}

			Intent intent = new Intent();
			intent.setClass(this, ClassFilesDown.class);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * Warns and returns false when no video has been picked.
	 */
	private boolean isCanUpload() {

		if (filepaths.size() == 0) {
			FoxToast.showWarning(this, R.string.classfile_select_no, Toast.LENGTH_SHORT);
		} else {
			tvSend.setEnabled(false);
			return true;
		}
		return false;
	}

	/**
	 * Example: three classes with ids 5 and 7 selected give "5,7", while selecting all three or
	 * none gives "".
	 */
	private String getClassIds() {
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		for (TagItem tagItem : classList) {
			if (tagItem.isSelected()) {
				buffer.append(tagItem.getId()).append(",");
				count++;
			}
		}
		if (count == classList.size() || count == 0) {
			return "";
		}
		int index = buffer.lastIndexOf(",");
		if (index > -1) {
			return buffer.substring(0, index).toString();
		}
		return "";
	}

}
