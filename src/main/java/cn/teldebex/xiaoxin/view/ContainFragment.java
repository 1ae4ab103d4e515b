/*
 * Plays one micro-lesson, either as a video in a CustomerVideoView or as a web page in a WebView,
 * above a three-tab ViewPager of details, comments and related items. onCreate builds the views
 * and then either fetches the lesson by id on the app executor and hands it back through
 * MyHandler, or reads it from the intent extras. Both routes end in initWeiKeInfo, which picks the
 * player from the suffix. MediaPlayer callbacks drive the loading spinner, the play buttons and
 * the seek bar, while MyHandler reposts itself to refresh progress and hides the control overlay
 * after a timer. The wake lock is acquired on resume and on play and released on pause, and back
 * exits set a result that carries the list position.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.VpagerFragmentAdapter;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.SingleToast;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ContainFragment extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "ContainFragment";
	private ViewPager viewPager;// 页卡内容
	private List<Fragment> fragments; // Tab页面列表
	private TextView tv_details, tv_comment, tv_about, timeTextView;// 页卡头标
	private ImageView iv_line;// 动画图片
	private CustomerVideoView videoView;
	private MediaPlayer mediaPlayer;
	private SeekBar skbProgress;
	private Button btnPlayer, btnMiniPlay;
	/**
	 * Last position read by the seek bar refresh loop. onPrepared seeks to it, so a player that
	 * prepares again resumes from the latest refreshed point (0 the first time).
	 */
	private int currentPosition;
	/**
	 * Message codes for MyHandler: 1 refreshes the seek bar and time text, 0 hides the control
	 * overlay.
	 */
	private static final int INVALIDATE_SEEKBAR = 1,
			INVALIDATE_FUCTION_LAYOUT = 0;
	/**
	 * Milliseconds the control overlay stays up after a touch before the timer hides it.
	 */
	private static final int hideTime = 3000;
	/**
	 * Position the play button seeks to before starting. It is static, so it is shared by every
	 * instance of this activity. It is written on pause and reset to 0 when playback completes.
	 */
	private static int playCache = 0;
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Pixel offsets of the second and third tab, computed in initWidth and used as start and end
	 * points of the underline animation.
	 */
	private int position_one, position_two; // 页卡1 -> 页卡2 偏移量，页卡1 -> 页卡3 偏移量
	private Resources resources;
	private int lineHeight = 5;
	private long durationMillis = 600;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * True while the overlay is hidden, so the next touch shows it; false while it is shown.
	 */
	boolean functionLayoutFlag = true;
	private RelativeLayout function_layout, video_player_layout,
			web_player_layout;
	private AppContext appContext;
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	private String url;
	private ScheduledExecutorService scheduledExecutorService;
	private SimpleDateFormat dateFormat;
	private static final int REFRESH_TYPE_PALY_TIME = 8;// 刷新播放时间
	private TextView clockTextView;
	private ImageView videoFrame, headerBack;
	private String resourceId, suffix, microId, filepath, resourceName;
	private BitmapManager bitmapManager;
	private ProgressBar dialogLoading;
	/**
	 * True while the spinner is showing (set in showLoading, cleared in hideLoding); onError reads
	 * it.
	 */
	private boolean backFlag = true;
	/**
	 * Set by onError; once set, completion no longer brings back the mini play button.
	 */
	private boolean playerError = false;
	private ArrayList<WeiKeDTO> weiKeDTOList;
	private WeiKeDTO weiKeDTO;
	private static final int LOAD_WEIKE_SUCCESS = 10086;
	private AnimationDrawable anim;
	private WebView web_player;
	/**
	 * Cleared when the user leaves through the back key or the header back icon, so notCanPlayer
	 * shows no toast during teardown.
	 */
	private boolean isBackTrigger = true;// 区分点击，或者按下返回
	/**
	 * weiKeFlag comes from the "PubWeiKe" extra: 2 together with a MicroId triggers a network
	 * fetch, and 0 selects the course_video module type in the view-count request. pubPosition is
	 * returned to the caller in setResultTimes.
	 */
	private int pubPosition,weiKeFlag;// 条的索引
	/**
	 * Created in a field initializer with no looper argument, so it is bound to the looper of the
	 * thread that constructs the activity, and all view updates posted through it run there.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private static final int FROM_EXAMMESSAGE_VIEW = 0x00000002;
	private HeaderView headerView;
	/**
	 * Kept so landscape changes can call orientationHide on the comment tab.
	 */
	private Fragment weiKeCommentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both orientations use the same layout. Landscape also drops the title and goes
		// fullscreen, and requestWindowFeature has to run before setContentView.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.weike_player_layout);
			findViewById(R.id.videoInfo_layout).setVisibility(View.GONE);
			findViewById(R.id.header_layout).setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.weike_player_layout);
			findViewById(R.id.videoInfo_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		}
		appContext = (AppContext) getApplication();
		resources = getApplicationContext().getResources();
		// The header must exist before initWeiKeInfo sets its title. resourceName is still null
		// here, so the real title comes later.
		initHeaderview(savedInstanceState);// 放在前面
		dateFormat = new SimpleDateFormat("HH:mm:ss");
		scheduledExecutorService = Executors.newScheduledThreadPool(2);
		// init must run before initWidth, which sizes iv_line, and before initWeiKeInfo, which
		// uses the player views found here.
		init();// 放在初始化进度条之前，初始化
		initWidth(); // 页卡头标滚动条初始化
		if (beanFactory == null) {
			// httpUtils is taken from the "httpUtils" bean and must be set before requestWeike or
			// initWeiKeInfo build URLs with it.
			beanFactory = new XmlBeanFactory("beans.xml", this);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		bitmapManager = appContext.getBitmapManager();
		// The starting intent must carry extras; with none, b is null and the first getInt throws.
		Bundle b = getIntent().getExtras();
		weiKeFlag = b.getInt("PubWeiKe");
		microId = b.getString("MicroId");
		// With flag 2 and an id, the lesson is loaded over the network and the views are filled
		// later by LOAD_WEIKE_SUCCESS. Otherwise the lesson, the related list and the list
		// position all come from the extras.
		if (2 == weiKeFlag && microId != null) {
			requestWeike(microId);
		} else {
			weiKeDTOList = b.getParcelableArrayList("WeiKeDTODatas");
			weiKeDTO = b.getParcelable("WeiKeDTO");
			pubPosition = b.getInt("Position");
			initWeiKeInfo(weiKeDTO);
		}
	}

	/**
	 * Always runs on the main thread, either from onCreate or from MyHandler. It copies the lesson
	 * fields, reports one view, and then chooses the player.
	 */
	private void initWeiKeInfo(WeiKeDTO weiKe) {
		initViewPager(weiKe);// 实例化ViewPager
		headerView.setTitle(weiKe.getResourceName());
		suffix = weiKe.getSuffix();
		filepath = weiKe.getFilepath();
		resourceName = weiKe.getResourceName();
		resourceId = weiKe.getResourceId();
		statisticsWeikeTimes(weiKe.getId());// 统计微课
		// Suffix "link" means filepath is a page URL for the WebView; any other suffix, including
		// null, plays a video whose URL is built from resourceId.
		if (suffix != null && "link".equals(suffix)) {
			web_player_layout.setVisibility(View.VISIBLE);
			video_player_layout.setVisibility(View.GONE);
			if (filepath != null) {// 说明是网页播放的地址
				preparedWebPlayer(filepath);
			} else {
				notCanPlayer();// 播放不了
			}
		} else {
			web_player_layout.setVisibility(View.GONE);
			video_player_layout.setVisibility(View.VISIBLE);
			url = Constants.buildVideoPlayUrl(httpUtils, resourceId);// 直接传统的视频
			videoView.setMediaController(new MediaController(this));
			Uri uri = Uri.parse(url);
			videoView.setOnPreparedListener(new mOnPreparedListener());
			videoView.setOnCompletionListener(new mOnCompletionListener());
			videoView.setOnErrorListener(new mOnErrorListener());
			videoView.setOnInfoListener(new mOnInfoListener());
			// The MediaPlayer returned here is what onClick, onPause, onDestroy and MyHandler test
			// against null to decide whether video controls apply. In the web branch it is never
			// assigned and stays null.
			mediaPlayer = videoView.setVideoURI(uri);
			videoView.setOnTouchListener(new mOnTouchListener());
			skbProgress.setOnSeekBarChangeListener(new mOnSeekBarChangeListener());
		}
	}

	/**
	 * Turns on scripts, pop-up windows, wide viewport, overview zoom and plugins, and blocks file
	 * access before loading the page.
	 */
	private void preparedWebPlayer(String url) {
		WebSettings setting = web_player.getSettings();// 视频播放设置
		setting.setJavaScriptEnabled(true);// 支持脚本
		setting.setJavaScriptCanOpenWindowsAutomatically(true);// 支持弹出窗口
		setting.setAllowFileAccess(false);// 不允许访问文件
		setting.setUseWideViewPort(true);// 宽屏支持
		setting.setLoadWithOverviewMode(true);// 缩放至屏幕宽度
		setting.setPluginState(WebSettings.PluginState.ON);
		web_player.setVisibility(View.VISIBLE);
		web_player.setWebChromeClient(new WebChromeClient());
		web_player.loadUrl(url);
		web_player.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Toggles the same two areas as onCreate without inflating the layout again. In landscape
		// it also tells the comment tab to hide its own parts.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.videoInfo_layout).setVisibility(View.GONE);
			findViewById(R.id.header_layout).setVisibility(View.GONE);
			if (weiKeCommentFragment != null) {
				((WeiKeCommentFragment) weiKeCommentFragment).orientationHide();
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.videoInfo_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the clock task, then drops every pending handler message and runnable so the
		// refresh loop and delayed posts do not run against a torn-down screen, and finally frees
		// the player.
		scheduledExecutorService.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null; // 如果此时使用MediaPlayer，会有异常
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "【onPause()...】");
		if (mediaPlayer != null) {
			// The position is saved before pausing so the play button can resume from it.
			playCache = videoView.getCurrentPosition();
			videoView.pause();
			btnPlayer.setBackgroundResource(R.drawable.btn_play);
		}
		pauseWebPlayer();// 网页播放
		// The play button may have acquired the lock again, so every count is released.
		while (((AppContext) getApplication()).getmWakeLock().isHeld()) {
			((AppContext) getApplication()).getmWakeLock().release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wake lock acquired here is released when the play button pauses the video or the
		// screen pauses.
		showLoading();
		((AppContext) getApplication()).getmWakeLock().acquire();
	}

	/**
	 * 初始化控件
	 */
	void init() {
		// Play and seek stay disabled until onPrepared or a matching onError enables them.
		viewPager = (ViewPager) findViewById(R.id.vpager_fragment_content);
		tv_details = (TextView) findViewById(R.id.tv_details);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_about = (TextView) findViewById(R.id.tv_about);
		videoView = (CustomerVideoView) findViewById(R.id.videoView);
		timeTextView = (TextView) findViewById(R.id.timeText);
		clockTextView = (TextView) findViewById(R.id.clockText);
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		btnPlayer = (Button) findViewById(R.id.btnPlayer);// 播放按钮
		web_player_layout = (RelativeLayout) findViewById(R.id.web_player_layout);
		web_player = (WebView) findViewById(R.id.web_player);
		video_player_layout = (RelativeLayout) findViewById(R.id.video_player_layout);
		btnPlayer.setEnabled(false);
		skbProgress.setEnabled(false);
		btnMiniPlay = (Button) findViewById(R.id.btnMiniPlay);
		videoFrame = (ImageView) findViewById(R.id.videoFrame);
		dialogLoading = (ProgressBar) findViewById(R.id.iv_dialog_loading);
		function_layout = (RelativeLayout) findViewById(R.id.function_layout);
		iv_line = (ImageView) findViewById(R.id.iv_line);
		initEvent();
		showLoading();
	}

	/**
	 * 进度动画加载
	 */
	private void showLoading() {
		if (dialogLoading != null) {
			backFlag = true;
			dialogLoading.setVisibility(View.VISIBLE);
			// The background must be an AnimationDrawable. It is stopped first so start restarts
			// the animation even when it is already running.
			anim = (AnimationDrawable) dialogLoading.getBackground();
			anim.stop();
			anim.start();
		}
	}

	/**
	 * 隐藏进度动画
	 */
	private void hideLoding() {
		// isShown also requires every ancestor to be visible, so a spinner inside a hidden parent
		// is left as it is and backFlag stays set.
		if (dialogLoading != null && dialogLoading.isShown()) {
			backFlag = false;
			dialogLoading.setVisibility(View.GONE);
		}
	}

	private void initHeaderview(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(resourceName);
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing isBackTrigger first keeps notCanPlayer silent while the screen closes.
				isBackTrigger = false;
				finish();
			}
		});
	}

	/**
	 * 注册页卡标签和播放按钮的点击监听
	 */
	void initEvent() {

		tv_details.setOnClickListener(this);
		tv_comment.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		btnPlayer.setOnClickListener(this);
		btnMiniPlay.setOnClickListener(this);
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager(WeiKeDTO wk) {
		// Tab order is details 0, comments 1, related 2. It must match the cases in onPageSelected
		// and the tab clicks in onClick.
		fragments = new ArrayList<Fragment>();
		Fragment weiKeDetailsFragment = WeiKeDetailsFragment.newInstance(wk,
				weiKeFlag);
		weiKeCommentFragment = WeiKeCommentFragment.newInstance(wk,
				weiKeFlag);
		Fragment weiKeAboutFragment = WeiKeAboutFragment.newInstance(
				weiKeDTOList, wk,weiKeFlag);
		fragments.add(weiKeDetailsFragment);
		fragments.add(weiKeCommentFragment);
		fragments.add(weiKeAboutFragment);
		viewPager.setAdapter(new VpagerFragmentAdapter(
				getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化动画，这个就是页卡滑动时，下面的横线也滑动的效果，在这里需要计算一些数据
	 */
	@SuppressLint("NewApi")
	private void initWidth() {
		// Example: screen width 1080 gives an underline 360 px wide and 5 px high, position_one
		// 360 and position_two 720.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = screenW / 3;
		params.height = lineHeight;
		iv_line.setLayoutParams(params);
		position_one = (int) (screenW / 3.0);
		position_two = position_one * 2;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageSelected(int arg0) {
			Animation animation = null;
			// Each case slides the underline from the previous tab's offset to the new one, turns
			// the previous label black and highlights the new label. For example, going from tab 2
			// to tab 0 animates from 720 to 0.
			switch (arg0) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tv_comment.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tv_about.setTextColor(resources.getColor(R.color.black));
				}
				tv_details.setTextColor(resources.getColor(R.color.selectedColor));
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_one, 0, 0);
					tv_details.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,
							position_one, 0, 0);
					tv_about.setTextColor(resources.getColor(R.color.black));
				}
				tv_comment.setTextColor(resources.getColor(R.color.selectedColor));
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_two, 0, 0);
					tv_details.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_two, 0, 0);
					tv_comment.setTextColor(resources.getColor(R.color.black));
				}
				tv_about.setTextColor(resources.getColor(R.color.selectedColor));
				break;

			}
			// currIndex is updated only after the switch, because the switch needs the previous
			// tab to pick the start offset.
			currIndex = arg0;
			// Fill-after keeps the line at the end offset, so the next animation starts where this
			// one stopped.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(durationMillis);
			iv_line.startAnimation(animation);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * 顶部标签及播放按钮点击监听
	 */
	@Override
	public void onClick(View v) {
		// Both play buttons share one branch. Pausing saves the position, shows the mini button
		// and releases the wake lock. Playing acquires the lock, seeks to playCache, starts, and
		// restarts the seek bar loop. Without a MediaPlayer (web lesson) it only shows the
		// can't-play toast.
		switch (v.getId()) {
		case R.id.btnMiniPlay: // 小播放按钮
		case R.id.btnPlayer:
			videoFrame.setVisibility(View.GONE);// 播放后，隐藏
			if (mediaPlayer != null) {
				if (videoView.isPlaying()) {
					videoView.pause();
					playCache = videoView.getCurrentPosition();
					btnPlayer.setBackgroundResource(R.drawable.btn_play);
					btnMiniPlay.setVisibility(View.VISIBLE);
					((AppContext) getApplication()).getmWakeLock().release();
				} else {
					((AppContext) getApplication()).getmWakeLock().acquire();
					btnPlayer.setBackgroundResource(R.drawable.btn_pause);
					btnMiniPlay.setVisibility(View.GONE);
					videoView.seekTo(playCache);
					videoView.start();
					mHandler.sendEmptyMessage(INVALIDATE_SEEKBAR);
				}
			} else {
				notCanPlayer();
			}
			break;
		case R.id.tv_details:
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_comment:
			viewPager.setCurrentItem(1);
			break;
		case R.id.tv_about:
			viewPager.setCurrentItem(2);
			break;
		case R.id.widget_header_back:
			videoView.pause();
			setResultTimes();
			finish();
			break;
		}
	}

	/**
	 * 将毫秒转秒---》格式为00:00:00
	 */
	private static String getTimeFormatValue(long time) {
		// Hours are not wrapped and each field is padded to two digits. Example: 3725000 ms gives
		// 1, 62 % 60 = 2 and 3725 % 60 = 5, so the result is "01:02:05".
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", time / 1000 / 60 / 60, time / 1000 / 60 % 60,
				time / 1000 % 60);
	}

	/*
	 * 拖拽进度条出来的监听
	 */
	class mOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek. The refresh loop's own setProgress calls also arrive here,
			// with fromUser false. Progress is in milliseconds because the max is the duration.
			if (fromUser)
				videoView.seekTo(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The spinner shown on release is hidden again by the next info or prepared callback.
			showLoading();
		}
	}

	/**
	 * 页面点击监听
	 */
	class mOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Each touch toggles the overlay. Showing it schedules a one-shot timer that sends
			// INVALIDATE_FUCTION_LAYOUT after 3000 ms. That timer runs off the main thread, so the
			// hide is done by the handler. Hiding by touch cancels and clears the timer.
			if (functionLayoutFlag) {
				function_layout.setVisibility(View.VISIBLE);
				if (timerTask == null) {
					timerTask = new TimerTask() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(INVALIDATE_FUCTION_LAYOUT);
						}
					};
				}
				if (timer == null) {
					timer = new Timer();
					timer.schedule(timerTask, hideTime);
				}
				functionLayoutFlag = false;
			} else {
				function_layout.setVisibility(View.GONE);
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				functionLayoutFlag = true;
			}
			// Returning false lets the touch continue on to the video view.
			return false;
		}
	}

	/**
	 * 监听error
	 */
	class mOnErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp != null) {
				// && binds tighter than ||, so this reads: unknown error, or (what -38 with extra
				// 0 while the spinner is showing).
				if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what
						|| -38 == what && extra == 0 && backFlag) {
					// For the matched errors the controls are enabled so the user can retry, the
					// toast is shown and the spinner is hidden.
					btnPlayer.setEnabled(true);
					skbProgress.setEnabled(true);
					notCanPlayer();
					hideLoding();
				}
			}
			// These steps run for every error code, whether or not it matched above.
			videoFrame.setVisibility(View.GONE);// 播放后，隐藏
			btnMiniPlay.setVisibility(View.GONE);
			playerError = true;
			return false;
		}
	}

	/**
	 * 播放完成监听，显示第一帧
	 */
	class mOnCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Shows the thumbnail for resourceId in the frame, then resets the seek bar and
			// playCache so the next play starts from zero.
			videoFrame.setVisibility(View.VISIBLE);
			if (!playerError) {
				btnMiniPlay.setVisibility(View.VISIBLE);
			}
			String url = Constants.buildVideoThumbnailUrl(httpUtils, resourceId);
			bitmapManager.loadBitmap(
					url,
					Constants.buildContactPhotoPath(),
					resourceId, videoFrame);
			skbProgress.setProgress(0);
			playCache = 0;
			btnPlayer.setBackgroundResource(R.drawable.btn_play);
		}
	}

	/**
	 * Info状态监听
	 */
	class mOnInfoListener implements MediaPlayer.OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Buffering start is the only code that shows the spinner; every other code hides it.
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				showLoading();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			case 861:
				hideLoding();
				break;
			default:
				hideLoding();
				break;
			}
			return false;
		}
	}

	/*
	 * 播放前监听
	 */
	class mOnPreparedListener implements MediaPlayer.OnPreparedListener {
		// 一定记住，用进度条，这个事件必须有
		public void onPrepared(final MediaPlayer mp) {
			// The seek bar max is set to the duration in milliseconds before the refresh loop
			// starts, so progress and max use the same unit.
			hideLoding();
			btnPlayer.setBackgroundResource(R.drawable.btn_pause);
			btnPlayer.setEnabled(true);
			skbProgress.setEnabled(true);
			timeTextView.setVisibility(View.VISIBLE);
			skbProgress.setMax(mp.getDuration());
			mHandler.sendEmptyMessage(INVALIDATE_SEEKBAR);
			mp.seekTo(currentPosition);
			btnMiniPlay.setVisibility(View.GONE);
			mp.start();
			// Updates the clock 1 s after preparing and then every 10 s. The executor thread
			// cannot touch views, so the text is set through mHandler.
			scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							clockTextView.setText(dateFormat.format(new Date()));
						}
					});
				}
			}, 1000, 10000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * 提示无法播放（按返回键退出时不提示）
	 */
	void notCanPlayer() {
		// Shown only while isBackTrigger is true, i.e. not after the user has chosen to leave.
		if (isBackTrigger) {
			SingleToast.show(this, R.string.not_play, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 网页播放暂停
	 */
	void pauseWebPlayer() {
		try {
			// Calls WebView.onPause through reflection. Any reflection failure is only printed, so
			// pausing the screen carries on. It runs in both player modes, since web_player is
			// always found in init.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(web_player, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 统计微课播放（广度）
	 */
	private void statisticsWeikeTimes(String id) {
		// Runs on the app executor without waiting. The response is ignored and an HTTP failure is
		// only printed.
		appContext.getExecutor().execute(new statisWeikeTimes(id));
	}

	/**
	 * 返回刷新数据
	 */
	private void setResultTimes() {
		// Result code 8 with "position" set to pubPosition lets the caller refresh that row. It
		// must be set before finish.
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("position", pubPosition);
		intent.putExtras(b);
		setResult(REFRESH_TYPE_PALY_TIME, intent);
	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key silences the toast, pauses both players, sets the result and finishes.
			// The key is still passed on to super afterwards.
			isBackTrigger = false;
			videoView.pause();
			pauseWebPlayer();
			setResultTimes();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 统计微课
	 */
	private class statisWeikeTimes implements Runnable {
		private String id;

		private statisWeikeTimes(String id) {
			this.id = id;
		}

		public void run() {
			// The URL is host + "xiaoxun/services/lexin/coursemicro/viewlog/" + host id + "/" +
			// lesson id. moduleType is course_video only for flag 0; every other flag, including
			// 2, sends global_micro.
			String url = httpUtils.getHost()
					+ "xiaoxun/services/lexin/coursemicro/viewlog/"
					+ appContext.getHost().getId() + "/" + id;
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (weiKeFlag == 0) {
				params.put("moduleType", "course_video");
			} else {
				params.put("moduleType", "global_micro");
			}
			url = httpUtils.formatUrl(
					url,
					params);
			try {
				httpUtils.httpGetForString(appContext, url);
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 请求微课数据
	 * 
	 * @param microId
	 */
	private void requestWeike(String microId) {
		appContext.getExecutor().execute(new RequestWeike(microId));
	}

	/**
	 * 请求微课详情
	 */
	private class RequestWeike implements Runnable {
		private String microId;

		private RequestWeike(String microId) {
			this.microId = microId;
		}

		public void run() {
			// Runs off the main thread. Success posts LOAD_WEIKE_SUCCESS with the parsed lesson.
			// An HTTP error or bad JSON goes to postLoadWeikeFailed, which hides the spinner and
			// shows the toast.
			String url = httpUtils.getHost()
					+ "xiaoxun/services/lexin/coursemicro/info/"
					+ appContext.getHost().getId() + "/" + microId;
			try {
				String result = httpUtils.httpGetForString(appContext, url);
				Gson gson = new Gson();
				try {
					// Gson returns null for empty input. Then nothing is posted and the page
					// keeps its spinner.
					WeiKeDTO weike = gson.fromJson(result, WeiKeDTO.class);
					if (weike != null) {
						Message msg = new Message();
						msg.what = LOAD_WEIKE_SUCCESS;
						msg.obj = weike;
						mHandler.sendMessage(msg);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					postLoadWeikeFailed();
				}
			} catch (HttpException e) {
				e.printStackTrace();
				postLoadWeikeFailed();
			}
		}
	}

	private void postLoadWeikeFailed() {
		// Posted to the handler because the failure is detected on an executor thread and views
		// may only change on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideLoding();
				notCanPlayer();
			}
		});
	}
	/**
	 * Handler组件
	 * 
	 */
	class MyHandler extends Handler {
		// 创建弱引用
		WeakReference<ContainFragment> reference;

		public MyHandler(ContainFragment activity) {
			reference = new WeakReference<ContainFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INVALIDATE_FUCTION_LAYOUT:
					function_layout.setVisibility(View.GONE);
					if (timerTask != null) {
						timerTask.cancel();
						timerTask = null;
					}
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					functionLayoutFlag = true;
					break;
				// While the video plays, this stores the position, updates the bar and the
				// "00:01:05 / 00:12:30" style text, then re-sends itself at once, so it repeats
				// for as long as playback lasts. It stops when playback stops; the play button and
				// onPrepared restart it.
				case INVALIDATE_SEEKBAR:
					if (mediaPlayer != null && videoView.isPlaying()) {
						currentPosition = videoView.getCurrentPosition();
						skbProgress.setProgress(currentPosition);
						int position = videoView.getCurrentPosition();
						int duration = videoView.getDuration();
						timeTextView.setText(getTimeFormatValue(position) + " / " + getTimeFormatValue(duration));
						mHandler.sendEmptyMessage(INVALIDATE_SEEKBAR);
					}
					break;
				case LOAD_WEIKE_SUCCESS:
					// On this path weiKeDTOList was never read from extras, so the related tab is
					// given a null list.
					initWeiKeInfo((WeiKeDTO) msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	}
}
