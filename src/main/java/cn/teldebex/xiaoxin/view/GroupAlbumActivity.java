/*
 * Shows the albums of one group, taken from the ForumDTO passed under "key_forum_dto", in a
 * pull-to-refresh grid that is fetched page by page in groups of limit. A header refresh runs
 * freshAlbum, whose listener replaces albumList and resets paging. Tapping the footer runs
 * loadMore, whose listener appends the next page and rolls page back on failure. Every change to
 * albumList is pushed to GridViewAdapter, which keeps its own copy for drawing. Long-clicking an
 * album the user may delete opens a confirm dialog that sends GroupDelAlbumTask, and a "pic"
 * notice from GroupPicUpdateManager triggers a fresh reload.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.GroupAlbumListModel;
import cn.teldebex.xiaoxin.album.model.GroupAlbumModel;
import cn.teldebex.xiaoxin.album.model.GroupDeleteNoticeModel;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.album.task.GetGroupAlbumTask;
import cn.teldebex.xiaoxin.album.task.GroupDelAlbumTask;
import cn.teldebex.xiaoxin.album.task.GroupPicUpdateManager;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.PullToRefreshGridView;
import cn.teldebex.xiaoxin.widget.PullToRefreshGridView.OnHeaderRefreshListener;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GroupAlbumActivity extends FoxIocActivity implements
		OnItemClickListener, OnItemLongClickListener, Observer {
	@ViewInject(id = R.id.widget_class_pics_fragement_gridview)
	GridView gridView;

	@ViewInject(id = R.id.more_loading)
	private ImageView moreLoading;
	@ViewInject(id = R.id.tv_more)
	private TextView tv_more;
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@ViewInject(id = R.id.gridview_container)
	private View gridViewContainer;
	@ViewInject(id = R.id.class_picture_pulltofresh)
	private PullToRefreshGridView pullToRefreshGridView;

	/**
	 * Albums shown so far, in server order. Click, long-click and delete look items up here by
	 * grid position, which matches the grid because the adapter is refilled from this list after
	 * each change.
	 */
	private List<GroupAlbumListModel> albumList = new ArrayList<GroupAlbumListModel>();

	@ViewInject(id = R.anim.circle)
	private Animation animLoading;

	@ViewInject(id = R.id.widget_class_pics_footerviewer)
	private View footViewer;

	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;

	private BitmapManager bitmapManager;

	ForumDTO forumDTO;
	private GridViewAdapter adapter;
	private final String ALBUM = "album";
	private BeanFactory beanFactory;
	private HeaderView headerView;
	private HttpUtils httpUtils;
	private AppContext appContext;
	/**
	 * Set by each successful page from its size; onScroll only shows the load-more footer while it
	 * is true.
	 */
	private boolean hasMore = true;
	/**
	 * page is the last page requested, counted from 1; limit is the page size sent with every
	 * request and also the threshold that decides hasMore.
	 */
	private int page = 1, limit = 10;
	/**
	 * Replaced by each fresh or load-more request, so the field only keeps the latest task.
	 */
	private GetGroupAlbumTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_album_view);
		appContext = AppContext.getInstance();
		initView(savedInstanceState);
		// Registers for update(); onDestroy removes the registration again.
		GroupPicUpdateManager.getInstance().addObserver(this);
	}

	/**
	 * Resets the error and empty views so the grid shows again, then asks for page 1 whatever page
	 * holds, because the result replaces the whole list.
	 */
	private void freshAlbum() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		gridViewContainer.setVisibility(View.VISIBLE);

		mTask = new GetGroupAlbumTask(this);
		mTask.setTaskListener(taskFreshListener);
		mTask.execute(forumDTO.getId(), forumDTO.getFieldId(), 1L,
				Long.valueOf(limit));
	}

	/**
	 * page is raised before the request is sent, and both failure paths lower it again: page 2
	 * becomes 3, the request fails, page returns to 2, and the next tap asks for 3 again.
	 */
	private void loadMore() {
		moreLoading.setVisibility(View.VISIBLE);
		moreLoading.startAnimation(animLoading);
		tv_more.setText(getString(R.string.loading));
		page++;
		mTask = new GetGroupAlbumTask(this);
		mTask.setTaskListener(albumTaskListener);
		mTask.execute(forumDTO.getId(), forumDTO.getFieldId(), Long.valueOf(page),
				Long.valueOf(limit));
	}

	/**
	 * Handles page-1 results from freshAlbum; both outcomes call onHeaderRefreshComplete to end
	 * the pull-to-refresh state.
	 */
	private TaskListener<GroupAlbumModel> taskFreshListener = new TaskListener<GroupAlbumModel>() {

		@Override
		public void onFailed(AlbumConnectException exception) {
			pullToRefreshGridView.onHeaderRefreshComplete();
			FoxToast.showWarning(GroupAlbumActivity.this, exception
					.getCause().getMessage(), Toast.LENGTH_SHORT);
			// With albums already loaded, a network failure only shows the toast and keeps the old
			// grid; the error view appears only when there is nothing to show.
			if (albumList.size() == 0) {
				erroView.setVisibility(View.VISIBLE);
				gridViewContainer.setVisibility(View.GONE);
			}
		}

		@Override
		public void onSucess(GroupAlbumModel result) {
			// The empty view is shown when the server returned no albums, unless a failed result
			// leaves the albums loaded before.
			if ((albumList.size() == 0 || result.isSuccess())
					&& CollectionUtils.isEmpty(result.getList())) {
				nodataView.setVisibility(View.VISIBLE);
				gridViewContainer.setVisibility(View.GONE);
			}

			// An unsuccessful result leaves albumList, page and hasMore untouched.
			if (result.isSuccess() == false) {
				FoxToast.showWarning(GroupAlbumActivity.this,
						result.getMsg(), 1000);
				pullToRefreshGridView.onHeaderRefreshComplete();
			}

			else {
				// A successful result replaces the current list and restarts paging from page 1,
				// even when it is empty.
				albumList.clear();
				page = 1;
				hasMore = false;
				pullToRefreshGridView.onHeaderRefreshComplete();
				// hasMore follows the page size: with limit 10, a page of 10 albums means another
				// page may exist, while 7 means this was the last; an empty list keeps hasMore
				// false.
				if (CollectionUtils.isEmpty(result.getList()) == false) {
					albumList.addAll(result.getList());
					if (result.getList().size() < limit) {
						hasMore = false;
					} else {
						hasMore = true;
					}
				}
				adapter.setAdaterNoitify(albumList);
			}
		}
	};

	/**
	 * Handles the page from loadMore; both outcomes restore the footer's text and stop its
	 * spinner.
	 */
	private TaskListener<GroupAlbumModel> albumTaskListener = new TaskListener<GroupAlbumModel>() {

		@Override
		public void onSucess(GroupAlbumModel result) {
			tv_more.setText(appContext.getString(R.string.more));
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			// Hides the footer after a success; onScroll shows it again when the user reaches the
			// bottom and hasMore is still true.
			footViewer.setVisibility(View.GONE);

			if (result.isSuccess() == false) {
				FoxToast.showWarning(GroupAlbumActivity.this,
						result.getMsg(), 1000);
				// Rolls back the page raised in loadMore so the same page is asked for next time.
				page--;
			}

			else {
				// An empty successful page changes neither the list nor hasMore.
				if (CollectionUtils.isEmpty(result.getList()) == false) {
					for (GroupAlbumListModel item : result.getList()) {
						// Skips albums the list already contains, as judged by contains, so a page
						// that overlaps earlier ones adds no duplicates.
						if (albumList.contains(item) == false) {
							albumList.add(item);
						}
					}

					if (result.getList().size() < limit) {
						hasMore = false;
					} else {
						hasMore = true;
					}
					adapter.setAdaterNoitify(albumList);
				}
			}

		}

		// Unlike onSucess, a failure leaves footViewer visible, so a further tap retries the same
		// page once page is rolled back below.
		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(appContext, exception.getCause()
					.getMessage(), Toast.LENGTH_SHORT);
			moreLoading.clearAnimation();
			moreLoading.setVisibility(View.GONE);
			tv_more.setText(appContext.getString(R.string.more));
			page--;
		}
	};

	/**
	 * Sets up the header, adapter, listeners and delete dialog, then starts the first load.
	 */
	private void initView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);

		headerView.setTitle(R.string.group_pic);
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		headerView.getRivPlus().setOnClickListener(pluClickListener);

		// forumDTO supplies the ids for every request, so it is read before the refresh below is
		// started.
		forumDTO = getIntent().getParcelableExtra(
				"key_forum_dto");
		bitmapManager = AppContext.getInstance().getBitmapManager();

		// httpUtils gives the host that getView uses to build thumbnail URLs.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", this);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}

		// The refresh listener, adapter and grid listeners are all attached before
		// headerRefreshing below starts the first load.
		pullToRefreshGridView.setOnHeaderRefreshListener(headerRefreshListener);
		adapter = new GridViewAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnScrollListener(onScrollListener);

		footViewer.setOnClickListener(loadMoreClickListener);

		// 自动刷新
		pullToRefreshGridView.headerRefreshing();
		errFreshView.setOnClickListener(freshClickListener);
		// Built once and reused for every delete; its target comes from deletePosition, which
		// onItemLongClick sets just before calling show.
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.group_notice_delete_album);
		dialogDeleteWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The loading window is shown over the decor view while the delete
								// request runs; both listener outcomes dismiss it.
								loadingWindow = new LoadingWindow(GroupAlbumActivity.this,
										getWindow().getDecorView());
								loadingWindow.show();
								// The album to delete is looked up by deletePosition, saved at
								// long-click time, and kept as an object for the request and
								// the removal.
								final GroupAlbumListModel deleteAlbum = albumList.get(deletePosition);
								GroupDelAlbumTask albumTask = new GroupDelAlbumTask(GroupAlbumActivity.this);

								albumTask.setTaskListener(new TaskListener<GroupDeleteNoticeModel>() {

									@Override
									public void onSucess(GroupDeleteNoticeModel result) {
										if (loadingWindow != null) {
											loadingWindow.dismiss();
										}
										if (result.isSuccess()) {
											// Removes the same album used for the request,
											// then pushes a fresh copy to the adapter.
											albumList.remove(deleteAlbum);
											adapter.setAdaterNoitify(albumList);
											FoxToast.showToast(GroupAlbumActivity.this,
													R.string.del_weike_comment_success,
													Toast.LENGTH_SHORT);
										} else {
											FoxToast.showWarning(GroupAlbumActivity.this,
													result.getMsg(),
													1000);
										}
									}

									@Override
									public void onFailed(AlbumConnectException exception) {
										FoxToast.showWarning(GroupAlbumActivity.this,
												exception.getCause()
														.getMessage(),
												1000);
										if (loadingWindow != null) {
											loadingWindow.dismiss();
										}
									}

								});
								// The request carries the forum id, the field id and the id of the
								// album captured above.
								albumTask.execute(forumDTO.getId(),
										forumDTO.getFieldId(), deleteAlbum.getId());
							}
						}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only hides the dialog; nothing is sent and the list stays
						// unchanged.
						dialogDeleteWarning.hide();
					}
				});

	}

	/**
	 * Draws albums from its own copy, adapterList, which setAdaterNoitify replaces as a whole; it
	 * never reads albumList directly.
	 */
	class GridViewAdapter extends BaseAdapter {

		List<GroupAlbumListModel> adapterList = new ArrayList<GroupAlbumListModel>();

		/**
		 * A null list is ignored and the current items stay; otherwise the copy is refilled and
		 * the grid redrawn.
		 */
		public void setAdaterNoitify(List<GroupAlbumListModel> temp) {
			if (temp != null) {
				adapterList.clear();
				adapterList.addAll(temp);
				notifyDataSetChanged();
			}
		}

		public GridViewAdapter() {
		}

		@Override
		public int getCount() {
			return adapterList.size();
		}

		/**
		 * The click handlers in this activity read albumList by position and do not rely on
		 * getItem or getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled cells through the ViewHolder stored as the view's tag, so findViewById
		 * runs only when a cell is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_class_pics_fragement, null);
				viewHolder.desc = (TextView) convertView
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

			// A null entry leaves the recycled cell showing whatever it held before.
			if (adapterList.get(position) != null) {

				viewHolder.desc.setVisibility(View.GONE);
				viewHolder.name.setText(adapterList.get(position).getName());
				viewHolder.number.setText(adapterList.get(position).getCount()
						+ "张");
				// dateline holds seconds and is turned into milliseconds for DateUtils, so a value
				// of 60 becomes 60000.
				String dateStr = DateUtils.getDateToStr(Long
						.valueOf(adapterList.get(position).getDateline()) * 1000);
				viewHolder.date.setText(dateStr);

				// The thumbnail URL is built from the configured host plus "xiaoxun/" and the
				// album's rId; rId is also passed with the picture path as the key to
				// BitmapManager.
				String url = Constants.buildThumbPictureUrl(httpUtils.getHost()
						+ "xiaoxun/", adapterList.get(position).getrId() + "");
				bitmapManager.loadBitmap(url, Constants.buildPicturePath(),
						adapterList.get(position).getrId() + "", viewHolder.im);
			}

			return convertView;
		}

		class ViewHolder {
			TextView desc;
			TextView number;
			TextView date;
			TextView name;
			ImageView im;
		}
	}

	/**
	 * Shows the load-more footer when the grid reaches its end and hides it everywhere else.
	 */
	OnScrollListener onScrollListener = new OnScrollListener() {

		// Set on the first touch scroll and never cleared, so the footer cannot appear before the
		// user has dragged the grid once.
		private boolean IsScrolling = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				IsScrolling = true;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Example: 4 visible items starting at index 16, with 20 items in total, means the
			// last row is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (IsScrolling && hasMore
						&& footViewer.getVisibility() == View.GONE)
					footViewer.setVisibility(View.VISIBLE);
			} else {
				if (footViewer.getVisibility() == View.VISIBLE)
					footViewer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * loadMore runs only from this tap and never from scrolling alone.
	 */
	OnClickListener loadMoreClickListener = new OnClickListener() {
		public void onClick(View v) {
			loadMore();
		}
	};

	OnHeaderRefreshListener headerRefreshListener = new OnHeaderRefreshListener() {

		@Override
		public void onHeaderRefresh(PullToRefreshGridView view) {
			freshAlbum();
		}
	};

	/**
	 * Opens the album-creation screen for the same forum.
	 */
	OnClickListener pluClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("key_forum_dto",
					forumDTO);
			intent.setClass(GroupAlbumActivity.this,
					GroupAlbumCreateAcitivity.class);
			startActivity(intent);
		}
	};

	OnClickListener freshClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			pullToRefreshGridView.headerRefreshing();
		}
	};

	/**
	 * Passes the tapped album under ALBUM, together with the forum, to GroupPicActivity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.putExtra(ALBUM, albumList.get(position));
		intent.putExtra("key_forum_dto",
				forumDTO);
		intent.setClass(GroupAlbumActivity.this, GroupPicActivity.class);
		startActivity(intent);
	}

	/**
	 * Position of the album chosen for deletion; onItemLongClick writes it, and the dialog's
	 * positive button reads it.
	 */
	int deletePosition = 0;
	private FoxConfirmDialog dialogDeleteWarning;
	private LoadingWindow loadingWindow;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The dialog is offered when the album's uid is not "-1" and the member type is "1" or
		// "2", or when the id from appContext.getHost() equals the album's uid; otherwise the long
		// click does nothing.
		if (!"-1".equals(albumList.get(position).getUid())
				&& (("1").equals(forumDTO.getMemberType()) || ("2")
				.equals(forumDTO.getMemberType()))) {
			deletePosition = position;
			dialogDeleteWarning.show();
		} else if (appContext.getHost().getId()
				.equals(albumList.get(position).getUid())) {
			deletePosition = position;
			dialogDeleteWarning.show();
		}
		// Returning true consumes the long click, so onItemClick does not also open the album.
		return true;
	}

	/**
	 * Only the "pic" notice triggers a reload; any other data is ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if ("pic".equals(data)) {
			pullToRefreshGridView.headerRefreshing();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addObserver in onCreate, so the manager stops notifying this activity once it
		// is destroyed.
		GroupPicUpdateManager.getInstance().deleteObserver(this);
	}

}
