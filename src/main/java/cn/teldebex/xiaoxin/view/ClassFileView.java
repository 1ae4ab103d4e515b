/*
 * Shows a searchable, paged list of class files, lets the user download, open or queue each one,
 * and shows a progress strip for the first queued download. freshData and loadMoreDatas both go
 * through getDataFromNet, which runs a GetDataTask on the app executor; the task calls
 * tweetService.loadClassFiles and posts the outcome to MyHanlder on the main thread. The handler
 * merges each page into temps through setData, sorts it newest first, and hands it to the adapter.
 * temps, hasMore, searchName and footerView are shared by the listeners, the handler and the
 * paging helpers. The download observer is registered in onResume and removed in onPause, and the
 * broadcast receiver is registered in onCreate and removed in onDestroy.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ClassFileAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemotoObserver;
import cn.teldebex.xiaoxin.widget.ClassFilePopupWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClassFileView extends FoxIocActivity implements View.OnClickListener {
	/**
	 * Action the broadcast receiver listens for; the intent carries the file id under the ID
	 * extra.
	 */
	public static final String CLASS_FILE_BROADCAST_ACTION = "class_file_broadcast_action";
	public static final String ID = "file_id";
	@Inject
	private TweetService tweetService;
	@ViewInject(id=R.id.listView)
	private RefreshListView mListView;
	@ViewInject(id=R.id.et_search)
	private EditText etSearch;
	@ViewInject(id=R.id.view_http_err)
	private View erroView;
	@ViewInject(id =R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	@ViewInject(id = R.id.ed_delete)
	private ImageView deleteImageView;
	private HeaderView headerView;
	@ViewInject(id=R.id.file_search)
	private Button searchButton;
	@ViewInject(id =R.anim.circle)
	private Animation animCircle;
	private ClassFileAdapter adapter;
	/**
	 * All items loaded so far, merged and sorted newest first; the adapter is always fed from this
	 * list, and its last element gives the paging cursor.
	 */
	List<ClassFileDTO> temps = new ArrayList<ClassFileDTO>();
	private ClassFilePopupWindow window;
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity,
	 * normally the main thread; GetDataTask and the observer post through it so UI work runs
	 * there.
	 */
	private MyHanlder mHanlder = new MyHanlder(this);
	private String TAG = "classfileview";
	private ImageView moreLoading;
	private TextView tv_more;
	private String searchName = null;
	/**
	 * Reset to true by every freshData and set to false when a load-more page holds fewer than
	 * limitCount items or comes back empty; the refresh handlers check it before adding the
	 * footer.
	 */
	public boolean hasMore = true;
	/**
	 * Page size sent to the service. A refresh page of exactly 15 items adds the load-more footer,
	 * and a load-more page of fewer than 15 removes it.
	 */
	private int limitCount = 15;
	private AppContext appContext;
	@ViewInject(id = R.id.layout_loadlist)
	private View layoutLoadlist;
	@ViewInject(id = R.id.progressbar)
	private ProgressBar progressBar;
	@ViewInject(id = R.id.name)
	private TextView nameTextView;
	@ViewInject(id = R.id.tv_percent)
	private TextView percentTextView;
	@Inject
	private HttpUtils httpUtils;
	public static final int VIEW_STATE_NOTIFY_PROGRESSBAR = 5;
	/**
	 * Sets the notify status of the item whose id matches back to 0, so its button starts a fresh
	 * download on the next tap, then redraws the whole list. An empty or missing id does nothing.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra(ID);
			if(!StringUtils.isEmpty(id)){
				for(int i=0;i<temps.size();i++){
					if(id.equals(temps.get(i).getId())){
						temps.get(i).setNotityStatus(0);
						Log.e("id", id);
						Log.e("temps.get(i)", temps.get(i).getId());
					}	
					Log.e("getStatus", temps.get(i).getStatus()+"");
					Log.e("id", temps.get(i).getId());
				}
				adapter.setAdapterData(temps);
			}
		
		}
	};
	/**
	 * The header back button closes the screen; returning true reports the click as handled.
	 */
	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View v) {
			finish();
			return true;
		}
	};
	private View.OnClickListener plusClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The upload popup is built lazily on first use, anchored to the header plus view, and
			// reused afterwards; users who fail OperAuthorVerify get the join-class dialog
			// instead.
			if (appContext.OperAuthorVerify()) {					
			if(window == null){
				window = new ClassFilePopupWindow(ClassFileView.this, headerView.getRivPlus());
			}
			window.show();
		}else{
			UIhelper.showJoinClassDialog(ClassFileView.this, null);
		}
		}
	};
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear icon is visible only while the search box holds text.
			if ("".equals(s.toString())) {
				deleteImageView.setVisibility(View.GONE);
			} else {
				deleteImageView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_layout);
		appContext = (AppContext) getApplication();
		initEvent(savedInstanceState);
		// First load: getMinIdNotIncludeSelf returns null and no max id is passed, so GetDataTask
		// treats this as a refresh.
		freshData(null,getMinIdNotIncludeSelf());
		// Must stay paired with the unregisterReceiver call in onDestroy.
		mRegistBoradCast();
	}

	void initEvent(Bundle savedInstanceState) {
		headerView = new HeaderView(this, ViewType.CLASS_ALBUM);
		headerView.onCreate(savedInstanceState);
		headerView.setOnButtonClickListener(buttonClickListener);
		headerView.getRivPlus().setOnClickListener(plusClickListener);
		headerView.setTitle(R.string.classfile_title);
		// Only the host teacher sees the plus button, and plusClickListener still checks
		// OperAuthorVerify before showing the popup.
		if(appContext.isHostTeacher()){
			headerView.getRivPlus().setVisibility(View.VISIBLE);
		}else{
			headerView.getRivPlus().setVisibility(View.GONE);
		}
		adapter = new ClassFileAdapter(this);
		adapter.setButtonImtemClickListener(buttonImtemClickListener);
		// The footer is inflated once and reused. The handler adds it to or removes it from the
		// list depending on page size, and tapping it loads the next page.
		footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
		moreLoading = (ImageView)footerView.findViewById(R.id.more_loading);
		tv_more = (TextView)footerView.findViewById(R.id.tv_more);
		footerView.setOnClickListener(loadMoreClickListener);
		mListView.removeFooterView();
		mListView.setAdapter(adapter);
		etSearch.addTextChangedListener(watcher);
		etSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter acts. Empty text shows a warning and returns false;
				// otherwise it runs the same search as the search button and consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if("".equals(etSearch.getText().toString())){
						FoxToast.showWarning(ClassFileView.this, getString(R.string.classfile_search_content), Toast.LENGTH_SHORT);
					}else{
						searchButton.setText(R.string.cancel);
						searchName = etSearch.getText().toString();
						// The old list is cleared before the search so filtered results are not
						// merged with unfiltered ones.
						temps.clear();
						adapter.clearAdapter();
						freshData(searchName,null);
						return true;
					}
					

				}
				return false;
			}
		});
		errFreshView.setOnClickListener(this);
		layoutLoadlist.setOnClickListener(this);
		deleteImageView.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		mListView.setOnTaskDoingListener(onTaskDoingListener);
		deleteImageView.setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_load:
			// The button's tag must hold the item position as text; Integer.valueOf throws
			// NumberFormatException otherwise.
			int position = Integer.valueOf(v.getTag().toString());
			ClassFileDTO classFile = (ClassFileDTO) adapter.getItem(position);
			String resName = classFile.getResName() + "."
					+ classFile.getSuffix();
			Intent intent = new Intent(ClassFileView.this,
					ClassFileTaskService.class);
			intent.putExtra("resName", resName);
			startService(intent);
			FoxToast.showToast(
					getApplicationContext(),
					((ClassFileDTO) adapter.getItem(position)).getResName()
							+ getString(R.string.classfile_download),
					Toast.LENGTH_SHORT);
			break;
		case R.id.file_search:
			// The button label works as a two-state toggle. While it reads "search", it starts a
			// search on the typed text. While it reads "cancel", it drops the search and reloads
			// the full list.
			if(getString(R.string.search).equals(searchButton.getText())){
				if("".equals(etSearch.getText().toString())){
					FoxToast.showWarning(ClassFileView.this, getString(R.string.classfile_search_content), Toast.LENGTH_SHORT);
				}else{
					searchButton.setText(R.string.cancel);
					searchName = etSearch.getText().toString();
					temps.clear();
					adapter.clearAdapter();
					freshData(searchName,null);
				}
				
			}else if(getString(R.string.cancel).equals(searchButton.getText().toString())){
				mListView.setVisibility(View.VISIBLE);
				searchName = null;
				etSearch.setText("");
				temps.clear();
				adapter.clearAdapter();
				freshData(null,null);
				searchButton.setText(R.string.search);
			}
			break;
		case R.id.ed_delete:
			etSearch.setText("");
			// Clearing the box during a search also leaves search mode and reloads the full list;
			// outside a search it only clears the text.
			if(getString(R.string.cancel).equals(searchButton.getText().toString())){
				searchButton.setText(R.string.search);
				searchName = null;
				temps.clear();
				adapter.clearAdapter();
				freshData(null,null);
				
			}
			break;
		case R.id.layout_loadlist:
			Intent i =new Intent();
			i.setClass(ClassFileView.this, ClassFilesDown.class);
			startActivity(i);
			break;
		// These ids belong to views in the popup window, so the popup is dismissed before the next
		// screen opens.
		case R.id.respondFile:
			if(window != null){
				window.dismiss();
			}
			gotoMediaFile();
			break;
		case R.id.respondPic:
			if(window != null){
				window.dismiss();
			}
			gotoMediaImage();
			break;
		case R.id.respondVideo:
			if(window != null){
				window.dismiss();
			}
			gotoMediaVideo();
			break;
		case R.id.refresh_page:
			// Retry repeats the current search, or the full list when searchName is null.
			freshData(searchName, null);
			break;
		default:
			break;
		}
	}

	private void gotoMediaImage() {
		Intent intent = new Intent();
		intent.setClass(ClassFileView.this, ClassFilePictures.class);
		startActivity(intent);

	}

	private void gotoMediaVideo() {
		Intent intent = new Intent();
		intent.setClass(ClassFileView.this, ClassFileVideo.class);
		startActivity(intent);
	}

	private void gotoMediaFile() {
		Intent intent = new Intent();
		intent.setClass(ClassFileView.this, ClassFileFiles.class);
		startActivity(intent);

	}

	private void getDataFromNet(String searchName,String minIdNotIncludeSelf, String maxIdNotIncludeSelf) {
		// A non-null maxIdNotIncludeSelf is what marks the request as a load-more; both ids null
		// means a refresh.
		appContext.getExecutor().execute(new GetDataTask(searchName,minIdNotIncludeSelf,maxIdNotIncludeSelf));
	}
	private void freshData(String serach, String minIdNotIncludeSelf) {
		// Resets the screen to loading state and clears hasMore back to true. The footer is
		// removed first so the refresh handler re-adds it only when a full page arrives.
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		hasMore = true;
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView(footerView);
		getDataFromNet(serach,minIdNotIncludeSelf, null);
	}
	
	/**
	 * Pull-to-refresh reloads from the top. loadMoreData only logs, because paging is driven by
	 * the footer click.
	 */
	private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {

		@Override
		public void refreshingData(RefreshListView listView) {
			freshData(searchName,getMinIdNotIncludeSelf());
		}

		@Override
		public void loadMoreData(RefreshListView listView) {
			Log.e("RefreshListView", "loadmore");
		}
	};
	
	private void loadMoreDatas(String serach, String MaxIdNotIncludeSelf) {
		// Shows the spinner in the footer and requests the page older than the last loaded item.
		moreLoading.setVisibility(View.VISIBLE);
		moreLoading.startAnimation(animCircle);
		tv_more.setText(R.string.pull_to_refresh_state_loading_more);
		getDataFromNet(serach, null, MaxIdNotIncludeSelf);
	}
	
	/**
	 * Resets the footer and redraws the list from temps; the success, no-more and error load-more
	 * cases all call it.
	 */
	private void loadMoreComplete() {
		moreLoading.clearAnimation();
		moreLoading.setVisibility(View.GONE);
		tv_more.setText(R.string.click_loadmore);
		adapter.setAdapterData(temps);
	}

	private View footerView;
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The footer stays disabled until the handler gets a load-more result, and each of the
			// three load-more cases turns it back on, so one tap sends only one request.
			footerView.setEnabled(false);
			loadMoreDatas(searchName,getMaxIdNotIncludeSelf());
		}
	};
	
	/**
	 * Runs off the main thread. Whether maxIdNotIncludeSelf is null picks refresh or load-more
	 * messages. A non-empty list is sent as success with the list as obj, an empty result as
	 * no-data or no-more, and any exception as an error.
	 */
	private class GetDataTask implements Runnable {
		private String searchName;
		private String minIdNotIncludeSelf;
		private String maxIdNotIncludeSelf;
		private GetDataTask(String searchName, String minIdNotIncludeSelf,String maxIdNotIncludeSelf) {
			this.searchName = searchName;
			this.minIdNotIncludeSelf = minIdNotIncludeSelf;
			this.maxIdNotIncludeSelf = maxIdNotIncludeSelf;
		}

		@Override
		public void run() {
			try {
				// Passes the current host id, the search text (null for the full list), the page
				// size and both cursors.
				ArrayList<ClassFileDTO> tempClassFiles = tweetService.loadClassFiles(appContext.getHost().getId(), searchName, limitCount, minIdNotIncludeSelf, maxIdNotIncludeSelf, ClassFileView.this);
				if(!CollectionUtils.isEmpty(tempClassFiles)){
					Message message = mHanlder.obtainMessage();
					message.obj = tempClassFiles;
					if(maxIdNotIncludeSelf == null){
						message.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
						mHanlder.sendMessage(message);
					}else{
						message.what = R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS;
						mHanlder.sendMessage(message);
					}
				}else{
					if(maxIdNotIncludeSelf == null){
						mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_NODATA);
					}else{
						mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if(maxIdNotIncludeSelf == null){
					mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_ERRO);
				}else{
					mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO);
				}
			}
		}		
	}

	private String getMinIdNotIncludeSelf() {
		
		// Always null, so every refresh starts from the newest page.
		return null;
	}
	
	/**
	 * Returns the id of the last element of temps, which after sortList is the oldest item. With
	 * an empty list it returns null, and the request then goes through as a refresh.
	 */
	private String getMaxIdNotIncludeSelf() {
		String id = null;
		if(!CollectionUtils.isEmpty(temps)){
			for(int i=0;i<temps.size();i++){
				Log.d(TAG, "getMaxIdNotIncludeSelf" + temps.get(i).getDateline());
			}
			id = temps.get(temps.size() - 1).getId();
		}

		return id;
	}

	private void setData(List<ClassFileDTO> tempClassFiles) {
		// Appends only items temps does not already contain, so overlapping pages add no
		// duplicates. It then re-sorts the whole list, and still sorts when the input is null or
		// empty.
		if (!CollectionUtils.isEmpty(tempClassFiles)) {
			for (ClassFileDTO classFileDTO : tempClassFiles) {
				if (!temps.contains(classFileDTO)) {
					temps.add(classFileDTO);
				}
			}
			Log.d(TAG, "setData" + temps.size());
		}
		sortList();
	}

	private void sortList() {
		Collections.sort(temps, comparator);
	}

	/**
	 * Sorts newest first: the larger dateline comes first, ties go to the larger id, and equal
	 * pairs give 0. Example: datelines 200 and 100 put 200 first; both at 100 with ids 7 and 9 put
	 * 9 first.
	 */
	private Comparator<ClassFileDTO> comparator = new Comparator<ClassFileDTO>() {

		@Override
		public int compare(ClassFileDTO lhs, ClassFileDTO rhs) {
			// The starting value of 1 is replaced on every branch below.
			int result = 1;
			if (Long.valueOf(lhs.getDateline()) < Long
					.valueOf(rhs.getDateline())) {
				result = 1;
			} else if (Long.valueOf(lhs.getDateline()) > Long.valueOf(rhs
					.getDateline())) {
				result = -1;
			} else {
				if (Long.valueOf(lhs.getId()) < Long.valueOf(rhs.getId())) {
					result = 1;
				} else if (Long.valueOf(lhs.getId()) > Long.valueOf(rhs.getId())) {
					result = -1;
				} else {
					result = 0;
				}
			}
			return result;
		}
	};
	
	private ClassFileAdapter.ButtonImtemClickListener buttonImtemClickListener = new ClassFileAdapter.ButtonImtemClickListener(){

		@Override
		public void onclick(View v, ClassFileDTO classFileDTO) {
			// Notify status per item: 0 starts a download, 1 opens the saved file, 2 means it is
			// already queued. Other values do nothing.
			switch(classFileDTO.getNotityStatus()){
			case 0:
				((Button)v).setText(R.string.classfile_downloading);
				// Status moves to 2 before the job is queued, so a second tap shows the waiting
				// toast instead of queueing again. The file is fetched by id and saved as id plus
				// suffix.
				classFileDTO.setNotityStatus(2);
				Log.v("buttonImtemClickListener", classFileDTO.getId());
				classFileDTO.setUrl(Constants.buildFileUrl(httpUtils.getHost()+"xiaoxun/",classFileDTO.getId()));
				classFileDTO.setSavePath(Constants.buildFilePath());
				classFileDTO.setSaveName(classFileDTO.getId() + "." + classFileDTO.getSuffix());
				classFileDTO.setAction("download");
				appContext.getRemoteManager().remoteLoad(classFileDTO);
				break;
			case 1:
				FileUtils.openLocalFile(classFileDTO.getSavePath(), ClassFileView.this);
				break;
			case 2:
				FoxToast.showToast(ClassFileView.this, R.string.classfile_down_waiting, Toast.LENGTH_SHORT);
				break;
			}
		}
		
	};
	
	/**
	 * Static, with only a weak reference to the activity, so queued messages do not keep a closed
	 * screen alive; once the activity is collected, messages are dropped.
	 */
	static class MyHanlder extends Handler {
		WeakReference<ClassFileView> reference;

		public MyHanlder(ClassFileView activity) {
			reference = new WeakReference<ClassFileView>(activity);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			ClassFileView activity = reference.get();
			if (activity == null) {
				return;
			}
			RemoteJob job;
			switch (msg.what) {
			case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
				activity.footerView.setEnabled(true);
				List<ClassFileDTO> list = (List<ClassFileDTO>) msg.obj;
				activity.setData(list);
				activity.loadMoreComplete();
				// A short page means the end was reached. Example: 15 items keep the footer; 9
				// items remove it and stop paging.
				if(list.size() < activity.limitCount){
					activity.mListView.removeFooterView(activity.footerView);
					activity.hasMore = false;
				}
				break;
			case R.id.VIEW_STATE_TWEETS_NO_MORE:
				activity.footerView.setEnabled(true);
				activity.hasMore = false;
				activity.loadMoreComplete();
				activity.mListView.removeFooterView(activity.footerView);
				break;
			case R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO:
				activity.footerView.setEnabled(true);
				FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
				activity.loadMoreComplete();
				break;
			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				List<ClassFileDTO> listdatas = (List<ClassFileDTO>) msg.obj;
				// temps is emptied before the new page is added, so a refresh replaces the list.
				// The footer comes back only while hasMore holds and the page is exactly
				// limitCount long.
				activity.temps.clear();
				if (activity.hasMore) {
					if (listdatas.size() == activity.limitCount) {
						activity.mListView.addFooterView(activity.footerView);
					}

				}
				activity.setData(listdatas);
				activity.mListView.refreshingDataComplete();
				activity.adapter.setAdapterData(activity.temps);
				break;
			case R.id.VIEW_STATE_TWEETS_REFRESH_NODATA:
				// The no-data view replaces the list only when nothing was shown before; in both
				// cases the list and adapter are cleared.
				if(activity.temps.size()==0){
					activity.nodataView.setVisibility(View.VISIBLE);	
					activity.mListView.setVisibility(View.GONE);
				}
				activity.temps.clear();
				activity.adapter.clearAdapter();
				activity.mListView.refreshingDataComplete();
				break;
			case R.id.VIEW_STATE_TWEETS_REFRESH_ERRO:
				FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
				activity.mListView.refreshingDataComplete();
				// On a failed refresh the items already loaded are kept and the footer comes back
				// if more may exist; the error page is shown only when nothing is loaded.
				if (activity.temps.size() != 0 && activity.hasMore) {
					activity.mListView.addFooterView(activity.footerView);
				}
				if (activity.temps.size() == 0) {
					activity.erroView.setVisibility(View.VISIBLE);
					activity.mListView.setVisibility(View.GONE);
				}
				break;
			case VIEW_STATE_NOTIFY_PROGRESSBAR:
				RemoteManager manager = (RemoteManager) msg.obj;
					// An empty queue or a null head hides the bar and shows the default label.
					// Otherwise the bar shows the head job's name and percent, on a 0 to 100
					// scale, but only when that job is in class-file mode.
					if (CollectionUtils.isEmpty(manager.getQueuedRemotes())
							|| manager.getQueuedRemotes().get(0) == null) {
						activity.progressBar.setVisibility(View.GONE);
						activity.percentTextView.setVisibility(View.GONE);
						activity.nameTextView.setText(activity.getResources().getString(R.string.classfile_tv_loadlist));
					} else if (manager.getQueuedRemotes().size() != 0) {
						job = manager.getQueuedRemotes().get(0);
						if (job.getClassFile().getModelId() == RemoteJob.CLASS_FILE_MODE) {
							if (activity.progressBar.getVisibility() == View.GONE) {
								activity.progressBar.setVisibility(View.GONE);
								activity.percentTextView.setVisibility(View.GONE);
							}
							activity.progressBar.setVisibility(View.VISIBLE);
							activity.percentTextView.setVisibility(View.VISIBLE);
							activity.progressBar.setMax(100);
							activity.progressBar.setProgress(job.getProgress());
							activity.nameTextView.setText(job.getClassFile().getResName()+ "." + job.getClassFile().getSuffix());
							activity.percentTextView.setText(job.getProgress() + "%");
						}
						
					}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Passes each status change to the handler as VIEW_STATE_NOTIFY_PROGRESSBAR, with the manager
	 * as obj, so the progress strip is updated on the handler's thread.
	 */
	private RemotoObserver observer = new RemotoObserver() {
		
		@Override
		public void onRemoteStatusChanged(RemoteManager manager) {
			Message message = mHanlder.obtainMessage();
			message.obj = manager;
			message.what = VIEW_STATE_NOTIFY_PROGRESSBAR;
			mHanlder.sendMessage(message);
		}
	};
	@Override
    protected void onResume() {
        super.onResume();
    	// The strip is filled from the queue right away, because no status change may arrive to
    	// update it after returning to this screen.
    	appContext.getRemoteManager().registerRemoteObserver(observer);
    	List<RemoteJob> remoteJobs = appContext.getRemoteManager().getQueuedRemotes();
    	if(!CollectionUtils.isEmpty(remoteJobs) && remoteJobs.get(0).getClassFile().getModelId() == RemoteJob.CLASS_FILE_MODE){
    		progressBar.setVisibility(View.VISIBLE);
        	percentTextView.setVisibility(View.VISIBLE);
    		progressBar.setMax(100);
            progressBar.setProgress(remoteJobs.get(0).getProgress());
            nameTextView.setText(remoteJobs.get(0).getClassFile().getResName() + "." + remoteJobs.get(0).getClassFile().getSuffix());
            percentTextView.setText(remoteJobs.get(0).getProgress() + "%");
    	}else{
    		progressBar.setVisibility(View.GONE);
        	percentTextView.setVisibility(View.GONE);
            nameTextView.setText(getResources().getString(R.string.classfile_tv_loadlist));
    	}
    	
    }
	@Override
    protected void onPause() {
        super.onPause();
        // Stops progress updates while the screen is not in front; onResume registers the observer
        // again.
        appContext.getRemoteManager().deregisterRemoteObserver(observer);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in mRegistBoradCast.
		unregisterReceiver(broadcastReceiver);
	}
	
	private void mRegistBoradCast(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CLASS_FILE_BROADCAST_ACTION);
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
}
