/*
 * Shows one homework's text and attachments, lets a student star it, and opens or plays each
 * attachment. onCreate reads the homework id, student count and star flag from the intent extras
 * and sets up the header for the user's role. It then shows a loading dialog and submits
 * requestHomeWorksTask to the app executor, which posts a result code to MyHandler on the main
 * thread. MyHandler builds the views, shows a toast or shows the deleted-homework dialog. Each
 * attachment row is tagged with its list index so mAttachOnClickListener can look up the DTO,
 * fetch it through MediaDownloadManager, then open it or play it on the shared MediaPlayer.
 */
package cn.teldebex.xiaoxin.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkAttachDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkContentDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class HomeWorkContentActivity extends FoxIocActivity {
	/**
	 * Star flag values sent to markStar and returned in the "Star" extra; initHeader draws any
	 * value other than NO_STAR as starred.
	 */
	private static final int NO_STAR = 0;
	private static final int STAR = 1;
	/**
	 * Codes that requestHomeWorksTask posts to MyHandler; the next three are result codes passed
	 * to setResult for the calling screen.
	 */
	private static final int REQUEST_SUSSECC = 1000;
	private static final int REQUEST_ERROR = 1002;
	private static final int NETWORK_ERROR = 1003;
	private static final int RESULT_HW_CONTENT_VIEW = 1004;
	private static final int RESULT_HW_DELETED = 1005;
	private static final int RESULT_HW_HAD_DELETE = 1008;
	@ViewInject(id = R.id.tv_hw_content)
	private TextView tvContent;
	@ViewInject(id = R.id.attach_layout)
	private LinearLayout attachLayout;
	@ViewInject(id = R.id.img_star)
	private ImageView imgStar;
	private MediaDownloadManager mediaDownloadManager;
	private HeaderView headerView;
	private RotateImageView headerBack;
	private TextView headerRightTextView;
	private Resources res;
	private AppContext appContext;
	private String homeWorkId;
	private FoxMedia currFile;
	private boolean isStudent;
	private boolean isParent;
	private String stdCount;
	private String subCountStr;
	private int star;
	/**
	 * Used only as a monitor, so two load tasks on the executor never overlap.
	 */
	private String requestLock = new String();
	/**
	 * Filled by creatView and read by index in mAttachOnClickListener; it stays null until the
	 * content has loaded, and clicks do nothing until then.
	 */
	private ArrayList<HomeWorkAttachDTO> attachs;
	private LoadingDialog dialogLoading;
	/**
	 * Built while the activity is constructed, so it is bound to that thread's looper and
	 * handleMessage runs where views may be touched.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Pixel edge of the square icon in each attachment row.
	 */
	private int attachIconSize;
	private MediaPlayer mediaPlayer;
	/**
	 * Local URI of the voice file, set by openAttachFile just before playAudio reads it.
	 */
	private String attachmentPath;
	/**
	 * Taken lazily from ivVoiceIcon's background on first play, which must therefore be an
	 * AnimationDrawable.
	 */
	private AnimationDrawable animVoiceIcon;
	@ViewInject(id = R.id.view_tweet_publish_voice_icon)
	private ImageView ivVoiceIcon;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private HomeWorkService homeWorkService;
	private FoxConfirmDialog dialogDel;

	/**
	 * Holds the activity weakly so queued messages don't keep a finished screen alive; if it has
	 * been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<HomeWorkContentActivity> reference;

		public MyHandler(HomeWorkContentActivity activity) {
			reference = new WeakReference<HomeWorkContentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeWorkContentActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_SUSSECC:
				activity.creatView((HomeWorkContentDTO) msg.obj);
				break;
			case REQUEST_ERROR:
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case RESULT_HW_DELETED:
				activity.showHWDeleted(activity.res
						.getString(R.string.hw_result_deleted));
				break;
			default:
				break;
			}
			// Runs after every code, including unknown ones, so the dialog from onCreate is always
			// hidden once a result arrives.
			activity.hideLoadingDialog();
		}

	}

	/**
	 * Maps the load to one message: a null DTO gives REQUEST_ERROR, a DTO carrying a message gives
	 * RESULT_HW_DELETED, and any other DTO gives REQUEST_SUSSECC. Both exception types give
	 * NETWORK_ERROR.
	 */
	private Runnable requestHomeWorksTask = new Runnable() {

		public void run() {
			synchronized (requestLock) {
				HomeWorkContentDTO tempHomeWorkContent;
				try {
					tempHomeWorkContent = homeWorkService
							.loadHomeWorkContent(appContext.getHost().getId(),
									homeWorkId, appContext);
					if (tempHomeWorkContent != null) {
						Message msg = new Message();
						if (tempHomeWorkContent.getMessage() != null) {
							// For this code the handler shows the fixed hw_result_deleted string
							// rather than msg.obj.
							msg.what = RESULT_HW_DELETED;
							msg.obj = tempHomeWorkContent.getMessage();
							mHandler.sendMessage(msg);
						} else {
							msg.what = REQUEST_SUSSECC;
							msg.obj = tempHomeWorkContent;
							mHandler.sendMessage(msg);
						}
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					// 异常处理
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_content_layout);
		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		isStudent = appContext.getHost().isStudent();
		isParent = appContext.getHost().isParent();
		mediaDownloadManager = MediaDownloadManager.getInstance(this);
		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		attachIconSize = res.getDimensionPixelSize(R.dimen.icon_size_medium);
		subCountStr = res.getString(R.string.hw_homework_content_right_title);
		// Without extras, homeWorkId and stdCount stay null and star stays 0 (NO_STAR); getInt
		// also returns 0 when only "Star" is missing.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			homeWorkId = b.getString("HomeWorkId");
			stdCount = b.getString("StdCount");
			star = b.getInt("Star");
		}
		// Has to come after the role flags and extras are read, because initHeader uses them to
		// choose what is visible.
		initHeader(savedInstanceState);
		showLoadingDialog();
		// 异步获取作业内容
		requestHomeWorks();
	}

	/**
	 * Sets visibility by role. A parent sees neither the count nor the star, a student sees only
	 * the star, and a teacher sees only the count. INVISIBLE keeps the count's space in the
	 * header, while GONE removes the star.
	 */
	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.hw_homework_content_title);
		headerBack = headerView.getRivBack();
		headerRightTextView = headerView.getOperateTextView();
		// subCountStr is a format string with one placeholder; with no "StdCount" extra it is
		// filled with "0".
		headerRightTextView.setText(String.format(subCountStr,
				stdCount == null ? "0" : stdCount));

		if (isParent) {
			headerRightTextView.setVisibility(View.INVISIBLE);
			imgStar.setVisibility(View.GONE);
		} else {// 学生或老师
			if (isStudent) {// 学生
				headerRightTextView.setVisibility(View.INVISIBLE);
				imgStar.setVisibility(View.VISIBLE);
				if (star == NO_STAR) {
					imgStar.setBackgroundResource(R.drawable.hw_star_default);
				} else {
					imgStar.setBackgroundResource(R.drawable.hw_star_selected);
				}
			} else {// 老师
				headerRightTextView.setVisibility(View.VISIBLE);
				imgStar.setVisibility(View.GONE);
			}
		}

		// Flips the icon and the field first, then sends the new flag. The request's failures are
		// only printed, so the icon can differ from the server.
		imgStar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (star == NO_STAR) {
					imgStar.setBackgroundResource(R.drawable.hw_star_selected);
					star = STAR;
				} else {
					imgStar.setBackgroundResource(R.drawable.hw_star_default);
					star = NO_STAR;
				}
				requestMarkStar(homeWorkId, star);
			}
		});

		// Returns the current star flag so the caller can refresh its list entry.
		headerBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putInt("Star", star);
				intent.putExtras(b);
				setResult(RESULT_HW_CONTENT_VIEW, intent);
				HomeWorkContentActivity.this.finish();
			}
		});

		// Opens HWAnswerActivity for a student and HWStudentWorksActivity otherwise, passing the
		// homework id.
		headerRightTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				if (isStudent) {// 学生
					intent.setClass(appContext, HWAnswerActivity.class);
				} else {
					intent.setClass(appContext, HWStudentWorksActivity.class);
				}
				b.putString("HomeWorkId", homeWorkId);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

	}

	/**
	 * Returns at once; the result comes back through mHandler.
	 */
	private void requestHomeWorks() {
		appContext.getExecutor().execute(requestHomeWorksTask);
	}

	/**
	 * Runs on the main thread from MyHandler. For each attachment it adds one RelativeLayout row
	 * with an icon, a name and a size, plus a divider.
	 */
	private void creatView(HomeWorkContentDTO hw) {

		tvContent.setText(hw.getContent());

		attachs = hw.getResList();
		if (attachs != null) {
			int attachSize = attachs.size();
			for (int i = 0; i < attachSize; i++) {
				String fileType = attachs.get(i).getSuffix();
				// Lowercased so that a suffix such as "DOCX" still matches "docx".
				fileType = fileType.toLowerCase();
				RelativeLayout childLayout = new RelativeLayout(appContext);
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				childLayout.setLayoutParams(layoutParams);
				ImageView attachIcon = new ImageView(appContext);
				RelativeLayout.LayoutParams attachIconParams = new RelativeLayout.LayoutParams(
						attachIconSize, attachIconSize);
				// Ids only need to be unique inside the row for the RelativeLayout rules: for i =
				// 0 the icon gets 1 and the size text gets 1000.
				attachIcon.setId(i + 1);
				attachIconParams.setMargins(15, 5, 0, 0);
				attachIcon.setLayoutParams(attachIconParams);

				TextView attachFileSize = new TextView(appContext);
				attachFileSize.setId(i + 1000);
				attachFileSize.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams attachFileSizeParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				attachFileSizeParams.setMargins(0, 0, 10, 0);
				attachFileSizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				attachFileSizeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// getSize must be a decimal string, or Long.valueOf throws and the remaining rows
				// are not built.
				attachFileSize.setText(FileUtils.formatFileSize(Long
						.valueOf(attachs.get(i).getSize()))
						+ "");
				attachFileSize.setLayoutParams(attachFileSizeParams);

				TextView attachName = new TextView(appContext);
				attachName.setSingleLine(true);
				attachName.setEllipsize(TextUtils.TruncateAt.END);
				attachName.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams attachNameParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The name sits between the icon and the size text; being single-line and
				// ellipsized at the end, a long name cannot push the size off screen.
				attachNameParams.addRule(RelativeLayout.RIGHT_OF,
						attachIcon.getId());
				attachNameParams
						.addRule(RelativeLayout.LEFT_OF, attachFileSize.getId());
				attachNameParams.setMargins(10, 0, 0, 0);
				attachNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
				attachName.setLayoutParams(attachNameParams);

				if (fileType.equals("link")) {// 链接
					attachIcon
							.setBackgroundResource(R.drawable.icon_link_green);
				} else if ((fileType.equals("doc") || fileType.equals("docx"))) {// word
					attachIcon.setBackgroundResource(R.drawable.icon_file_doc);
				} else if ((fileType.equals("ppt") || fileType.equals("pptx"))) {// ppt
					attachIcon.setBackgroundResource(R.drawable.icon_file_ppt);
				} else if ((fileType.equals("xls") || fileType.equals("xlsx"))) {// excel
					attachIcon.setBackgroundResource(R.drawable.icon_file_xls);
				} else if (fileType.equals("txt")) {// txt
					attachIcon.setBackgroundResource(R.drawable.icon_file_txt);
				} else if (fileType.equals("zip")) {// zip
					attachIcon.setBackgroundResource(R.drawable.icon_file_rar);
				} else if (fileType.equals("png") || fileType.equals("jpg")
						|| fileType.equals("jpeg") || fileType.equals("gif")
						|| fileType.equals("bmp")) {// img
					attachIcon.setBackgroundResource(R.drawable.icon_file_image);
				} else if (fileType.equals("amr")) {// voice
					attachName.setVisibility(View.GONE);
					View voiceView = findViewById(R.id.public_voice_layout);
					TextView tvVoiceLength = (TextView) voiceView
							.findViewById(R.id.view_tweet_publish_voice_length);
					// getDuration is also parsed with Long.valueOf and formatted down to minutes.
					tvVoiceLength.setText(DateUtils.formatTimeLong(Long
							.valueOf(attachs.get(i).getDuration()),
							Calendar.MINUTE));
					voiceView.setVisibility(View.VISIBLE);
					voiceView.setTag(Integer.valueOf(i));
					voiceView.setOnClickListener(new mAttachOnClickListener());
					childLayout.setVisibility(View.GONE);
				} else {
					attachIcon
							.setBackgroundResource(R.drawable.file_icon_unknow);
				}

				View line = new View(appContext);
				line.setBackgroundColor(res.getColor(R.color.gray_lite));
				RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 1);
				lineParams.setMargins(10, 5, 10, 5);
				// The divider hangs below the icon, giving each row a one-pixel rule under it.
				lineParams.addRule(RelativeLayout.BELOW, attachIcon.getId());
				line.setLayoutParams(lineParams);

				childLayout.addView(attachIcon);
				attachName
						.setText(attachs.get(i).getResourceName() + "");
				childLayout.addView(attachName);
				childLayout.addView(attachFileSize);
				childLayout.addView(line);
				// The index tag is how mAttachOnClickListener finds this row's DTO.
				childLayout.setTag(Integer.valueOf(i));
				childLayout.setOnClickListener(new mAttachOnClickListener());
				attachLayout.addView(childLayout);
			}

		}
	}

	/**
	 * Keeps the id and flag from the moment of the click, so quick toggles each send their own
	 * value. Failures are only printed.
	 */
	private class RequestMarkStar implements Runnable {
		private String hwId;
		private int starFlag;

		private RequestMarkStar(String hwId, int starFlag) {
			this.hwId = hwId;
			this.starFlag = starFlag;
		}

		@Override
		public void run() {
			try {
				homeWorkService.markStar(appContext.getHost().getId(), hwId,
						starFlag, appContext);
			} catch (TweetException e) {
				// 异常处理
				e.printStackTrace();
			} catch (HttpException e) {
				// 异常处理
				e.printStackTrace();
			}
		}
	}

	private void requestMarkStar(String hwId, int starFlag) {
		appContext.getExecutor().execute(new RequestMarkStar(hwId, starFlag));
	}

	/**
	 * Shows the loading dialog, which is hidden only on the link branch or in openAttachFile. It
	 * branches on getFileType, while creatView picks icons by getSuffix.
	 */
	class mAttachOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showLoadingDialog();
			if (attachs != null) {
				int position = (Integer) v.getTag();
				HomeWorkAttachDTO attach = attachs.get(position);
				if (attach.getFileType().equals("link")) {// 链接
					Intent intent = new Intent(HomeWorkContentActivity.this,
							WebViewActivity.class);
					// For a link attachment the suffix field holds the URL that WebViewActivity
					// loads.
					intent.putExtra("key_url", attach.getSuffix());
					intent.putExtra("key_title",
							attach.getResourceName());
					hideLoadingDialog();
					startActivity(intent);
				} else {
					// The attachment id becomes the local file name. Audio and other files get
					// separate local directories, and their download URLs are built from the host
					// plus "xiaoxun/" and the value in currFile.obj.
					currFile = attach.toFoxMedia();
					currFile.setFileName(attach.getId());
					if (attach.getFileType().equals("audio")) {
						currFile.setFilePath(Constants.buildAudioPath());
						currFile.setUrl(Constants.buildAudioUrl(
								httpUtils.getHost() + "xiaoxun/",
								(String) currFile.obj));
					} else {
						currFile.setFilePath(Constants.buildFilePath());
						currFile.setUrl(Constants.buildFileUrl(
								httpUtils.getHost() + "xiaoxun/",
								(String) currFile.obj));
					}
					// Progress callbacks are left empty. Whether the file was already on disk or
					// has just been downloaded, it ends up in openAttachFile.
					mediaDownloadManager
							.setOnFileDownloadListener(
									new FileUtils.OnFileDownloadListener() {
										@Override
										public void onFileDownloading(
												long totalLength) {
										}
									})
							.setOnFileSaveListener(
									new FileUtils.OnFileSaveListener() {

										@Override
										public void onFileSaving(
												long savingLength) {
										}
									})
							.setOnMediaDownloadListener(
									new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {

										@Override
										public void onMediaAlreadyExist(
												FoxMedia m) {
											openAttachFile(m);
										}

										@Override
										public void onMediaDownloaded(FoxMedia m) {
											openAttachFile(m);
										}
									});
					mediaDownloadManager.download(currFile);
				}
			}
		}

	}

	/**
	 * Plays amr files inline through playAudio and hands every other suffix to FileUtils.openFile.
	 * A missing file or a file no app can open gives a warning toast instead.
	 */
	private void openAttachFile(FoxMedia foxMedia) {
		hideLoadingDialog();
		if (foxMedia.getSuffix().equals("amr")) {
			attachmentPath = foxMedia.getUri();
			playAudio();
		} else {
			try {
				FileUtils.openFile(foxMedia.getUri(), this);
			} catch (FileNotFoundException e) {
				FoxToast.showWarning(appContext, R.string.ex_file_not_found,
						Toast.LENGTH_SHORT);
			} catch (ActivityNotFoundException e) {
				FoxToast.showWarning(appContext, R.string.ex_file_not_open,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Acts as a play/stop toggle. The player is created once, with a completion listener that
	 * resets the icon. An idle player is reset so it can take a new data source, even after stop()
	 * left it in the stopped state.
	 */
	private void playAudio() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopAudio();
						}
					});
		} else if (!mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
		}
		// A second tap while sound is playing stops it instead of restarting it.
		if (mediaPlayer.isPlaying()) {
			stopAudio();
		} else {
			try {
				if (animVoiceIcon == null) {
					animVoiceIcon = (AnimationDrawable) ivVoiceIcon
							.getBackground();
				}
				// The animation starts before playback, so every failure path below has to stop it
				// again.
				animVoiceIcon.start();
				PhoneUtils.playAudio(mediaPlayer, attachmentPath);
			} catch (IllegalArgumentException e) {
				stopAudio();
				e.printStackTrace();
			} catch (SecurityException e) {
				stopAudio();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				stopAudio();
				e.printStackTrace();
			} catch (IOException e) {
				// An unreadable file gets a toast. Only the icon is reset here, since the player
				// never started.
				FoxToast.showWarning(appContext, R.string.ex_audio_is_broken,
						Toast.LENGTH_SHORT);
				if (animVoiceIcon != null) {
					animVoiceIcon.stop();
					animVoiceIcon.selectDrawable(0);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the player and rewinds the icon to frame 0, so it looks idle again.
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

	@Override
	protected void onPause() {
		super.onPause();
		stopAudio();
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * hide, not dismiss, so the same dialog can be shown again on the next attachment click.
	 */
	private void showLoadingDialog() {
		if (dialogLoading != null)
			dialogLoading.show();
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null)
			dialogLoading.hide();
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
	 * Asks the user to confirm. Confirming returns RESULT_HW_HAD_DELETE with an empty intent and
	 * closes the screen, while cancelling only clears dialogDel and the screen stays open.
	 */
	private void showHWDeleted(String msg) {
		dialogDel = new FoxConfirmDialog(this, getResources().getString(
				R.string.sys_exit_title), msg);
		dialogDel.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						setResult(RESULT_HW_HAD_DELETE, intent);
						dialogDel.hide();
						finish();
					}
				}).setPositiveButtonText(R.string.btn_dialog_confirm);
		dialogDel.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {// 取消
				if (dialogDel != null) {
					dialogDel = null;
				}
			}
		});
		dialogDel.show();
	}
}
