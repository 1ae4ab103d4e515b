/*
 * Screen for composing and sending one of three post kinds, chosen by the ViewType extra: a class
 * notification with receivers, a note with pictures and voice, or a homework item tied to a
 * subject, a course and classrooms. onCreate reads the type and the host's admin flag, and
 * initView then wires only the rows, dialogs and listeners that type uses. Receiver, subject,
 * course and classroom lists are fetched by Runnables on the app executor. They report back
 * through MyHandler message codes, which refresh dialogs, dismiss them on empty data or restore
 * the header when something fails. Selections are kept in fields and maps, shown as image chips in
 * the edit boxes, and read again by createTweet and the publish tasks. Pictures live in Bimp's
 * shared lists, and voice is a single recorded AMR file that is deleted whenever the recording is
 * dropped.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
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
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.TweetListModel;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.AdminFoxListViewDialog;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.HeaderView.OnButtonClickListener;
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
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 家校圈简单发帖界面
 * 
 */
public class TweetPubView extends FoxIocActivity implements MsgEditView.OnActionListener {

	/**
	 * Log tag used for the picture width in onCreate and for the cache name written after a
	 * homework publish.
	 */
	public static final String TAG = "Xiaoxin-TweetPubView";

	/**
	 * Request code for the NoticesContactsActivity receiver picker; onActivityResult matches it to
	 * read the returned tag list.
	 */
	public static final int LOAD_CONSTANTS_REQUEST_CODE = 10000;

	/**
	 * Values for MyHandler's msg.what. Non-negative codes report a finished load or publish, and
	 * negative codes report errors, warnings or an empty result.
	 */
	public static final int VIEW_STATE_LOAD_GRADE_LIST_SUCCESS = 0;

	public static final int VIEW_STATE_LOAD_SUBJECTS_SUCCESS = 1;

	public static final int VIEW_STATE_LOAD_COURSES_SUCCESS = 2;

	public static final int VIEW_STATE_LOAD_CLASSROOM_SUCCESS = 3;

	/**
	 * Sent only by publishHomeworkTask, so homework success goes through onHomeWorkSuccess and its
	 * broadcast instead of onTweetPublishedSuccess.
	 */
	private static final int VIEW_STATE_PUBLISH_WOKE_SUCCESS = 4;

	public static final int VIEW_STATE_TWEET_PUBLISH_SUCCESS = 10;

	public static final int VIEW_STATE_TWEET_ERROR = -2;

	public static final int VIEW_STATE_WARNING = -1;

	/**
	 * Handled by showing the picture grid and closing the processing overlay.
	 */
	public static final int VIEW_STATE_IMAGE_DONE = 20;

	// 空数据通知
	public static final int VIEW_STATE_LOAD_DATA_EMPTY = -3;

	public static final int VIEW_STATE_LOAD_CLASS_EMPTY = -4;

	/**
	 * Post kind read from the key_tweet_type extra. It decides which rows are visible, which
	 * dialogs exist, which header title is shown and which publish path the send button takes, so
	 * it must be set before initTitle and initView run.
	 */
	private ViewType viewType;
	// 标题栏
	private HeaderView headerView;
	// 图片按钮
	private RotateImageView rivPlain;
	// 标题输入框
	@ViewInject(id = R.id.view_tweet_publish_title_input)
	private EditText etTitle;

	@ViewInject(id = R.id.view_tweet_publish_title)
	private LinearLayout llTitle;
	// 内容输入框
	@ViewInject(id = R.id.view_tweet_publish_content_input)
	private EditText etContent;
	// 内容根
	@ViewInject(id = R.id.view_tweet_publish_content)
	private LinearLayout llContent;
	// 滚动视图
	@ViewInject(id = R.id.view_tweet_publish_scrollview)
	private ScrollView scrollContent;
	// 班级输入框
	@ViewInject(id = R.id.view_tweet_publish_classroom_input)
	private EditText etClassroom;
	// 课程输入框
	@ViewInject(id = R.id.view_tweet_publish_course_input)
	private EditText etCourse;
	// 科目输入框
	@ViewInject(id = R.id.view_tweet_publish_subject_input)
	private EditText etSubject;

	// 科目根
	@ViewInject(id = R.id.view_tweet_publish_subject)
	private LinearLayout llSubject;
	// 课程根
	@ViewInject(id = R.id.view_tweet_publish_course)
	private LinearLayout llCourse;
	// 班级根
	@ViewInject(id = R.id.view_tweet_publish_classroom)
	private LinearLayout llClassroom;
	// 图片框
	@ViewInject(id = R.id.view_tweet_publish_pictures)
	private GridView gvPictures;
	// 发送按钮
	@ViewInject(id = R.id.post_view_btn_post)
	private TextView tvSend;
	// 图片处理时显示的视图
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	// 加载框
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	// 掌接收人
	@ViewInject(id = R.id.view_tweet_publish_receiver)
	private LinearLayout llReceiver;
	// 管理员显示
	@ViewInject(id = R.id.view_tweet_publish_admin)
	private LinearLayout adminLayout;
	// 管理员分类
	@ViewInject(id = R.id.view_tweet_publish_admin_input)
	private EditText adminEditText;
	// 掌通知接收人输入框
	@ViewInject(id = R.id.view_tweet_publish_receiver_input)
	private AutoCompleteTextView actvReceiver;
	// 科目加号按钮
	@ViewInject(id = R.id.view_tweet_publish_subject_add)
	private RotateImageView rivSubjectAdd;
	// 课程加号按钮
	@ViewInject(id = R.id.view_tweet_publish_course_add)
	private RotateImageView rivCourseAdd;
	// 班级加号按钮
	@ViewInject(id = R.id.view_tweet_publish_classroom_add)
	private RotateImageView rivClassroomAdd;
	// 收件人选择
	@ViewInject(id = R.id.view_tweet_publish_receiver_add)
	private RotateImageView rivReceiverAdd;
	// 录音按钮
	@ViewInject(id = R.id.tweet_publish_btn_record)
	private ImageButton btnRecord;
	// 录音框
	@ViewInject(id = R.id.recorder_box)
	private LinearLayout llRecorderBox;

	/**
	 * Reassigned on every attachTagToEditbox call, so it only ever holds the view of the latest
	 * chip.
	 */
	private TextView tvTag;
	// 录音图片
	@ViewInject(id = R.id.recorder_bmp)
	private ImageView ivRecorderBmp;
	// 录音视图
	@ViewInject(id = R.id.view_tweet_publish_voice)
	private RelativeLayout rlVoice;
	// 删除录音按钮
	@ViewInject(id = R.id.view_tweet_publish_voice_delete)
	private RotateImageView rivVoiceDelete;
	// 音频播放
	@ViewInject(id = R.id.view_tweet_publish_voice_icon)
	private ImageView ivVoiceIcon;
	/**
	 * Checkbox inside rtl_reply; its listener switches receipt between the two flag strings.
	 */
	@ViewInject(id = R.id.cb_checked)
	private CheckBox cbChecked;
	/**
	 * Receipt flag passed with non-admin notifications; it starts as HAS_NO_RECEIPT and follows
	 * the checkbox state.
	 */
	private String receipt = "0";
	private static final String HAS_NO_RECEIPT = "0";
	private static final String HAS_RECEIPT = "1";
	/**
	 * Built anew for every recording in initVoiceRecorder around that recording's MediaRecorder.
	 */
	private VoiceRecorder voiceRecorder;
	/**
	 * Grid adapter over the Bimp album selection; update() is called after a camera shot or after
	 * returning from the album so the grid re-reads the picks.
	 */
	private GridAdapter adtPicture;
	// 录音时长
	@ViewInject(id = R.id.view_tweet_publish_voice_length)
	private TextView tvVoiceLength;
	// 收件人列表适配器
	private ListDialogAdapter adtReceiver;
	// 通知接收人列表
	private LinkedHashMap<String, TagItem> selectedReceiverMap = new LinkedHashMap<String, TagItem>();

	// 科目列表
	private List<TagItem> subjectList;
	// 科目列表适配器
	private ListDialogAdapter adtSubject;
	// 科目列表对话框

	private FoxListViewDialog dialogSubject;
	// 当前科目
	private TagItem currentSubject;
	/**
	 * Tags last returned by the receiver picker, kept so the next picker launch can pass them back
	 * as hasSelectedItems.
	 */
	private ArrayList<Tag> cacheTagList;

	private FoxListViewDialog dialogReceiver;

	/**
	 * Receiver dialog for admins; it is created only when isAdmin is set and the type is a
	 * notification, otherwise dialogReceiver is used.
	 */
	private AdminFoxListViewDialog adminDialogReceiver;
	// 课程列表
	private List<TagItem> courseList;
	/**
	 * Application object holding the host user, the executor and the grade and subject caches
	 * shared between openings of this screen until onDestroy clears them.
	 */
	private AppContext appContext;

	private List<TagItem> classroomList;

	/**
	 * Receiver choices backing adtReceiver, filled from the app's grade cache or from the picker
	 * result; selection is the isSelected flag on each item.
	 */
	private List<TagItem> gradeList;
	// 课程列表适配器
	private ListDialogAdapter adtCourse;
	private ListDialogAdapter adtClassroom;
	// 课程列表对话框
	private FoxListViewDialog dialogCourse;

	private FoxListViewDialog dialogClassroom;
	// 当前选中的科目
	private TagItem selectedSubject;

	/**
	 * Compared by reference with selectedSubject, so picking any different item resets the chosen
	 * course and its index.
	 */
	protected TagItem lastSelectedSubject;

