/*
 * Runs the screen where a teacher writes a homework post with text, a single voice recording and
 * pictures, picks receivers, and publishes it. Voice recording is driven by MsgEditView callbacks
 * that share voiceId, attachmentPath, the recorder and the voice field. Pictures live in the
 * static Bimp lists. Receivers come back from HWReceiverActivity through onActivityResult. The
 * send button runs PublishHomeworkTask on the app executor, which builds a Tweet and calls
 * HomeWorkService, then reports back to the UI thread through MyHandler messages. Back navigation
 * asks for confirmation whenever text, a picture or a voice is present.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassReceiverDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassesDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.MsgEditView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.VoiceRecorder;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.GridAdapter;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HWAddHomeWorkActivity extends FoxIocActivity implements MsgEditView.OnActionListener {
	
	/**
	 * Ten entries handed to VoiceRecorder as its effect frames; the last five are the same
	 * drawable, so the upper half of the range all shows active5.
	 */
	private static final int[] recorderEffectPicResources = {
		R.drawable.bmp_recorder_active0, R.drawable.bmp_recorder_active1,
		R.drawable.bmp_recorder_active2, R.drawable.bmp_recorder_active3,
		R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5,
		R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
		R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5};
	/**
	 * Message codes dispatched by MyHandler; PublishHomeworkTask sends
	 * VIEW_STATE_PUBLISH_WOKE_SUCCESS and sendErrorMessage sends VIEW_STATE_TWEET_ERROR.
	 */
	private final static int VIEW_STATE_PUBLISH_WOKE_SUCCESS = 0x4;
	public static final int VIEW_STATE_IMAGE_DONE = 20;
	public static final int VIEW_STATE_TWEET_ERROR = -2;
	public static final int VIEW_STATE_TWEET_PUBLISH_SUCCESS = 10;
	public static final int VIEW_STATE_WARNING = -1;
	
	@Inject
	private HomeWorkService homeWorkService;
	
	@Inject
	private CacheUtils cacheUtilsForTweet;
	
	@ViewInject(id=R.id.view_tweet_publish_pictures)
	private GridView gvPictures;
	
	@ViewInject(id=R.id.view_tweet_publish_content)
	private LinearLayout llContent;
	
	@ViewInject(id=R.id.view_tweet_publish_content_input)
	private EditText etContent;
		
	@ViewInject(id=R.id.view_tweet_publish_scrollview)
	private ScrollView scrollContent;
	
	@ViewInject(id=R.id.loading_box)
	private View vLoading;
	
	@ViewInject(id=R.id.recorder_box)
	private LinearLayout llRecorderBox;
	
	@ViewInject(id=R.id.recorder_bmp)
	private ImageView ivRecorderBmp;
	
	@ViewInject(id=R.id.view_tweet_publish_voice)
	private RelativeLayout rlVoice;
	
	@ViewInject(id=R.id.view_tweet_publish_voice_icon)
	private ImageView ivVoiceIcon;
	
	@ViewInject(id=R.id.view_tweet_publish_voice_delete)
	private RotateImageView rivVoiceDelete;
	
	@ViewInject(id=R.id.add_receiver_layout)
	private RelativeLayout addReceiver;
	
	@ViewInject(id=R.id.view_tweet_publish_voice_length)
	private TextView tvVoiceLength;
	@ViewInject(id=R.id.loading)
	private ProgressBar ivLoading;
	
	/**
	 * Bottom input bar; this activity is its OnActionListener, so the recording and attachment
	 * callbacks below are invoked by it.
	 */
	private MsgEditView msgEditView;
	private InputMethodManager imm;
	
	@ViewInject(id=R.id.tv_receiver_count)
	private TextView receiverCount;
	
	private FoxConfirmDialog dialogDeleteWarning;
	
	private GridAdapter adtPicture;
	
	/**
	 * Rebuilt by initVoiceRecorder for every recording, together with mediaRecorder.
	 */
	private VoiceRecorder voiceRecorder;
	/**
	 * Created lazily by playAudio, released and nulled when a new recording starts and in
	 * onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private MediaRecorder mediaRecorder;
	private AnimationDrawable animVoiceIcon;
	/**
	 * Duration reported by voiceRecorder for the last completed recording, copied into voice by
	 * addVoiceToTweet.
	 */
	private int mediaLength;
	
	//Select from album pictures
	private List<FoxBitmap> selectedPictures = new ArrayList<FoxBitmap>();
	/**
	 * These three lists are index-aligned: PictureAdapter's delete button removes the same
	 * position from all of them, so adding to one without the others would misalign deletions.
	 */
	private List<FoxBitmap> selectedThumbPictures = new ArrayList<FoxBitmap>();
	private List<FoxBitmap> selectedOriginPictures = new ArrayList<FoxBitmap>();
	
	/**
	 * Full receiver selection returned by HWReceiverActivity; its size is what the count label
	 * shows, and it is sent back to that activity on the next open.
	 */
	private ArrayList<HWClassReceiverDTO> receivers;
	private String receiverCountStr;
	/**
	 * Copy of receivers with everyone removed whose class was picked as a whole (or whose class id
	 * is null), so only individually picked uids are sent.
	 */
	private ArrayList<HWClassReceiverDTO> tempCacheReceiver = new ArrayList<HWClassReceiverDTO>();
	/**
	 * Comma-joined ids of classes whose isChildAll is true, built in onActivityResult; it stays
	 * null until a selection with class data arrives.
	 */
	private String classId;
	
	/**
	 * Both caches are received from HWReceiverActivity and passed back unchanged when it is opened
	 * again.
	 */
	private ArrayList<HWClassesDTO> cacheClassDatas;
	private HashMap<String, ArrayList<HWClassReceiverDTO>> cacheDatas;
	
	/**
	 * Null means no recording is attached; hasVoice and the back-confirmation checks rely on this.
	 */
	private FoxAudio voice = null;	
	private int normalWidth = 0;
	private int thumbWidth = 0;
	/** Tweet voice file name*/
	private String voiceId, attachmentPath;
	private AppContext appContext;
	private HeaderView headerView;
	private TextView headerSend;
	protected TagItem lastSelectedSubject;
	
	private static final int RESULT_HW_ADD_VIEW = 1007;
	/** Path of the picture taken by the camera */
	private String path;
	
	/**
	 * Built during field initialisation on the main thread, so its messages are handled on the UI
	 * thread while PublishHomeworkTask posts to it from the executor.
	 */
	private MyHandler tweetPubHandler = new MyHandler(this);

	/**
	 * Holds the activity only through a WeakReference; once the activity is collected,
	 * handleMessage returns early and the message is dropped.
	 */
	static class MyHandler extends Handler {  
		
		WeakReference<HWAddHomeWorkActivity> reference;
		
		public MyHandler(HWAddHomeWorkActivity activity) {
			reference = new WeakReference<HWAddHomeWorkActivity>(activity);
		}
		
		@Override  
		public void handleMessage(Message msg) {  
			HWAddHomeWorkActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			
			// The send button was disabled in its click handler; this case and the publish-success
			// case re-enable it.
			case VIEW_STATE_TWEET_ERROR:
				final String errorMsg = (String) msg.obj;
				activity.onTweetPublishedFailed(errorMsg);
				activity.headerSend.setEnabled(true);
				break;
				
			case VIEW_STATE_IMAGE_DONE:
				activity.showPictureGridView();
				activity.hidePictureProcessingView();
				break;
				
			case VIEW_STATE_WARNING:
				final String message = (String) msg.obj;
				activity.showWarningMessage(message);
				break;
				
			case VIEW_STATE_TWEET_PUBLISH_SUCCESS:
				activity.onTweetPublishedSuccess();
				break;
				
			case VIEW_STATE_PUBLISH_WOKE_SUCCESS:
				activity.onHomeWorkSuccess();
				activity.headerSend.setEnabled(true);
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);  
		}  
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_add_layout);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		cacheUtilsForTweet.setContext(this);
		// Used as a String.format pattern in onActivityResult, which fills it with the receiver
		// count as a string.
		receiverCountStr = appContext.getResources().getString(R.string.hw_tv_receiver_count);
		normalWidth  = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size);
		Log.d("FoxIoC-FoxIocActivity", "normalWidth = " + normalWidth);
		// thumbWidth is the width PictureAdapter scales thumbnails to; normalWidth is only logged.
		thumbWidth = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size_thumb);
		headerView = new HeaderView(this, ViewType.TWEET_PUB_NOTIFACATION);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlain().setVisibility(View.GONE);
		headerSend = headerView.getOperateTextView();
		headerSend.setVisibility(View.VISIBLE);
		headerSend.setText(appContext.getResources().getString(R.string.headerview_right_tv_send));
		
		headerSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Publishing needs at least one of text, voice or pictures. The button is disabled
				// until the handler reports either the result or an error, or until
				// publishHomework finds no receivers.
				if (StringUtils.isValidInput(etContent.getText().toString())
						|| hasVoice() || hasPicture()) {
					v.setEnabled(false);
					publishHomework();
				} else {
					// Going through the handler means this also runs onTweetPublishedFailed, which
					// resets the title and hides the loading overlay before the toast.
					sendErrorMessage(getString(R.string.ex_tweet_content_not_found));
				}
			}
		});
		
		initTitle();
		msgEditView = new MsgEditView(this);
		msgEditView.setViewType(ViewType.TWEET_PUB_HOMEWORK);
		msgEditView.onCreate(savedInstanceState);
		msgEditView.setOnActionListener(this);
		
		addReceiver.setOnClickListener(new mAddReceiverOnClickListener());
		// The positive button discards the draft: Bimp.destory is called, the recorded voice file
		// is deleted if one exists, and the activity finishes; the negative button only hides the
		// dialog.
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title, R.string.view_tweet_publish_back_warning);
		dialogDeleteWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bimp.destory();
				if(hasVoice()) {
					FileUtils.deleteFile(voice.getUri());
				}
				finish();
			}
		})
		.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogDeleteWarning.hide();
			}
		})
		.setPositiveButtonText(R.string.sys_exit_now).setNegativeButtonText(R.string.sys_continue_edit);
		// A click listener on the loading overlay makes it consume taps, so views underneath
		// cannot be pressed while publishing.
		vLoading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// do nothing.
			}
		});
		// The grid shows the pictures held in Bimp; addPictureToTweet and onNewIntent call update
		// after Bimp.drr changes.
		adtPicture = new GridAdapter(this, 0);
		gvPictures.setAdapter(adtPicture);
		gvPictures.setOnItemClickListener(picsItemListener);
		
		initView();
	}
	
	/**
	 * Called from MyHandler after a successful send; finish does not end this method, so the
	 * HAS_NEW broadcast is still sent after it.
	 */
	private void onHomeWorkSuccess(){
		FoxToast.showToast(this, R.string.view_tweet_publish_send_success, Toast.LENGTH_SHORT);
		appContext.setAddHWSuccess(true);
		
		finish();
		Intent intent = new Intent().setAction("cn.teldebex.homework.HAS_NEW");
		sendBroadcast(intent);
	}
	
	private AdapterView.OnItemClickListener picsItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the picture viewer at the tapped grid index.
			UIhelper.lookPictureAtIndex(HWAddHomeWorkActivity.this, position);
		}
	};
	
	private void initView(){
		// For the header back button, returns false when nothing has been entered, and shows the
		// discard dialog and returns true when text, a picture or a voice is present.
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			
			@Override
			public boolean onClick(View view) {
				// 返回按钮
				if (R.id.widget_header_back == view.getId()) {
					if (StringUtils.isEmpty(etContent.getText().toString())
							&& StringUtils.isEmpty(etContent.getText().toString())
							&& !hasPicture() && !hasVoice()) {
						return false;
					} else {
						dialogDeleteWarning.show();
						return true;
					}
				}
				return false;
			}
		});
		
		rlVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playAudio();
			}
		});
		
		rivVoiceDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeAudio();
			}
		});
		
	}
	
	/**
	 * Init voice recorder. Invoked when the user hits the recorder button
	 * to start recording.
	 */
	private void initVoiceRecorder() {
		// A fresh UUID per recording gives each take its own file: the audio directory, the id and
		// ".amr". If buildMediaRecorder throws, the error is only printed, and VoiceRecorder is
		// still built with whatever mediaRecorder then holds.
		voiceId = StringUtils.getUUID();
		attachmentPath = StringUtils.concat(new String [] {Constants.buildAudioPath(), voiceId, ".amr"});
		try {
			mediaRecorder = Constants.buildMediaRecorder(attachmentPath);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		voiceRecorder = new VoiceRecorder(mediaRecorder, ivRecorderBmp, recorderEffectPicResources);
	}
	
	/**
	 * Reuses an existing FoxAudio and otherwise creates one whose id is voiceId, a dot, and the
	 * extension FileUtils.getExt reads from attachmentPath.
	 */
	private void addVoiceToTweet() {
		if (voice == null) {
			voice = new FoxAudio();
			voice.setSuffix("amr");
			voice.setId(voiceId + "." + FileUtils.getExt(attachmentPath));
		}
		voice.obj = getString(R.string.sys_voice_from_android, appContext.getDevicesInfo()) + ".amr";
		voice.setLength(mediaLength);
		File file = new File(attachmentPath);
		// Size in kilobytes rounded to a whole number: a 1536-byte file gives 1.5, which rounds to
		// 2, and 20480 bytes gives 20.
		float voiceSize = Math.round(file.length() / 1024f);
		voice.setSize(voiceSize);
		voice.setUri(attachmentPath);
		voice.setUrl(attachmentPath);
		voice.setDownloadState(2);
		rlVoice.setVisibility(View.VISIBLE);
		tvVoiceLength.setText(DateUtils.formatTimeLong(mediaLength, Calendar.MINUTE));
	}
	
	/**
	 * Toggles playback: stops if already playing, otherwise starts the icon animation and plays
	 * attachmentPath; the completion listener calls stopAudio so the icon resets at the end.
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
			try {
				if (animVoiceIcon == null) {
					animVoiceIcon = (AnimationDrawable) ivVoiceIcon.getBackground();
				}
				animVoiceIcon.start();
				PhoneUtils.playAudio(mediaPlayer, attachmentPath);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the player and rewinds the icon animation to frame 0 so the idle icon is shown.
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
	 * onRecorderError hides the voice row and deletes the file at attachmentPath; clearing voice
	 * afterwards makes hasVoice false.
	 */
	private void removeAudio() {
		stopAudio();
		onRecorderError();
		voice = null;
	}
	
	@Override
	public void onMessageChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onMessageInputBoxSelected() {
	}

	@Override
	public void onVoiceRecordingStart() {
		// Only one recording is kept: if an earlier take exists, its file is deleted, voice is
		// cleared and the player is released, so playAudio builds a new one for the new file.
		if (!StringUtils.isEmpty(attachmentPath)) {
			onRecorderError();
			voice = null;
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		// If starting fails, the recorder box is hidden again and any partial file is deleted.
		try {
			llRecorderBox.setVisibility(View.VISIBLE);
			initVoiceRecorder();
			voiceRecorder.startRecording();
		} catch (IOException e) {
			onRecorderError();
		} catch (RuntimeException e) {
			onRecorderError();
		}
	}
	
	/**
	 * Shared cleanup for failed, cancelled, too-short and removed recordings; it deletes whatever
	 * file attachmentPath currently names.
	 */
	private void onRecorderError() {
		llRecorderBox.setVisibility(View.GONE);
		rlVoice.setVisibility(View.GONE);
		//If file exist, delete it.
		File file = new File(attachmentPath);
		FileUtils.deleteFile(file);
	}
	
	private void showPictureGridView() {
		if (gvPictures.getVisibility() != View.VISIBLE) {
			gvPictures.setVisibility(View.VISIBLE);
		}
		//Scroll to the end of scrollview
		scrollContent.fullScroll(ScrollView.FOCUS_DOWN);
	}

	@Override
	public void onVoiceRecordingCancle() {
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();
		} catch (IllegalStateException e) {
			onRecorderError();
		} catch (Exception e) {
			onRecorderError();
		}
		onRecorderError();
		
	}

	@Override
	public void onVoiceRecordingComplete() {
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();
			mediaLength = voiceRecorder.getRecordDuration();
			// A duration of 0 is discarded with a "not long enough" error; any value of 1 or more
			// is attached to the post.
			if (mediaLength >= 1d) {
				addVoiceToTweet();
			} else {
				onRecorderError();
				sendErrorMessage(getString(R.string.ex_audio_not_length_enough));
			}
		} catch (IllegalStateException e) {
			onRecorderError();
		} catch (Exception e) {
			onRecorderError();
		}
		//Scroll to the end of scrollview 
		scrollContent.post(new Runnable() {
			
			@Override
			public void run() {
				scrollContent.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	@Override
	public void onPictureAttachmentClick() {
		UIhelper.startTakePicture(this, "start_from_homework");
	}
	
	@Override
	public void onCameraAttachmentClick() {
		// The returned file path is kept so that onActivityResult can add the shot once the camera
		// returns RESULT_OK.
		path = UIhelper.startActionCamera(this, "start_from_homework");
	}

	@Override
	public void onVideoAttachmentClick() {
	}
	
	@Override
	public void onCameraShootingAttachmentClick() {
		
	}

	@Override
	public void onLocationAttachmentClick() {
	}
	
	@Override
	public void onBusinessCardAttachmentClick() {
		
	}
	
	@Override
	public void onFacetimeAttachmentClick() {
		
	}

	@Override
	public void onSendMessageClick(String words, int messageClassify) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		adtPicture.update();
		showPictureGridView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so a cancelled camera or receiver screen
		// changes nothing.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA://CameraActionImge
				if (!StringUtils.isEmpty(path)) {
					addPictureToTweet(path);
					showPictureGridView();
				}
				break;
			// Example: classes A (whole class) and B, with receivers r1 in A, r2 in B and r3 with
			// a null class id. The loop removes r1 and r3, classId becomes "A", and
			// tempCacheReceiver is [r2]. Iterating backwards keeps removals from skipping
			// elements. If no class is whole, classId becomes empty; if the class data is missing,
			// classId keeps its earlier value.
			case Constants.REQUEST_HOMEWORK_RECEIVER_VIEW://Receivers selected
				receivers = data.getParcelableArrayListExtra("Receivers");
				tempCacheReceiver.clear();
				tempCacheReceiver.addAll(receivers);
				cacheClassDatas = data.getParcelableArrayListExtra("CacheClassDatas");
				if(cacheClassDatas != null && cacheClassDatas.size() > 0){
					StringBuffer sb = new StringBuffer();
					int cacheClassDatasSize = cacheClassDatas.size();
					for(int i = 0 ; i < cacheClassDatasSize ; i ++){
						HWClassesDTO hwc = cacheClassDatas.get(i);
						if(hwc.isChildAll()){
							sb.append(hwc.getId()).append(",");
							for(int j = tempCacheReceiver.size() - 1 ; j > -1 ; j--){
								if(tempCacheReceiver.get(j).getClassId() == null || hwc.getId().equals(tempCacheReceiver.get(j).getClassId())) tempCacheReceiver.remove(tempCacheReceiver.get(j));
							}
						}
					}
					classId = sb.toString();
					if(!StringUtils.isEmpty(classId)) classId = classId.substring(0, classId.length() -1);
				}
				
				cacheDatas = (HashMap<String, ArrayList<HWClassReceiverDTO>>) data.getSerializableExtra("CacheDatas");
				
				// The label counts every selected receiver, including those covered by a
				// whole-class pick.
				receiverCount.setText(String.format(receiverCountStr, "" + receivers.size()));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Add picture currentPath to tweet
	 */
	private void addPictureToTweet(String path) {
		// Caps the shared picture list at 9; a tenth path is silently ignored.
		if (Bimp.drr.size() < 9) {
			//Add the picture to grid view
			Bimp.drr.add(path);
			adtPicture.update();
		}
	} 
	
	
	
	/**
	 * Create tweet instance.
	 */
	private Tweet createTweet() {
		// Runs on the executor thread from PublishHomeworkTask. Pictures are taken from
		// AlbumFileUtils.fillListInDir rather than from the grid, and the picture and voice JSON
		// fields are set only when present.
		Tweet tweet = new Tweet();
		
		tweet.setId(StringUtils.getUUID());
		tweet.setComments(null);
		tweet.setCommentsCount(0);
		tweet.setCreateDate(new Date());
		tweet.setPraiseCount(0);
		tweet.setVoicePlayCount(0);
		tweet.setPhotoJson(appContext.getHost().getPhotoJson());
		tweet.setWords(etContent.getText().toString());
		List<FoxBitmap> bitmaps = AlbumFileUtils.fillListInDir(appContext);
		if (!CollectionUtils.isEmpty(bitmaps)) {
			tweet.setPicturesJson(appContext.expandGson().toJson(bitmaps));
		}
		if (hasVoice()) {
			tweet.setVoiceJson(appContext.expandGson().toJson(voice));
		}
		return tweet;
	}
	
	/** Return true if current tweet has picture. */
	private boolean hasPicture() {
		// Looks at the static Bimp.bmp list, so the result reflects picture state shared outside
		// this activity.
		return Bimp.bmp.size() > 0;
	}
	
	/** Return true if current tweet has voice. */
	private boolean hasVoice() {
		return voice != null;
	}
	
	/**
	 * Hides the back button and covers the screen with the click-swallowing overlay while the send
	 * runs.
	 */
	private void showPublishView() {
		headerView.setTitle(R.string.view_tweet_publish_sending);
		headerView.getRivPlain().setVisibility(View.GONE);
		headerView.getRivBack().setVisibility(View.GONE);
		vLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the header and removes the overlay; the error path in onTweetPublishedFailed
	 * performs the same reset.
	 */
	private void hidePictureProcessingView() {
		initTitle();
		vLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.getRivPlain().setVisibility(View.GONE);
	}
	
	/**
	 * Publish homework to server.
	 */
	private void publishHomework() {
		// A post without receivers is refused with a toast; the send button is re-enabled here
		// because its click handler disabled it.
		if (receivers != null && receivers.size() > 0) {
			showPublishView();
			hideBottomWidgets();
			appContext.getExecutor().execute(publishHomeworkTask);
		} else {
			FoxToast.showToast(this, R.string.hw_add_receiver_msg, Toast.LENGTH_SHORT);
			headerSend.setEnabled(true);
		}
	}
	
	private void onTweetPublishedSuccess() {
		FoxToast.showToast(this, R.string.view_tweet_publish_send_success, Toast.LENGTH_SHORT);
		finish();
	}
	
	private void onTweetPublishedFailed(final String errorMsg) {
		initTitle();
		headerView.getRivPlain().setVisibility(View.GONE);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
		FoxToast.showException(this, errorMsg, Toast.LENGTH_SHORT);
	}
	
	private void initTitle() {
		headerView.setTitle(R.string.hw_homework_add_title);
	}
	
	private void hideBottomWidgets() {
		msgEditView.hideAttachmentsBox();
		msgEditView.hideEmotionBox();
		// HIDE_IMPLICIT_ONLY asks the keyboard to close only if it was not explicitly opened by
		// the user.
		imm.hideSoftInputFromWindow(msgEditView.getEtContent().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Send error message through android handler.
	 * @param message to be delivered.
	 */
	private void sendErrorMessage(String message) {
		// Only posts to tweetPubHandler, so background code can report errors and the UI work
		// happens on the main thread.
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEET_ERROR;
		msg.obj = message;
		tweetPubHandler.sendMessage(msg);
	}
	
	/**
	 * Show warning message through a toast.
	 * @param message to be delivered.
	 */
	private void showWarningMessage(String message) {
		FoxToast.showWarning(this, message, Toast.LENGTH_SHORT);
	}
	
	
	
	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Besides releasing the player and Bimp state, this empties the subject and grade lists
		// held on the shared AppContext.
		if (dialogDeleteWarning != null) {
			dialogDeleteWarning.dismiss();
			dialogDeleteWarning = null;
		}
		if(appContext.getSubjectList() != null){
			appContext.getSubjectList().clear();
		}
		if(appContext.getGradeList() != null){
			appContext.getGradeList().clear();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		selectedOriginPictures = null;
		selectedPictures = null;
		selectedThumbPictures = null;
		Bimp.destory();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MsgEditView gets the key first; if it does not return true, Back with any content opens
		// the discard dialog and consumes the key, and other keys take the default path.
		boolean result = true;
		if (true != msgEditView.onKeyDown(keyCode, event)) {
			if (KeyEvent.KEYCODE_BACK == keyCode
					&& (!StringUtils.isEmpty(etContent.getText().toString())
							|| hasPicture() || hasVoice())) {
				dialogDeleteWarning.show();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}
	
	/**
	 * Grid adapter over selectedPictures; each cell is a square of icon_size_xlarge. The bitmap
	 * comes from the FoxBitmap, else from its SD-card uri, else a not-found placeholder, and is
	 * scaled to thumbWidth.
	 */
	class PictureAdapter extends BaseAdapter {
    	
    	@Override
		public int getCount() {
			return selectedPictures.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedPictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentHolder holder = null;
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(R.layout.item_picture_preview, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.icon_size_xlarge), 
						getResources().getDimensionPixelSize(R.dimen.icon_size_xlarge)));
				holder = new ContentHolder();
				holder.rivDelete = (RotateImageView) convertView.findViewById(R.id.item_picture_preview_delete);
				holder.ivPicture = (ImageView) convertView.findViewById(R.id.item_picture_preview_image);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			final FoxBitmap t = selectedPictures.get(position);
			Bitmap picture = t.getBitmap();
			if (null == picture) {
				try {
					picture = BitmapUtils.loadBitmapFromSdCard(HWAddHomeWorkActivity.this, t.getUri());
				} catch (FileNotFoundException e) {
					picture = BitmapFactory.decodeResource(getResources(), R.drawable.pic_image_not_found_thumb);
				}
			}
			holder.ivPicture.setImageBitmap(BitmapUtils.zoomByWidth(picture, thumbWidth));
			holder.rivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The original file is deleted only when it lies under the app's
					// origin-picture directory; the display and thumbnail files are always
					// deleted, and the position is removed from all three lists.
					String originUri = selectedOriginPictures.get(position).getUri();
					if (originUri.contains(Constants.buildOriginPicturePath())) {
						FileUtils.deleteFile(originUri);
					}
					FileUtils.deleteFile(selectedPictures.get(position).getUri());
					FileUtils.deleteFile(selectedThumbPictures.get(position).getUri());
					selectedOriginPictures.remove(position);
					selectedPictures.remove(position);
					selectedThumbPictures.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		class ContentHolder {
			public RotateImageView rivDelete;
			public ImageView ivPicture;
		}
    }
	
	/**
	 * Opens HWReceiverActivity with the current selection and both caches, so it can start from
	 * the previous choice; the answer arrives in onActivityResult under
	 * REQUEST_HOMEWORK_RECEIVER_VIEW.
	 */
	class mAddReceiverOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(appContext, HWReceiverActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("CacheDatas", cacheDatas);
			bundle.putParcelableArrayList("Receivers", receivers);
			bundle.putParcelableArrayList("CacheClassDatas", cacheClassDatas);
			intent.putExtras(bundle);
			startActivityForResult(intent, Constants.REQUEST_HOMEWORK_RECEIVER_VIEW);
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
	/**
	 * Joins the uids with commas and trims the trailing comma: [u1, u2] becomes "u1,u2". A null or
	 * empty list gives null, which is what the send receives when every receiver is covered by a
	 * whole-class pick.
	 */
	private String listToString(ArrayList<HWClassReceiverDTO> list){
		if(list == null || (list != null && list.size() == 0)) return null;
	    int listSize = list.size();
		StringBuffer sb = new StringBuffer();
		for(int i = 0 ; i < listSize ; i ++){
			sb.append(list.get(i).getUid()).append(",");
		}
		return sb.substring(0, sb.length() -1);
	}
	/**
	 * A single task instance is reused for every send; the send button stays disabled while it
	 * runs.
	 */
	private Runnable publishHomeworkTask = new PublishHomeworkTask();
	
	class PublishHomeworkTask implements Runnable{
		@Override
		public void run() {
			Tweet homework = createTweet();
			try {
				String homeworkId = homeWorkService.sendHomeWorks(appContext.getHost().getId(), homework, classId, listToString(tempCacheReceiver), null, HWAddHomeWorkActivity.this);
				homework.setId(homeworkId);
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			tweetPubHandler.sendEmptyMessage(VIEW_STATE_PUBLISH_WOKE_SUCCESS);
		}
		
	}
	
}
