/*
 * Shows three areas: a grid of built-in service apps, a scrolling grid of app-center apps, and a
 * rotating ad banner. onCreateView starts two background jobs. One runs on AsyncTask's serial
 * executor, fills appItems (the user's saved list, or defaults from AppService filtered by host
 * role) and appxs (network, then database), and posts VIEW_STATE_APPS_LOAD_SUCCESS. The other
 * fetches banner JSON and posts one of the ad codes. MyHandler turns these messages into view
 * updates on its looper, and MessageBroadcast refreshes the new-message badges. appItems, appxs,
 * map and adPicInfoList are written by background threads and read by the UI thread without
 * locking.
 */
package cn.teldebex.xiaoxin.view;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.chat.core.entity.App;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.entity.Advertisement;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.app.AppService;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.AppItem;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.utils.AdImgUtils;
import cn.teldebex.xiaoxin.utils.AppxUtils;
import cn.teldebex.xiaoxin.utils.ImageDownLoader;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.NoSdkOpenApi;
import cn.teldebex.xiaoxin.widget.ApplicationLayout;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.LinGridView;
import cn.teldebex.xiaoxin.widget.ViewType;
import cn.teldebex.xiaoxin.widget.cycleviewpaper.CycleViewPager;
import cn.teldebex.xiaoxin.widget.cycleviewpaper.CycleViewPager.ImageCycleViewListener;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ApplicationView extends FoxIocFragment implements OnClickListener {

	public static final String TAG = "Xiaoxin-ApplicationView";

	/**
	 * 错误的状态码
	 */
	public static final int VIEW_STATE_ERROR = -2;

	/**
	 * 警告的状态码
	 */
	public static final int VIEW_STATE_WARNING = -1;

	/**
	 * 正在加载Apps的状态码
	 */
	public static final int VIEW_STATE_APPS_LOADING = 0;

	/**
	 * 加载Apps成功后的状态码
	 */
	public static final int VIEW_STATE_APPS_LOAD_SUCCESS = 1;

	/**
	 * MyHandler treats codes 5, 6 and 7 the same way: each one shows adLayout and calls
	 * initAdview. initAdview falls back to ads cached in the database whenever adPicInfoList holds
	 * no entries.
	 */
	public static final int AD_LOAD_SUCCESS = 5;

	public static final int AD_LOAD_FAIL = 6;

	public static final int AD_LOAD_EXPCETION = 7;

	@ViewInject(id = R.id.view_application_apps_layout)
	private LinearLayout viewApps;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;

	/**
	 * 推荐应用的列表
	 */
	@ViewInject(id = R.id.view_application_apps_list)
	private LinGridView gvApplications;

	@ViewInject(id = R.id.no_app)
	private TextView noapp;

	/**
	 * 内置应用（通知、班级相册、班级文件等）
	 */
	@ViewInject(id = R.id.view_application_service_apps)
	private GridLayout glServiceApps;

	/**
	 * 自定义“推荐应用”适配器
	 */
	private ApplicationAdapter adtApplication;

	/**
	 * Start App Service
	 */
	@Inject
	private AppService appService;

	/**
	 * Tag服务类
	 */
	@Inject
	private TagService tagService;

	/**
	 * Fleaf App Context
	 */
	private AppContext appContext;

	/**
	 * 课程中心可以显示的推荐应用数组
	 */
	private List<AppItem> appItems;

	private String appHideStr;

	@Inject
	private HttpUtils httpUtils;

	private int limit;

	/**
	 * Created and registered only once, guarded by a null check in onCreateView, so a recreated
	 * view does not register a second receiver. It is unregistered in onDestroy.
	 */
	private MessageBroadcast messageBroadcast;

	/**
	 * 异常处理模块
	 */
	@Inject
	private ExceptionUtils exceptionUtils;

	/**
	 * AppCenter的应用数据
	 */
	private List<Appx> appxs;
	private int i;

	/**
	 * 加载更多的AsyncTask
	 */
	private BaseTask<Void, List<Appx>> loadAppTask;

	private ImageDownLoader mImageDownLoader;
	private CycleViewPager cycleViewPager;
	@ViewInject(id = R.id.ad_continer)
	private RelativeLayout adLayout;

	/**
	 * views, infos and adPicInfoList belong to the banner. initAdview rebuilds views and infos on
	 * every call. adPicInfoList is replaced by loadAdInfoRunnable, and each entry is a map
	 * expected to hold "img" and "id" keys.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<Advertisement> infos = new ArrayList<Advertisement>();
	private List<Map<String, String>> adPicInfoList = new ArrayList<Map<String, String>>();

	/**
	 * Holds the appid of each app-center entry merged so far, and isContain uses it to drop
	 * duplicates when more apps load. It is never cleared, so ids from earlier loads still count.
	 * The "更多" placeholder gets no entry.
	 */
	private HashMap<String, Boolean> map = new HashMap<String, Boolean>();

	// 处理加载结果的Handler
	private MyHandler appHandler = new MyHandler(this);

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the fragment
	 * reachable. It is built by a field initializer, so it binds to the looper of the thread that
	 * constructs the fragment.
	 */
	static class MyHandler extends Handler {
		WeakReference<ApplicationView> reference;

		public MyHandler(ApplicationView activity) {
			reference = new WeakReference<ApplicationView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ApplicationView activity = reference.get();
			// Every branch below touches views or calls getActivity(), so messages are dropped
			// once the fragment is collected or detached.
			if (activity == null || activity.getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_WARNING:
				String message = (String) msg.obj;
				activity.showWarningMessage(message);
				break;
			case VIEW_STATE_APPS_LOAD_SUCCESS:
				activity.showApplicationListView();
				break;
			case AD_LOAD_SUCCESS:
				activity.adLayout.setVisibility(View.VISIBLE);
				activity.initAdview();
				break;
			case AD_LOAD_FAIL:
				activity.adLayout.setVisibility(View.VISIBLE);
				activity.initAdview();
				break;
			case AD_LOAD_EXPCETION:
				activity.adLayout.setVisibility(View.VISIBLE);
				activity.initAdview();
				break;
			case VIEW_STATE_ERROR:
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Declared as an inner class so it can call the fragment's badge and refresh methods. It is
	 * registered on the activity in onCreateView.
	 */
	class MessageBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the custom message-received action is handled. The counts are read again from
			// NativeUtils instead of from the intent, and the grid is rebuilt only when a count
			// object exists.
			if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				MessageCount messageCount = NativeUtils.getInstance(context)
						.getMessageCount();
				if (messageCount != null) {
					doMessageCount(messageCount);
					refreshAppsView();
				}
			}
		}

	}

	/**
	 * 加载推荐应用的线程
	 */
	private Runnable loadAppsRunnable = new Runnable() {
		@Override
		public void run() {

			// Both loads block on network or database work, which is why they run off the main
			// thread. loadAppItems goes first so that appItems exists before the success message
			// makes the UI read it.
			loadAppItems();
			loadAppx();

			appHandler.sendEmptyMessage(VIEW_STATE_APPS_LOAD_SUCCESS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fills appxs from the database cache so the app grid has data before the network fetch in
		// loadAppx finishes. The cached list has no "更多" entry until loadAppx or onActivityResult
		// appends one.
		appxs = new ArrayList<Appx>();
		appContext = (AppContext) getActivity().getApplication();
		DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);
		appxs = AppxUtils.getInstance().queryAppx(db, true);

	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_application, null);

		// 初始化AppContext
		appContext = (AppContext) getActivity().getApplication();
		// 定义隐藏应用字符串
		appHideStr = this.appContext.getApps();

		gvApplications.setFocusable(false);
		gvApplications.setOnItemClickListener(mItemListener);

		gvApplications.setOnScrollListener(onScrollListener);
		noapp.setOnClickListener(this);
		initAppsView();

		// 加载广告
		loadAdInfo();
		// The serial executor runs loadAppsRunnable runs one after another if the view is created
		// several times, instead of letting them overlap.
		AsyncTask.SERIAL_EXECUTOR.execute(loadAppsRunnable);

		if (messageBroadcast == null) {
			messageBroadcast = new MessageBroadcast();
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
			getActivity().registerReceiver(messageBroadcast, filter);
		}

		return view;
	}

	/**
	 * 跳转到作业界面
	 */
	@SuppressWarnings("unused")
	private void toClassCourseView(ViewType vt) {
		// The vt argument is not read, so the activity always opens with the TWEET_HOMEWORK view
		// type and request code 3.
		Intent intent = new Intent(getActivity(), HomeWorkActivity.class);
		intent.putExtra("key_view_type", ViewType.TWEET_HOMEWORK.toString());
		startActivityForResult(intent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This compares the result code, not the request code. The returned "key_flush_boolean"
		// extra is an index into appItems: 0 maps to the homework id, 1 to the notification id,
		// and any other index sends a null id to flushAppNewMessage.
		if (resultCode == Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE) {
			int key = -1;
			key = data.getIntExtra("key_flush_boolean", -1);
			if (key > -1) {
				

				// key has to be a valid index into appItems, or get throws.
				appItems.get(key).setIsExistNewMessage(false);

				DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);
				// After re-reading appxs from the database, the "更多" placeholder is appended again
				// because the adapter and the click listener expect it as the last element.
				appxs = AppxUtils.getInstance().queryAppx(db, true);
				Appx appx = new Appx();
				appx.setAppname("更多");
				
				appxs.add(appx);
				
				adtApplication.notifyDataSetChanged();
				refreshAppsView();
				String id = null;
				if (key == 0) {
					id = Constants.APP_ID_HOMEWORK;
				}
				if (key == 1) {
					id = Constants.APP_ID_NOTIFICATION;
				}
				((Main) getActivity()).flushAppNewMessage(id);
			}

		}
	}

	private enum Role {
		TEACHER, PARENT, STUDENT
	};

	/**
	 * 根据用户自行隐藏
	 */
	private List<View> teacherList = new ArrayList<View>();
	private List<View> parentList = new ArrayList<View>();
	private List<View> studentList = new ArrayList<View>();
	private Role curRole = Role.TEACHER;

	private boolean fristShow = true;

	private List<View> getSubViewFromList() {
		return null;
	}

	/**
	 * 初始化AppsView方位
	 */
	private void initAppsView() {

	}

	/**
	 * Uses the saved list from appContext when it has items. Otherwise each App from AppService is
	 * wrapped as a CLASSIFY_SERVICE item and stored in appContext. For host role "parent" the
	 * WEIKE, CHANNAL_TEACHER and CEYAN apps are skipped. For "student" the CHANNAL_PARENT and
	 * CHANNAL_TEACHER apps are skipped. Any other role keeps all of them. appContext.getAppItems()
	 * must not return null on the path that reaches the final add.
	 */
	private void loadAppItems() {
		// 1、首先加载用户自定义
		// 2、若没有自定义，则加载默认配置文件
		appItems = appContext.getAppItems();
		if (CollectionUtils.isEmpty(appItems)) {
			List<App> apps = appService.loadApps(getActivity());
			if (!CollectionUtils.isEmpty(apps)) {
				for (App app : apps) {
					AppItem appItem = new AppItem(app);
					// onClick routes only CLASSIFY_SERVICE items, so every default item gets this
					// classification.
					appItem.setClassify(AppItem.CLASSIFY_SERVICE);
					if (app.getId().equals(Constants.APP_ID_WEIKE) || app.getId().equals(Constants.APP_ID_CHANNAL_TEACHER)
							|| app.getId().equals(Constants.APP_ID_CEYAN)) {
						if ("parent".equals(appContext.getHostRole())) {
							// curRole records the role that caused a skip. The skip itself comes
							// from the continue, not from this field.
							curRole = Role.PARENT;
							continue;
						}
					}
					if (app.getId().equals(Constants.APP_ID_CHANNAL_PARENT) || app.getId().equals(Constants.APP_ID_CHANNAL_TEACHER)) {
						if ("student".equals(appContext.getHostRole())) {
							curRole = Role.STUDENT;
							continue;
						}
					}
					appContext.addAppItem(appItem);
				}
				appItems = appContext.getAppItems();
			}
		}
		// A blank item wrapping an empty App is appended after the service entries on every call,
		// and refreshAppsView renders it as one more cell.
		appItems.add(new AppItem(new App()));
	}

	/**
	 * 跳转到通知详情界面
	 */
	private void toNotificationView(String classroomId) {
		// The notification badge state stored in the app context is cleared before the list opens.
		appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT);
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
		intent.putExtra("key_classroom_id", classroomId);
		startActivity(intent);
	}

	private void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
		gvApplications.setVisibility(View.GONE);
		viewApps.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the handler thread after loadAppsRunnable. The adapter is created on the first
	 * success because its constructor reads the screen width and sets the column count. Later
	 * calls only notify it of changes.
	 */
	private void showApplicationListView() {

		gvApplications.setVisibility(View.VISIBLE);
		viewApps.setVisibility(View.VISIBLE);
		if (appxs.size() == 0) {
			noapp.setVisibility(View.VISIBLE);
		}
		if (adtApplication == null) {
			adtApplication = new ApplicationAdapter();
			gvApplications.setAdapter(adtApplication);
		} else {
			adtApplication.notifyDataSetChanged();
		}

		// On the first render no broadcast may have arrived yet, so the counts are read directly.
		// refreshAppsView then clears fristShow.
		if (fristShow) {
			MessageCount messageCount = NativeUtils.getInstance(appContext)
					.getMessageCount();

			doMessageCount(messageCount);
		}
		refreshAppsView();
	}

	/**
	 * 根据Appid来寻找对应的App
	 * 
	 * @param appId
	 */
	private AppItem findItemById(String appId) {
		for (AppItem a : appItems) {
			if (a.getId() == appId) {
				return a;
			}
		}
		return null;
	}

	/**
	 * 显示警告信息的View
	 * 
	 * @param message
	 *            警告信息内容
	 */
	private void showWarningMessage(final String message) {
		FoxToast.showWarning(getActivity(), message, Toast.LENGTH_SHORT);
	}

	/**
	 * 显示错误信息的View
	 * 
	 * @param errorMsg
	 *            异常错误内容
	 */
	private void showErrorMessage(final String errorMsg) {
		FoxToast.showException(getActivity(), errorMsg, Toast.LENGTH_SHORT);
	}

	/**
	 * 刷新首页内容
	 */
	private void refreshAppsView() {

		// fristShow is cleared even when appItems is still null, so a later
		// showApplicationListView will not pull the counts again.
		fristShow = false;
		if (appItems == null) {
			return;
		}
		// The grid is rebuilt from scratch each time: one inflated cell per AppItem, including the
		// blank trailing one. Inflating with the GridLayout as parent but without attaching gives
		// each cell GridLayout params before addView.
		glServiceApps.removeAllViews();
		for (AppItem appItem : appItems) {
			View item = getActivity().getLayoutInflater().inflate(
					R.layout.item_application_app, glServiceApps, false);
			((ImageView) item.findViewById(R.id.item_application_app_icon))
					.setImageBitmap(appItem.getIcon(appContext));
			((TextView) item.findViewById(R.id.item_application_app_name))
					.setText(appItem.getName());
			// A null flag is treated as "no new message", so the badge only shows when the flag is
			// explicitly true.
			item.findViewById(R.id.item_application_course_new).setVisibility(
					Boolean.TRUE.equals(appItem.getIsExistNewMessage()) ? View.VISIBLE : View.GONE);
			// onClick reads the AppItem back from this tag to decide where to navigate.
			item.setTag(appItem);
			item.setOnClickListener(this);
			glServiceApps.addView(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens a StatService page span. onPause closes it with the same string resource, so the
		// begin and end names match.
		StatService.trackBeginPage(appContext, this
				.getString(R.string.widget_footer_application));
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.trackEndPage(AppContext.getInstance(), AppContext
				.getInstance().getString(R.string.widget_footer_application));
	}

	@Override
	public void onDestroy() {
		// This balances the registration made in onCreateView. Removing every callback and message
		// keeps load results posted after destruction from reaching views.
		getActivity().unregisterReceiver(messageBroadcast);

		// 将全部回调置空，防止Window泄露
		appHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * appxs holds the app-center entries followed by the "更多" placeholder. The placeholder's
	 * position opens AppSettingView, and lower positions open an app. Positions at or beyond
	 * appxs.size() are blank padding from getCount and do nothing. Example: 5 apps plus the
	 * placeholder make size 6; with 3 columns getCount returns 9, so position 5 opens settings and
	 * positions 6 to 8 are ignored.
	 */
	private OnItemClickListener mItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// 添加逻辑 第一种：添加应用
			if (position == appxs.size() - 1) {
				Intent intent = new Intent(getActivity(), AppSettingView.class);
				startActivityForResult(intent, 3);
			} else if (position < appxs.size()) {
				Appx appx = appxs.get(position);
				// 第二种：apk已安装则打开，否则下载；其他用内置网页打开
				if (appx.getAppurl().contains(".apk")) {
					if (appx.getPackageName() != null
							&& !"".equals(appx.getPackageName())) {
						PackageInfo pif = getInstalledPkg(appx
								.getPackageName());
						if (pif != null) {
							openAp(pif);
						} else {
							downloadFile(appx, appContext);
						}
					} else {
						// 防止包名为空的处理
						downloadFile(appx, appContext);
					}
				} else {
					Intent intent = new Intent(getActivity(),
							FleafWebView.class);
					intent.putExtra("key_title", appx.getAppname());
					intent.putExtra("key_url", appx.getAppurl());
					startActivity(intent);

				}

			}

		}
	};

	/**
	 * Asks the package manager for the package's launcher activities and starts the first match
	 * through an explicit ComponentName. If the package has no launcher activity, nothing happens.
	 */
	private void openAp(PackageInfo packageInfo) {

		// 但是需要注意，如果有些activity是使用singleInstance模式开启的，则此向可以行不通
		// 因为 resolve.activityInfo.name 得到的可能是一个别名
		// 所以用以下方法实现调用
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageInfo.packageName);
		List<ResolveInfo> apps = appContext.getPackageManager()
				.queryIntentActivities(resolveIntent, 0);

		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null) {
			String packageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;

			Intent intent = new Intent(Intent.ACTION_MAIN);
			// NEW_TASK starts the other app in its own task instead of this app's task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			ComponentName cn = new ComponentName(packageName, className);

			intent.setComponent(cn);
			startActivity(intent);
		}

	}

	private OnScrollListener onScrollListener = new OnScrollListener() {
		// True only while the user drags with a finger. A fling or idle state sets it back to
		// false, so loading more needs a touch scroll.
		private boolean IsScrolling = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				IsScrolling = true;
			} else {
				IsScrolling = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires whenever the last cell is visible during a drag. For example, first visible 6
			// plus 6 visible equals a total of 12. loadMore itself stops a second task from
			// starting while one is running.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& IsScrolling) {
				loadMore();
			}
		}
	};

	private PackageInfo getInstalledPkg(String packageName) {
		PackageInfo pif = null;
		try {
			// getPackageInfo throws when the package is not installed. The exception is caught, so
			// a null return means "not installed".
			pif = appContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pif;
	}

	// 2、下载应用
	private void downloadFile(Appx appx, final Context appContext) {
		showWarningMessage("后台开始下载" + appx.getAppname());
		if (isDownloadManagerAvailable(appContext)) {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(appx.getAppurl()));
			request.setTitle(appx.getAppname());
			request.setMimeType("application/vnd.android.package-archive");
			request.setVisibleInDownloadsUi(true);
			// allowScanningByMediaScanner and setNotificationVisibility were added in Honeycomb,
			// so they are only called on those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, appx.getAppname() + ".apk");
			final DownloadManager manager = (DownloadManager) appContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// The enqueue id is captured so the receiver reacts only to this download's completion
			// broadcast, not to others.
			final long refernece = manager.enqueue(request);
			IntentFilter filter = new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long myDwonloadID = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (refernece == myDwonloadID) {
						Intent install = new Intent(Intent.ACTION_VIEW);
						Uri downloadFileUri = manager
								.getUriForDownloadedFile(refernece);
						install.setDataAndType(downloadFileUri,
								"application/vnd.android.package-archive");
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(install);
						appContext.unregisterReceiver(this);
					}
				}
			};
			appContext.registerReceiver(receiver, filter);
		} else {
			MediaDownloadManager mediaDownloadManager = MediaDownloadManager
					.getInstance(appContext);
			FoxMedia updateAPK = new FoxMedia();
			updateAPK.setId("app" + appx.getAppid());
			updateAPK.setDownloadState(0);
			updateAPK.setFileName(UUID.randomUUID() + "");
			updateAPK.setSuffix("apk");
			updateAPK.setFilePath(Constants.buildUpdateAPKPath());
			updateAPK.setUrl(appx.getAppurl());
			mediaDownloadManager
					.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {

						@Override
						public void onMediaAlreadyExist(FoxMedia foxMedia) {
						}

						@Override
						public void onMediaDownloaded(FoxMedia foxMedia) {
							try {
								FileUtils.openFile(foxMedia.getUri(),
										appContext);
							} catch (FileNotFoundException e) {
								FoxToast.showWarning(appContext,
										R.string.ex_file_download_fail,
										Toast.LENGTH_SHORT);
							} catch (ActivityNotFoundException e) {
								FoxToast.showWarning(appContext,
										R.string.ex_file_not_open,
										Toast.LENGTH_SHORT);
							}
						}
					});
			mediaDownloadManager.download(updateAPK);
		}
	}

	/**
	 * Returns false below Gingerbread, and otherwise true only when the system downloads UI
	 * activity resolves. Any exception also yields false, which makes downloadFile use
	 * MediaDownloadManager.
	 */
	private static boolean isDownloadManagerAvailable(Context context) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName("com.android.providers.downloads.ui",
					"com.android.providers.downloads.ui.DownloadList");
			List<ResolveInfo> list = context.getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
			return list.size() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Binds appxs, including the trailing "更多" placeholder, to gvApplications and pads the count
	 * with blank cells. Its constructor sets the grid's column count.
	 */
	class ApplicationAdapter extends BaseAdapter {

		/**
		 * 一行存在多少个Item，屏幕宽度不小于720时为4列，否则为3列
		 */
		private int numColumes;

		private int appBlockSize;

		public ApplicationAdapter() {

			// 获取到屏幕长和宽
			WindowManager wm = (WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm.getDefaultDisplay().getWidth() >= 720) {
				numColumes = 4;
			} else {
				numColumes = 3;
			}
			gvApplications.setNumColumns(numColumes);

		}

		@Override
		public int getCount() {
			int appnums = appxs.size();

			int count;
			// Fewer entries than one row are shown as they are. Otherwise the count becomes whole
			// rows plus one. With 3 columns: 2 entries give 2; 7 give 3*(2+1)=9, so 2 blanks; 6
			// give 9, so a full blank row is added.
			if (appnums / numColumes == 0) {
				count = appnums;
			} else {
				count = numColumes * (appnums / numColumes + 1);
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Only valid for positions below appxs.size(). Padding positions from getCount have no
			// backing element.
			return appxs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_application_app, null);

				holder = new ApplicationHolder();
				holder.llApp = (ApplicationLayout) convertView
						.findViewById(R.id.item_application_app);

				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.item_application_app_icon);

				holder.tvName = (TextView) convertView
						.findViewById(R.id.item_application_app_name);

				holder.ivNew = (ImageView) convertView
						.findViewById(R.id.item_application_course_new);
				convertView.setTag(holder);

				// Clickability is set only when a cell is first inflated. A recycled view keeps
				// whatever it had before.
				if (position > appxs.size()) {
					convertView.setClickable(false);// 整体item的屏蔽
				}
			} else {
				holder = (ApplicationHolder) convertView.getTag();
			}
			// Views are recycled across positions, so every bind resets the icon background and
			// the branches below reset the icon, name and visibility.
			holder.ivIcon.setBackgroundResource(R.color.white);

			// Regular entries hide the badge, show the name, and load the icon through the bitmap
			// manager, keyed by appid and cached under the app icon path.
			if (position < appxs.size() - 1) {
				Appx appx = appxs.get(position);
				holder.ivNew.setVisibility(View.GONE);
				holder.tvName.setText(appx.getAppname());

				// 加载图片
				holder.ivIcon.setVisibility(View.VISIBLE);
				String url = appx.getAppicon();
				String filepath = Constants.buildAppiconPath();

				appContext.getBitmapManager().loadBitmap(url, filepath,
						appx.getAppid(), holder.ivIcon);
			} 

			if (position == appxs.size() - 1) {
				holder.tvName.setText(appxs.get(position).getAppname());
				holder.ivIcon.setImageResource(R.drawable.app_setting_add);
				holder.ivIcon.setVisibility(View.VISIBLE);
			}else if(position >=appxs.size()){
				holder.ivIcon.setVisibility(View.GONE);
				holder.tvName.setText("");
			}

			return convertView;
		}

		class ApplicationHolder {
			public LinearLayout llApp;
			public ImageView ivIcon;
			public TextView tvName;
			public ImageView ivNew;
		}
	}

	/**
	 * Copies four flags from the message count onto the service items with matching ids. Items the
	 * role filter left out are skipped because getAppItemById returns null. Views are not redrawn
	 * here, so callers follow up with refreshAppsView.
	 */
	private void doMessageCount(MessageCount messageCount) {
		if (messageCount == null) {
			return;
		}
		if (appItems == null || appItems.size() == 0) {
			return;
		}
		setAppItemMessageExist(Constants.APP_ID_HOMEWORK, messageCount.getHasNewHomeWork());
		setAppItemMessageExist(Constants.APP_ID_NOTIFICATION, messageCount.getHasNewNotice());
		setAppItemMessageExist(Constants.APP_ID_WEIKE, messageCount.isNewMicro());
		setAppItemMessageExist(Constants.APP_ID_CEYAN, messageCount.isNewExam());
	}

	private AppItem getAppItemById(String id) {
		// An empty or null id returns no item at once instead of scanning appItems.
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		for (AppItem appItem : appItems) {
			if (id.equals(appItem.getId())) {
				return appItem;
			}
		}
		return null;
	}

	private void setAppItemMessageExist(String id, boolean exist) {
		AppItem appItem = getAppItemById(id);
		if (appItem != null) {
			appItem.setIsExistNewMessage(exist);
		}
	}

	/**
	 * Two kinds of sender land here: the noapp text, which retries loading only while it is
	 * visible, and service cells from refreshAppsView, which carry an AppItem tag. Any other view
	 * routed here must also carry an AppItem tag.
	 */
	@Override
	public void onClick(View v) {
		if (v == noapp && noapp.getVisibility() == View.VISIBLE) {
			noapp.setVisibility(View.GONE);
			loadMore();
		} else {
			AppItem appItem = (AppItem) v.getTag();
			if (appItem.getClassify() == AppItem.CLASSIFY_SERVICE) {
				if (Constants.APP_ID_NOTIFICATION.equals(appItem.getId())) {
					// 通知初始化
					((Main) getActivity()).flushAppNewMessage(Constants.APP_ID_NOTIFICATION);
					setAppItemMessageExist(Constants.APP_ID_NOTIFICATION, false);
					refreshAppsView();
					if (appContext.getHost().isTeacher()) { // 老师相关处理
						Intent intent = new Intent(getActivity(),
								ClassCourseChooseActivity.class);
						intent.putExtra("key_view_type", "TWEET_NOTIFIFATION");
						startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE);
					} else {
						toNotificationView("0");
					}
				} else if (Constants.APP_ID_CLASS_PIC.equals(appItem.getId())) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ClassPictureView.class);
					startActivity(intent);
				} else if (Constants.APP_ID_CLASS_FILE.equals(appItem.getId())) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ClassFileView.class);
					startActivity(intent);
				} else if (Constants.APP_ID_HOMEWORK.equals(appItem.getId())) {
					toClassCourseView(ViewType.TWEET_HOMEWORK);
				} else if (Constants.APP_ID_CEYAN.equals(appItem.getId())) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ExamView.class);
					startActivity(intent);
				} else if (Constants.APP_ID_WEIKE.equals(appItem.getId())) {
					startActivity(new Intent(getActivity(), TweetWeiKeFragmentActivity.class));
				} else if (Constants.APP_ID_RSS.equals(appItem.getId())) {
					startActivity(new Intent(getActivity(), RssListView.class));
				} else if (Constants.APP_ID_TIME_TABLE.equals(appItem.getId())) {
					startActivity(new Intent(getActivity(), TimeTableActivity.class));
				} else if (Constants.APP_ID_CHANNAL_TEACHER.equals(appItem.getId())
						|| Constants.APP_ID_CHANNAL_PARENT.equals(appItem.getId())) {
					Intent intent = new Intent(getActivity(), ChannelActivity.class);
					// The channel type is "teacher" for the teacher channel id and "parent" for
					// the parent channel id.
					intent.putExtra(ChannelActivity.CHANNEL_TYPE,
							Constants.APP_ID_CHANNAL_TEACHER.equals(appItem.getId()) ? "teacher" : "parent");
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 获取AppCenter的Apps
	 */

	private void loadAppx() {
		// Fetches the app-center JSON for the current username. A non-null parse replaces appxs
		// and records each appid in map. appxs is then saved to the database and re-read, so the
		// list shown is what queryAppx returns. Any failure keeps the cached list from onCreate.
		// In every case the "更多" placeholder is appended last, which the adapter and click
		// listener depend on.
		try {
			String username = appContext.getAppUsername();
			String data = NoSdkOpenApi.getAppCenterData(httpUtils, username);
			Gson gson = new Gson();
			List<Appx> list = gson.fromJson(data,
					new TypeToken<List<Appx>>() {
					}.getType());
			if (list != null) {
				appxs.clear();
				appxs.addAll(list);
				for (Appx a : appxs) {
					map.put(a.getAppid(), true);
				}
			}
			DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);
			AppxUtils.getInstance().save(db, appxs);
			appxs = AppxUtils.getInstance().queryAppx(db, true);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Appx appx = new Appx();
		appx.setAppname("更多");
		appxs.add(appx);
	}

	private void initAppxForTest() {
		List<Appx> list = new ArrayList<Appx>();
		for (i = 1; i < 20; i++) {
			Appx appx = new Appx();
			appx.setAppid("" + i);
			appx.setAppname("app" + i);
			appx.setAppurl("baidu.com");
			list.add(appx);
		}
		appxs = list;
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// Starts a new task only if there is none or the previous one is no longer RUNNING, so
		// scroll events do not stack requests.
		if (loadAppTask == null
				|| loadAppTask.getStatus() != AsyncTask.Status.RUNNING) {
			loadAppTask = new BaseTask<Void, List<Appx>>(appContext) {

				@Override
				protected List<Appx> doInBackground(Void... params) {
					return loadMoreData();
				}
			};
			loadAppTask.setTaskListener(AppTaskListener);
			loadAppTask.execute();
		}
	}

	/**
	 * Merges only entries whose appid is not yet in map, and notifies the adapter only if
	 * something was added. Success and failure both hide the loading spinner and show noapp when
	 * appxs is empty.
	 */
	private TaskListener<List<Appx>> AppTaskListener = new TaskListener<List<Appx>>() {

		@Override
		public void onSucess(List<Appx> result) {
			boolean ischanged = false;
			if (!CollectionUtils.isEmpty(result)) {
				for (Appx a : result) {
					if (!isContain(a)) {
						appxs.add(a);
						map.put(a.getAppid(), true);
						if (!ischanged) {
							ischanged = true;
						}
					}
				}
				if (ischanged) {
					// 内容有更新
					adtApplication.notifyDataSetChanged();
				}
			}
			if (appxs.size() == 0) {
				noapp.setVisibility(View.VISIBLE);
			}
			ivLoading.setVisibility(View.GONE);
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			if (appxs.size() == 0) {
				noapp.setVisibility(View.VISIBLE);
			}
			ivLoading.setVisibility(View.GONE);
		}
	};

	private List<Appx> generateDataForTest() {
		List<Appx> list = new ArrayList<Appx>();
		for (int tmp = i; i < tmp + 20 && i < 100; i++) {
			Appx appx = new Appx();
			appx.setAppid("" + i);
			appx.setAppname("app" + i);
			appx.setAppurl("baidu.com");
			list.add(appx);
		}

		return list;
	}

	/**
	 * Calls the same endpoint as loadAppx, but returns the parsed list without touching appxs or
	 * the database. Any failure returns null.
	 */
	private List<Appx> loadMoreData() {
		try {
			String username = appContext.getAppUsername();
			String data = NoSdkOpenApi.getAppCenterData(httpUtils, username);
			Gson gson = new Gson();
			return gson.fromJson(data, new TypeToken<List<Appx>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Duplicates are detected by appid alone, so an updated entry with a known id is never merged.
	 */
	private boolean isContain(Appx appx) {
		return map.containsKey(appx.getAppid());

	}

	// 广告view控件显示
	private void initAdview() {

		// Fresh banner data is converted to Advertisement objects and saved to the database. The
		// pager views are then built as a copy of the last ad, each ad in order, and a copy of the
		// first ad, so the pager can wrap. With three ads, views become ad3, ad1, ad2, ad3, ad1
		// for three infos. Without fresh data, cached ads are loaded with one view each and no
		// wrap copies.
		mImageDownLoader = new ImageDownLoader(getActivity());

		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
		int i;
		infos = new ArrayList<Advertisement>();
		views = new ArrayList<ImageView>();
		for (i = 0; i < adPicInfoList.size(); i++) {
			Advertisement info = new Advertisement();
			info.setUrl(adPicInfoList.get(i).get("img"));
			// Each map must hold an "id" that parses as a long. Otherwise Long.valueOf throws on
			// the handler thread.
			info.setId(Long.valueOf(adPicInfoList.get(i).get("id")));
			infos.add(info);
		}
		DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);
		AdImgUtils.getInstance().save(db, infos);

		if (infos.size() != 0) {

			ImageView lastImage = new ImageView(getActivity());
			String filepath = Constants.buildOriginPictureUrl(httpUtils.getHost()
					+ "xiaoxun/",
					Long.toString(infos.get(infos.size() - 1).getId()));

			appContext.getBitmapManager().loadBitmap(infos.get(infos.size() - 1).getUrl(), filepath, infos.get(infos.size() - 1).toString(),	lastImage);

			views.add(lastImage);
			for (i = 0; i < infos.size(); i++) {

				final ImageView imageView = new ImageView(getActivity());
				Constants.buildOriginPictureUrl(httpUtils.getHost()	+ "xiaoxun/",
						Long.toString(infos.get(i).getId()));
				
				// A non-null return is used at once. Otherwise the default ad image shows until
				// the listener delivers the bitmap to this captured view.
				Bitmap bitmap = mImageDownLoader.downloadImage(infos.get(i).getUrl(),
						new ImageDownLoader.onImageLoaderListener() {
							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								if (imageView != null && bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_ad));
				}
				views.add(imageView);
			}
			ImageView firstImage = new ImageView(getActivity());
			String firshPath = Constants.buildOriginPictureUrl(httpUtils.getHost()	+ "xiaoxun/",
					Long.toString(infos.get(0).getId()));
			appContext.getBitmapManager().loadBitmap(infos.get(0).getUrl(), firshPath, infos.get(0).toString(), firstImage);
			views.add(firstImage);

		} else {

			// When no fresh entries were parsed, the banner uses the ads previously saved by
			// AdImgUtils.
			infos = AdImgUtils.getInstance().queryAll(db);
			for (i = 0; i < infos.size(); i++) {
				final ImageView imageView = new ImageView(getActivity());
				Bitmap bitmap = mImageDownLoader.downloadImage(infos.get(i)
						.getUrl(),
						new ImageDownLoader.onImageLoaderListener() {
							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								if (imageView != null && bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.default_ad));
				}
				views.add(imageView);
			}
			Advertisement info = new Advertisement();
			info.setUrl("");
			info.setId(Long.valueOf("0000"));

		}

		cycleViewPager.setCycle(true);
		cycleViewPager.setData(views, infos, mAdCycleViewListener);
		cycleViewPager.setWheel(true);
		cycleViewPager.setTime(4000);
		cycleViewPager.setIndicatorCenter();

	}

	// 点击实现监听
	private ImageCycleViewListener mAdCycleViewListener = new ImageCycleViewListener() {

		@Override
		public void onImageClick(Advertisement info, int position, View imageView) {
			// In cycle mode, pager index 0 is the wrap copy of the last ad, so subtracting one
			// lines pager positions up with info indices.
			if (cycleViewPager.isCycle()) {
				position = position - 1;
			}
		}

	};

	// 异步装载广告位数据
	private void loadAdInfo() {
		// Uses the app context's executor rather than the serial one running loadAppsRunnable, so
		// the banner does not wait for the app list.
		appContext.getExecutor().execute(loadAdInfoRunnable);
	}

	private Runnable loadAdInfoRunnable = new Runnable() {
		@Override
		public void run() {

			Map<String, Object> map = new HashMap<String, Object>();
			String url;
			try {
				// GETs the banner list with no extra parameters and parses the "result" field into
				// a list of string maps. A missing field or a failed request goes to the exception
				// path and posts AD_LOAD_EXPCETION. adPicInfoList is replaced here on a background
				// thread, and initAdview reads it after the handler message arrives.
				url = httpUtils.formatUrl(httpUtils.getHost()
						+ "opencampus/api/v1/banner/list", null);

				String result = httpUtils.httpGetForString(getActivity(), url);

				JSONObject jsonObject = new JSONObject(result);
				String resultJson = jsonObject.get("result").toString();
				Gson gson = new Gson();
				if (resultJson != null) {
					adPicInfoList = gson.fromJson(resultJson,
							new TypeToken<List<Map<String, String>>>() {
							}.getType());
					appHandler.sendEmptyMessage(AD_LOAD_SUCCESS);
				} else {
					appHandler.sendEmptyMessage(AD_LOAD_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
				appHandler.sendEmptyMessage(AD_LOAD_EXPCETION);
			}
		}
	};
}
