/*
 * Shows the class's albums in a pull-to-refresh grid, loaded page by page through FindAlbumTask.
 * freshAlbum always requests page 1 and replaces the list, while loadMore raises page and appends
 * results that are not already present. hasMore, page and albumList are shared by both task
 * listeners, the scroll listener and the broadcast receiver. A receiver registered in initView and
 * unregistered in onDestroy lets other screens trigger a refresh or patch a single album in place.
 * The adapter keeps its own copy of albumList, filled through setAdaterNoitify.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.AlbumModel;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.FindAlbumTask;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.PullToRefreshGridView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 这里显示班级相册列表
 */
public class ClassPicturesFragement extends FoxIocFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * BRODCAST is the int extra key in album broadcasts; its value selects FRESH, EDIT, DELETE or
	 * UPLOAD handling in the receiver.
	 */
	public static final String BRODCAST = "broadCast";
	public static final int FRESH=0;
	public static final int EDIT=1;
	public static final int DELETE=2;
	public static final int UPLOAD=3;

	@ViewInject(id = R.id.widget_class_pics_fragement_gridview)
	GridView gridView;

	@ViewInject(id = R.id.loading)
	ProgressBar loading;

	// 访问http异常ui组
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;

	@ViewInject(id = R.id.gridview_container)
	private View gridViewContainer;

	// 刷新ui组
	@ViewInject(id = R.id.class_picture_pulltofresh)
	private PullToRefreshGridView pullToRefreshGridView;

	// no data ui组
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;

	@ViewInject(id = R.id.widget_class_pics_footerviewer)
	private View footViewer;

	@ViewInject(id = R.id.more_loading)
	private ImageView moreLoading;

	@ViewInject(id = R.id.tv_more)
	private TextView tv_more;

	/**
	 * Source list for the grid; the adapter only sees it after a copy through setAdaterNoitify or
	 * after in-place edits followed by notifyDataSetChanged.
	 */
	private List<AlbumModel> albumList = new ArrayList<AlbumModel>();
	private FindAlbumTask mTask;
	private GridViewAdapter adapter;
	private BitmapManager bitmapManager;
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	/**
	 * Cleared when a response holds fewer than limit items; the scroll listener shows the
	 * load-more footer only while this is true.
	 */
	private boolean hasMore = true;
	private final String ALBUM = "album";

	/**
	 * page is the last page requested, and limit is the page size sent with every request.
	 */
	private int page = 1;
	private int limit = 10;
	private AppContext appContext;
	private Activity activity;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the type extra is handled as EDIT.
			int type=intent.getIntExtra(BRODCAST,EDIT);
			switch(type){
			case FRESH:
				freshAlbum();
				break;
			
			case EDIT:
				AlbumModel editAlbumModel=(AlbumModel) intent.getSerializableExtra(ALBUM);
				eidtAlbum(editAlbumModel,EDIT);
				break;
			
			case DELETE:
				AlbumModel deleteAlbumModel=(AlbumModel) intent.getSerializableExtra(ALBUM);
				eidtAlbum(deleteAlbumModel,DELETE);
			case UPLOAD:
				freshAlbum();
				break;
			
			}
		
		}
	};
	/**
	 * Handles full refreshes, which always request page 1.
	 */
	private BaseTask.TaskListener<List<AlbumModel>> taskFreshListener = new BaseTask.TaskListener<List<AlbumModel>>() {
		@Override
		public void onFailed(AlbumConnectException httpException) {
			stopAnimotion();
			pullToRefreshGridView.onHeaderRefreshComplete();
			FoxToast.showWarning(activity,
					httpException.getCause().getMessage(),
					Toast.LENGTH_SHORT);
			// The error view replaces the grid only when nothing has been loaded yet; otherwise
			// the old list stays visible and only the toast reports the failure.
			if (albumList.size() == 0) {
				erroView.setVisibility(View.VISIBLE);
				gridViewContainer.setVisibility(View.GONE);
			}
		}

		@Override
		public void onSucess(List<AlbumModel> result) {
			// A non-null empty result means the class has no albums, so the list is reset and the
			// no-data view is shown; a null result leaves the list as it was.
			if (result != null && result.size() == 0) {
				albumList.clear();
				page = 1;
				hasMore = false;
				nodataView.setVisibility(View.VISIBLE);
				gridViewContainer.setVisibility(View.GONE);
			}
			stopAnimotion();
			pullToRefreshGridView.onHeaderRefreshComplete();
			// With limit 10, a first page of 7 albums sets hasMore false, while exactly 10 keeps
			// it true because another page may exist.
			if (!CollectionUtils.isEmpty(result)) {

				albumList.clear();
				albumList.addAll(result);
				page = 1;
				if (result.size() < limit)
					hasMore = false;
				else
					hasMore = true;
			}
			adapter.setAdaterNoitify(albumList);
		}

	};

	/**
	 * Handles load-more responses, appending to the list instead of replacing it.
	 */
	private BaseTask.TaskListener<List<AlbumModel>> albumTaskListener = new BaseTask.TaskListener<List<AlbumModel>>() {

		@Override
		public void onSucess(List<AlbumModel> result) {
			if (!CollectionUtils.isEmpty(result)) {
				for (AlbumModel a : result) {
					// contains relies on AlbumModel equality, so an album already present from an
					// earlier page is not added twice.
					if (!albumList.contains(a)) {
						albumList.add(a);
					}
				}
			}
			tv_more.setText(appContext.getString(R.string.more));
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			footViewer.setVisibility(View.GONE);
			// A null result also ends paging, so a short or missing page hides the footer from
			// then on.
			if (result == null || result.size() < limit)
				hasMore = false;
			else
				hasMore = true;
			adapter.setAdaterNoitify(albumList);
		}

		@Override
		public void onFailed(AlbumConnectException httpException) {
			FoxToast.showWarning(activity,
					httpException.getCause().getMessage(),
					Toast.LENGTH_SHORT);
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			tv_more.setText(appContext.getString(R.string.more));
			// loadMore raised page before the request, so a failure steps it back and the next
			// attempt asks for the same page, e.g. 1 → 2 → back to 1.
			page--;
		}
	};

	/**
	 * Shows the footer when the last item is visible and hides it otherwise; IsScrolling becomes
	 * true on the first finger-driven scroll and is not reset here.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		private boolean IsScrolling = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				IsScrolling = true;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The sum equals the total only when the last grid item is on screen; for example 6 +
			// 4 with 10 items.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (IsScrolling && hasMore) {
					if (footViewer.getVisibility() == View.GONE) {
						footViewer.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (footViewer.getVisibility() == View.VISIBLE) {
					footViewer.setVisibility(View.GONE);
				}

			}
		}
	};

	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loadMore();
		}
	};

	private PullToRefreshGridView.OnHeaderRefreshListener headerRefreshListener = new PullToRefreshGridView.OnHeaderRefreshListener() {

		@Override
		public void onHeaderRefresh(PullToRefreshGridView view) {
			freshAlbum();
		}
	};

	@Override
	public View onCreateView(cn.dorrolor.foxioc.view.FoxIocFragment.FoxLayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout parameters from the root view's parent are not
		// applied.
		return inflater.inflate(R.layout.view_class_pics_fragement, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		// activity and appContext must be set before initView, because the task listeners and the
		// adapter use them.
		appContext = (AppContext) activity.getApplication();
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerBraodCast in initView; the receiver stays registered for the
		// fragment's whole lifetime, not just while it is visible.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Shows the grid and hides both error views before the request, so a retry starts from a clean
	 * screen.
	 */
	private void freshAlbum() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		gridViewContainer.setVisibility(View.VISIBLE);
		mTask = new FindAlbumTask(activity);
		mTask.setTaskListener(taskFreshListener);
		// Task arguments are strings: page number, then page size.
		mTask.execute(new String[] { "1", limit + "" });
	}
	
	/**
	 * Matches albums by id and patches them in place, so the grid updates without a network
	 * request; an id that matches nothing leaves the list unchanged.
	 */
	private synchronized void eidtAlbum(AlbumModel changeaAlbumModel,int type) {
		switch(type){
		case EDIT:
			for (int i = 0; i < albumList.size(); i++) {
				if (albumList.get(i).getId() == changeaAlbumModel.getId()) {
					albumList.get(i).setName(changeaAlbumModel.getName());
					albumList.get(i).setDescription(
							changeaAlbumModel.getDescription());
					albumList.get(i).setCount(changeaAlbumModel.getCount());
					albumList.get(i).setPower(changeaAlbumModel.getPower());
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case DELETE:
			for (int i = 0; i < albumList.size(); i++) {
				if (albumList.get(i).getId() == changeaAlbumModel.getId()) {
					albumList.get(i).setCount(changeaAlbumModel.getCount());
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case UPLOAD:
		    for(int i=0;i<albumList.size();i++){
            	if(albumList.get(i).getId()==changeaAlbumModel.getId()){
            		albumList.get(i).setCount(changeaAlbumModel.getCount());
            		albumList.get(i).setResourceId(changeaAlbumModel.getResourceId());
            	}
            }
			adapter.notifyDataSetChanged();
			break;
		}
		

	}

	/**
	 * Only the album-create action is listened for; the type extra decides what each broadcast
	 * does.
	 */
	private void registerBraodCast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Album_create");
		getActivity().registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * page is raised before the request, so albumTaskListener can undo it on failure.
	 */
	private void loadMore() {
		moreLoading.setVisibility(View.VISIBLE);
		tv_more.setText(getString(R.string.loading));
		page++;
		mTask = new FindAlbumTask(activity);
		mTask.setTaskListener(albumTaskListener);
		mTask.execute(new String[] { page + "", limit + "" });
	}

	private void initView() {
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher150));
		// The bean factory and httpUtils are built only once; httpUtils supplies the host for
		// thumbnail URLs in the adapter.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", getActivity()
					.getApplicationContext());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		
		pullToRefreshGridView.setOnHeaderRefreshListener(headerRefreshListener);
		adapter = new GridViewAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(onScrollListener);
		footViewer.setOnClickListener(loadMoreClickListener);
		// The receiver is registered before the first refresh, so broadcasts sent while it runs
		// are also handled.
		registerBraodCast();
		freshAlbum();
		// The spinner is shown after the request starts and is hidden by stopAnimotion in either
		// task callback.
		loading.setVisibility(View.VISIBLE);
		errFreshView.setOnClickListener(freshClickListener);
	}

	private void stopAnimotion() {
		if (loading.getVisibility() == View.VISIBLE) {
			loading.clearAnimation();
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds its own copy of the albums, so changing albumList alone does not change what is drawn.
	 */
	class GridViewAdapter extends BaseAdapter {
		List<AlbumModel> adapterList = new ArrayList<AlbumModel>();

		public GridViewAdapter() {
			super();
		}

		/**
		 * An empty or null list is ignored, leaving the last items on screen; the no-data case is
		 * covered by hiding the grid instead.
		 */
		public void setAdaterNoitify(List<AlbumModel> temp) {
			if (!CollectionUtils.isEmpty(temp)) {
			
				adapterList.clear();
				adapterList.addAll(temp);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return adapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_class_pics_fragement, null);
				viewHolder.classFullName = (TextView) convertView
						.findViewById(R.id.widget_class_pics_fragement_tv_desc);
				viewHolder.number = (TextView) convertView
						.findViewById(R.id.widget_class_pics_fragement_tv_number);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.widget_class_pics_fragement_tv_creatdate);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.widget_class_pics_fragement_tv_name);
				viewHolder.im = (ImageView) convertView
						.findViewById(R.id.widget_class_pics_fragement_iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null entry leaves a recycled cell showing whatever it held before.
			if (adapterList.get(position) != null) {
				viewHolder.classFullName.setText(adapterList.get(position)
						.getClassFullName());
				viewHolder.name.setText(adapterList.get(position).getName());
				// The count is followed by the unit 张, e.g. 12 becomes "12张"; the dateline is
				// scaled by 1000, so 1 becomes 1000 ms before formatting.
				viewHolder.number.setText(adapterList.get(position).getCount() + "张");
				// dateline is in seconds
				String dateStr = DateUtils.getDateToStr(Long.valueOf(adapterList
						.get(position).getDateline()) * 1000L);
				viewHolder.date.setText(dateStr);
				// The thumbnail URL is built from the configured host plus "xiaoxun/" and the
				// album's resource id, which also keys the local copy under buildPicturePath().
				String url = Constants.buildThumbPictureUrl(
						httpUtils.getHost() + "xiaoxun/", adapterList
								.get(position).getResourceId());
				bitmapManager.loadBitmap(url, Constants.buildPicturePath(), adapterList
						.get(position).getResourceId(), viewHolder.im);
			}

			return convertView;
		}

		class ViewHolder {
			TextView classFullName;
			TextView date;
			TextView name;
			TextView number;
			ImageView im;
		}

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
	 * The tapped album is passed as a serializable extra under the same "album" key the receiver
	 * reads.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.putExtra(ALBUM, albumList.get(position));
		intent.setClass(activity, PictureAlbumView.class);
		startActivity(intent);
	}
	
	/**
	 * Retrying from the error view starts the pull-to-refresh header's refreshing state rather
	 * than calling freshAlbum directly.
	 */
	private View.OnClickListener freshClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    pullToRefreshGridView.headerRefreshing();
		}
	};
}