	private TagItem selectedCourse;

	/**
	 * Classrooms confirmed in the classroom dialog, keyed by tag id; the insertion order is the
	 * order of the chips and of classesName.
	 */
	private LinkedHashMap<String, TagItem> selectedClassrooms = new LinkedHashMap<String, TagItem>();

	/**
	 * Position of the chosen course in courseList, or -1 for none; loadCoursesTask uses it to mark
	 * that item again after a reload.
	 */
	private int currentCourseIndex = -1;

	/**
	 * Parallel to selectedThumbPictures and selectedOriginPictures: one index refers to the same
	 * picture in all three, and PictureAdapter removes from all of them together.
	 */
	private List<FoxBitmap> selectedPictures = new ArrayList<FoxBitmap>();

	private List<FoxBitmap> selectedThumbPictures = new ArrayList<FoxBitmap>();

	private List<FoxBitmap> selectedOriginPictures = new ArrayList<FoxBitmap>();
	// 删除提示框
	private FoxConfirmDialog dialogDeleteWarning;

	/**
	 * Current recording attachment; null means no voice, which is what hasVoice tests.
	 */
	private FoxAudio voice = null;

	private String voiceId;

	/**
	 * Output path returned when the camera is launched, read back in onActivityResult when the
	 * shot succeeds.
	 */
	private String path;

	private int normalWidth = 0;

	/**
	 * Width in pixels that PictureAdapter scales each preview to.
	 */
	private int thumbWidth = 0;

	@Inject
	private TweetService tweetService;

	@Inject
	private CacheUtils cacheUtilsForTweet;

	// tag服务
	@Inject
	private TagService tagService;

	/**
	 * Recorder for the current attachmentPath; it stays null when buildMediaRecorder throws.
	 */
	private MediaRecorder mediaRecorder;

	private AnimationDrawable animVoiceIcon;

	private MediaPlayer mediaPlayer;

	/**
	 * Duration of the last finished recording as reported by VoiceRecorder; values below 1 are
	 * rejected as too short.
	 */
	private int mediaLength;

	/**
	 * File of the latest recording: audio directory plus a fresh UUID plus ".amr". It stays set
	 * after the file is deleted, which is how onVoiceRecordingStart detects an earlier recording.
	 */
	private String attachmentPath;

	private InputMethodManager imm;

	/**
	 * Host role read once in onCreate; together with viewType it selects the admin dialog and the
	 * admin publish task.
	 */
	private boolean isAdmin = false;

	/**
	 * Comma separated roles such as "teacher,parent", rebuilt each time the admin receiver dialog
	 * closes and sent by AdminPublishNotification.
	 */
	private StringBuffer roles = new StringBuffer();

	/**
	 * 录音时图片的资源
	 */
	private static final int[] recorderEffectPicResources = {
			R.drawable.bmp_recorder_active0, R.drawable.bmp_recorder_active1,
			R.drawable.bmp_recorder_active2, R.drawable.bmp_recorder_active3,
			R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5 };

	/**
	 * Created during field initialisation on the main thread, so its messages are handled on the
	 * main thread even when worker Runnables send them.
	 */
	private MyHandler tweetPubHandler = new MyHandler(this);

	/**
	 * Static and holding the activity only weakly, so a queued message does not keep a finished
	 * activity reachable.
	 */
	static class MyHandler extends Handler {
		WeakReference<TweetPubView> reference;

		public MyHandler(TweetPubView activity) {
			reference = new WeakReference<TweetPubView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The reference is cleared once the activity has been collected, and the message is
			// then dropped.
			TweetPubView activity = reference.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			// Refreshes whichever receiver dialog exists for this role and type, after a task has
			// refilled gradeList.
			case VIEW_STATE_LOAD_GRADE_LIST_SUCCESS:
				if (activity.isAdmin
						&& activity.viewType == ViewType.TWEET_PUB_NOTIFACATION)
					activity.adminDialogReceiver.flush();
				else
					activity.dialogReceiver.flush();
				// 更新列表
				break;
			case VIEW_STATE_LOAD_SUBJECTS_SUCCESS:
				// 刷新科目
				activity.dialogSubject.flush();
				break;
			case VIEW_STATE_LOAD_COURSES_SUCCESS:
				// 刷新课程列表
				activity.dialogCourse.flush();

				break;
			case VIEW_STATE_LOAD_CLASSROOM_SUCCESS:
				// 刷新班级列表
				activity.flushClassroomDialog();
				break;
			// Homework success path: a toast, cleared receiver flags, finish and a broadcast.
			case VIEW_STATE_PUBLISH_WOKE_SUCCESS:
				activity.onHomeWorkSuccess();
				break;
			case VIEW_STATE_TWEET_PUBLISH_SUCCESS:
				activity.onTweetPublishedSuccess();
				break;
			// Also raised by input validation before any publish starts; onTweetPublishedFailed
			// only resets the header and the overlay, so it is harmless when nothing was sent.
			case VIEW_STATE_TWEET_ERROR:
				String errorMsg = (String) msg.obj;
				activity.onTweetPublishedFailed();
				FoxToast.showException(activity, errorMsg, Toast.LENGTH_SHORT);
				break;
			case VIEW_STATE_WARNING:
				String message = (String) msg.obj;
				activity.onTweetPublishedFailed();
				activity.showWarningMessage(message);
				break;
			case VIEW_STATE_IMAGE_DONE:
				activity.showPictureGridView();
				activity.hidePictureProcessingView();
				break;
			// The cast follows isAdmin and viewType, so a caller must pass an
			// AdminFoxListViewDialog exactly when the admin notification layout is in use;
			// subject, course and classroom dialogs reach the else branch because homework is not
			// a notification.
			case VIEW_STATE_LOAD_DATA_EMPTY:
				if (activity.isAdmin
						&& activity.viewType == ViewType.TWEET_PUB_NOTIFACATION) {
					AdminFoxListViewDialog dialog = (AdminFoxListViewDialog) msg.obj;
					dialog.dismiss();
				} else {
					FoxListViewDialog dialog = (FoxListViewDialog) msg.obj;
					dialog.dismiss();
				}

				break;
			}
			// Falls through to the base Handler for every code, including codes with no case here.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tweet_publish);
		this.appContext = (AppContext) getApplication();
		this.isAdmin = appContext.getHost().isAdmin();
		// 输入法属性
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Gives the injected cache helper this activity as context before publishHomeworkTask
		// reads and writes the homework cache through it.
		this.cacheUtilsForTweet.setContext(this);

		normalWidth = getResources().getDimensionPixelSize(
				R.dimen.item_tweet_picture_size);
		Log.d(TAG, "normalWidth = " + normalWidth);
		thumbWidth = getResources().getDimensionPixelSize(
				R.dimen.item_tweet_picture_size_thumb);
		Bundle bundle = getIntent().getExtras();
		// The launch intent must carry extras with key_tweet_type; getExtras returning null would
		// fail on this line.
		this.viewType = (ViewType) bundle.get("key_tweet_type");

		// The receipt row is hidden for admins, because the admin publish path sends roles and a
		// sender name instead of receipt.
		RelativeLayout rtl_reply = (RelativeLayout) this
				.findViewById(R.id.rtl_reply);
		// 判断管理员的显示
		if (isAdmin) {
			rtl_reply.setVisibility(View.GONE);
		} else {
			rtl_reply.setVisibility(View.VISIBLE);
		}

