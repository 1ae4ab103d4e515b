/*
 * Runs the screen for composing a note from typed words, up to nine pictures, one recorded voice
 * clip, or a preset emotion text; the mode comes from the "key_main_menu_id" extra. onCreate sets
 * which widgets are visible for that mode and wires every listener. Recording moves through a
 * NONE/START/PAUSE state machine on tvPressToTalk and an XxinMediaRecorder writing to voicePath.
 * Pictures live in the static Bimp lists, which the camera and album helpers also use. publishNote
 * checks the content, builds a Tweet in createTweet, hands it to the app's upload manager and
 * closes; error messages come back through MyHandler.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.XxinMediaRecorder;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.widget.EmotionSelector;
import cn.teldebex.xiaoxin.widget.FoxGridView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.GridAdapter;
import com.elrazo.multiselectalbum.PopWind;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotePubView extends FoxIocActivity {

	public static final String TAG = "Xiaoxin-NotePubView";
	// 标示发布成功
	public static final int VIEW_STATE_TWEET_PUBLISH_SUCCESS = 10;
	/**
	 * MyHandler has no case for this value, so a message carrying it falls through to the default
	 * branch.
	 */
	public static final int VIEW_STATE_IMAGE_DONE = 20;
	// 表情动态发布失败
	public static final int VIEW_STATE_TWEET_PUBLISH_EMOTION_FAIL = -10;
	// 动态发布出错状态
	public static final int VIEW_STATE_TWEET_ERROR = -1;

	// 发送按钮
	private TextView btnSend;

	private RotateImageView btnBack;

	private AppContext appContext;

	// 表情
	@ViewInject(id = R.id.view_note_publish_emotion)
	private RotateImageView rivEmotion;

	@ViewInject(id = R.id.view_note_publish_keyboard)
	private RotateImageView rivKeyboard;

	@ViewInject(id = R.id.view_note_publish_visual_text)
	private TextView tvVisual;

	private RotateImageView rivPlain;

	private EmotionSelector emotionSelector;

	/**
	 * Set by dispatchTouchEvent on the first touch and read in onNewIntent to decide whether a
	 * "finish" command may close the screen.
	 */
	private boolean hasTouched;

	// 语音按钮
	@ViewInject(id = R.id.view_note_publish_voice)
	private View vAddRecord;

	@ViewInject(id = R.id.view_note_publish_content)
	private View vEditArea;

	@ViewInject(id = R.id.view_note_publish_title)
	private TextView lbTitle;

	/**
	 * Used as the visible title and as the page name given to StatService, so onResume and onPause
	 * report the same name.
	 */
	private String statNotePubViewTitle = "NotePubView";

	private InputMethodManager imm;

	/****************** 语音输入项 ***************/
	// 语 音标题
	@ViewInject(id = R.id.view_note_publish_voice_tag)
	private TextView tvVoiceTag;

	@ViewInject(id = R.id.view_note_publish_voice_record)
	private View vVoice;

	@ViewInject(id = R.id.view_tweet_publish_voice_icon)
	private ImageView ivVoicePlay;

	@ViewInject(id = R.id.view_tweet_publish_voice_delete)
	private RotateImageView rivVoiceDelete;

	@ViewInject(id = R.id.view_tweet_publish_voice_length)
	private TextView tvVoiceLength;

	@ViewInject(id = R.id.view_post_voice_list_layout)
	private LinearLayout loPostAudioList;

	@ViewInject(id = R.id.view_post_edit_textlayout)
	private LinearLayout loPostTextEdit;
	/*************** 语音输入项结束 **************/

	/********************** 语音窗体 **********************/
	// 语音添加窗体
	@ViewInject(id = R.id.view_note_publish_record_button_box)
	private View vRecordWidgets;

	@ViewInject(id = R.id.view_note_publish_press_to_talk)
	private TextView tvPressToTalk;

	// 彗星背景动画效果
	@ViewInject(id = R.id.recorder_box)
	private View vRecordEffectWidgets;

	@ViewInject(id = R.id.recorder_bmp)
	private ImageView ivRecordEffect;

	@ViewInject(id = R.id.remove_recording)
	private Button removeRecording;

	@ViewInject(id = R.id.confim_to_end_recording)
	private Button endRecording;

	/************************* 语音窗体结束 ***********************/
	private MyHandler tweetPubHandler = new MyHandler(this);

	/**
	 * A fresh UUID is made for each new recorder; it becomes the file name under the audio
	 * directory and the id of the attached FoxAudio.
	 */
	private String voiceId;
	// 音频长度
	private long mediaLength;
	// 音频路径
	private String voicePath;

	/**
	 * Created on the first playAudio call and reused after that; onDestroy releases it and sets it
	 * back to null.
	 */
	private MediaPlayer mediaPlayer;

	/********************** 录 音 *****************************/
	private XxinMediaRecorder mRecorder;

	/******************** 添加照片 **************************/
	@ViewInject(id = R.id.dialog_picture_selector)
	private View vPictureSelector;

	@ViewInject(id = R.id.dialog_picture_selector_from_camara)
	private Button btnFromCamara;

	@ViewInject(id = R.id.dialog_picture_selector_from_album)
	private Button btnFromAlbum;

	@ViewInject(id = R.id.cancel)
	private Button btnCancel;

	/** 常用 */
	private Intent intent;
	/** 文件路径 */
	private String path = "";

	private FoxConfirmDialog dialogDeleteWarning;

	@ViewInject(id = R.id.view_note_publish_visual)
	private LinearLayout llVisual;

	@Inject
	private HttpUtils httpUtils;
	private ContactItem host;
	/**
	 * A non-null value means a finished recording is attached to the note; hasVoice tests this,
	 * and deleting the clip sets it back to null.
	 */
	private FoxAudio voice;

	/**
	 * Stays -1 unless a row is chosen in dialogVisual, which stores the row index minus one;
	 * createTweet copies it into the tweet.
	 */
	private int visual = -1;

	private String relativePeople = "";

	/**********************************************************/

	@ViewInject(id = R.id.view_note_publish_pictures)
	private GridView gvPictures;

	private GridAdapter adtPicture;

	@ViewInject(id = R.id.view_note_publish_emotion_pictures)
	private FoxGridView fgvEmotions;

	private EmotionAdapter adtEmotions;

	/**
	 * Labels for the emotion grid, read by EmotionAdapter at the same index as the EmotionUtils
	 * images.
	 */
	private String[] EMOTIONS_NAME;

	/**
	 * Preset texts picked by the host's type in onCreate; for any other host type the array stays
	 * null.
	 */
	private String[] EMOTIONS_CONTENT;

	/**
	 * -1 means no emotion; otherwise NOTE_EMOTION_BASE_ID plus the grid index of the chosen
	 * emotion.
	 */
	private int selectedEmotionId = -1;

	private PopWind window;

	/**
	 * Refilled on every llVisual click and shown through the adapter held by dialogVisual, so the
	 * list is changed in place and never replaced.
	 */
	private List<TagItem> visualDescriptionList;
	private FoxListViewDialog dialogVisual;
	/**
	 * The menu id that opened the screen; the picture popup sets it to -1 so that later picker
	 * cancels leave the draft open.
	 */
	private int selectedButtonId;

	@ViewInject(id = R.id.loading_box)
	private View vLoading;

	@Inject
	private TweetService tweetService;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;

	/**
	 * Taken from ivVoicePlay's background the first time playback starts, then reused to start and
	 * stop the play animation.
	 */
	private AnimationDrawable animVoiceIcon;

	@ViewInject(id = R.id.view_note_publish_words)
	private EditText etWords;

	@ViewInject(id = R.id.view_note_publish_words_left)
	private Button btnClearWords;

	private FoxConfirmDialog dialogClearWordsWarning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_note_publish);

		appContext = (AppContext) getApplication();
		host = appContext.getHost();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		SharedPreferenceUtils.getInstances("account_settings", this);
		btnBack = (RotateImageView) findViewById(R.id.view_post_header_btn_back);
		btnSend = (TextView) findViewById(R.id.post_view_btn_post);
		FoxBitmap h = new FoxBitmap();
		h.setId("aaccb330b7814688af3b0022fea779e3");

		emotionSelector = new EmotionSelector(this);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);

		// Both emotion arrays are loaded before the grid adapter is attached, because getView
		// reads EMOTIONS_NAME by position.
		EMOTIONS_NAME = getResources().getStringArray(R.array.emotions_name);
		if (appContext.getHost().getType() == Contact.TYPE_TEACHER) {
			EMOTIONS_CONTENT = getResources().getStringArray(
					R.array.emotions_teacher);
		} else if (appContext.getHost().getType() == Contact.TYPE_STUDENT) {
			EMOTIONS_CONTENT = getResources().getStringArray(
					R.array.emotions_student);
		} else if (appContext.getHost().getType() == Contact.TYPE_PARENT) {
			EMOTIONS_CONTENT = getResources().getStringArray(
					R.array.emotions_parent);
		}

		adtEmotions = new EmotionAdapter();
		fgvEmotions.setAdapter(adtEmotions);
		fgvEmotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Stores the tapped index first so that the notify call redraws the grid with the
				// selected image on that cell.
				adtEmotions.selectIndex = pos;
				adtEmotions.notifyDataSetChanged();

				// Replaces the whole text with the preset instead of inserting it at the cursor.
				etWords.setText(EMOTIONS_CONTENT[pos]);

				// The third item (pos 2) gives NOTE_EMOTION_BASE_ID + 2, which createTweet sends
				// only in emotion mode.
				selectedEmotionId = pos + Constants.NOTE_EMOTION_BASE_ID;
				// Moves the cursor to the end of the new text so that further typing appends.
				etWords.setSelection(etWords.getText().toString().length());

			}
		});

		// The counter shows the maximum minus the current length; with empty text it shows the
		// full maximum.
		btnClearWords.setText(getString(R.string.view_note_publish_words_left,
				Constants.NOTE_WORDS_MAX_LENGTH - etWords.getText().toString().length()));

		btnClearWords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The confirmation appears only when there is text to clear; tapping with an empty
				// field does nothing.
				if (!StringUtils.isEmpty(etWords.getText().toString())) {
					dialogClearWordsWarning.show();
				}

			}
		});

		// The length filter also applies to setText calls, so the presets and appended contact
		// names are capped as well and the counter does not go below zero.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
				Constants.NOTE_WORDS_MAX_LENGTH) };
		etWords.setFilters(filters);

		etWords.addTextChangedListener(new TextWatcher() {
			// Length seen after the previous change, used by afterTextChanged to tell growth from
			// deletion.
			int length = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				btnClearWords.setText(getString(
						R.string.view_note_publish_words_left,
						Constants.NOTE_WORDS_MAX_LENGTH - etWords.getText().toString().length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Only growth counts, and only the last character of the whole text is checked:
				// "hi" becoming "hi@" (2 to 3) opens the picker, while deleting back to a trailing
				// '@' does not.
				if (s.length() > length) {
					int pos = s.length() - 1;
					if (s.charAt(pos) == '@') {
						Intent intent = new Intent(NotePubView.this,
								GroupView.class);
						// 组设置模式
						intent.putExtra("key_view_type",
								ViewType.TWEET_PUB_NOTE.toString());
						// The picked contact comes back in onActivityResult under
						// REQUEST_TYPE_SELECT_NAME_FROM_GROUP, which appends the name to the end
						// of the text.
						startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_NAME_FROM_GROUP);
					}
				}
				length = s.length();

			}
		});

		// This is built after the clear button's listener is set; that is fine because the
		// listener reads the field only when the button is clicked.
		dialogClearWordsWarning = new FoxConfirmDialog(this,
				R.string.view_note_publish_words_clear_title,
				R.string.view_note_publish_words_clear_content);
		dialogClearWordsWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
						}).setPositiveButtonText(R.string.confirm)
				.setNegativeButtonText(R.string.cancel);

		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);

		dialogDeleteWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 现场释放
								Bimp.destory();
								// The recorded file is removed only when a clip is attached, since
								// voice holds its path.
								if (hasVoice()) {
									FileUtils.deleteFile(voice.getUri());
								}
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
						}).setPositiveButtonText(R.string.sys_exit_now)
				.setNegativeButtonText(R.string.sys_continue_edit);

		adtPicture = new GridAdapter(this);
		gvPictures.setAdapter(adtPicture);
		gvPictures.setOnItemClickListener(picsItemListener);

		// 发布方式
		intent = getIntent();
		// Each case below sets widget visibility for one mode; an unknown id keeps the inflated
		// layout as it is.
		selectedButtonId = intent.getExtras().getInt("key_main_menu_id");

		switch (selectedButtonId) {
		// Voice mode shows only the edit area and the voice entry, hiding the picture grid, the
		// text layout and the emotion grid.
		case R.id.view_home_header_post_audio:
			statNotePubViewTitle = this.getString(R.string.view_tweet_publish_title_audio);
			
			gvPictures.setVisibility(View.GONE);
			vEditArea.setVisibility(View.VISIBLE);
			vAddRecord.setVisibility(View.VISIBLE);
			llVisual.setVisibility(View.GONE);
			fgvEmotions.setVisibility(View.GONE);
			loPostTextEdit.setVisibility(View.GONE);
			loPostAudioList.setVisibility(View.GONE);
			
			break;
		case R.id.view_main_menu_note_words:
			statNotePubViewTitle = this.getString(R.string.view_tweet_publish_title_note);
			
			gvPictures.setVisibility(View.VISIBLE);
			vEditArea.setVisibility(View.VISIBLE);
			vAddRecord.setVisibility(View.GONE);
			llVisual.setVisibility(View.GONE);
			fgvEmotions.setVisibility(View.GONE);
			loPostTextEdit.setVisibility(View.VISIBLE);
			loPostAudioList.setVisibility(View.GONE);

			break;
		// Camera mode opens the camera at once; the picture is added when the result arrives, and
		// a cancel closes the screen.
		case R.id.view_main_menu_note_camera:
			statNotePubViewTitle = this.getString(R.string.from_camara)
					+ this.getString(R.string.view_tweet_publish_title_note);
			
			gvPictures.setVisibility(View.VISIBLE);
			vEditArea.setVisibility(View.VISIBLE);
			vAddRecord.setVisibility(View.GONE);
			llVisual.setVisibility(View.GONE);
			fgvEmotions.setVisibility(View.GONE);
			startActionCamera();
			break;
		case R.id.view_main_menu_note_album:
			statNotePubViewTitle = this.getString(R.string.from_album)
					+ this.getString(R.string.view_tweet_publish_title_note);
			
			gvPictures.setVisibility(View.VISIBLE);
			vEditArea.setVisibility(View.VISIBLE);
			vAddRecord.setVisibility(View.GONE);
			llVisual.setVisibility(View.GONE);
			fgvEmotions.setVisibility(View.GONE);
			startTakePicture();
			break;
		// Emotion mode starts with the first preset, matching EmotionAdapter's initial selectIndex
		// of 0, so the highlight and the text agree.
		case R.id.view_main_menu_note_emotion:
			statNotePubViewTitle = this.getString(R.string.from_emotion)
					+ this.getString(R.string.view_tweet_publish_title_note);
			
			gvPictures.setVisibility(View.GONE);
			vEditArea.setVisibility(View.GONE);
			vAddRecord.setVisibility(View.GONE);
			llVisual.setVisibility(View.GONE);
			fgvEmotions.setVisibility(View.VISIBLE);

			selectedEmotionId = Constants.NOTE_EMOTION_BASE_ID;
			etWords.setText(EMOTIONS_CONTENT[0]);
			etWords.setSelection(etWords.getText().toString().length());

			break;
		default:
			break;
		}
		
		lbTitle.setText(statNotePubViewTitle);


		rivEmotion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showEmotionSelector();

			}


		});

		rivKeyboard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImm();
			}
		});

		// Any earlier recorder is reset and dropped so that the next press on tvPressToTalk
		// creates a new file. The send button is hidden while the panel is open; resertRecordView
		// shows it again.
		vAddRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mRecorder != null) {
					mRecorder.resertMediaRecord();
					mRecorder = null;
				}
				imm.hideSoftInputFromWindow(etWords.getWindowToken(),
						0); // 强制隐藏键盘
				emotionSelector.hide();
				vRecordWidgets.setVisibility(View.VISIBLE);
				removeRecording.setVisibility(View.GONE);
				endRecording.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
			}
		});

		// This button is shown only in the PAUSE state, so the recorder exists when recordComplete
		// stops it.
		endRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				recordComplete();

				resertRecordView();

			}
		});

		// This button is shown only in the START state, so cancelRecording finds a recorder to
		// stop.
		removeRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resertRecordView();
				cancelRecording();

			}
		});
		// 处理语音录制
		tvPressToTalk.setOnClickListener(new View.OnClickListener() {
			Drawable voiceImage = null;

			@Override
			public void onClick(View v) {

				// NONE goes to START and creates a recorder, START goes to PAUSE and pauses it,
				// and PAUSE goes back to START and resumes it. Each step swaps the icon and label
				// and shows only one of the remove and end buttons.
				switch (ros) {
				case NONE:
					// Disables the panel while a recording is in progress; showAddVoiceTag enables
					// it again after a cancel.
					vRecordWidgets.setEnabled(false);
					ros = RecordOperStatus.START;
					voiceImage = getResources().getDrawable(
							R.drawable.btn_press_to_end_talk);
					voiceImage.setBounds(0, 0,
							voiceImage.getIntrinsicWidth(),
							voiceImage.getIntrinsicHeight());
					tvPressToTalk.setCompoundDrawables(null,
							voiceImage, null, null);
					tvPressToTalk
							.setText(R.string.widget_chat_input_press_end_record);
					vRecordEffectWidgets.setVisibility(View.VISIBLE);
					removeRecording.setVisibility(View.VISIBLE);
					endRecording.setVisibility(View.GONE);
					startRecording();
					break;
				case START:
					ros = RecordOperStatus.PAUSE;

					voiceImage = getResources().getDrawable(
							R.drawable.btn_press_to_talk);
					voiceImage.setBounds(0, 0,
							voiceImage.getIntrinsicWidth(),
							voiceImage.getIntrinsicHeight());
					tvPressToTalk.setCompoundDrawables(null,
							voiceImage, null, null);
					tvPressToTalk
							.setText(R.string.widget_chat_input_continue_record);
					removeRecording.setVisibility(View.GONE);
					endRecording.setVisibility(View.VISIBLE);
					vRecordEffectWidgets.setVisibility(View.GONE);
					pauseRecording();

					break;

				case PAUSE:

					ros = RecordOperStatus.START;

					voiceImage = getResources().getDrawable(
							R.drawable.btn_press_to_end_talk);
					voiceImage.setBounds(0, 0,
							voiceImage.getIntrinsicWidth(),
							voiceImage.getIntrinsicHeight());
					tvPressToTalk.setCompoundDrawables(null,
							voiceImage, null, null);
					tvPressToTalk
							.setText(R.string.widget_chat_input_press_end_record);
					vRecordEffectWidgets.setVisibility(View.VISIBLE);
					removeRecording.setVisibility(View.VISIBLE);
					endRecording.setVisibility(View.GONE);
					startRecording();
					break;
				default:
					break;

				}
			}

		});
		// 点击空白区域关闭录音窗口
		vRecordWidgets.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the panel is hidden; ros and the recorder are not changed here.
				vRecordWidgets.setVisibility(View.GONE);

			}
		});

		rivVoiceDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deletes the file, stops playback, then clears voice so that hasVoice turns false
				// and the add entry becomes usable again.
				FileUtils.deleteFile(voicePath);
				stopAudio();
				voice = null;
				showAddVoiceTag();
			}
		});

		etWords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImm();
			}
		});

		vVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				playAudio();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				publishNote();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes at once when there are no words, no pictures and no voice; otherwise asks
				// for confirmation first.
				if (StringUtils.isEmpty(etWords.getText().toString())
						&& !hasPicture() && !hasVoice()) {
					finish();
				} else {
					dialogDeleteWarning.show();
				}
			}
		});

		vLoading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 做静态点击，否则无法取消背景点击
			}
		});

		// 设置可见性列表
		visualDescriptionList = new ArrayList<TagItem>();
		// The adapter wraps visualDescriptionList itself, so clearing and refilling that list
		// before show changes the rows shown.
		ListDialogAdapter adtVisual = new ListDialogAdapter(
				visualDescriptionList, false, this, false);
		dialogVisual = new FoxListViewDialog(this, R.string.operation,
				adtVisual);
		dialogVisual
				.setOnDialogDisplayListener(
						new FoxListViewDialog.OnDialogDisplayListener() {

							@Override
							public void onDialogShow() {
								// Refreshes the dialog from the list each time it opens, after the
								// llVisual click has rebuilt it.
								dialogVisual.flush();

							}

							@Override
							public void onDialogHide() {

							}
						})
				.setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								dialogVisual.dismiss();
								// The first row maps to -1, the same as the default. For a
								// teacher, row 1 ("for me") gives 0 and row 4 gives 3.
								NotePubView.this.visual = position - 1;
								// The label is the row title followed by the visibility suffix
								// string.
								tvVisual.setText(visualDescriptionList.get(
										position).getTitle()
										+ NotePubView.this
												.getString(R.string.view_note_publish_visual));
							}

						});

		llVisual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clearing first prevents duplicate rows when the dialog is opened again. The rows
				// depend on the role string: "teacher" gets five, "student" gets four, and any
				// other role gets an empty list.
				NotePubView.this.visualDescriptionList.clear();
				// 对 权限可见性进行进一步确认
				if (NotePubView.this.appContext.getHostRole().equals("teacher")) {

					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_visual_for_allschool)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_visual_for_me)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_visual_for_my_friend)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_teacher_visual_for_all_teacher)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_teacher_visual_for_my_student)));

				} else if (NotePubView.this.appContext.getHostRole().equals(
						"student")) {
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_student_visual_for_all)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_visual_for_my_friend)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_student_visual_for_my_teacher)));
					visualDescriptionList
							.add(new TagItem(
									NotePubView.this
											.getString(R.string.view_note_publish_student_visual_for_my_classmate)));

				}

				dialogVisual.show();

			}
		});
		// 默认可见性，如果是发送至全校处理
		if (appContext.getHost().getType() == Contact.TYPE_TEACHER) {
			// Teachers start with the all-school label, matching visual -1 and the first teacher
			// row, except in emotion mode.
			if (selectedButtonId != R.id.view_main_menu_note_emotion) {
				tvVisual.setText(getString(R.string.view_note_publish_visual_for_allschool)
						+ this.getString(R.string.view_note_publish_visual));

			}
		}
		// 处理第三方的邀请，处理第三方邀请按键被按下
		if (!appContext.isLogin()) {
			// A host that is not logged in is sent to the login screen, and any shared content in
			// the intent is ignored.
			UIhelper.toLoginView(this);
		} else {
			// 处理外部的图片请求
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			// Share intents of an image type add pictures to the grid, whatever mode onCreate
			// chose.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					handSendImage(intent); // 处理发送图片
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
					&& type != null) {
				if (type.startsWith("image/")) {
					handSendMultipleImages(intent); // 处理发送多张图片
				}
			}
			// Any intent carrying a MIME type hides the emotion grid, whether or not an image was
			// added.
			if (type != null) {
				fgvEmotions.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Swaps the emotion and keyboard toggles and hides the soft keyboard before showing the panel,
	 * so the two do not appear together.
	 */
	private void showEmotionSelector() {
		rivEmotion.setVisibility(View.GONE);
		rivKeyboard.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(etWords.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		emotionSelector.show();
	}

	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener() {

		@Override
		public void onEmotionSelect(SpannableString emotion) {


			// Inserts the emotion span at the cursor, keeping the text on both sides.
			etWords.getText().insert(etWords.getSelectionStart(), emotion);

		}

		@Override
		public void onEmotionDelete() {

			// When the character before the cursor is ']' and a '[' exists at or before it, the
			// whole bracketed token is deleted. For "ok[smile]" with the cursor at 9, the '[' is
			// at 2 and 2..9 is removed, leaving "ok". Otherwise one character is deleted; at
			// position 0 nothing happens.
			int selection = etWords.getSelectionStart();

			String content = etWords.getText().toString();

			if (selection > 0) {
				String strEndTag = content.substring(selection - 1, selection);
				int start = content.lastIndexOf("[", selection - 1);
				if ("]".equals(strEndTag) && start >= 0) {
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

	enum RecordOperStatus {
		NONE, START, PAUSE
	}

	/** 语音录制情况 */
	private RecordOperStatus ros = RecordOperStatus.NONE;

	/**
	 * Returns the press-to-talk control to NONE with its first icon and label, hides the panel and
	 * effect, and shows send again; the recorder is left untouched.
	 */
	private void resertRecordView() {
		ros = RecordOperStatus.NONE;
		Drawable voiceImage = getResources().getDrawable(
				R.drawable.btn_press_to_talk);
		voiceImage.setBounds(0, 0, voiceImage.getIntrinsicWidth(),
				voiceImage.getIntrinsicHeight());
		tvPressToTalk.setCompoundDrawables(null, voiceImage, null,
				null);
		tvPressToTalk
				.setText(R.string.widget_chat_input_press_to_record);
		vRecordEffectWidgets.setVisibility(View.GONE);
		vRecordWidgets.setVisibility(View.GONE);
		btnSend.setVisibility(View.VISIBLE);
	}

	/**
	 * The reverse of showEmotionSelector: it swaps the toggles back, hides the emotion panel and
	 * asks for the soft keyboard.
	 */
	private void showImm() {
		rivEmotion.setVisibility(View.VISIBLE);
		rivKeyboard.setVisibility(View.GONE);
		emotionSelector.hide();
		imm.showSoftInput(etWords, 0);
	}

	private void initVoiceRecorder() {

		// Every call makes a new UUID, so each recorder writes its own file: the audio directory,
		// then the UUID, then ".amr".
		voiceId = StringUtils.getUUID();
		voicePath = StringUtils.concat(new String[] {
				Constants.buildAudioPath(), voiceId, ".amr" });

		mRecorder = new XxinMediaRecorder(ivRecordEffect, voicePath);

	}

	private void pauseRecording() {

		if (mRecorder != null) {
			mRecorder.pause();
		}

	}

	/**
	 * The first start creates and starts a recorder; later starts resume the same one. Any
	 * exception goes to onRecorderError, which resets the panel and deletes the file.
	 */
	private void startRecording() {
		try {

			if (mRecorder == null) {
				initVoiceRecorder();
				mRecorder.start();
			} else {
				mRecorder.resume();
			}

		} catch (Exception e) {
			onRecorderError(e.getMessage());
		}

	}

	/**
	 * The add tag is shown again before stopping; a failure to stop is reported, and the file is
	 * deleted either way.
	 */
	private void cancelRecording() {
		showAddVoiceTag();
		try {

			mRecorder.stop();

		} catch (IllegalStateException e) {
			onRecorderError(e.getMessage());
		} catch (Exception e) {
			onRecorderError(e.getMessage());
		}
		FileUtils.deleteFile(voicePath);
	}

	/**
	 * A duration below 1 is reported as too short through onRecorderError, which deletes the file,
	 * so voice stays null. The recorder stays assigned afterward until the voice entry is opened
	 * again.
	 */
	private void recordComplete() {

		try {
			mRecorder.stop();
			mediaLength = mRecorder.getRecordDuration();

			if (mediaLength >= 1L) {
				addVoiceToNote();
			} else {
				onRecorderError(this.getString(R.string.ex_audio_not_length_enough));
			}
		} catch (IllegalStateException e) {
			onRecorderError(e.getMessage());
		} catch (Exception e) {
			onRecorderError(e.getMessage());
		}

	}

	/**
	 * A FoxAudio is created only when none is attached yet; its id is the UUID plus the file's
	 * extension, for example "abc" plus "." plus "amr".
	 */
	private void addVoiceToNote() {

		if (voice == null) {
			voice = new FoxAudio();
			voice.setSuffix("amr");
			voice.setId(voiceId + "." + FileUtils.getExt(voicePath));
		}

		voice.obj = getString(R.string.sys_voice_from_android,
				appContext.getDevicesInfo()) + "." + voice.getSuffix();

		voice.setLength(mediaLength);

		File file = new File(voicePath);
		// The size is in kilobytes rounded to a whole number: 1536 bytes is 1.5 KB, which rounds
		// to 2.
		float voiceSize = Math.round(file.length() / 1024f);

		voice.setSize(voiceSize);
		voice.setUri(voicePath);
		voice.setUrl(voicePath);
		voice.setDownloadState(2);

		vRecordWidgets.setVisibility(View.GONE);
		showVoice();

	}

	/**
	 * Hides the clip row and re-enables the voice entry and panel so another recording can start.
	 */
	private void showAddVoiceTag() {
		loPostAudioList.setVisibility(View.GONE);
		vAddRecord.setEnabled(true);
		vRecordWidgets.setEnabled(true);
		tvVoiceTag.setVisibility(View.VISIBLE);
		tvVoiceTag.setEnabled(true);
	}

	/**
	 * Disabling the voice entry keeps the note to one clip until it is deleted.
	 */
	private void showVoice() {

		tvVoiceTag.setEnabled(false);
		loPostAudioList.setVisibility(View.VISIBLE);
		tvVoiceLength.setText(DateUtils.formatTimeLong(mediaLength, Calendar.MINUTE));

		vAddRecord.setEnabled(false);
	}

	/**
	 * The panel is always reset; the file is deleted and the toast shown only when a recording
	 * path has been set.
	 */
	private void onRecorderError(String errorMsg) {

		resertRecordView();
		if (!StringUtils.isEmpty(voicePath)) {
			File file = new File(voicePath);
			FileUtils.deleteFile(file);
			FoxToast.showException(this,
					getString(R.string.ex_record_prefix, errorMsg),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Each tap toggles playback: a playing clip stops, otherwise the player is reset and started
	 * on voicePath. The completion listener calls stopAudio so that the animation returns to its
	 * first frame.
	 */
	private void playAudio() {

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudio();

				}
			});
		}
		if (mediaPlayer.isPlaying()) {
			stopAudio();
		} else {
			mediaPlayer.reset();
			try {
				if (animVoiceIcon == null) {
					animVoiceIcon = (AnimationDrawable) ivVoicePlay
							.getBackground();
				}

				animVoiceIcon.start();
				PhoneUtils.playAudio(mediaPlayer, voicePath);

			} catch (IOException e) {
				// A file that cannot be played leaves the icon on frame 0 and shows a warning in
				// place of an error.
				animVoiceIcon.stop();
				animVoiceIcon.selectDrawable(0);
				FoxToast.showWarning(this, R.string.ex_audio_is_broken,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Works before any playback has happened, since both the player and the animation are
	 * null-checked.
	 */
	private void stopAudio() {

		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (animVoiceIcon != null) {
			animVoiceIcon.stop();
			animVoiceIcon.selectDrawable(0);
		}
	}

	/**
	 * A "finish" command closes the screen only if the user has not touched it yet; hasTouched is
	 * set in dispatchTouchEvent. Any other intent refreshes the picture grid and shows the editor
	 * again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 得到是否检查的标识
		String commond = intent.getStringExtra("commond");

		// 防止退出 疑似重复叠加
		if ("finish".equals(commond) && !hasTouched) {
			finish();
		} else {
			adtPicture.setAction(1);
			adtPicture.update();
			vPictureSelector.setVisibility(View.GONE);
			vEditArea.setVisibility(View.VISIBLE);
			// 自动获得焦点
			etWords.requestFocus();
		}

	}

	/**
	 * Keeps the output path that the helper returns, because the camera result does not carry it
	 * back.
	 */
	private void startActionCamera() {
		path = UIhelper.startActionCamera(this,
				"start_from_note");
	}

	private void startTakePicture() {
		UIhelper.startTakePicture(this, "start_from_note");
	}

	/**
	 * Bimp.drr holds at most nine paths; a tenth picture is dropped without a message.
	 */
	private void addPictureToNote(String path) {
		if (Bimp.drr.size() < 9) {
			Bimp.drr.add(path);
			adtPicture.setAction(0);
			adtPicture.update();
		}
	}

	/**
	 * Adds paths until nine are held, then warns once and stops; sharing 12 images into an empty
	 * note adds 9 and drops 3. The grid refreshes after 500 ms through tweetPubHandler.
	 */
	private void addPicturesToNote(List<String> paths) {
		for (String path : paths) {
			if (Bimp.drr.size() < 9) {
				Bimp.drr.add(path);
			} else {
				FoxToast.showWarning(this,
						R.string.share_picture_count_limit,
						1000);
				break;
			}
		}

		AppContext.getInstance().setCameraAction("start_from_note");
		tweetPubHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				adtPicture.update();
			}
		}, 500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				// An empty path means no camera output was set up, so nothing is added and the
				// panels stay as they are.
				if (!StringUtils.isEmpty(path)) {
					addPictureToNote(path);
					Bimp.oriCameraPaths.add(path);
					vPictureSelector.setVisibility(View.GONE);
					vEditArea.setVisibility(View.VISIBLE);
				}

				break;
			// group
			case Constants.REQUEST_TYPE_SELECT_NAME_FROM_GROUP:
				// Appends the contact's name and a space to the end of the text and records "@name
				// :status," in relativePeople. Two picks give "@A :s1,@B :s2,", which createTweet
				// trims to end at "s2".
				if (data != null) {
					String currentContactId = data
							.getStringExtra("key_contact_id");

					if (!StringUtils.isEmpty(currentContactId)) {
						ContactItem currentContactItem = appContext
								.getContactItem(currentContactId);
						etWords.setText(etWords.getText()
								+ currentContactItem.getName() + " ");
						etWords.setSelection(etWords.getText().length());
						relativePeople = relativePeople + "@"
								+ currentContactItem.getName() + " :"
								+ currentContactItem.getStatus() + ",";
					}
				}
				break;
			default:
				break;
			}
		} else {
			// A cancelled result closes the screen when the picker was opened from the main menu.
			// The grid popup sets selectedButtonId to -1 so a cancel there keeps the draft, and a
			// cancelled '@' contact picker (request 2) keeps it too.
			if (selectedButtonId != -1 && requestCode != Constants.REQUEST_TYPE_SELECT_NAME_FROM_GROUP) {
				finish();
			}
		}

	}

	/**
	 * The checks run in order. With the picture selector showing, both words and a picture are
	 * required. With the voice entry hidden, words are required. Without a voice clip, some
	 * content is required. A note with only a voice clip in voice mode passes all of them. On
	 * success the upload is queued and the screen closes at once.
	 */
	private void publishNote() {
		Log.e(TAG, "publishNote:");
		// 图片不能为空
		if (vPictureSelector.getVisibility() == View.VISIBLE && (!hasWords() || !hasPicture())) {
			// Errors are posted to tweetPubHandler instead of handled directly, so the toast and
			// the send-button restore run on a later pass of the main loop.
			sendErrorMessage(getResources().getString(
					R.string.ex_note_content_not_found));
		}else if(vAddRecord.getVisibility() == View.GONE && !hasWords()){
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_word_not_found));
		}else {
			if (!hasVoice()) {
				if (gvPictures.getVisibility() == View.GONE 
						&& etWords.getVisibility() == View.VISIBLE
						&& !hasVoice() 
						&& !hasWords()) {
					
					
					sendErrorMessage(getResources().getString(
							R.string.ex_note_content_not_found));
					return;
				}
				if (!hasVoice() && !hasWords() && !hasPicture()) {
					sendErrorMessage(getResources().getString(
							R.string.ex_note_content_not_found));
					return;
				}
			}

			hideBottomWidgets();
			appContext.getUploadManager().upload(createTweet());
			
			finish();
		}

	}

	/**
	 * Shows the send button again and hides the loading view; the toast appears only when a
	 * message is present, which is why the emotion failure path passes null after its own toast.
	 */
	private void onTweetPublishedFailed(String errorMsg) {
		initTitle();
		btnSend.setVisibility(View.VISIBLE);
		vLoading.setVisibility(View.GONE);

		if (!StringUtils.isEmpty(errorMsg)) {
			FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Resets visual before closing so the default visibility is used again.
	 */
	private void onTweetPublishedSuccess() {
		FoxToast.showToast(this, R.string.view_tweet_publish_send_success,
				Toast.LENGTH_SHORT);

		visual = -1;

		finish();
	}

	private void emotionTweetPublishedFailer() {
		FoxToast.showToast(this, R.string.view_emotion_tweet_publish_failer,
				Toast.LENGTH_SHORT);
		onTweetPublishedFailed(null);
	}

	private void initTitle() {
	}
	
	

	private void hideBottomWidgets() {
		emotionSelector.hide();
		imm.hideSoftInputFromWindow(etWords.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void sendErrorMessage(String message) {
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEET_ERROR;
		msg.obj = message;
		tweetPubHandler.sendMessage(msg);
	}

	/**
	 * Builds the tweet from the current screen state: a fresh UUID, the host's id, name and photo,
	 * the words, visual, and JSON for the pictures and the voice clip.
	 */
	private Tweet createTweet() {
		Tweet tweet = new Tweet();

		tweet.setId(StringUtils.getUUID());
		tweet.setUid(appContext.getHost().getId());
		tweet.setComments(null);
		tweet.setCommentsCount(0);
		tweet.setCreateDate(new Date());
		tweet.setOwenerName(appContext.getHost().getName());
		tweet.setPraiseCount(0);
		tweet.setVoicePlayCount(0);
		tweet.setTitle(etWords.getText().toString());

		// The emotion id is sent only in emotion mode with a positive id; every other case sends
		// -1.
		if (selectedButtonId == R.id.view_main_menu_note_emotion
				&& selectedEmotionId > 0) {
			tweet.setEmotionId(selectedEmotionId);
		} else {
			tweet.setEmotionId(-1);
		}
		if (!"".equals(relativePeople)) {
			// This shortens the relativePeople field itself, so each call removes one more
			// trailing character.
			relativePeople = relativePeople.substring(0,
					relativePeople.length() - 1);
			tweet.setRelative(relativePeople);
		}
		// Texts over 200 characters are marked as having more content.
		if (etWords.getText().toString().length() > 200) {
			tweet.setMore(true);
		}
		tweet.setPhotoJson(appContext.getHost().getPhotoJson());
		tweet.setWords(etWords.getText().toString());

		tweet.setVisual(visual);

		// Picture JSON comes from AlbumFileUtils.fillListInDir rather than from the Bimp lists; an
		// empty result leaves the picture JSON unset.
		List<FoxBitmap> bitmaps = AlbumFileUtils.fillListInDir(appContext);
		if (!CollectionUtils.isEmpty(bitmaps)) {
			tweet.setPicturesJson(appContext.expandGson().toJson(bitmaps));
		}
		if (hasVoice()) {
			tweet.setVoiceJson(appContext.expandGson().toJson(voice));
		}

		return tweet;

	}

	/**
	 * Counts Bimp.bmp, the same list whose size picsItemListener uses to find the add cell.
	 */
	private boolean hasPicture() {
		return Bimp.bmp.size() > 0;
	}

	private boolean hasVoice() {
		return voice != null;
	}

	private boolean hasWords() {
		return StringUtils.isValidInput(etWords.getText().toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wake lock is acquired here and released in onPause, so each resume is paired with
		// one release.
		appContext.getmWakeLock().acquire();
		StatService.trackBeginPage(this, this.statNotePubViewTitle);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appContext.getmWakeLock().release();
		StatService.trackEndPage(this, this.statNotePubViewTitle);
	}

	@Override
	protected void onDestroy() {

		// Dismisses both dialogs before the window is destroyed, then drops them.
		if (dialogDeleteWarning != null) {
			dialogDeleteWarning.dismiss();
			dialogDeleteWarning = null;
		}
		if (dialogClearWordsWarning != null) {
			dialogClearWordsWarning.dismiss();
			dialogClearWordsWarning = null;
		}

		// Clears the shared picture records, then releases the player and the recorder before the
		// base class is destroyed.
		Bimp.clearRecords();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Activity销毁时，提示系统回收
		if (mRecorder != null) {

			mRecorder.onDestroy();
		}
		System.gc();
		super.onDestroy();

	}

	/**
	 * Holds the activity only weakly, so queued messages and the delayed grid refresh do nothing
	 * once the activity has been collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<NotePubView> reference;

		public MyHandler(NotePubView activity) {
			reference = new WeakReference<NotePubView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NotePubView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_TWEET_PUBLISH_SUCCESS:
				activity.onTweetPublishedSuccess();

				break;
			case VIEW_STATE_TWEET_PUBLISH_EMOTION_FAIL:
				activity.emotionTweetPublishedFailer();
				break;
			case VIEW_STATE_TWEET_ERROR:
				String errorMsg = (String) msg.obj;
				activity.onTweetPublishedFailed(errorMsg);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is checked in order: it closes the emotion panel, then the recording panel
		// (cancelling a recording in progress), then asks for confirmation on a draft, and only
		// otherwise closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (true == emotionSelector.isVisible()) {
				emotionSelector.hide();
				rivEmotion.setVisibility(View.VISIBLE);
				rivKeyboard.setVisibility(View.GONE);
				return true;
			} else if (vRecordWidgets.getVisibility() == View.VISIBLE) {
				vRecordWidgets.setVisibility(View.GONE);
				if (mRecorder != null) {
					resertRecordView();
					cancelRecording();
				}
				return true;
			} else if (!StringUtils.isEmpty(etWords.getText().toString())
					|| hasPicture() || hasVoice()) {
				dialogDeleteWarning.show();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	private GridView.OnItemClickListener picsItemListener = new GridView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A click at the index equal to the picture count opens the camera/album popup; lower
			// indexes open the viewer at that picture. With 3 pictures, positions 0 to 2 view and
			// position 3 adds.
			if (position == Bimp.bmp.size()) {
				window = new PopWind(NotePubView.this, gvPictures,
						popItemClickListener);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {

				UIhelper.lookPictureAtIndex(NotePubView.this, position);

			}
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
			// Set after launching either picker, so that a cancelled picker does not close the
			// screen.
			selectedButtonId = -1;
			window.dismiss();

		}
	};

	/**
	 * The count comes from EmotionUtils.EMOTIONS_NORMAL, and EMOTIONS_NAME and EMOTIONS_SELECTED
	 * are read at the same positions, so they must be at least that long.
	 */
	class EmotionAdapter extends BaseAdapter {

		/**
		 * Starts at 0 to match the first preset that emotion mode puts in the text.
		 */
		private int selectIndex = 0;

		@Override
		public int getCount() {
			return EmotionUtils.EMOTIONS_NORMAL.length;
		}

		@Override
		public Object getItem(int pos) {
			return EmotionUtils.EMOTIONS_NORMAL[pos];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			// Inflates and binds the holder only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_emotion, null);
				holder = new ContentHolder();
				holder.ivPic = (ImageView) convertView
						.findViewById(R.id.emotion_pic);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.emotion_name);

				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

			if (selectIndex == position) {
				holder.ivPic.setImageResource(EmotionUtils.EMOTIONS_SELECTED[position]);
			} else {
				holder.ivPic.setImageResource(EmotionUtils.EMOTIONS_NORMAL[position]);
			}

			holder.tvName.setText(EMOTIONS_NAME[position]);

			return convertView;
		}

		class ContentHolder {

			public ImageView ivPic;
			public TextView tvName;

		}
	}

	/**
	 * 从第三方的intent获取图片
	 * 
	 * @param intent
	 */
	private void handSendMultipleImages(Intent intent) {

		// Converts each stream Uri to a file path; a missing list gives no paths, but
		// addPicturesToNote still sets the camera action and schedules a refresh.
		ArrayList<Uri> imageUris = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		List<String> paths = new ArrayList<String>();
		if (imageUris != null) {
			for (Uri uri : imageUris) {
				String path = FileUtils.getAbsolutePathFromUri(this, uri);
				paths.add(path);
			}
		}

		addPicturesToNote(paths);
	}

	/**
	 * 从第三方的intent获取图片
	 * 
	 * @param intent
	 */
	private void handSendImage(Intent intent) {

		// Adds one shared image; the camera action is set only when a Uri is present.
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if (imageUri != null) {
			String path = FileUtils.getAbsolutePathFromUri(this, imageUri);
			addPictureToNote(path);
			AppContext.getInstance().setCameraAction("start_from_note");
		}
	}

	/**
	 * 记录用户已触摸过界面
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The flag is set before dispatch, so any touch counts, even one that no view consumes.
		hasTouched = true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public String getBeanLocation() {

		// Overrides the base-class hook that names a bean file; httpUtils and tweetService are the
		// @Inject fields in this class.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {

		// Returns the runtime class, so a subclass reports itself rather than NotePubView.
		return this.getClass();
	}

}
