/*
 * Shows the pictures of one album, passed in as the "album" extra, in a paged grid, and lets album
 * managers select and delete pictures. On start it asks FindPicturesTask for page 1. When the user
 * scrolls to the end, a footer appears, and tapping it loads the next page. New results are merged
 * into picturesList, which the adapter reads by position. Edit mode keeps a parallel list of
 * selection flags with the same indices. A delete goes through FindDeletePicturesTask and then
 * broadcasts the new album count. A receiver for "cn.teldebex.Album_create" reloads page 1; it is
 * registered in init and unregistered in onDestroy.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.AlbumModel;
import cn.teldebex.xiaoxin.album.model.DeletePicturesItem;
import cn.teldebex.xiaoxin.album.model.DeletePicturesModle;
import cn.teldebex.xiaoxin.album.model.PicturesModle;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.album.task.FindDeletePicturesTask;
import cn.teldebex.xiaoxin.album.task.FindPicturesTask;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.BottomPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.HeaderView.OnButtonClickListener;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PictureAlbumView extends FoxIocActivity {
	/**
	 * Loaded pictures in display order; grid position N is index N here. Results are added only if
	 * not already contained, which is checked with equals.
	 */
	private List<PicturesModle> picturesList = new ArrayList<PicturesModle>();
	/**
	 * Selection flags kept in parallel with picturesList by index. They are built when edit mode
	 * starts and padded in getView if more pictures arrive.
	 */
	private List<DeletePicturesItem> deletePicturesItems = new ArrayList<DeletePicturesItem>();
	private BitmapManager bitmapManager;
	private MyAdapter adapter;
	private HttpUtils httpUtils;
	BottomPopuWindow bottomPopuWindow;
	private HeaderView headerView;
	/**
	 * Last page requested, starting at 1. loadMoreData raises it before the request and a failed
	 * load lowers it again.
	 */
	private int page = 1;
	/**
	 * Page size sent with every request. A result shorter than this marks the album as having no
	 * more pages.
	 */
	private int limit = 24;
	private boolean hasMore = true;
	/**
	 * When true, tapping a cell toggles its selection instead of opening the gallery.
	 */
	private boolean isEditState = false;
	/**
	 * Album id taken from the intent in init. fresh only reads an id from a broadcast while this
	 * is still 0.
	 */
	public long id = 0;
	private final String ALBUM = "album"; // intent传递的参数
	/**
	 * Number of pictures selected at the last getDeletePicturesId call. It is used after a
	 * successful delete to lower the album count.
	 */
	private int deletCount = 0; //删除的图片数

	@ViewInject(id = R.id.widget_class_pics_footerviewer)
	private View footViewer;
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@ViewInject(id = R.id.gridview_container)
	private View gridViewContainer;
	@ViewInject(id = R.id.loading)
	ProgressBar loading;

	@ViewInject(id = R.id.widget_class_pics_album_gridview)
	GridView gridView;
	@ViewInject(id = R.id.more_loading)
	private ImageView moreLoading;
	@ViewInject(id = R.id.widget_album_bottom)
	private View editLinearLayout;
	@ViewInject(id = R.id.widget_album_bottom_delete)
	private Button deleteButton;
	@ViewInject(id = R.id.widget_album_bottom_cancle)
	private Button cancleButton;
	@ViewInject(id = R.id.tv_more)
	private TextView tv_more;
	@ViewInject(id = R.id.refresh_page)
	private  View errFreshView;

	private FindPicturesTask findPicturesTask;
	/**
	 * Compared with albumModel.getIsmanager(). For any other value the header keeps the album name
	 * and the operate button does nothing on click.
	 */
	private static final int UPLOAD_POWER = 0;// 普通用户
	private static final int SUPER_POWER = 1; // 管理组员

	AlbumModel albumModel;

	AppContext appContext;
	/**
	 * Runs fresh for every broadcast with the registered action, including the one this activity
	 * sends itself after a delete.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fresh(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_class_picture_album);
		appContext = (AppContext) getApplication();
		init(savedInstanceState);
	}

	/**
	 * 初始化方法
	 */
	private void init(Bundle savedInstanceState) {
		// Registered first so no album broadcast is missed. The matching unregister is in
		// onDestroy.
		registerBraodCast();
		// The extra must be present; without it the getId call below throws a
		// NullPointerException.
		albumModel = (AlbumModel) getIntent().getSerializableExtra(ALBUM);
		id = albumModel.getId();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher));

		// 初始化resource
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					getApplicationContext());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setOnButtonClickListener(onbackClickListener);
		headerView.getOperateTextView().setOnClickListener(onPlusClickListener);
		headerView.getOperateTextView().setText(albumModel.getName());
		headerView.setTitle(albumModel.getName());
		// The operate button is shown unless the album's uid is "-1" and the user is not
		// SUPER_POWER. Albums with uid "-1" get the system menu in onPlusClickListener.
		if(!"-1".equals(albumModel.getUid())||(albumModel.getIsmanager()==SUPER_POWER)){
			headerView.getOperateTextView().setVisibility(View.VISIBLE);	
		}
		deleteButton.setOnClickListener(onClickListener);
		cancleButton.setOnClickListener(onClickListener);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(onScrollListener);
		footViewer.setOnClickListener(onClickListener);
		freshData();
		// For the two known permission values, the album name set above is replaced by an upload
		// or plus label.
		if (albumModel.getIsmanager() == UPLOAD_POWER) { // 普通用户
			headerView.getOperateTextView().setText(R.string.album_upload);
		} else if (albumModel.getIsmanager() == SUPER_POWER) { // 管理员或其他
			headerView.getOperateTextView().setText(R.string.album_plus);
		}
		errFreshView.setOnClickListener(freshClickListener);
	}

	private void StopAnimotion() {
		loading.setVisibility(View.GONE);
	}

	/**
	 * Resets the loading, error and no-data views and requests page 1. It neither clears
	 * picturesList nor resets page, so existing pictures stay and the results are merged in.
	 */
	private void freshData() {
		loading.setVisibility(View.VISIBLE);
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		gridViewContainer.setVisibility(View.VISIBLE);
		findPicturesTask = new FindPicturesTask(this);
		findPicturesTask.setTaskListener(taskFreshListener);
		findPicturesTask.execute(String.valueOf(id), "1", "" + limit);
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreData() {
		moreLoading.setVisibility(View.VISIBLE);
		tv_more.setText(getString(R.string.loading));
		page++;
		findPicturesTask = new FindPicturesTask(this);
		findPicturesTask.setTaskListener(taskListener);
		findPicturesTask.execute(String.valueOf(id), "" + page, "" + limit);
	}

	/**
	 * getItem and getItemId return placeholders, so taps are handled by a listener on each cell's
	 * image rather than by the grid.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return picturesList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(PictureAlbumView.this,
						R.layout.item_image_grid, null);
				viewHolder.iv = (ImageView) convertView
						.findViewById(R.id.image);
				viewHolder.selected = (ImageView) convertView
						.findViewById(R.id.isselected);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.item_image_grid_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder holder = viewHolder;
			// A new listener is attached on every bind, capturing the current position and holder,
			// so a recycled cell acts for the picture it now shows.
			viewHolder.iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEditState) {
						if (deletePicturesItems.get(position).isSelected) {
							deletePicturesItems.get(position).isSelected = false;
							// The unselected look (resource -1 and a transparent background) is
							// the same one getView applies when rebinding, so a toggled cell
							// matches a redrawn one.
							holder.selected.setImageResource(-1);
							holder.text.setBackgroundColor(Color.TRANSPARENT);
						} else {
							deletePicturesItems.get(position).isSelected = true;
							holder.selected.setImageResource(R.drawable.img_checkbox_multiselect_checked);
							holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
						}
					} else {	
						showLargePicture(position);
					}
				}
			});
			// The resourceId is passed both to build the thumbnail URL and as the last argument,
			// which identifies the image for this cell.
			bitmapManager.loadBitmap(
					getPictureUrl(picturesList.get(position).getResourceId()),
					getSavaPath(picturesList.get(position).getResourceId()),
					picturesList.get(position).getResourceId(), viewHolder.iv);

			if (isEditState) {
				// If pictures were appended during edit mode, flags are added until the position
				// exists. Example: with 24 flags, binding position 30 adds 7 flags, making 31.
				while (deletePicturesItems.size() <= position) {
					deletePicturesItems.add(new DeletePicturesItem());
				}
				if (deletePicturesItems.get(position).isSelected) {
					viewHolder.selected
							.setImageResource(R.drawable.img_checkbox_multiselect_checked);
					viewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
				} else if (!deletePicturesItems.get(position).isSelected) {
					viewHolder.selected.setImageResource(-1);
					viewHolder.text.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				viewHolder.selected.setImageResource(-1);
				viewHolder.text.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}

		class ViewHolder {
			private ImageView iv;
			private ImageView selected;
			private TextView text;

		}
	}

	/**
	 * The thumbnail URL is built from the HTTP host with "xiaoxun/" appended, plus the picture id.
	 */
	private String getPictureUrl(String picId) {
		return Constants.buildThumbPictureUrl(
				httpUtils.getHost() + "xiaoxun/", picId);
	}

	/**
	 * picId is not used; every picture gets the same path from Constants.
	 */
	private String getSavaPath(String picId) {
		return Constants.buildPicturePath();
	}

	/**
	 * gridViewItem的单击事件
	 */
	private OnItemClickListener gridViewOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			
		}

	};
	/**
	 * The footer is shown only when the last item is visible, hasMore is true and the user has
	 * touch-scrolled at least once. isScrolling is never set back to false.
	 */
	private OnScrollListener onScrollListener = new OnScrollListener() {
		private boolean isScrolling = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				isScrolling = true;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible 12, visible 12, total 24 gives 24 == 24, so the end of the
			// grid has been reached.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (isScrolling && hasMore) {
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
 
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	private BeanFactory beanFactory;

	/**
	 * 标题栏中返回按钮的点击事件
	 */
	private OnButtonClickListener onbackClickListener = new OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			finish();
			return true;
		}
	};
	/**
	 * 标题栏中menu按钮的点击事件
	 */
	private OnClickListener onPlusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (albumModel.getIsmanager() == UPLOAD_POWER) {
				Intent intent = new Intent();
				intent.putExtra("album", albumModel);
				intent.setClass(PictureAlbumView.this, PublishPicture.class);
				startActivity(intent);
			} else if (albumModel.getIsmanager() == SUPER_POWER) { // 管理组员
				if (!isEditState) {
					bottomPopuWindow = new BottomPopuWindow(
							PictureAlbumView.this,
							headerView.getRBTextview());
					if("-1".equals(albumModel.getUid())){
						bottomPopuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(
								R.array.album_pictures_system)));
						bottomPopuWindow
						.setListViewItemListener(popuItemSystemListener);
					}else{
					bottomPopuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(
							R.array.album_pictures_edit)));
					bottomPopuWindow
							.setListViewItemListener(popuItemClickListener);
					}
					bottomPopuWindow.show();
				} else {
					editLinearLayout.setVisibility(View.GONE);
					deletePicturesItems.clear();
					isEditState = false;
					// Rebinding every cell with isEditState false removes all checkmarks.
					adapter.notifyDataSetInvalidated();
				}
			}
		}
	};
	/**
	 * 加载更多及底部删除、取消按钮的点击事件
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.widget_class_pics_footerviewer:
				// The footer is only visible at the end of the grid while hasMore is true.
				loadMoreData();
				break;
			case R.id.widget_album_bottom_cancle:
				editLinearLayout.setVisibility(View.GONE);
				deletePicturesItems.clear();
				isEditState = false;
				adapter.notifyDataSetInvalidated();
				break;
			case R.id.widget_album_bottom_delete:
				initDeletePicturesTask();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 普通相册管理时弹出菜单的点击事件
	 */
	private OnItemClickListener popuItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				Intent intent = new Intent();
				intent.putExtra("album", albumModel);
				intent.setClass(PictureAlbumView.this, PublishPicture.class);
				PictureAlbumView.this.startActivity(intent);
				bottomPopuWindow.dismiss();
				break;
			case 1:
				Intent intent1 = new Intent();
				intent1.setClass(PictureAlbumView.this,
						ClassPictureCreate.class);
				intent1.putExtra("album", albumModel);
				startActivity(intent1);
				bottomPopuWindow.dismiss();
				break;
			case 2:
				bottomPopuWindow.dismiss();
				// Edit mode starts only when there are pictures. The flags are built before
				// isEditState is set, so any bind in edit mode finds a flag for each picture.
				if (!(picturesList.size() == 0)) {
					editLinearLayout.setVisibility(View.VISIBLE);
					initDeletePicturesItems();
					isEditState = true;
				}
				break;
			case 3:
				bottomPopuWindow.dismiss();
			}
		}
	};
	
	/**
	 * 系统相册管理时弹出菜单的点击事件
	 */
	private OnItemClickListener popuItemSystemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				bottomPopuWindow.dismiss();
				if (!(picturesList.size() == 0)) {
					editLinearLayout.setVisibility(View.VISIBLE);
					initDeletePicturesItems();
					isEditState = true;
				}
				break;
			case 1:
				bottomPopuWindow.dismiss();
			}
		}
	};
	
	/**
	 * 普通用户上传照片的点击事件
	 */
	private OnItemClickListener upPopuItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				Intent intent = new Intent();
				intent.putExtra("album", albumModel);
				intent.setClass(PictureAlbumView.this, PublishPicture.class);
				PictureAlbumView.this.startActivity(intent);
				bottomPopuWindow.dismiss();
				break;
			case 1:
				bottomPopuWindow.dismiss();
				break;
			}
		}
	};

	/*
	 * 初始化删除任务
	 */
	private void initDeletePicturesTask() {
		FindDeletePicturesTask deletePicturesTask = new FindDeletePicturesTask(
				this);
		deletePicturesTask.setTaskListener(deletTaskListener);
		String str = getDeletePicturesId();
		if (str.length() == 0) {
			FoxToast.showWarning(this, R.string.class_picture_selectno, Toast.LENGTH_SHORT);
		} else {
			deletePicturesTask.execute(String.valueOf(id), str);
		}
	}
	
	/**
	 * 获得要删除的主键ID(resourceModuleId)的拼接
	 * @return String
	 */
	private String getDeletePicturesId() {
		deletCount = 0; //每次点击清空
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < deletePicturesItems.size(); i++) {
			if (deletePicturesItems.get(i).isSelected) {
				deletCount +=1; //计数大于0时广播
				buffer.append(picturesList.get(i).getResourceModuleId()).append(
						",");
			}
		}
		// This drops the trailing comma. An empty buffer has no comma and becomes "".
		return buffer.toString().endsWith(",") ? buffer.toString().substring(0,
				buffer.toString().length() - 1) : "";
	}
 
	// 初始化删除列表选择状态的
	private void initDeletePicturesItems() {
		deletePicturesItems.clear();
		for (int i = 0; i < picturesList.size(); i++) {
			DeletePicturesItem deletePicturesItem = new DeletePicturesItem();
			deletePicturesItems.add(deletePicturesItem);
		}
	}
	/**
	 * 请求控件的监听
	 */
	private TaskListener<List<PicturesModle>> taskFreshListener = new TaskListener<List<PicturesModle>>() {
		@Override
		public void onSucess(List<PicturesModle> result) {
			if (!CollectionUtils.isEmpty(result)) {
				for (PicturesModle picture : result) { // 避免添加重复数据
					if (!picturesList.contains(picture)) {
						picturesList.add(picture);
					}
				}
			} else {
				if(picturesList.size()==0){
					nodataView.setVisibility(View.VISIBLE);
					gridViewContainer.setVisibility(View.GONE);
				}
			}
			// Example: with limit 24, a result of 24 keeps hasMore true and a result of 10 sets it
			// to false.
			if (result.size() < limit) {
				hasMore = false;
			} else {
				hasMore = true;
			}

			adapter.notifyDataSetChanged();
			StopAnimotion();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			StopAnimotion();
			FoxToast.showWarning(PictureAlbumView.this,
					 exception.getCause().getMessage(), Toast.LENGTH_SHORT);
			if (picturesList.size() == 0) {
				erroView.setVisibility(View.VISIBLE);
				gridViewContainer.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Handles load-more pages. It resets the footer text and spinner whether or not the page has
	 * any pictures.
	 */
	private TaskListener<List<PicturesModle>> taskListener = new TaskListener<List<PicturesModle>>() {
		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(PictureAlbumView.this,
					exception.getCause().getMessage(), Toast.LENGTH_SHORT);
			page--;
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			tv_more.setText(getString(R.string.more));
		}

		@Override
		public void onSucess(List<PicturesModle> result) { 
			if (!CollectionUtils.isEmpty(result)) {
				for (PicturesModle picture : result) { // 避免添加重复数据
					if (!picturesList.contains(picture)) {
						picturesList.add(picture);
					}
				}
			} else { 
				FoxToast.showToast(PictureAlbumView.this,R.string.class_picture_nopictures ,
						Toast.LENGTH_LONG); 
			}
			if (result.size() < limit) {
				hasMore = false;
			} else {
				hasMore = true;
			}
			tv_more.setText(getString(R.string.more));
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			// The footer is hidden after each page, so the user must scroll to the end again to
			// bring it back.
			footViewer.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The selected pictures are collected first and then removed together with removeAll, so the
	 * flag indices still match picturesList while they are read.
	 */
	private TaskListener<DeletePicturesModle> deletTaskListener = new TaskListener<DeletePicturesModle>() {
		@Override
		public void onSucess(DeletePicturesModle result) {
			if (result.getSuccess()) {
				FoxToast.showToast(PictureAlbumView.this,
						R.string.del_weike_comment_success, Toast.LENGTH_SHORT);
				List<PicturesModle> temp = new ArrayList<PicturesModle>();
				for (int i = 0; i < deletePicturesItems.size(); i++) {
					if (deletePicturesItems.get(i).isSelected) {
						temp.add(picturesList.get(i));
					}
				}
				picturesList.removeAll(temp);
				// The flags are left in place here; the next entry into edit mode rebuilds them
				// through initDeletePicturesItems.
				isEditState = false;
				editLinearLayout.setVisibility(View.GONE);
				adapter.notifyDataSetInvalidated();
				// Example: 30 pictures left with limit 24 gives page 1, so the next load asks for
				// page 2; 20 left gives page 0, so the next load asks for page 1.
				page= picturesList.size()/limit; //如果页面展示的非首页，只刷新首页，修正刷新显示页面
				if(deletCount >0){
					//取得当前相册照片数
					int currentCount= Integer.valueOf(albumModel.getCount());
					//计算当前更新后照片数后后，广播出去，刷新相册数量
					currentCount -=deletCount;
					albumModel.setCount(String.valueOf(currentCount));
					Intent intent = new Intent();
					intent.putExtra("album", albumModel);
					intent.putExtra(ClassPicturesFragement.BRODCAST,ClassPicturesFragement.DELETE);
					// This is the action this activity listens for, so its own receiver runs fresh
					// and reloads page 1 as well.
					intent.setAction("cn.teldebex.Album_create");
					sendBroadcast(intent);
					
				}
			} else {
				FoxToast.showWarning(PictureAlbumView.this,
						R.string.class_picture_delete_fail, Toast.LENGTH_LONG);
			}
		}
		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showException(PictureAlbumView.this,
					exception.getMessage(), Toast.LENGTH_LONG);
		}

	};

	private void registerBraodCast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Album_create");
		registerReceiver(broadcastReceiver, filter);

	}

	/**
	 * 接受广播后进行的逻辑操作，并拿到Intent，取出key="album"的AlbumModel对象
	 * 
	 * @param intent
	 */
	private void fresh(Intent intent) {
		if (id == 0) {
			AlbumModel changeAlbumModel = (AlbumModel) intent
					.getSerializableExtra("album");
			id = changeAlbumModel.getId();
		}
		nodataView.setVisibility(View.GONE);
		gridViewContainer.setVisibility(View.VISIBLE);
		findPicturesTask = new FindPicturesTask(this);
		findPicturesTask.setTaskListener(taskFreshListener);
		findPicturesTask.execute(String.valueOf(id), "1", "" + limit);
	}

	/*
	 * 查看大图
	 */
	private void showLargePicture(int position) {
		GsonBuilder builder = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();
		List<FoxBitmap> picBitmaps = new ArrayList<FoxBitmap>();
		for (int i = 0; i < picturesList.size(); i++) {
			FoxBitmap bitmap = new FoxBitmap();
			bitmap.setId(String.valueOf(picturesList.get(i).getResourceModuleId()));
			picBitmaps.add(bitmap);
		}
		String strjson = gson.toJson(picBitmaps);
		Intent intent = new Intent();
		intent.putExtra("key_picture", strjson);
		intent.putExtra("key_picture_download_type",GalleryView.GalleryType.ATTACHEMENT.toString());
		intent.putExtra("key_picture_index", position);
		intent.setClass(PictureAlbumView.this, GalleryView.class);
		startActivity(intent);
	}
 
	/**
	 * Retry action on the error view; it reloads page 1 through freshData.
	 */
	private OnClickListener freshClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			freshData();
		}
	};
	/**
	 * Unregisters the receiver registered in init, so it receives no broadcasts once the activity
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}