		// The header is built for this view type and supplies the back and plain buttons used
		// later; the plain button is hidden at all times.
		this.headerView = new HeaderView(this, viewType);
		headerView.onCreate(savedInstanceState);
		this.rivPlain = headerView.getRivPlain();
		rivPlain.setVisibility(View.GONE);
		// Send rules: a title is always required, then text, voice or a picture must be present;
		// after that the type picks the publish method. Admin notifications use the text of
		// adminEditText as the sender name.
		tvSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断是否输入了标题
				if (!StringUtils.isValidInput(etTitle.getText().toString())) {
					sendErrorMessage(getString(R.string.ex_tweet_title_not_found));
				} else if (!StringUtils.isValidInput(etContent.getText()
						.toString())
						&& !hasVoice()
						&& !hasPicture()) {
					sendErrorMessage(getString(R.string.ex_tweet_content_not_found));
				} else {
					if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
						publishHomework();
					} else if (viewType == ViewType.TWEET_PUB_NOTE) {
						publishNote();
					} else if (viewType == ViewType.TWEET_PUB_NOTIFACATION) {
						// 如果是管理员发布
						if (isAdmin) {
							adminPublishNotification(adminEditText.getText()
									.toString());
						} else {

							publishNotification();
						}
					}
				}
			}
		});

		initTitle();

		// ////////////////////录音栏//////////////////
		btnRecord.setOnTouchListener(new OnTouchListener() {
			// Counts touch events while the host fails the authorisation check, so the join-class
			// dialog opens once per press and ACTION_UP rearms it.
			int count = 0;
			// Set on ACTION_DOWN and cleared when the finger leaves upward; ACTION_UP then decides
			// between keeping and cancelling the recording.
			boolean isVoiceRecordValid = false;

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// 未通过权限验证时，一次按下只弹出一次加入班级对话框
				if (!AppContext.getInstance().OperAuthorVerify()) {

					if (count == 0) {
						UIhelper.showJoinClassDialog(TweetPubView.this, null);
					}
					count++;
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						count = 0;
					}
				} else {
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isVoiceRecordValid = true;
						onVoiceRecordingStart();
						break;
					case MotionEvent.ACTION_MOVE:
						// Y is relative to the button, so a negative value means the finger has
						// been dragged above its top edge; for example y = -12 cancels on release.
						int y = (int) ev.getY();
						if (y < 0) {
							isVoiceRecordValid = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						count = 0;
						if (isVoiceRecordValid) {
							onVoiceRecordingComplete();
						}
						if (!isVoiceRecordValid) {
							onVoiceRecordingCancle();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						count = 0;
						onVoiceRecordingCancle();
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the button's own press handling
				// still runs.
				return false;
			}
		});
		// ////////////////////退出提示框////////////////////////
		dialogDeleteWarning = new FoxConfirmDialog(this,
				R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);
		// Confirming the exit drops the Bimp picture selection and the voice file before
		// finishing; the negative button only hides the dialog and keeps the draft.
		dialogDeleteWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Bimp.destory();
								if (hasVoice()) {
									FileUtils.deleteFile(voice.getUri());
								}

								TweetPubView.this.finish();

							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogDeleteWarning.hide();

							}
						})
				.setPositiveButtonText(R.string.sys_exit_now)
				.setNegativeButtonText(R.string.sys_continue_edit);

		// ///////////////////防止点击穿透////////////////////////////////////
		vLoading.setOnClickListener(new OnClickListener() {
			// Empty handler so taps on the loading overlay are consumed and do not reach the form
			// underneath while a publish runs.
			@Override
			public void onClick(View v) {

			}
		});
		adtPicture = new GridAdapter(this, 0);
		gvPictures.setAdapter(adtPicture);
		gvPictures.setOnItemClickListener(picsItemListener);
		initView();

		cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Maps the checkbox to the "1" or "0" string the notification request carries.
				if (isChecked) {
					receipt = HAS_RECEIPT;
				} else {
					receipt = HAS_NO_RECEIPT;
				}

			}
		});

	}

	/**
	 * 发布作业成功
	 */
	private void onHomeWorkSuccess() {
		// finish only schedules the close, so the broadcast below is still sent, telling listeners
		// that new homework exists.
		FoxToast.showToast(this, R.string.view_tweet_publish_send_success,
				Toast.LENGTH_SHORT);
		initGradeList();
		finish();
		this.sendBroadcast(new Intent().setAction("cn.teldebex.homework.HAS_NEW"));
	}

	/**
	 * 视图的初始化
	 */
	private void initView() {
		// Each branch wires only its own rows. Notification sets up receivers, note only the back
		// check, and homework the chained subject, course and classroom pickers; the voice row
		// listeners at the end apply to every type.
		if (viewType == ViewType.TWEET_PUB_NOTIFACATION) {

			// 初始话年级班列表
			gradeList = new ArrayList<TagItem>();
			// 收件人的列表
			llReceiver.setVisibility(View.VISIBLE);
			// 标题的设置
			llTitle.setVisibility(View.VISIBLE);
			// The same gradeList backs both receiver dialogs, so item clicks toggle isSelected on
			// the items the confirm handler then reads.
			adtReceiver = new ListDialogAdapter(gradeList, true, this);
			// 如果是管理员的情况下的
			if (isAdmin) {
				adminLayout.setVisibility(View.VISIBLE);
				// The load runs in the background while the dialog opens at once; the list appears
				// when VIEW_STATE_LOAD_GRADE_LIST_SUCCESS flushes it.
				rivReceiverAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						AdminLoadNotificationReceivers();

						adminDialogReceiver.show();
					}
				});

				adminDialogReceiver = new AdminFoxListViewDialog(
						TweetPubView.this, R.string.view_tweet_publish_receiver_select, adtReceiver);
				adminDialogReceiver
						.setOnNegativeButtonClickListener(
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// On cancel, every receiver confirmed earlier is marked
										// selected again, so the map's entries show as ticked the
										// next time the dialog opens.
										for (String key : selectedReceiverMap
												.keySet()) {
											TagItem tagItem = selectedReceiverMap
													.get(key);
											if (!tagItem.isSelected()) {
												tagItem.setSelected(true);
											}
										}
									}
								})
						.setOnPositiveButtonClickListener(
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// On confirm, the map is rebuilt from the items now ticked
										// in gradeList; the chips are redrawn by onDialogHide.
										selectedReceiverMap.clear();
										for (TagItem tagItem : gradeList) {
											if (tagItem.isSelected()) {
												selectedReceiverMap.put(
														tagItem.getId(),
														tagItem);
											}
										}

									}
								})
						.setOnDialogDisplayListener(
								new AdminFoxListViewDialog.OnDialogDisplayListener() {

									@Override
									public void onDialogShow() {

									}

									@Override
									public void onDialogHide(
											boolean hasTecher,
											boolean hasParent,
											boolean hasStudent) {

										// Rebuilds the role suffix and the roles list from the
										// three check states. With teacher and parent ticked, the
										// suffix becomes "(" + teacher + "、" + parent + ")" using
										// the string resources, and roles becomes
										// "teacher,parent".
										etClassroom.setText("");
										roles = new StringBuffer();
										StringBuffer receiver = new StringBuffer();
										receiver.append("(");
										// 添加角色
										if (hasTecher) {
											receiver.append(getString(R.string.role_teacher)
													+ "、");
											roles.append("teacher,");
										}
										if (hasParent) {
											receiver.append(getString(R.string.role_parent)
													+ "、");
											roles.append("parent,");
										}
										if (hasStudent) {
											receiver.append(getString(R.string.role_student)
													+ "、");
											roles.append("student,");
										}
										// Removes the trailing "、" after the last role name, and
										// the next call removes the trailing comma from roles;
										// both need at least one role ticked.
										receiver.deleteCharAt(receiver.length() - 1);

										roles.deleteCharAt(roles.length() - 1);
										receiver.append(")");
										// 刷新EditText
										flushView(receiver.toString());

									}
								});

				adminDialogReceiver
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Tapping a row flips its selection flag, and the flush repaints
								// the ticks; the map is changed only on confirm.
								TagItem tagItem = gradeList.get(position);
								if (tagItem.isSelected()) {
									tagItem.setSelected(false);
								} else {
									tagItem.setSelected(true);
								}
								adminDialogReceiver.flush();
							}
						});

			} else {

				// Non-admins pick receivers in NoticesContactsActivity instead of the dialog,
				// passing the previous picks; the result comes back in onActivityResult under
				// LOAD_CONSTANTS_REQUEST_CODE.
				rivReceiverAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(
								TweetPubView.this
										.getApplicationContext(),
								NoticesContactsActivity.class);
						if (!CollectionUtils.isEmpty(cacheTagList))
							intent.putExtra("hasSelectedItems", cacheTagList);

						startActivityForResult(intent,
								LOAD_CONSTANTS_REQUEST_CODE);
					}
				});
				dialogReceiver = new FoxListViewDialog(TweetPubView.this,
						R.string.view_tweet_publish_receiver_select,
						adtReceiver);
				dialogReceiver.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel re-ticks every receiver already in the map, so earlier
								// confirmed picks stay ticked.
								for (String key : selectedReceiverMap.keySet()) {
									TagItem tagItem = selectedReceiverMap
											.get(key);
									if (!tagItem.isSelected()) {
										tagItem.setSelected(true);
									}
								}
							}
						}).setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirm rebuilds the map from the ticked items and redraws the
								// chips with no role suffix.
								selectedReceiverMap.clear();
								for (TagItem tagItem : gradeList) {
									if (tagItem.isSelected()) {
										selectedReceiverMap.put(
												tagItem.getId(), tagItem);
									}
								}
								flushReceiverEditBox("");
							}
						}).setOnDialogDisplayListener(
						new FoxListViewDialog.OnDialogDisplayListener() {

							@Override
							public void onDialogShow() {
							}

							@Override
							public void onDialogHide() {
								// Hiding the dialog by any route redraws the receiver chips from
								// the map.
								flushView("");
							}
						});
				dialogReceiver.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Toggles the tapped receiver and repaints; the map is not touched until
						// confirm.
						TagItem tagItem = gradeList.get(position);
						if (tagItem.isSelected()) {
							tagItem.setSelected(false);
						} else {
							tagItem.setSelected(true);
						}
						dialogReceiver.flush();

					}
				});
				// A delete key in the receiver box clears all receiver chips and the map at once.
				bindingEditboxDeleteEvent(actvReceiver, adtReceiver);
			}
			//标题的点击事件
			headerView.setOnButtonClickListener(new OnButtonClickListener() {
				@Override
				public boolean onClick(View view) {
					// Returning true consumes the back tap; the exit dialog appears when any
					// receiver, text field, picture or voice holds data.
					boolean flag = false;

					if (view.getId() == R.id.widget_header_back) {
						if ((selectedReceiverMap != null && selectedReceiverMap
								.size() > 0)
								|| !StringUtils.isEmpty(etTitle.getText()
										.toString())
								|| !StringUtils.isEmpty(etContent.getText()
										.toString())
								|| !StringUtils.isEmpty(etSubject.getText()
										.toString())
								|| !StringUtils.isEmpty(etClassroom.getText()
										.toString())
								|| !StringUtils.isEmpty(etCourse.getText()
										.toString()) || hasPicture()
								|| hasVoice()) {
							dialogDeleteWarning.show();
							flag = true;
						}
					}
					return flag;
				}
			});

			// Touching the scroll area hides the keyboard and returns false, so scrolling still
			// works.
			scrollContent.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					imm.hideSoftInputFromWindow(etContent.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					return false;
				}
			});
		} else if (viewType == ViewType.TWEET_PUB_NOTE) {
			// A note asks before exit only when content, a picture or voice exists, because notes
			// have no title or selector rows.
			headerView.setOnButtonClickListener(new OnButtonClickListener() {
				@Override
				public boolean onClick(View view) {
					boolean flag = false;

					if (view.getId() == R.id.widget_header_back) {
						if (!StringUtils.isEmpty(etContent.getText()
								.toString()) || hasPicture() || hasVoice()) {
							dialogDeleteWarning.show();
							flag = true;
						}
					}
					return flag;
				}
			});
		} else if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
			// 显示科目
			llSubject.setVisibility(View.VISIBLE);
			// 显示课程
			llCourse.setVisibility(View.VISIBLE);
			// 显示班级
			llClassroom.setVisibility(View.VISIBLE);
			llTitle.setVisibility(View.VISIBLE);

			// 科目操作
			subjectList = new ArrayList<TagItem>();
			// Subjects hold a single choice; the item listener stores it and dismisses the dialog
			// at once.
			adtSubject = new ListDialogAdapter(subjectList, false, this, false);
			dialogSubject = new FoxListViewDialog(TweetPubView.this,
					R.string.view_tweet_publish_subject_select, adtSubject);

			rivSubjectAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loadSubjects();
					dialogSubject.show();
				}
			});

			dialogSubject.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// A subject different from the previous one empties the course and classroom
					// lists and their choices, because those lists were loaded for the old
					// subject.
					currentSubject = subjectList.get(position);

					if (selectedSubject != null) {
						if (!currentSubject.getId()
								.equals(selectedSubject.getId())) {// 如果以前选择的科目与现在的选择不一样，则需要同步更新课程和班级列表

							if (!CollectionUtils.isEmpty(courseList)) {
								courseList.clear();
								selectedCourse = null;
								dialogCourse.flush();
							}
							if (!CollectionUtils.isEmpty(classroomList)) {
								classroomList.clear();
								selectedClassrooms.clear();
								dialogClassroom.flush();
							}
						}
					}

					// 虽然提前取消了不同学科间的redio,但是不同学科下的课程index需要重置。
					selectedSubject = currentSubject;

					// Any subject change also clears the chosen course and its index, then redraws
					// all three chips.
					if (selectedSubject != lastSelectedSubject) {

						selectedCourse = null;
						currentCourseIndex = -1;
						flushView("");
						lastSelectedSubject = selectedSubject;
					}

					// Dismisses right after a pick, so the dialog has no confirm step.
					dialogSubject.dismiss();
				}
			});

			bindingEditboxDeleteEvent(etSubject, adtSubject);

			// 课程的初始化数据
			courseList = new ArrayList<TagItem>();
			adtCourse = new ListDialogAdapter(courseList, false, this, false);
			dialogCourse = new FoxListViewDialog(TweetPubView.this,
					R.string.view_tweet_publish_course_select, adtCourse);

			// Courses depend on the subject, so without one only an error toast is shown;
			// otherwise the list is flushed, loaded and shown.
			rivCourseAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (selectedSubject == null) {
						sendErrorMessage(getString(R.string.ex_tweet_subject_not_found));
					} else {
						dialogCourse.flush();
						loadCourses();
						dialogCourse.show();
					}
				}
			});
			dialogCourse.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The index is kept so loadCoursesTask can re-tick this row after a reload.
					currentCourseIndex = position;
					if (selectedCourse != null) {
						// Choosing a different course than before empties the classroom list and
						// choices, which belong to the old course.
						if (!courseList.get(currentCourseIndex).getId()
								.equals(selectedCourse.getId())) {// 如果以前选择了课程且与本次选择的课程不一致，则班级信息需更新。

							if (!CollectionUtils.isEmpty(classroomList)) {
								classroomList.clear();
								selectedClassrooms.clear();
								dialogClassroom.flush();
							}
						}
					}
					// Position is never -1 here, so the tapped course always becomes the choice
					// before the chips are redrawn.
					if (currentCourseIndex != -1) {
						selectedCourse = courseList.get(currentCourseIndex);
					}
					flushView("");
					dialogCourse.dismiss();

				}
			});

			bindingEditboxDeleteEvent(etCourse, adtCourse);
			//标题的点击事件
			headerView.setOnButtonClickListener(new OnButtonClickListener() {
				@Override
				public boolean onClick(View view) {
					boolean flag = false;
					if (view.getId() == R.id.widget_header_back) {
						// Homework asks before exit unless title, subject, course, content,
						// pictures and voice are all empty; classrooms are not part of this check.
						if (!(StringUtils.isEmpty(etTitle.getText().toString())
								&& (selectedSubject == null)
								&& (selectedCourse == null)
								&& StringUtils.isEmpty(etContent.getText()
										.toString()) && !hasPicture() && !hasVoice())) {
							dialogDeleteWarning.show();
							flag = true;
						}
					}
					return flag;
				}
			});

			// Classrooms allow several choices; they are kept only on confirm, which copies the
			// ticked items into selectedClassrooms.
			classroomList = new ArrayList<TagItem>();
			adtClassroom = new ListDialogAdapter(classroomList, true, this);
			dialogClassroom = new FoxListViewDialog(TweetPubView.this,
					R.string.view_tweet_publish_classroom_select, adtClassroom);
			bindingEditboxDeleteEvent(etClassroom, adtClassroom);

			rivClassroomAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {//判断课程是否选择,如果没有选择课程就显示错误

					// Classrooms depend on the course, so without one only an error toast is
					// shown.
					if (selectedCourse == null) {
						sendErrorMessage(getString(R.string.ex_tweet_course_not_found));
					} else {
						loadClassrooms();
						dialogClassroom.show();
					}
				}
			});

			dialogClassroom.setOnPositiveButtonClickListener(
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirm rebuilds the classroom map from the ticked rows and redraws
							// their chips.
							selectedClassrooms.clear();
							for (TagItem tagItem : classroomList) {
								if (tagItem.isSelected())
									selectedClassrooms.put(tagItem.getId(),
											tagItem);
							}
							flushClassroomsEditBox();

						}
					}).setOnNegativeButtonClickListener(
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel re-ticks every classroom already confirmed.
							for (String key : selectedClassrooms.keySet()) {
								TagItem tagItem = selectedClassrooms.get(key);
								if (!tagItem.isSelected()) {
									tagItem.setSelected(true);
								}
							}
						}
					}).setOnDialogDisplayListener(
					new FoxListViewDialog.OnDialogDisplayListener() {

						@Override
						public void onDialogShow() {

						}

						@Override
						public void onDialogHide() {
							flushView("");
						}
					}).setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Flips the tapped classroom's flag and repaints; the map waits for confirm.
					TagItem tagItem = classroomList.get(position);
					if (tagItem.isSelected()) {
						tagItem.setSelected(false);
					} else {
						tagItem.setSelected(true);
					}
					dialogClassroom.flush();
				}
			});
		}
		// Tapping the voice row toggles playback, and the delete icon discards the recording and
		// its file.
		rlVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playAudio();
			}
		});
		rivVoiceDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeAudio();
			}
		});
	}

	/**
	 * 加载年级组
	 */
	private void loadNotificationReceivers() {//加载年级分组
		// Runs the non-admin grade load on the shared executor; results arrive through MyHandler.
		appContext.getExecutor().execute(loadNotificationTask);
	}
	//管理员加载分组
	private void AdminLoadNotificationReceivers() {//加载年级分组
		appContext.getExecutor().execute(AdminLoadNotificaTask);
	}

	/**
	 * 发送空数据通知
	 */
	private void sendEmptyDataHandler(FoxListViewDialog dialog) {
		// The dialog travels in msg.obj so the handler can dismiss that exact dialog on the main
		// thread.
		Message msg = new Message();
		msg.obj = dialog;
		msg.what = VIEW_STATE_LOAD_DATA_EMPTY;
		tweetPubHandler.sendMessage(msg);
	}
	
	/**
	 * 管理员发送空数据通知的
	 */
	private void sendAdminEmptyDataHandler(AdminFoxListViewDialog dialog) {
		// Same message code as the non-admin version; the handler tells the two dialog types apart
		// by isAdmin and viewType.
		Message msg = new Message();
		msg.obj = dialog;
		msg.what = VIEW_STATE_LOAD_DATA_EMPTY;
		tweetPubHandler.sendMessage(msg);
	}

	/**
	 * 加载科目
	 */
	private void loadSubjects() {
		appContext.getExecutor().execute(loadSubjectsTask);
	}

	/**
	 * 加载课程
	 */
	private void loadCourses() {
		// The loading view is shown before the task starts, so it is visible until the flush after
		// loading.
		dialogCourse.showLoadingView();
		appContext.getExecutor().execute(loadCoursesTask);
	}

	/**
	 * 加载班级数据列表
	 */
	private void loadClassrooms() {
		appContext.getExecutor().execute(loadClassroomsTask);
	}

	/**
	 * 刷新班级对话框
	 */
	private void flushClassroomDialog() {
		dialogClassroom.flush();
	}

	/**
	 * 初始化班级对话框
	 */
	private void initClassroomDialog() {
		// Clears every classroom tick and repaints; with an empty or null list nothing happens.
		if (!CollectionUtils.isEmpty(classroomList)) {
			for (TagItem item : classroomList) {
				item.setSelected(false);
			}
			dialogClassroom.flush();
		}
	}

	/**
	 * 初始化课程对话框
	 */
	private void initCourseDialog() {
		if (!CollectionUtils.isEmpty(courseList)) {
			for (TagItem item : courseList) {
				item.setSelected(false);
			}
			dialogCourse.flush();
		}
	}

	/**
	 * 初始化科目对话框
	 */
	private void initSubjectDialog() {
		if (!CollectionUtils.isEmpty(subjectList)) {
			for (TagItem item : subjectList) {
				item.setSelected(false);
			}
			dialogSubject.flush();
		}
	}

	/**
	 * 绑定edittex删除事件
	 */
	private void bindingEditboxDeleteEvent(final EditText source,
			final ListDialogAdapter listDialogAdapter) {
		// Listens for the delete key on a chip box; because chips are images over their text, one
		// delete clears the whole box and the matching ticks rather than single characters.
		source.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DEL:
						// Empties the box, then unticks every item in the adapter bound to it.
						source.setText("");
						for (TagItem tagItem : listDialogAdapter.getTagItems()) {
							if (tagItem.isSelected()) {
								tagItem.setSelected(false);
							}
						}

						// Clearing cascades down the chain: subject clears course and classrooms,
						// course clears classrooms, and classrooms clear only their own map. For
						// example, deleting the subject chip resets all three boxes and all three
						// dialogs.
						if (v.equals(actvReceiver)) {
							selectedReceiverMap.clear();
						}
						if (v.equals(etSubject)) {
							etCourse.setText("");
							etClassroom.setText("");
							selectedSubject = null;
							selectedCourse = null;
							selectedClassrooms.clear();
							initSubjectDialog();
							initCourseDialog();
							initClassroomDialog();
						}
						if (v.equals(etCourse)) {
							etClassroom.setText("");
							selectedCourse = null;
							selectedClassrooms.clear();
							initCourseDialog();
							initClassroomDialog();
						}
						if (v.equals(etClassroom)) {
							selectedClassrooms.clear();
							initClassroomDialog();
						}
						break;
					}
				}
				// Returns false so the key event still reaches the EditText's default handling.
				return false;
			}

		});
	}

	/**
	 * 刷新文本框
	 */
	private void flushView(String receiverStr) {

		// The suffix is used only for notifications; homework redraws its three boxes, and notes
		// have nothing to redraw.
		if (viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			flushReceiverEditBox(receiverStr);
		} else if (viewType == ViewType.TWEET_PUB_NOTE) {
		} else if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
			flushSubjectEditBox();
			flushCourseEditBox();
			flushClassroomsEditBox();
		}
	}

	/**
	 * 刷新收件人数据列表
	 */
	private void flushReceiverEditBox(String receiverStr) {

		// Clears the box first so the loop below rebuilds it from scratch in map order.
		actvReceiver.setText("");
		System.out
				.println("-----------------------" + selectedReceiverMap.size());
		if (selectedReceiverMap != null) {
			for (String key : selectedReceiverMap.keySet()) {
				TagItem tagItem = selectedReceiverMap.get(key);
				// Each chip shows the tag title plus the suffix; with the admin example above, a
				// class "A" reads "A(teacher、parent)".
				attachTagToEditbox(tagItem.getId(),
						tagItem.getTitle() + receiverStr, actvReceiver);
			}
		}
	}

	/**
	 * 刷新科目数据列表
	 */
	private void flushSubjectEditBox() {
		etSubject.setText("");
		if (selectedSubject != null) {
			attachTagToEditbox(selectedSubject.getId(),
					selectedSubject.getTitle(), etSubject);
		}
	}

	/**
	 * 刷新课程数据列表
	 */
	private void flushCourseEditBox() {
		etCourse.setText("");

		if (selectedCourse != null) {
			attachTagToEditbox(selectedCourse.getId(),
					selectedCourse.getTitle(), etCourse);
		}
	}

	/**
	 * 刷新班级数据列表
	 */
	private void flushClassroomsEditBox() {
		etClassroom.setText("");
		if (selectedClassrooms != null) {
			for (String key : selectedClassrooms.keySet()) {
				TagItem tagItem = selectedClassrooms.get(key);
				attachTagToEditbox(tagItem.getId(), tagItem.getTitle(),
						etClassroom);
			}
		}
	}

	/**
	 * 往编辑框注入小部件
	 * 
	 * @param id
	 * @param text
	 * @param editText
	 */
	private void attachTagToEditbox(String id, String text, EditText editText) {
		// Builds one chip: a TextView is inflated with the text and id, drawn to a bitmap and laid
		// as an ImageSpan over the whole text, so the box shows a rounded tag while its content is
		// still that text.
		SpannableString ss = new SpannableString(text);
		tvTag = (TextView) this.getLayoutInflater().inflate(
				R.layout.item_ellipse_tag, null);
		tvTag.setText(text);
		tvTag.setTag(id);
		// 加载一个TextView图片
		Bitmap bmpTag = BitmapUtils.convertViewToBitmap(tvTag);
		// 将图片转换为Drawable
		Drawable d = BitmapUtils.bitmapToDrawable(bmpTag);
		// 设置边界
		d.setBounds(0, 0, bmpTag.getWidth(), bmpTag.getHeight());
		// 创建ImageSpan
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		// 用ImageSpan替换文本
		ss.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Inserts at the cursor; after the callers' setText(""), chips are appended one after
		// another.
		editText.getText().insert(editText.getSelectionStart(), ss);
	}

	/**
	 * 初始化音频录制器
	 */
	private void initVoiceRecorder() {
		// Each recording gets a new UUID, so its file name is unique, for example audio directory
		// + UUID + ".amr".
		this.voiceId = StringUtils.getUUID();
		this.attachmentPath = StringUtils.concat(new String[] {
				Constants.buildAudioPath(), voiceId, ".amr" });
		try {
			// A failed recorder build is only printed, and VoiceRecorder is still made with a null
			// recorder; startRecording then fails and onVoiceRecordingStart handles it.
			this.mediaRecorder = Constants.buildMediaRecorder(attachmentPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		voiceRecorder = new VoiceRecorder(mediaRecorder, ivRecorderBmp,
				recorderEffectPicResources);
	}

	/**
	 * 添加音频到动态附件
	 */
	private void addVoiceToTweet() {
		// The FoxAudio object is created once per recording; removeAudio and a new recording set
		// it to null. Length, size and path are refreshed on every call.
		if (voice == null) {
			voice = new FoxAudio();
			voice.setSuffix("amr");
			voice.setId(voiceId + "." + FileUtils.getExt(attachmentPath));
		}
		// Display name made from a string resource and the device info, always ending in ".amr".
		voice.obj = getString(R.string.sys_voice_from_android,
				appContext.getDevicesInfo()) + ".amr";

		voice.setLength(mediaLength);
		// 获取大小
		File file = new File(attachmentPath);
		// Size in KiB, rounded to the nearest whole number: a 2560 byte file gives 2.5, stored as
		// 3.
		float voiceSize = Math.round(file.length() / 1024f);
		voice.setSize(voiceSize);

		// 设置文件路径
		voice.setUri(attachmentPath);
		voice.setUrl(attachmentPath);
		voice.setDownloadState(2);
		rlVoice.setVisibility(View.VISIBLE);
		// Shows the duration formatted down to minutes in the voice row that has just become
		// visible.
		tvVoiceLength.setText(DateUtils.formatTimeLong(mediaLength, Calendar.MINUTE));
	}

	/**
	 * 播放当前音频
	 */
	private void playAudio() {
		// One player is created lazily and reused; its completion listener stops the icon
		// animation when playback ends.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopAudio();
						}
					});
		}
		// A tap while playing stops playback; otherwise the icon animation starts and the current
		// attachmentPath is played.
		if (mediaPlayer.isPlaying()) {
			stopAudio();
		} else {
			try {
				// The animation is the icon's background drawable, fetched once and reused.
				if (animVoiceIcon == null) {
					animVoiceIcon = (AnimationDrawable) ivVoiceIcon
							.getBackground();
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
	 * 停止播放音频
	 */
	private void stopAudio() {
		// Resetting to frame 0 returns the icon to its still image after the animation stops.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (animVoiceIcon != null) {
			animVoiceIcon.stop();
			animVoiceIcon.selectDrawable(0);
		}

	}

	/**
	 * 移除当前音频
	 */
	private void removeAudio() {
		// Stops playback before onRecorderError hides the row and deletes the file, then clears
		// voice so hasVoice turns false.
		stopAudio();
		onRecorderError();
		voice = null;
	}

	@Override
	public void onMessageChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void onMessageInputBoxSelected() {

	}

	@Override
	public void onVoiceRecordingStart() {
		// A previous recording exists, so its file is deleted, its voice dropped and the player
		// released. Only one recording is kept at a time.
		if (!StringUtils.isEmpty(attachmentPath)) {
			// Discarding the earlier recording happens before initVoiceRecorder replaces
			// attachmentPath, or the old file could no longer be found for deletion.
			onRecorderError();
			voice = null;
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		try {

			llRecorderBox.setVisibility(View.VISIBLE);

			initVoiceRecorder();

			voiceRecorder.startRecording();

		} catch (IOException | RuntimeException e) {
			onRecorderError();
		}
	}

	/**
	 * Shared cleanup for errors, cancel and removal: hides the recording box and the voice row and
	 * deletes the file at attachmentPath.
	 */
	private void onRecorderError() {
		llRecorderBox.setVisibility(View.GONE);
		rlVoice.setVisibility(View.GONE);
		FileUtils.deleteFile(new File(attachmentPath));
	}

	/**
	 * 显示图片框
	 */
	private void showPictureGridView() {
		// Scrolls to the bottom so newly added pictures are in view.
		if (gvPictures.getVisibility() != View.VISIBLE) {
			gvPictures.setVisibility(View.VISIBLE);
		}
		scrollContent.fullScroll(ScrollView.FOCUS_DOWN);
	}

	/**
	 * 隐藏图片处理界面，并返回到初始状态
	 */
	private void hidePictureProcessingView() {
		// Restores the normal header and hides the overlay; the title text comes back from
		// initTitle.
		initTitle();
		vLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
		headerView.getRivBack().setVisibility(View.VISIBLE);
		rivPlain.setVisibility(View.GONE);
	}

	@Override
	public void onVoiceRecordingCancle() {
		// A stop failure and a successful stop both end in deleting the file, because a cancelled
		// recording is never attached.
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();
		} catch (IllegalStateException e) {
			onRecorderError();
		} catch (Exception e) {
			onRecorderError();
		}
		// 停止录制后，删除录制文件
		onRecorderError();
	}

	/**
	 * 当语音录制成功后
	 */
	@Override
	public void onVoiceRecordingComplete() {
		// The duration is read only after stopRecording; a value below 1 deletes the file and
		// shows a too-short error, otherwise the voice is attached.
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();

			mediaLength = voiceRecorder.getRecordDuration();
			if (mediaLength < 1) {
				onRecorderError();
				sendErrorMessage(getString(R.string.ex_audio_not_length_enough));
			} else {

				addVoiceToTweet();
			}
		} catch (IllegalStateException e1) {
			onRecorderError();
		} catch (Exception e1) {
			onRecorderError();
		}
		// 更新语音录制后滚动到底部

		scrollContent.post(new Runnable() {

			// Posted so the scroll runs after the newly shown voice row has been laid out.
			@Override
			public void run() {
				scrollContent.fullScroll(ScrollView.FOCUS_DOWN);

			}
		});

	}

	@Override
	public void onPictureAttachmentClick() {
		// 图片点击事件
		UIhelper.startTakePicture(TweetPubView.this, "start_from_tweet");
	}

	/**
	 * The picture picker returns through a new intent to this activity; the adapter re-reads the
	 * Bimp selection before the grid is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 接收当前图片
		adtPicture.update();
		// 显示图片的界面

		showPictureGridView();
	}

	/**
	 * Keeps the camera output path for onActivityResult, which adds it when the result is OK.
	 */
	@Override
	public void onCameraAttachmentClick() {
		// 拍照

		path = UIhelper.startActionCamera(this, "start_from_tweet");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; the camera path feeds the picture list, and the
		// picker result replaces the receivers.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				// 拍照返回
				if (!StringUtils.isEmpty(path)) {
					addPictureToTweet(path);
					showPictureGridView();
				}
				break;
			case LOAD_CONSTANTS_REQUEST_CODE:
				if (data == null) {
					break;
				}
				Bundle b = data.getExtras();
				if (b == null) {
					break;
				}
				// The picker returns the whole chosen list, so gradeList is replaced and every
				// item is created ticked, which makes the map equal to the returned tags.
				cacheTagList = (ArrayList<Tag>) b.getSerializable("CacheTagList");
				gradeList.clear();
				for (Tag tag : cacheTagList) {
					gradeList.add(new TagItem(tag, true));
				}
				selectedReceiverMap.clear();
				for (TagItem tagItem : gradeList) {
					if (tagItem.isSelected()) {
						selectedReceiverMap.put(tagItem.getId(), tagItem);
					}
				}
				flushReceiverEditBox("");

				break;
			}
		}
	}

	/**
	 * 添加本地文件到动态
	 */
	private void addPictureToTweet(String path) {
		// At most nine pictures are kept; a tenth camera shot is silently not added.
		if (Bimp.drr.size() < 9) {
			Bimp.drr.add(path);
			adtPicture.update();
		}
	}
	

	/**
	 * 创建动态实体
	 * 
	 * @return
	 */
	private Tweet createTweet() {
		// Builds the post from the form. The owner name is the host name, a newline and the title,
		// and pictures are read from the album directory rather than from selectedPictures.
		Tweet tweet = new Tweet();
		tweet.setId(StringUtils.getUUID());
		tweet.setComments(null);
		tweet.setCommentsCount(0);
		tweet.setCreateDate(new Date());
		tweet.setOwenerName(appContext.getHost().getName() + "\n"
				+ etTitle.getText().toString());
		tweet.setPraiseCount(0);

		tweet.setVoicePlayCount(0);
		tweet.setTitle(etTitle.getText().toString());
		tweet.setPhotoJson(appContext.getHost().getPhotoJson());
		tweet.setWords(etContent.getText().toString());
		
		// Pictures are serialised to JSON only when the album directory yields at least one; voice
		// is serialised only when a recording exists.
		List<FoxBitmap> bitmaps = AlbumFileUtils.fillListInDir(appContext);
		if (!CollectionUtils.isEmpty(bitmaps)) {
			tweet.setPicturesJson(appContext.expandGson().toJson(bitmaps));
		}
		if (hasVoice()) {
			tweet.setVoiceJson(appContext.expandGson().toJson(voice));
		}
		// For teachers, classroom titles are joined with commas in confirm order, for example
		// "A,B"; the substring drops the trailing comma.
		if (appContext.getHost().isTeacher()) {
			if (selectedClassrooms != null && selectedClassrooms.size() > 0) {
				String classesName = "";
				for (String key : selectedClassrooms.keySet()) {
					classesName = classesName
							+ selectedClassrooms.get(key).getTitle() + ",";
				}
				// 去掉末尾的逗号
				classesName = classesName.substring(0,
						classesName.length() - 1);
				tweet.setClassesName(classesName);
			}

		}
		return tweet;
	}

	/**
	 * 是否有图片
	 * 
	 * @return
	 */
	private boolean hasPicture() {
		// Tests Bimp's bitmap list, which send validation, the back checks and publishNote use.
		return Bimp.bmp.size() > 0;
	}

	/**
	 * 是否有音频
	 * 
	 * @return
	 */
	private boolean hasVoice() {
		return voice != null;
	}

	/**
	 * 显示发布中的状态
	 */
	private void showPublishView() {
		// Shows the sending title and the overlay and hides the back button, so the user cannot
		// leave while the task runs; onTweetPublishedFailed undoes this.
		headerView.setTitle(R.string.view_tweet_publish_sending);
		rivPlain.setVisibility(View.GONE);
		headerView.getRivBack().setVisibility(View.GONE);
		vLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * 发布班级公告
	 */
	private void publishNotification() {
		// Titles over 20 characters are rejected; a 21-character title fails here before the
		// receiver check.
		if (etTitle.getText().toString().length() > 20) {
			sendErrorMessage(getResources().getString(
					R.string.ex_class_notice_too_long));
		} else if (selectedReceiverMap == null
				|| selectedReceiverMap.size() <= 0) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_receiver_not_found));
		} else {
			this.showPublishView();
			appContext.getExecutor().execute(publishNotificationTask);
		}

	}

	/**
	 * 管理员 发布班级公告
	 */
	private void adminPublishNotification(String sendName) {
		// Same checks as the non-admin version, then the task is run with the sender name typed by
		// the admin.
		if (etTitle.getText().toString().length() > 20) {
			sendErrorMessage(getResources().getString(
					R.string.ex_class_notice_too_long));
		} else if (selectedReceiverMap == null
				|| selectedReceiverMap.size() <= 0) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_receiver_not_found));
		} else {
			this.showPublishView();
			appContext.getExecutor().execute(
					new AdminPublishNotification(sendName));
		}

	}

	/**
	 * 发布便签
	 */
	private void publishNote() {
		// A note is sent only when both a picture and a recording exist; the first missing one
		// decides the error.
		if (!hasPicture()) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_picture_not_found));
		} else if (!hasVoice()) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_voice_not_found));
		} else if (hasVoice() && !hasPicture()) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_voice_alone_not_allowed));
		} else {
			this.showPublishView();
			appContext.getExecutor().execute(publishNoteTask);
		}
	}

	/**
	 * 发布作业
	 */
	private void publishHomework() {
		// Checks follow the chain order subject, course, classrooms, so the error names the first
		// missing level.
		if (selectedSubject == null) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_subject_not_found));
		} else if (selectedCourse == null) {
			sendErrorMessage(getResources().getString(
					R.string.ex_tweet_course_not_found));
		} else if (selectedClassrooms == null || selectedClassrooms.size() <= 0) {
			sendErrorMessage(getResources().getString(
					R.string.ex_classroom_not_found));
		} else {
			this.showPublishView();
			hideBottomWidgets();
			appContext.getExecutor().execute(publishHomeworkTask);
		}
	}

	/**
	 * 当发送讯息发布成功
	 */
	private void onTweetPublishedSuccess() {
		// Clears receiver ticks on the shared grade items before closing.
		FoxToast.showToast(this, R.string.view_tweet_publish_send_success,
				Toast.LENGTH_SHORT);
		// 初始化年级班级分组数据
		initGradeList();
		finish();
	}

	/**
	 * 跳转到班级课程选择界面
	 */
	private void launchClassCourse() {
		// Opens ClassCourseChooseActivity without extras or a result code.
		Intent intent = new Intent(TweetPubView.this,
				ClassCourseChooseActivity.class);

		startActivity(intent);
	}

	/**
	 * 当推文发送失败时
	 */
	private void onTweetPublishedFailed() {

		// Closes whichever receiver dialog is open for this role, then restores title, back button
		// and overlay so the user can edit and retry.
		if (isAdmin && viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			if (adminDialogReceiver != null && adminDialogReceiver.isShowing()) {
				adminDialogReceiver.dismiss();
			}
		} else {
			if (dialogReceiver != null && dialogReceiver.isShowing()) {
				dialogReceiver.dismiss();
			}
		}
		initTitle();
		rivPlain.setVisibility(View.GONE);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);

	}

	/**
	 * Sets the header title matching the view type.
	 */
	private void initTitle() {
		if (viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			headerView.setTitle(R.string.view_tweet_publish_title_notifacation);
		} else if (viewType == ViewType.TWEET_PUB_NOTE) {
			headerView.setTitle(R.string.view_tweet_publish_title_note);
		} else if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
			headerView.setTitle(R.string.view_tweet_publish_title_homework);
		}
	}

	/**
	 * 隐藏底部组建
	 */
	private void hideBottomWidgets() {

	}

	/**
	 * 初始化当前选择的班级
	 */
	private void initGradeList() {
		// The items are the same objects as the app's grade cache, because gradeList is filled
		// with addAll, so clearing the flags also clears them in the cache.
		if (!CollectionUtils.isEmpty(gradeList)) {
			for (TagItem item : gradeList) {
				item.setSelected(false);
			}
		}
	}

	/**
	 * 显示错误消息
	 */
	private void sendErrorMessage(String message) {
		// Posts through MyHandler, so worker Runnables can call it; the handler shows the toast
		// and restores the header.
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEET_ERROR;
		msg.obj = message;
		tweetPubHandler.sendMessage(msg);
	}

	/**
	 * 显示警告消息
	 */
	private void sendWarningMessage(String message) {
		// Same pattern as sendErrorMessage but with the warning code and warning style.
		Message msg = new Message();
		msg.what = VIEW_STATE_WARNING;
		msg.obj = message;
		tweetPubHandler.sendMessage(msg);
	}

	/**
	 * 警告
	 * 
	 * @param message
	 */
	private void showWarningMessage(String message) {
		FoxToast.showWarning(this, message, Toast.LENGTH_SHORT);
	}

	/**
	 * 加载年级班
	 */
	private Runnable loadNotificationTask = new Runnable() {
		public void run() {
			// Loads from the server only when the app's grade cache is empty. An HTTP failure
			// shows a warning and stops; an empty result shows a warning and dismisses the
			// receiver dialog; otherwise the cache is filled.
			if (CollectionUtils.isEmpty(appContext.getGradeList())) {
				List<TagItem> tagItems = new ArrayList<TagItem>();
				List<Tag> tags = null;
				try {
					tags = tagService.loadNotifacationTags(appContext.getHost()
							.getId(), TweetPubView.this);
				} catch (HttpException e) {
					sendWarningMessage(e.getMessage());
					e.printStackTrace();
					return;
				}
				if (CollectionUtils.isEmpty(tags)) {
					sendWarningMessage(getString(R.string.ex_tweet_receivers_not_found));
					sendEmptyDataHandler(dialogReceiver);
					return;
				}
				for (Tag tag : tags) {
					tagItems.add(new TagItem(tag));
				}
				appContext.getGradeList().addAll(tagItems);
			}
			// gradeList is refilled from the cache either way, then the success code flushes the
			// dialog on the main thread.
			gradeList.clear();
			gradeList.addAll(appContext.getGradeList());
			tweetPubHandler.sendEmptyMessage(VIEW_STATE_LOAD_GRADE_LIST_SUCCESS);
		}
	};
	
	/**
	 * 管理员 加载年级班
	 */
	private Runnable AdminLoadNotificaTask = new Runnable() {
		public void run() {
			// Admin variant of the grade load: same cache, same flow, but the admin tag call and
			// the admin dialog for the empty case.
			if (CollectionUtils.isEmpty(appContext.getGradeList())) {
				List<TagItem> tagItems = new ArrayList<TagItem>();
				List<Tag> tags = null;
				try {
					tags = tagService.adiminLoadNotifacationTags(appContext.getHost()
							.getId(), TweetPubView.this);
				} catch (HttpException e) {
					sendWarningMessage(e.getMessage());
					e.printStackTrace();
					return;
				}
				if (CollectionUtils.isEmpty(tags)) {
					sendWarningMessage(getString(R.string.ex_tweet_receivers_not_found));
					sendAdminEmptyDataHandler(adminDialogReceiver);
					return;
				}
				for (Tag tag : tags) {
					tagItems.add(new TagItem(tag));
				}
				appContext.getGradeList().addAll(tagItems);
			}
			gradeList.clear();
			gradeList.addAll(appContext.getGradeList());
			tweetPubHandler.sendEmptyMessage(VIEW_STATE_LOAD_GRADE_LIST_SUCCESS);
		}
	};

	/**
	 * 加载科目
	 */

	private Runnable loadSubjectsTask = new Runnable() {
		public void run() {
			List<Tag> tags = null;
			// Loads only when the app's subject cache is empty. An HttpException leaves tags null,
			// so the empty branch runs too and a second warning is sent before the dialog is
			// dismissed.
			if (CollectionUtils.isEmpty(appContext.getSubjectList())) {
				List<TagItem> tagItems = new ArrayList<TagItem>();
				try {
					tags = tagService.loadSubjectTags(appContext.getHost()
							.getId(), TweetPubView.this);
				} catch (HttpException e) {
					sendWarningMessage(e.getMessage());
				}
				if (CollectionUtils.isEmpty(tags)) {
					sendWarningMessage(getString(R.string.ex_tweet_courses_not_found));
					sendEmptyDataHandler(dialogSubject);
					return;
				}
				for (Tag tag : tags) {
					tagItems.add(new TagItem(tag));
				}
				appContext.getSubjectList().addAll(tagItems);
				// subjectList is refilled only on a fresh load; with a filled cache it keeps its
				// earlier items and is just flushed.
				subjectList.clear();
				subjectList.addAll(tagItems);
			}
			tweetPubHandler.sendEmptyMessage(VIEW_STATE_LOAD_SUBJECTS_SUCCESS);
		}
	};

	/**
	 * 加载课程
	 */
	private Runnable loadCoursesTask = new Runnable() {
		public void run() {
			List<Tag> tags = null;
			// A non-empty courseList counts as already loaded for the current subject; subject
			// changes empty it, which forces a reload.
			if (CollectionUtils.isEmpty(courseList)) {
				List<TagItem> tagItems = new ArrayList<TagItem>();
				try {
					tags = tagService.loadCourseTags(appContext.getHost()
							.getId(), selectedSubject.getId(), TweetPubView.this);
				} catch (HttpException e) {
					sendWarningMessage(e.getMessage());
					return;
				}
				if (!CollectionUtils.isEmpty(tags)) {
					for (Tag tag : tags) {
						tagItems.add(new TagItem(tag));
					}
					// Refilled on the main thread, where the dialog's list reads it.
					runOnUiThread(new Runnable() {
						// The refill and the re-tick of currentCourseIndex run on the main thread,
						// where the dialog reads the list.
						public void run() {
							courseList.clear();
							courseList.addAll(tagItems);
							dialogCourse.flush();
							if (currentCourseIndex != -1) {
								courseList.get(currentCourseIndex).setSelected(true);
							}
						}
					});

					// This message is queued on the main looper after the runOnUiThread post, so
					// the flush it triggers sees the refilled list.
					tweetPubHandler
							.sendEmptyMessage(VIEW_STATE_LOAD_COURSES_SUCCESS);
				} else {
					sendWarningMessage(getString(R.string.ex_tweet_courses_not_found));
					sendEmptyDataHandler(dialogCourse);
				}
			} else {
				tweetPubHandler
						.sendEmptyMessage(VIEW_STATE_LOAD_COURSES_SUCCESS);
			}
		}
	};

	/**
	 * 加载班级列表
	 */
	private Runnable loadClassroomsTask = new Runnable() {
		public void run() {
			List<Tag> tags = null;
			// A non-empty classroomList counts as loaded for the current course; course and
			// subject changes empty it.
			if (CollectionUtils.isEmpty(classroomList)) {
				List<TagItem> tagItems = new ArrayList<TagItem>();
				try {
					tags = tagService.loadCourseClassrooms(appContext.getHost()
							.getId(), selectedCourse.getId(), TweetPubView.this);
				} catch (HttpException e) {
					sendWarningMessage(e.getMessage());
					return;
				}
				if (!CollectionUtils.isEmpty(tags)) {
					for (Tag tag : tags) {
						tagItems.add(new TagItem(tag));
					}
					// The list is replaced on the worker thread, and the flush follows through the
					// success message.
					classroomList.clear();
					classroomList.addAll(tagItems);
					tweetPubHandler
							.sendEmptyMessage(VIEW_STATE_LOAD_CLASSROOM_SUCCESS);
				} else {
					sendWarningMessage(getString(R.string.ex_tweet_classrooms_not_found));
					sendEmptyDataHandler(dialogClassroom);
				}
			} else {
				tweetPubHandler
						.sendEmptyMessage(VIEW_STATE_LOAD_CLASSROOM_SUCCESS);
			}
		}
	};

	/**
	 * 发布年级组消息推送任务
	 */
	private Runnable publishNotificationTask = new Runnable() {
		public void run() {
			// Receiver ids are taken in map order; the post is built from the form at the moment
			// the task runs.
			List<String> receiverIds = new ArrayList<String>();
			for (String key : selectedReceiverMap.keySet()) {
				receiverIds.add(selectedReceiverMap.get(key).getId());
			}
			
			Tweet notification = createTweet();
			try {
				// The returned id is stored on the local post; success then triggers the toast and
				// finish, while an HTTP failure shows a warning and restores the header.
				String notificationId = tweetService.publishNotification(
						appContext.getHost().getId(), receipt, notification,
						receiverIds, TweetPubView.this);
				notification.setId(notificationId);
			} catch (HttpException e) {
				sendWarningMessage(e.getMessage());
				return;
			}
			tweetPubHandler
					.sendEmptyMessage(TweetPubView.VIEW_STATE_TWEET_PUBLISH_SUCCESS);
		}
	};
	
	/**
	 * 管理员 发布
	 */
	
	private class AdminPublishNotification implements Runnable{
		
		/**
		 * Sender name captured when send is pressed, so later edits to the admin box do not change
		 * this request.
		 */
		String senderName;
		private AdminPublishNotification(String senderName){
			this.senderName = senderName;
		}
		public void run() {
			List<String> receiverIds = new ArrayList<String>();
			for (String key : selectedReceiverMap.keySet()) {
				receiverIds.add(selectedReceiverMap.get(key).getId());
			}
			
			Tweet notification = createTweet();
			try {
				// Sends the roles string built by the admin dialog alongside the receivers and
				// sender name.
				String notificationId = tweetService.adminPublishNotification(
						appContext.getHost().getId(), notification, receiverIds ,senderName,roles.toString(),
						TweetPubView.this);
				notification.setId(notificationId);
			} catch (HttpException e) {
				sendWarningMessage(e.getMessage());
				return;
			}
			tweetPubHandler
					.sendEmptyMessage(TweetPubView.VIEW_STATE_TWEET_PUBLISH_SUCCESS);
		}
	};
	
	
	/**
	 * 发布便签作业任务
	 */
	private Runnable publishNoteTask = new Runnable() {
		// A TweetException is reported as an error and an HttpException as a warning; both restore
		// the header.
		public void run() {
			// 创建动态实体
			Tweet note = createTweet();
			try {
				String noteId = tweetService.publishNote(appContext.getHost()
						.getId(), note, TweetPubView.this);
				note.setId(noteId);
			} catch (HttpException e) {
				sendWarningMessage(e.getMessage());
				return;
			} catch (TweetException e) {
				sendErrorMessage(e.getMessage());
				return;
			}
			TweetItem tweetItem = new TweetItem(note);
			// Only a published note is put at the front of the app's tweet list, with the id
			// returned by the server.
			appContext.addTweetItemToFirst(tweetItem);
			tweetPubHandler
					.sendEmptyMessage(TweetPubView.VIEW_STATE_TWEET_PUBLISH_SUCCESS);
		}
	};

	/**
	 * 发布作业任务
	 */
	private Runnable publishHomeworkTask = new Runnable() {
		// Classroom ids follow the confirm order of selectedClassrooms.
		public void run() {
			List<String> classroomIds = new ArrayList<String>();
			for (String key : selectedClassrooms.keySet()) {
				classroomIds.add(selectedClassrooms.get(key).getId());
			}
			Tweet homework = createTweet();
			try {
				String homeworkId = tweetService.publishHomework(appContext
						.getHost().getId(), homework,
						selectedSubject.getId(), selectedCourse.getId(),
						classroomIds, TweetPubView.this);
				homework.setId(homeworkId);
			} catch (HttpException e) {
				sendWarningMessage(e.getMessage());
				return;
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// Prepends the new homework to the cached list for its subject, and only when that
			// cache and its list already exist; otherwise the cache is left untouched.
			TweetListModel tweetListModel = (TweetListModel) cacheUtilsForTweet
					.readObject(appContext
							.getHomeworkTweetCacheName(selectedSubject.getId()));
			if (tweetListModel != null) {
				List<Tweet> list = tweetListModel.getTweets();
				if (list != null) {
					list.add(0, homework);
					tweetListModel.setTweets(list);
					cacheUtilsForTweet.saveObject(tweetListModel, appContext
							.getHomeworkTweetCacheName(selectedSubject.getId()));
					Log.d(TAG,
							"缓存的名字："
									+ appContext
											.getHomeworkTweetCacheName(selectedSubject
													.getId()));
				}
			}
			// Success goes through onHomeWorkSuccess, which also sends the homework broadcast.
			tweetPubHandler.sendEmptyMessage(VIEW_STATE_PUBLISH_WOKE_SUCCESS);
		}
	};

	@Override
	protected void onResume() {
		// Reports page resume and pause to Tencent's StatService around the base calls.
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
		// Releases the player and dismisses the dialogs; the admin receiver dialog is not part of
		// this list.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (dialogReceiver != null) {
			dialogReceiver.dismiss();
			dialogReceiver = null;
		}
		if (dialogCourse != null) {
			dialogCourse.dismiss();
			dialogCourse = null;
		}
		if (dialogDeleteWarning != null) {
			dialogDeleteWarning.dismiss();
			dialogDeleteWarning = null;
		}
		if (dialogSubject != null) {
			dialogSubject.dismiss();
			dialogSubject = null;
		}
		if (dialogClassroom != null) {
			dialogClassroom.dismiss();
			dialogClassroom = null;
		}
		// Empties the app-wide subject and grade caches, so the next opening of this screen loads
		// them from the server again.
		if (appContext.getSubjectList() != null) {
			appContext.getSubjectList().clear();
		}
		if (appContext.getGradeList() != null) {
			appContext.getGradeList().clear();
		}
		if (courseList != null) {
			courseList.clear();
		}
		if (classroomList != null) {
			classroomList.clear();
		}
		// Selection fields are dropped here; the back-key check tests selectedReceiverMap for
		// null, which is why it is guarded.
		selectedClassrooms = null;
		selectedCourse = null;
		selectedOriginPictures = null;
		selectedPictures = null;
		selectedReceiverMap = null;
		selectedSubject = null;
		selectedThumbPictures = null;

		// Clears the shared picture selection so the next post starts without pictures.
		Bimp.destory();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		// The back key opens the exit dialog and is consumed when any draft data exists, matching
		// the header back checks for notifications; otherwise the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& ((selectedReceiverMap != null && selectedReceiverMap.size() > 0)
					|| !StringUtils.isEmpty(etTitle.getText().toString())
					|| !StringUtils.isEmpty(etContent.getText().toString())
					|| !StringUtils
							.isEmpty(etSubject.getText().toString())
					|| !StringUtils.isEmpty(etClassroom.getText().toString())
					|| !StringUtils.isEmpty(etCourse.getText().toString())
					|| hasPicture() || hasVoice())) {
			dialogDeleteWarning.show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public String getBeanLocation() {
		// Bean file name handed to the FoxIocActivity base.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		// Returns the runtime class of the activity to the base class.
		return this.getClass();
	}

	/**
	 * Tapping a picture opens the picture viewer at that grid position.
	 */
	private OnItemClickListener picsItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			UIhelper.lookPictureAtIndex(TweetPubView.this, position);
		}
	};

	/**
	 * Adapter over the three parallel picture lists; each cell shows a scaled preview and a delete
	 * icon.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContentHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_picture_preview, null);
				convertView
						.setLayoutParams(new AbsListView.LayoutParams(
								getResources()
										.getDimensionPixelSize(
												R.dimen.icon_size_xlarge),
								getResources()
										.getDimensionPixelSize(
												R.dimen.icon_size_xlarge)));
				holder = new ContentHolder();
				holder.rivDelete = (RotateImageView) convertView
						.findViewById(R.id.item_picture_preview_delete);
				holder.ivPicture = (ImageView) convertView
						.findViewById(R.id.item_picture_preview_image);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			// A picture without a bitmap in memory is loaded from its uri, and a missing file
			// falls back to the not-found placeholder.
			FoxBitmap foxBitmap = selectedPictures.get(position);
			Bitmap picture = foxBitmap.getBitmap();
			if (picture == null) {
				try {
					picture = BitmapUtils.loadBitmapFromSdCard(
							TweetPubView.this, foxBitmap.getUri());
				} catch (FileNotFoundException e) {
					picture = BitmapFactory.decodeResource(getResources(),
							R.drawable.pic_image_not_found_thumb);
				}
			}
			// Previews are scaled to thumbWidth, the item_tweet_picture_size_thumb dimension.
			holder.ivPicture.setImageBitmap(BitmapUtils.zoomByWidth(picture,
					thumbWidth));
			holder.rivDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The original file is deleted only when it lies under the app's origin
					// picture path; the display and thumb files are always deleted.
					String originUri = selectedOriginPictures.get(position)
							.getUri();
					if (originUri.contains(Constants.buildOriginPicturePath())) {
						FileUtils.deleteFile(originUri);
					}
					FileUtils.deleteFile(selectedPictures.get(position).getUri());
					FileUtils.deleteFile(selectedThumbPictures.get(position)
							.getUri());
					// Removes the same index from all three lists so they stay aligned, then
					// redraws the grid.
					selectedOriginPictures.remove(position);
					selectedPictures.remove(position);
					selectedThumbPictures.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		/**
		 * View holder cached in the cell's tag so recycled cells skip findViewById.
		 */
		class ContentHolder {
			public RotateImageView rivDelete;
			public ImageView ivPicture;
		}
	}

}
