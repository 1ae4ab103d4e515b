/*
 * Uploads photos, with an optional text, into an existing class album given by the "album" and
 * "key_forum_dto" extras. The chosen photos live in static Bimp lists, which are shared by the
 * grid click handler, the camera result handler, the back handlers and the upload. Tapping the
 * grid cell after the last photo opens a camera or gallery popup, and a camera result appends its
 * path to Bimp.drr. Publishing turns the selection into files through AlbumFileUtils and runs
 * GroupAlbumTask. A text box with an emotion panel and a countdown label supplies the description.
 * A successful upload refreshes the album pictures and finishes. Leaving by the back key with
 * photos chosen, or by the header with photos or text, asks for confirmation first.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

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
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.AlbumDialog;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.EmotionSelector;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.GridAdapter;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.elrazo.multiselectalbum.PhotoActivity;
import com.elrazo.multiselectalbum.PopWind;

import java.io.File;
import java.util.List;

/**
 * 上传班级相册照片
 * 
 */
public class GroupPublishPicture extends FoxIocActivity {

	@ViewInject(id = R.id.view_note_publish_words_left)
	private Button btnClearWords;
	@ViewInject(id = R.id.view_note_publish_words)
	private EditText etWords;
	@ViewInject(id = R.id.noScrollgridview)
	private GridView photoGrid;

	@ViewInject(id = R.id.view_note_publish_emotion)
	private RotateImageView rivEmotion;
	@ViewInject(id = R.id.view_note_publish_keyboard)
	private RotateImageView rivKeyboard;

	@ViewInject(id = R.id.view_switcher)
	private ViewSwitcher viewSwitcher;

	/**
	 * dialogClearWordsWarning confirms emptying the text box, and dialogDeleteWarning confirms
	 * dropping the selection and closing.
	 */
	private FoxConfirmDialog dialogClearWordsWarning;
	private FoxConfirmDialog dialogDeleteWarning;

	AlbumDialog albumDialog;

	private String photoName;

	private GridAdapter adapter;

	private AppContext appContext;

	@ViewInject(id = R.anim.circle)
	private Animation animCircle;

	private GroupAlbumTask albumTask;

	private InputMethodManager imm;

	/**
	 * Output path returned when the camera is launched; onActivityResult adds it to the selection
	 * once a successful camera result comes back.
	 */
	private String path = "";

	// 表情选择器
	private EmotionSelector emotionSelector;

	GroupAlbumListModel albumModel;

	ForumDTO forumDTO;

	private LoadingWindow loadingWindow;

	private HeaderView headerView;

	private final String ALBUM = "album";

