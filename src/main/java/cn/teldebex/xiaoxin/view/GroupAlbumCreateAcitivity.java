/*
 * Lets the user create a class album, or edit one when a GroupAlbumListModel arrives under the
 * "album" extra, by sending a name and description through GroupAlbumTask. A tap on the header's
 * operate text reads both fields and rejects an empty name. It then shows a loading window,
 * disables the button and starts the task with the ids of the forum DTO from the "key_forum_dto"
 * extra. Both task callbacks re-enable the button. On success, albumModel is filled in and a
 * dialog offers to continue to GroupPublishPicture with the same extras, and either choice
 * finishes this screen.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.GroupAlbumListModel;
import cn.teldebex.xiaoxin.album.model.GroupNoticePubModel;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.GroupAlbumTask;
import cn.teldebex.xiaoxin.album.task.GroupPicUpdateManager;
import cn.teldebex.xiaoxin.album.task.TaskManager;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.elrazo.multiselectalbum.LoadingWindow;

/**
 * 创建班级相册
 * 
 */

public class GroupAlbumCreateAcitivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_class_pics_create_name)
	EditText nameEditText;

	@ViewInject(id = R.id.widget_class_pics_create_desc)
	EditText desceEditText;

	/**
	 * Registered as an observer of the TaskManager singleton in initTask, so the cancelAll call in
	 * onDestroy reaches it.
	 */
	GroupAlbumTask albumTask;

	private TextView commitButton;

	private String description;

	private String name;
	private HeaderView headerView;

	private AppContext appContext;

	private GroupAlbumListModel albumModel;
	private ForumDTO forumDTO;

	private TaskManager taskManager;

	@ViewInject(id = R.anim.circle)
	private Animation animLoading;

	private LoadingWindow loadingWindow;

	/**
	 * The same "album" key is used by GroupPublishPicture, so the model passed between the two
	 * screens is found under it.
	 */
	private final String ALBUM = "album";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskManager = TaskManager.getInstance();
		appContext = (AppContext) getApplication();
		setContentView(R.layout.group_album_create);
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		headerView = new HeaderView(this, ViewType.TWEET_WEIKE);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.album_creates);
		commitButton = headerView.getOperateTextView();
		commitButton.setVisibility(View.VISIBLE);
		commitButton.setText(R.string.class_picture_over);
		commitButton.setOnClickListener(createAlbumClickListener);
		albumModel = (GroupAlbumListModel) getIntent().getSerializableExtra(
				ALBUM);
		forumDTO = getIntent().getParcelableExtra("key_forum_dto");
		// Edit mode: the title changes and both fields are prefilled from the model; without the
		// extra the screen creates a new album.
		if (albumModel != null) {
			headerView.setTitle(R.string.class_album_edit);
			nameEditText.setText(albumModel.getName());
			desceEditText.setText(albumModel.getDescription());
		}
	}

	private View.OnClickListener createAlbumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			name = nameEditText.getText().toString();
			description = desceEditText.getText().toString();
			if (isCanCreate()) {
				showLoadWindow(v);
				if (albumModel != null) {
					// An existing id is sent as a string, e.g. id 42 becomes "42"; a new album
					// sends a null album id.
					initTask(albumModel.getId() + "", name, description);
				} else {
					initTask(null, name, description);
				}
				// Blocks repeat taps while the request runs; onSucess and onFailed both make the
				// button clickable again.
				commitButton.setClickable(false);
			}
		}
	};

	private BaseTask.TaskListener<GroupNoticePubModel> taskListener = new BaseTask.TaskListener<GroupNoticePubModel>() {
		@Override
		public void onSucess(GroupNoticePubModel result) {
			hindLoadWindow();
			commitButton.setClickable(true);
			if (result.isSuccess()) {
				// For a new album the model is built from the id in the result and the current
				// host's id, so GroupPublishPicture gets an album id to send.
				if (albumModel == null) {
					albumModel = new GroupAlbumListModel();
					albumModel.setId(result.getId());
					albumModel.setUid(appContext.getHost().getId());
				}
				albumModel.setName(name);
				albumModel.setDescription(description);
				GroupPicUpdateManager.getInstance().freshPic("pic");

				askToUploadPictures();
			} else {
				// A rejected request shows the returned message and leaves the form open for
				// another try.
				FoxToast.showException(GroupAlbumCreateAcitivity.this,
						result.getMsg(), 100);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// The text shown is the message of the exception's cause, not of the exception itself.
			FoxToast.showException(GroupAlbumCreateAcitivity.this, exception
					.getCause().getMessage(), 100);
			hindLoadWindow();
			commitButton.setClickable(true);
		}
	};

	private void initTask(String albumId, String name, String description) {
		albumTask = new GroupAlbumTask(GroupAlbumCreateAcitivity.this);
		taskManager.addObserver(albumTask);
		albumTask.setTaskListener(taskListener);
		// Arguments in order: forum id, field id, album id, name, description and a null file
		// list; GroupPublishPicture calls the same task with a null name and a file list instead.
		albumTask.execute(forumDTO.getId() + "", forumDTO.getFieldId() + "",
				albumId, name, description, null);
	}

	/**
	 * 是否可以创建相册
	 * 
	 * @return
	 */
	private Boolean isCanCreate() {
		Boolean canCreate = true;
		// Only an exactly empty name is refused; a name made only of spaces passes.
		if ("".equals(name)) {
			FoxToast.showWarning(this, R.string.class_album_input,
					Toast.LENGTH_SHORT);
			canCreate = false;
		}
		return canCreate;
	}

	/**
	 * 显示loadwindow
	 * 
	 * @param v
	 */
	private void showLoadWindow(View v) {
		loadingWindow = new LoadingWindow(this, v);
		loadingWindow.show();
	}

	/**
	 * 隐藏loadwindow
	 */
	private void hindLoadWindow() {
		if (loadingWindow != null) {
			loadingWindow.dismiss();
		}
	}

	/**
	 * 弹出上传图片提示框
	 * 
	 */
	private void askToUploadPictures() {
		final FoxConfirmDialog dialogWarning = new FoxConfirmDialog(this,
				getString(R.string.class_picture_create_success),
				getString(R.string.class_upload_pictures) + "?");
		dialogWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// The model, which now holds an id, and the forum DTO go under the keys
						// GroupPublishPicture reads in its onCreate.
						intent.putExtra(ALBUM, albumModel);
						intent.putExtra("key_forum_dto", forumDTO);
						intent.setClass(GroupAlbumCreateAcitivity.this,
								GroupPublishPicture.class);
						startActivity(intent);
						finish();
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogWarning.dismiss();
						finish();
					}
				});
		dialogWarning.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the shared TaskManager to cancel all of its tasks, which includes the albumTask
		// registered in initTask.
		taskManager.cancelAll();
	}
}
