/*
 * Composes a picture post: the user types text (with emotions from a selector), gathers images
 * held in the static Bimp lists, picks a target album and uploads. The album comes either from an
 * "album" extra in the launching intent, which locks the choice, or from a FindPowerAlbumTask
 * whose results are cached in albumModels and offered in an AlbumDialog. Publishing requires an
 * album and at least one bitmap, disables the publish button, and runs a FindUploadPicturesTask
 * registered with the shared TaskManager. On success the album's count and newest resource id are
 * updated and broadcast before the screen finishes. Bimp's shared state is cleared on destroy and
 * on a confirmed discard, and registered tasks are cancelled on destroy.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.AlbumModel;
import cn.teldebex.xiaoxin.album.model.UploadPicturesModle;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.FindPowerAlbumTask;
import cn.teldebex.xiaoxin.album.task.FindUploadPicturesTask;
import cn.teldebex.xiaoxin.album.task.TaskManager;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.AlbumDialog;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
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
import java.util.ArrayList;
import java.util.List;

public class PublishPicture extends FoxIocActivity {
	/**
	 * Intent extra key read in onCreate for a preselected, serializable AlbumModel.
	 */
	private final String ALBUM = "album";
	
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;

	@ViewInject(id = R.id.view_note_publish_words)
	private EditText etWords;
	@ViewInject(id = R.id.view_note_publish_emotion)
	private RotateImageView rivEmotion;
	@ViewInject(id = R.id.view_note_publish_keyboard)
	private RotateImageView rivKeyboard;
	@ViewInject(id = R.id.view_note_publish_words_left)
	private Button btnClearWords;
	@ViewInject(id = R.id.view_switcher)
	private ViewSwitcher viewSwitcher;
	@ViewInject(id=R.id.view_note_publish_voice_arrow)
	ImageView arrowImageView;
	@ViewInject(id=R.id.view_note_publish_voice_tag)
	TextView uptoTextView;
	@ViewInject(id=R.id.view_note_publish_voice)
	LinearLayout uptoLinearLayout;
	@ViewInject(id=R.id.view_publish_picture_btn_publish)
	TextView btnPub;
	
	private String photoName;
	private InputMethodManager imm;
	private HeaderView headerView;
	private EmotionSelector emotionSelector;
	private FoxConfirmDialog dialogClearWordsWarning;
	private FoxConfirmDialog dialogDeleteWarning;
	private AppContext appContext;
	private FindUploadPicturesTask findUploadPicturesTask;
	private LoadingWindow loadingWindow;
	@ViewInject(id = R.id.noScrollgridview)
	private GridView photoGrid;
	private GridAdapter adapter;
	private TaskManager taskManager;
	private FindPowerAlbumTask findPowerAlbumTask;
	AlbumDialog albumDialog;
	/**
	 * Camera output path from UIhelper.startActionCamera, held until onActivityResult adds it to
	 * Bimp after the camera returns OK.
	 */
	private String path="";

	/**
	 * Upload target; null until chosen. isCanpublish refuses to publish while it is null, and
	 * broadCast changes its count and resource id in place.
	 */
	AlbumModel albumModel;

	/**
	 * Cache of selectable albums; while it is empty, a click on the album row fetches from the
	 * server, otherwise the cached list is shown directly.
	 */
	private List<AlbumModel> albumModels = new ArrayList<AlbumModel>();

	/**
	 * Switches to the emotion panel: hides the keyboard and advances the ViewSwitcher.
	 * KeyboardListener undoes each step, so only one of the two icons is visible at a time.
	 */
	private View.OnClickListener EmotionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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

	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener() {
		@Override
		public void onEmotionSelect(SpannableString emotion) {
			// Inserts the emotion span at the cursor rather than appending it.
			etWords.getText().insert(etWords.getSelectionStart(), emotion);
		}

		@Override
		public void onEmotionDelete() {
			// Acts as backspace, removing a whole bracketed tag at once. Example: "hi[smile]" with
			// the cursor at 9: the char before is "]", lastIndexOf("[", 8) is 2, so 2..9 is
			// deleted, leaving "hi". Without a preceding "[" only one char goes; at cursor 0
			// nothing happens.
			int selection = etWords.getSelectionStart();
			String content = etWords.getText().toString();
			if (selection > 0) {
				String strEndTag = content.substring(selection - 1, selection);
				if ("]".equals(strEndTag)) {
					int start = content.lastIndexOf("[", selection - 1);
					int end = selection;
					if (start >= 0) {
						etWords.getText().delete(start, end);
						return;
					}
				}
				etWords.getText().delete(selection - 1, selection);
			}
		}

		@Override
		public void onBlankEmotionSelect() {
		}
	};

	/**
	 * Registering with the TaskManager lets onDestroy cancel the upload; the listener is set
	 * before execute so results reach uploadTaskListener.
	 */
	private void initUploadTask(String albumId, String description,
			List<File> files) {
		findUploadPicturesTask = new FindUploadPicturesTask(this);
		taskManager.addObserver(findUploadPicturesTask);
		findUploadPicturesTask.setTaskListener(uploadTaskListener);
		findUploadPicturesTask.execute(albumId, description, files);
	}

	private AdapterView.OnItemClickListener photoItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			imm.hideSoftInputFromWindow(etWords.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// The cell at index Bimp.bmp.size(), one past the last picture, opens the
			// camera/gallery popup; any other index opens PhotoActivity with that index as "ID".
			if (position == Bimp.bmp.size()) {
				window = new PopWind(PublishPicture.this, photoGrid,
						popItemClickListener);
			} else {
				Intent intent = new Intent(PublishPicture.this,
						PhotoActivity.class);
				intent.putExtra("ID", position);
				startActivity(intent);
			}

		}
	};
	private PopWind window;
	private HeaderView.OnButtonClickListener backClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View v) {
			// Asks for confirmation when pictures or text are pending, otherwise leaves at once;
			// returning true consumes the click.
			if (Bimp.drr.size() > 0 || etWords.length() > 0) {
				dialogDeleteWarning.show();
			} else {
				PublishPicture.this.finish();
			}
			return true;
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Refreshes the grid from Bimp's shared lists when the activity is brought back with a new
		// intent.
		adapter.update();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only camera results are handled here. The stored path goes into both drr and
		// oriCameraPaths; once nine paths are held, the shot is not added.
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA) {
			if (Bimp.drr.size() < 9) {
				Bimp.drr.add(path);
				Bimp.oriCameraPaths.add(path);
				adapter.update();
			}
		}

	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The first click shows a loading window and fetches; later clicks reuse the cache.
			// The cache is filled only from a non-empty result.
			if(albumModels.size()==0){
				loadingWindow=new LoadingWindow(PublishPicture.this, v);
				loadingWindow.show();
				initAlbumTask();
			}else{
				selectAlbum();
			}
		}
	};

	private AdapterView.OnItemClickListener itemPopClickListener = new AdapterView.OnItemClickListener() {// 选择相册后的回调

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			albumDialog.dismiss();
			// Sets the target album and shows it as "class>>name", the same label format as
			// onCreate and the dialog.
			albumModel = albumModels.get(position);
			uptoTextView.setText(albumModels.get(position).getClassFullName()
						+ ">>" +albumModels.get(position).getName());
		}
	};
	private void initAlbumTask() {
		findPowerAlbumTask = new FindPowerAlbumTask(this);
		taskManager.addObserver(findPowerAlbumTask);
		findPowerAlbumTask.setTaskListener(albumTaskListener);
		findPowerAlbumTask.execute();
	}
	
	private BaseTask.TaskListener<List<AlbumModel>> albumTaskListener = new BaseTask.TaskListener<List<AlbumModel>>() {
		@Override
		public void onSucess(List<AlbumModel> result) {
			// An empty result shows a toast and leaves the cache empty, so the next click fetches
			// again.
			loadingWindow.dismiss();
			if (!CollectionUtils.isEmpty(result)) {
				for (AlbumModel albumModel : result) {
					// Adding only albums not already cached keeps the list free of duplicates
					// under AlbumModel.equals; system albums (uid "-1") stay out, as in the
					// picker, so a picker position indexes this list.
					if (!albumModels.contains(albumModel) && !"-1".equals(albumModel.getUid())) {
						albumModels.add(albumModel);
					}
				}
				selectAlbum();
			} else {
				FoxToast.showToast(PublishPicture.this,
						R.string.class_pictures_nopicture,
						Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			loadingWindow.dismiss();
			// The warning text comes from the exception's cause.
			FoxToast.showWarning(PublishPicture.this, exception
					.getCause().getMessage(), Toast.LENGTH_LONG);
		}
	};
	
	private View.OnClickListener publishClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// On success isCanpublish also disables the publish button, so a second tap can't
			// start another upload; both upload callbacks enable it again.
			if (isCanpublish()) {
				loadingWindow = new LoadingWindow(PublishPicture.this,v);
				loadingWindow.show();
				// The album id is sent as a string, with the file list produced by
				// AlbumFileUtils.fillListInDrr.
				initUploadTask(
						String.valueOf(albumModel.getId()),
						etWords.getText().toString(),
						AlbumFileUtils.fillListInDrr(appContext));
			}
		}
	};

	/**
	 * Checks the album first and the bitmaps second, so only the first failing warning is shown.
	 */
	private boolean isCanpublish() {
		boolean isCan = false;
		if (albumModel == null) {
			FoxToast.showWarning(PublishPicture.this,R.string.class_album_select, Toast.LENGTH_LONG);
		} else if (CollectionUtils.isEmpty(Bimp.bmp)) {
			FoxToast.showWarning(PublishPicture.this, R.string.class_picture_selectno,Toast.LENGTH_LONG);
		} else {
			btnPub.setEnabled(false);
			isCan = true;
		}
		return isCan;
	}

	private BaseTask.TaskListener<UploadPicturesModle> uploadTaskListener = new BaseTask.TaskListener<UploadPicturesModle>() {
		@Override
		public void onSucess(UploadPicturesModle result) {
			loadingWindow.dismiss();
			btnPub.setEnabled(true);
			// Success means a non-empty list of resource ids; an empty list is reported as a
			// failed upload even though the task completed.
			if (!CollectionUtils.isEmpty(result.getResourceIds())) {
				FoxToast.showToast(PublishPicture.this,
						R.string.class_pictures_upload_suc,
						Toast.LENGTH_LONG);
				broadCast(result);
			} else {
				FoxToast.showToast(PublishPicture.this,
						R.string.class_pictures_upload_fail,
						Toast.LENGTH_LONG);
			}

		}
		// Updates the cached album before broadcasting. Example: ids "12","40","7" give maxId 40,
		// and a count of "5" becomes "8". Ids are parsed as longs, the count as an int.
		private void broadCast(UploadPicturesModle result){
			long maxId=0;
			for (int i = 0; i < result.getResourceIds().size(); i++) {
				if(Long.valueOf(result.getResourceIds().get(i))>maxId){
					maxId=Long.valueOf(result.getResourceIds().get(i));
				}
			}
			int currentCount=Integer.valueOf(albumModel.getCount());
			int uploadCount=result.getResourceIds().size();
			currentCount+=uploadCount;
			albumModel.setCount(String.valueOf(currentCount));
			albumModel.setResourceId(String.valueOf(maxId));
			// Announces the updated album under action "cn.teldebex.Album_create" with an UPLOAD
			// marker, then closes the screen.
			Intent intent=new Intent();
			intent.putExtra(ClassPicturesFragement.BRODCAST, ClassPicturesFragement.UPLOAD);
			intent.putExtra("album", albumModel);
			intent.setAction("cn.teldebex.Album_create");
			sendBroadcast(intent);
			PublishPicture.this.finish();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// Re-enables publishing so the user can retry after the warning.
			btnPub.setEnabled(true);
			FoxToast
			.showWarning(PublishPicture.this, R.string.class_pictures_upload_fail,Toast.LENGTH_LONG);
			loadingWindow.dismiss();
		}
	};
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
			// The popup is dismissed after any click, including ids neither case matches.
			window.dismiss();
		}

	};

	private void startActionCamera() {
		// Keeps the returned path for onActivityResult.
		path=UIhelper.startActionCamera(this, "start_from_pub");
	}

	private void startTakePicture() {
		UIhelper.startTakePicture(this, "start_from_pub");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.publish_picture);
		appContext = (AppContext) getApplicationContext();
		taskManager = TaskManager.getInstance();
		// A preselected album locks the row: the arrow is hidden and no click listener is set.
		albumModel=(AlbumModel) getIntent().getSerializableExtra(ALBUM);
		if(albumModel!=null){
			uptoTextView.setText(albumModel.getClassFullName()
					+ ">>" + albumModel.getName());
			arrowImageView.setVisibility(View.GONE);
			uptoLinearLayout.setClickable(false);
		}else{
			uptoLinearLayout.setOnClickListener(clickListener);
		}
		rivEmotion.setOnClickListener(EmotionListener);
		rivKeyboard.setOnClickListener(KeyboardListener);
		emotionSelector = new EmotionSelector(this);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);
		headerView = new HeaderView(this);
		headerView.setOnButtonClickListener(backClickListener);
		headerView.onCreate(savedInstanceState);
		headerView.getOperateTextView().setVisibility(View.GONE);
		btnPub.setOnClickListener(publishClickListener);
		headerView.setTitle(R.string.publish_photo_title);
		photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(photoItemClickListener);
		// The counter shows the remaining characters, the maximum minus the current length.
		btnClearWords.setText(getString(R.string.view_note_publish_words_left,
				Constants.PUB_WORDS_MAX_LENGTH - etWords.getText().toString().length()));
		btnClearWords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!StringUtils.isEmpty(etWords.getText().toString())) {
					dialogClearWordsWarning.show();
				}
			}
		});

		// LengthFilter caps all edits, typed or inserted, at PUB_WORDS_MAX_LENGTH, so the counter
		// never goes below zero.
		InputFilter[] filters={new InputFilter.LengthFilter(Constants.PUB_WORDS_MAX_LENGTH)};//输入最大值
		etWords.setFilters(filters);
		etWords.addTextChangedListener(new TextWatcher() {
			int length = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Recomputed on every change, including emotion inserts and clearing.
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

		dialogClearWordsWarning = new FoxConfirmDialog(this,
				R.string.view_note_publish_words_clear_title,
				R.string.view_note_publish_words_clear_content);
		dialogClearWordsWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing goes through the TextWatcher, so the counter resets to the
						// maximum.
						etWords.setText("");
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogClearWordsWarning.hide();
					}
				}).setPositiveButtonText(R.string.confirm)
				.setNegativeButtonText(R.string.cancel);

		dialogDeleteWarning = new FoxConfirmDialog(this,
				R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);
		dialogDeleteWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears Bimp's shared lists before finishing, so the next launch starts
						// empty.
						Bimp.destory();
						PublishPicture.this.finish();
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogDeleteWarning.hide();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first closes the emotion panel, as KeyboardListener does but without showing
			// the keyboard. After that only pending pictures, not text, trigger the discard
			// dialog; otherwise the default back handling runs.
			if (emotionSelector.isVisible()) {
				emotionSelector.hide();
				viewSwitcher.showPrevious();
				rivEmotion.setVisibility(View.VISIBLE);
				rivKeyboard.setVisibility(View.GONE);
				return true;
			} else {
				if (Bimp.drr.size() > 0) {
					dialogDeleteWarning.show();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears Bimp's shared state and cancels the tasks registered with the shared TaskManager.
		Bimp.destory();
		taskManager.cancelAll();
	}
	
	/**
	 * Builds "class>>name" labels in albumModels order, skipping albums whose uid is "-1".
	 */
	private List<String> getClassnames(){
		List<String> className=new ArrayList<String>();
		for (int i = 0; i < albumModels.size(); i++) {
			if(!"-1".equals(albumModels.get(i).getUid())){
				className.add(albumModels.get(i).getClassFullName() + ">>"+ albumModels.get(i).getName());
			}
		}
		return className;
	}
	
	private void selectAlbum() {
		// A new dialog is built on each call and kept in albumDialog so itemPopClickListener can
		// dismiss it.
		albumDialog = new AlbumDialog(PublishPicture.this);
		albumDialog.setTitle(R.string.class_album_select);
		albumDialog.setNames(getClassnames());
		albumDialog
				.setListViewItemListern(itemPopClickListener);
		albumDialog.show();
	}
}