	/**
	 * 是否能发布
	 * 
	 * @return
	 */
	private boolean isCanpublish() {
		// Refuses when Bimp.bmp is empty. Otherwise it disables the header upload button as a side
		// effect, and both upload callbacks enable it again.
		boolean canPublish = false;
		if (CollectionUtils.isEmpty(Bimp.bmp)) {
			FoxToast.showWarning(this, R.string.class_picture_selectno, Toast.LENGTH_LONG);
		} else {
			headerView.getOperateTextView().setEnabled(false);
			canPublish = true;
		}
		return canPublish;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.group_publish_picture);
		appContext = (AppContext) getApplicationContext();
		albumModel = (GroupAlbumListModel) getIntent().getSerializableExtra(
				ALBUM);
		forumDTO = getIntent().getParcelableExtra("key_forum_dto");
		rivEmotion.setOnClickListener(EmotionListener);
		rivKeyboard.setOnClickListener(KeyboardListener);
		// 初始化表情选择器
		emotionSelector = new EmotionSelector(this);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);

		// 绑定header的点击事件
		headerView = new HeaderView(this);
		headerView.setOnButtonClickListener(backClickListener);
		headerView.onCreate(savedInstanceState);
		headerView.getOperateTextView().setVisibility(View.VISIBLE);
		headerView.getOperateTextView().setText(
				R.string.headerview_upload_text);

		headerView.getOperateTextView().setOnClickListener(publishClickListener);

		headerView.setTitle(R.string.publish_photo_title);
		// 九宫图
		photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(photoItemClickListener);
		// 初始化清除文字按钮
		btnClearWords
				.setText(getString(
						R.string.view_note_publish_words_left,
						Constants.PUB_WORDS_MAX_LENGTH - etWords.getText().toString().length()));
		btnClearWords.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The clear button only opens its confirmation when there is text to clear.
				if (!StringUtils.isEmpty(etWords.getText().toString())) {
					dialogClearWordsWarning.show();
				}
			}
		});

		// 初始化文字内容输入
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
				Constants.PUB_WORDS_MAX_LENGTH) };
		// The counter labels count down from the same cap. For example, 120 typed characters
		// show 380 left.
		etWords.setFilters(filters);
		etWords.addTextChangedListener(new TextWatcher() {
			int length = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The label is recomputed from the box's full text after every edit, and the
				// length filter keeps that text from passing the cap, so the count never drops
				// below zero.
				btnClearWords.setText(getString(
						R.string.view_note_publish_words_left,
						Constants.PUB_WORDS_MAX_LENGTH - etWords.getText().toString().length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				length = s.length();
			}
		});

		// 初始化清空文字提醒对话框
		dialogClearWordsWarning = new FoxConfirmDialog(this,
				R.string.view_note_publish_words_clear_title,
				R.string.view_note_publish_words_clear_content);
		dialogClearWordsWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the text fires the watcher, so the counter goes back to
								// the full cap.
								etWords.setText("");
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogClearWordsWarning.hide();
							}
						})
				.setPositiveButtonText(R.string.confirm)
				.setNegativeButtonText(R.string.cancel);
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);
		dialogDeleteWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming the discard calls Bimp.destory before finishing;
								// onDestroy calls it as well.
								Bimp.destory();
								finish();
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogDeleteWarning.hide();
							}
						});
	}

	private View.OnClickListener EmotionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Swaps the soft keyboard for the emotion panel: it hides the keyboard, moves the
			// switcher forward and shows the selector. KeyboardListener and the back key undo the
			// same steps, so the icons, switcher and selector must change together.
			rivEmotion.setVisibility(View.GONE);
			rivKeyboard.setVisibility(View.VISIBLE);

			imm.hideSoftInputFromWindow(etWords.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			viewSwitcher.showNext();
			emotionSelector.show();
		}
	};

	private View.OnClickListener KeyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rivEmotion.setVisibility(View.VISIBLE);
			rivKeyboard.setVisibility(View.GONE);

			imm.showSoftInput(etWords, InputMethodManager.SHOW_IMPLICIT);
			viewSwitcher.showPrevious();
			emotionSelector.hide();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		// Redraws the grid from the current selection whenever the running activity receives a new
		// intent.
		adapter.update();
	}

	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener() {
		@Override
		public void onEmotionSelect(SpannableString emotion) {
			etWords.getText().insert(etWords.getSelectionStart(), emotion);
		}

		@Override
		public void onEmotionDelete() {
			// Deletes one emotion token or one character before the cursor. Example: with "hi[ab]"
			// and the cursor at 6, the character at 5 is "]" and the nearest "[" at or before 5 is
			// at 2, so delete(2, 6) leaves "hi". Without that bracket pair, only the single
			// previous character goes, and at position 0 nothing is removed.
			int selection = etWords.getSelectionStart();
			String content = etWords.getText().toString();
			if (selection > 0) {

				String strEndTag = content.substring(selection - 1, selection);
				if ("]".equals(strEndTag) && content.lastIndexOf("[", selection - 1) >= 0) {
					int start = content.lastIndexOf("[", selection - 1);
					int end = selection;
					etWords.getText().delete(start, end);
				} else {
					etWords.getText().delete(selection - 1, selection);
				}
			}
		}

		@Override
		public void onBlankEmotionSelect() {

		}
	};

	private AdapterView.OnItemClickListener photoItemClickListener = new AdapterView.OnItemClickListener() {

		PopWind window;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			imm.hideSoftInputFromWindow(etWords.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// The cell right after the last photo is the add cell, e.g. with 3 photos at positions
			// 0 to 2, tapping position 3 opens the popup. Any other cell opens that photo's index
			// in PhotoActivity under "ID".
			if (position == Bimp.bmp.size()) {
				window = new PopWind(GroupPublishPicture.this, photoGrid,
						popItemClickListener);
			} else {
				Intent intent = new Intent(GroupPublishPicture.this,
						PhotoActivity.class);
				intent.putExtra("ID", position);
				startActivity(intent);
			}
		}

		private View.OnClickListener popItemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.item_popupwindows_camera:
					startActionCamera();
					break;
				case R.id.item_popupwindows_Photo:
					startTakePicture();
					break;
				default:
					break;
				}
				// window is the popup created by the add-cell tap; it is dismissed after any
				// button, including ids the switch does not handle.
				window.dismiss();
			}
		};

	};

	/**
	 * 调用系统相机拍照
	 */
	private void startActionCamera() {
		// 调用系统相机
		path = UIhelper.startActionCamera(this, "start_from_pub");
	}

	/**
	 * 从相册取照片
	 */
	private void startTakePicture() {
		UIhelper.startTakePicture(this, "start_from_group_album");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 调用系统相机回调
		if (resultCode == RESULT_OK) {
			// Only successful camera results are handled here, and only while fewer than 9 photos
			// are chosen; with 9 already in Bimp.drr the new shot is neither added nor shown.
			if (requestCode == Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA) {
				if (Bimp.drr.size() < 9) {
					Bimp.drr.add(path);
					Bimp.oriCameraPaths.add(path);
					adapter.update();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press only closes an open emotion panel and restores the keyboard
			// icon, consuming the key.
			if (emotionSelector.isVisible()) {
				emotionSelector.hide();
				viewSwitcher.showPrevious();
				rivEmotion.setVisibility(View.VISIBLE);
				rivKeyboard.setVisibility(View.GONE);
				return true;
			}
			// With photos chosen, back asks before discarding; typed text alone does not trigger
			// the dialog here, unlike the header back button.
			if (Bimp.drr.size() > 0) {
				dialogDeleteWarning.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bimp.destory also runs here, so it is called whichever way the screen closes, not only
		// through the discard dialog.
		Bimp.destory();
	}

	private HeaderView.OnButtonClickListener backClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View view) {
			// Photos or typed text bring up the discard dialog; an empty screen closes at once.
			if (Bimp.drr.size() > 0 || etWords.length() > 0) {
				dialogDeleteWarning.show();
			} else {
				finish();
			}
			return true;
		}
	};

	private View.OnClickListener publishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isCanpublish()) {
				loadingWindow = new LoadingWindow(GroupPublishPicture.this, v);
				loadingWindow.show();
				// The description is the raw text of the box, and the files come from
				// AlbumFileUtils.fillListInDrr.
				initUploadTask(etWords.getText().toString(),
						AlbumFileUtils.fillListInDrr(appContext));
			}
		}
	};

	private BaseTask.TaskListener<GroupNoticePubModel> uploadTaskListener = new BaseTask.TaskListener<GroupNoticePubModel>() {
		@Override
		public void onSucess(GroupNoticePubModel result) {

			loadingWindow.dismiss();
			headerView.getOperateTextView().setEnabled(true);
			// A refused upload shows the returned message and keeps the screen open for another
			// try; success toasts, refreshes the album pictures and closes.
			if (result.isSuccess()) {
				FoxToast.showToast(GroupPublishPicture.this,
						R.string.class_pictures_upload_suc, Toast.LENGTH_LONG);
				GroupPicUpdateManager.getInstance().freshPic("pic");
				finish();
			} else {
				FoxToast.showToast(GroupPublishPicture.this, result.getMsg(), Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			headerView.getOperateTextView().setEnabled(true);
			FoxToast.showWarning(GroupPublishPicture.this,
					R.string.class_pictures_upload_fail, Toast.LENGTH_LONG);
			loadingWindow.dismiss();
		}
	};

	private void initUploadTask(String desc, List<File> files) {
		albumTask = new GroupAlbumTask(GroupPublishPicture.this);
		albumTask.setTaskListener(uploadTaskListener);
		// Arguments in order: forum id, field id, the existing album id, a null name, the
		// description and the files. albumModel must have arrived in the "album" extra, as
		// GroupAlbumCreateAcitivity sends it.
		albumTask.execute(forumDTO.getId() + "", forumDTO.getFieldId() + "",
				albumModel.getId() + "", null, desc, files);
	}
}
