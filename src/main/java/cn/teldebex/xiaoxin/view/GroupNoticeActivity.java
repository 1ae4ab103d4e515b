/*
 * Shows a group's notices as a paged list with pull-to-refresh and load-more, lets members of type
 * "1" or "2" delete a notice or open the publish screen, and downloads a notice's file attachment
 * behind a progress box. Network requests run on plain background threads that never touch views.
 * Each one reports by sending a message to MyHandler whose what code is a VIEW_STATE constant, or
 * an R.id code for downloads. The handler then updates listModels, the adapter and the list's
 * refresh and footer state on the main thread. The ForumDTO passed under "key_forum_dto" supplies
 * the group ids for every request and the member type that gates deletion and publishing.
 */
package cn.teldebex.xiaoxin.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.GroupNoticeAdapter;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupDeleteNoticeModel;
import cn.teldebex.xiaoxin.album.model.GroupNoticeListModel;
import cn.teldebex.xiaoxin.album.model.GroupNoticeModel;
import cn.teldebex.xiaoxin.album.task.GroupPicUpdateManager;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GroupNoticeActivity extends FoxIocActivity {
	private AppContext appContext;
	private HeaderView headerView;
	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.listview)
	private RefreshListView listView;
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView ivFileDownloadCancel;
	    /**
	     * Message codes matched by MyHandler: REFRESH codes answer a request for page 1, LOAD
	     * codes answer a later page, and DELETE codes answer a removal request.
	     */
	    public static final int VIEW_STATE_LOAD_SUCCESS = 0;
	    public static final int VIEW_STATE_REFRESH_SUCCESS = 1;
	    public static final int VIEW_STATE_REFRESH_NODATA = 2;
	    public static final int VIEW_STATE_LOAD_NODATA = 3;
	    public static final int VIEW_STATE_LOAD_ERRO = -2;
	    public static final int VIEW_STATE_REFRESH_ERRO = -3;
	    public static final int VIEW_STATE_DELETE_SUCCESS = 4;
	    public static final int VIEW_STATE_DELETE_ERRO = -4;
	    public static final int VIEW_STATE_DELETE_FAIL = 5;
	AlbumApiImpl albumApiImpl;
	int currentPage = 1;
	/**
	 * Page size sent with each request, and also the threshold for guessing whether another page
	 * exists: a page shorter than this ends paging.
	 */
	private int limit = 10;
	/**
	 * Bytes saved so far and total size of the file being downloaded; both are reset to 0 when a
	 * download starts, finishes or is cancelled.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	private List<GroupNoticeListModel> listModels = new ArrayList<GroupNoticeListModel>();
	private FoxConfirmDialog dialogCancelDownload,dialogDeleteWarning;
	private GroupNoticeAdapter adapter;
	private MediaDownloadManager mediaDownloadManager;
	private FoxMedia currFile;
	/**
	 * Created while the activity is constructed on the main thread, so the handler is bound to the
	 * main looper and handleMessage runs there.
	 */
	private MyHandler handler = new MyHandler(this);
	ForumDTO forumDTO;
	 /**
	  * Index into listModels of the notice awaiting delete confirmation; the confirm dialog reads
	  * it to pick the id, and the success branch reads it again to remove the row.
	  */
	 private int deletePositon;
	 private LoadingWindow loadingWindow;
	 private Observer observer = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_notice_layout);
		appContext = AppContext.getInstance();
		forumDTO = getIntent().getParcelableExtra(
				"key_forum_dto");
		// 初始化标题栏
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.group_notice);
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		// canDelete is passed to the adapter; only member types "1" and "2" turn it on, and the
		// same check guards every delete entry point below.
		boolean canDelete = false;
		if("1".equals(forumDTO.getMemberType())||"2".equals(forumDTO.getMemberType())){
			canDelete = true;
		}
		if("1".equals(forumDTO.getMemberType())||"2".equals(forumDTO.getMemberType())){
			headerView.getRivPlus().setVisibility(View.VISIBLE);
		}else{
			headerView.getRivPlus().setVisibility(View.GONE);
		}
		headerView.getRivPlus().setOnClickListener(clickListener);
		listView.setOnTaskDoingListener(onTaskDoingListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		adapter = new GroupNoticeAdapter(this, appContext.getBitmapManager(),
				listModels, httpUtils, actionListener,canDelete,new GroupNoticeAdapter.OnItemDeleteClickedListener() {
					@Override
					public void OnItemDeleteClicked(int position) {
						// The adapter's position is used as is, whereas the long-click path
						// subtracts one for the list header.
						if ("1".equals(forumDTO.getMemberType())
								|| "2".equals(forumDTO.getMemberType())) {
							deletePositon = position;
							dialogDeleteWarning.show();
						}
					}
				});
		listView.setAdapter(adapter);
		mediaDownloadManager = MediaDownloadManager.getInstance(this);
		// The first load starts before the dialogs below exist, but its result reaches the handler
		// only on a later main-thread turn, after onCreate has returned.
		refresh();
		errFreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// 取消下载确认框
		dialogCancelDownload = new FoxConfirmDialog(
				this,
				R.string.file_download_cancel_title,
				R.string.file_download_cancel_content);
		dialogCancelDownload
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelFileDownload();
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogCancelDownload.hide();
							}
						})
				.setPositiveButtonText(
						R.string.file_download_cancel_yes)
				.setNegativeButtonText(R.string.file_download_cancel_no);
		dialogDeleteWarning = new FoxConfirmDialog(
				this,
				R.string.sys_exit_title,
				R.string.group_notice_delete_notice);
		dialogDeleteWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// A loading window is shown for the request and dismissed by the handler
						// on both the success and the failure branch.
						loadingWindow = new LoadingWindow(
								GroupNoticeActivity.this,
								getWindow().getDecorView());
						loadingWindow
								.show();
						// The numeric id is turned into text with + "" because deleteNotice sends
						// ids as a String.
						deleteNotice(listModels
								.get(deletePositon)
								.getId()
								+ "");
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialogDeleteWarning.hide();
					}
				});
		ivFileDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same dialog serves every download, so its text is refilled with the current
				// file's name each time it is opened.
				dialogCancelDownload.setContent(getString(
						R.string.file_download_cancel_content,
						currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});
		// Paired with deleteObserver in onDestroy, so the manager stops holding this activity's
		// observer once the activity is destroyed.
		GroupPicUpdateManager.getInstance().addObserver(observer);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GroupPicUpdateManager.getInstance().deleteObserver(observer);
	}
	/**
	 * 刷新数据
	 */
	private void refresh() {
		// Returns the screen to list mode before asking for page 1: the error and no-data views
		// are hidden and any load-more footer is removed. The handler adds the footer back only if
		// page 1 comes back full.
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.removeFooterView();
		listView.showHeaderView();
		loadDataFromNet(1);
	}

	/**
	 * 加载更多数据
	 */
	private void loadMore() {
		// currentPage is advanced before the request. If the request fails, the
		// VIEW_STATE_LOAD_ERRO branch steps it back. For example, currentPage 2 becomes 3 and page
		// 3 fails, so it returns to 2 and the next load-more asks for page 3 again.
		currentPage++;
		loadDataFromNet(currentPage);
	}

	/**
	 * Page 1 results are reported with REFRESH codes and later pages with LOAD codes, so the
	 * handler knows whether to replace the list or append to it.
	 */
	private void loadDataFromNet(final int pageNum) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg;
				try {
					msg = handler.obtainMessage();
					// albumApiImpl is created lazily on first use, here on the worker thread.
					if (albumApiImpl == null) {
						albumApiImpl = new AlbumApiImpl();
					}
					Gson gson = new Gson();
					String json = albumApiImpl.getGroupNotice(
							GroupNoticeActivity.this,
							forumDTO.getId(),
							forumDTO.getFieldId(), pageNum, limit);
					GroupNoticeModel groupNoticeModel = gson.fromJson(
							json, GroupNoticeModel.class);
					List<GroupNoticeListModel> list = groupNoticeModel
							.getList();
					if (pageNum == 1) {
						if (CollectionUtils.isEmpty(list)) {
							msg.what = VIEW_STATE_REFRESH_NODATA;
							handler.sendMessage(msg);
						} else {
							msg.what = VIEW_STATE_REFRESH_SUCCESS;
							msg.obj = list;
							handler.sendMessage(msg);
						}
					} else {
						if (CollectionUtils.isEmpty(list)) {
							msg.what = VIEW_STATE_LOAD_NODATA;
							msg.obj = list;
							handler.sendMessage(msg);
						} else {
							msg.what = VIEW_STATE_LOAD_SUCCESS;
							msg.obj = list;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Any exception, including a response that does not parse into
					// GroupNoticeModel, is reported as the network-not-connected text. The error
					// message is a freshly obtained one.
					msg = handler.obtainMessage();
					msg.obj = appContext
							.getString(R.string.ex_network_not_connect);
					if (pageNum == 1) {
						msg.what = VIEW_STATE_REFRESH_ERRO;
						handler.sendMessage(msg);
					} else {
						msg.what = VIEW_STATE_LOAD_ERRO;
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	/**
	 * 刷新下载速率
	 */
	private void flushDownloadRate() {
		String strTotal = FileUtils
				.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(
				R.string.file_download_length, strCurr,
				strTotal));
		// The multiplication is done in long before dividing, and the total > 0 check covers the
		// time before onFileDownloading reports a length. For example, 512000 of 2048000 bytes
		// gives 51200000 / 2048000 = 25.
		int progress = 0;
		if (currFileTotalLength > 0) {
			progress = (int) (currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

	/**
	 * 显示下载进度条
	 */
	private void showDownloadView(Attachment.Type type, String fileName) {
		vFileDownload.setVisibility(View.VISIBLE);
		// A type other than these five keeps whatever icon the previous download left on the view.
		if (type == Attachment.Type.DOC) {
			ivFileDownloadIcon
					.setBackgroundResource(R.drawable.icon_file_doc);
		} else if (type == Attachment.Type.PPT) {
			ivFileDownloadIcon
					.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if (type == Attachment.Type.XLS) {
			ivFileDownloadIcon
					.setBackgroundResource(R.drawable.icon_file_xls);
		} else if (type == Attachment.Type.TXT) {
			ivFileDownloadIcon
					.setBackgroundResource(R.drawable.icon_file_txt);
		} else if (type == Attachment.Type.ZIP) {
			ivFileDownloadIcon
					.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		// The rate text starts at zero because the counters were reset just before this is called.
		tvFileDownloadRate.setText(getString(
				R.string.file_download_length, "0B", "0B"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The finished-download callback only wraps the media in a message, audio or file code
		// chosen by its class, and lets the handler do the UI work.
		mediaDownloadManager
				.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
					@Override
					public void onMediaDownloaded(FoxMedia foxMedia) {
						Message msg = new Message();
						msg.obj = foxMedia;
						if (foxMedia instanceof FoxAudio) {
							msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
						} else {
							msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
						}
						handler.sendMessage(msg);
					}

					@Override
					public void onMediaAlreadyExist(FoxMedia foxMedia) {
						// When the file is already on disk no download runs, so the progress box
						// is hidden at once. A non-audio file is opened directly, with the same
						// warnings as onFileDownloadSuccess.
						hideDownloadView();
						if (foxMedia instanceof FoxAudio) {
							Message msg = new Message();
							msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
							msg.obj = foxMedia;
							handler.sendMessage(msg);
						} else {
							try {
								FileUtils.openFile(foxMedia.getUri(),
										GroupNoticeActivity.this);
							} catch (FileNotFoundException e) {
								FoxToast.showWarning(
										GroupNoticeActivity.this,
										R.string.ex_file_not_found,
										Toast.LENGTH_SHORT);
							} catch (ActivityNotFoundException e) {
								FoxToast.showWarning(appContext,
										R.string.ex_file_not_open,
										Toast.LENGTH_SHORT);
							}
						}
					}
				});
	}

	/**
	 * 文件下载成功
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		// Opens the downloaded file, then clears the download state so the next attachment starts
		// from zero. A missing file or no app able to open it only shows a warning.
		FoxToast.showToast(GroupNoticeActivity.this,
				getString(R.string.file_download_success,
						file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), this);
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(GroupNoticeActivity.this,
					R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(appContext,
					R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * 取消文件下载
	 */
	private void cancelFileDownload() {
		mediaDownloadManager.cancelDownload(0);
		// Removes both the target path and its ".tmp" sibling, so a cancelled download leaves no
		// partial file behind.
		if (currFile != null) {
			FileUtils.deleteFile(currFile.getUri());
			FileUtils.deleteFile(currFile.getUri() + ".tmp");
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
	}

	/**
	 * 隐藏下载进度条
	 */
	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(
				R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}
	/**
	 * Success posts VIEW_STATE_DELETE_SUCCESS with no payload. A refusal carries the server's msg
	 * and an exception carries the network-error text, both as VIEW_STATE_DELETE_FAIL.
	 */
	private void deleteNotice(final String ids){
		if(albumApiImpl == null){
			albumApiImpl = new AlbumApiImpl();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Gson gson = new Gson();
				String json = "";
				Message msg = handler.obtainMessage();
				try {
					json = albumApiImpl.deletGroupNotice(
							GroupNoticeActivity.this, forumDTO.getId(),
							forumDTO.getFieldId(), ids);
					GroupDeleteNoticeModel deleteNoticeModel = gson.fromJson(json,
							GroupDeleteNoticeModel.class);
					if(deleteNoticeModel.isSuccess()){
						handler.sendEmptyMessage(VIEW_STATE_DELETE_SUCCESS);
					}else{
						msg.obj = deleteNoticeModel.getMsg();
						msg.what = VIEW_STATE_DELETE_FAIL;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					msg.obj = getString(R.string.ex_network_error);
					msg.what = VIEW_STATE_DELETE_FAIL;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// While the download box is visible every key, including Back, is consumed and opens the
		// cancel dialog instead of leaving the screen.
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(
					R.string.file_download_cancel_content,
					currFile.getFileName()));
			dialogCancelDownload.show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<GroupNoticeActivity> reference;

		public MyHandler(GroupNoticeActivity activity) {
			reference = new WeakReference<GroupNoticeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GroupNoticeActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			String errorMsg;
			switch (msg.what) {
			case VIEW_STATE_LOAD_SUCCESS:
				List<GroupNoticeListModel> listModels = (List<GroupNoticeListModel>) msg.obj;
				activity.listModels.addAll(listModels);
				activity.adapter.notifyDataSetChanged();
				// A short page means the server has nothing further. With limit 10, a page of 7
				// stops load-more, while a page of exactly 10 keeps it on.
				if (listModels.size() < activity.limit) {
					activity.listView.noMoreDataToBeLoaded();
				} else {
					activity.listView
							.setLoadingMoreDataState(false);
				}

				break;
			case VIEW_STATE_REFRESH_SUCCESS:
				List<GroupNoticeListModel> listModels1 = (List<GroupNoticeListModel>) msg.obj;
				// A successful refresh replaces the whole list and resets paging to page 1. The
				// footer is added only when page 1 held at least limit items.
				activity.currentPage = 1;
				activity.listModels.clear();
				activity.listModels.addAll(listModels1);
				activity.adapter.notifyDataSetChanged();
				activity.listView.refreshingDataComplete();
				if (listModels1.size() >= activity.limit) {
					activity.listView.addFooterView();
					activity.listView.setExistMoreData(true);
				}
				break;
			case VIEW_STATE_REFRESH_NODATA:
				activity.listView.refreshingDataComplete();
				// An empty page 1 switches to the no-data view only if nothing was shown before;
				// otherwise the earlier items stay visible.
				if (CollectionUtils.isEmpty(activity.listModels)) {
					activity.listView.setVisibility(View.GONE);
					activity.nodataView.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW_STATE_LOAD_NODATA:
				activity.listView.noMoreDataToBeLoaded();
				break;
			case VIEW_STATE_LOAD_ERRO:
				// Undoes the increment made in loadMore, so a retry asks for the same page.
				activity.currentPage--;
				errorMsg = (String) msg.obj;
				activity.showWraning(errorMsg);
				activity.listView.loadMoreErro();
				break;
			case VIEW_STATE_REFRESH_ERRO:
				errorMsg = (String) msg.obj;
				activity.showWraning(errorMsg);
				activity.listView.refreshingDataComplete();
				// The full-screen error view replaces the list only when there is nothing to show.
				// Otherwise the warning toast is the only sign of failure.
				if (CollectionUtils.isEmpty(activity.listModels)) {
					activity.listView.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW_STATE_DELETE_FAIL:
				activity. loadingWindow.dismiss();
				errorMsg = (String) msg.obj;
				activity.showWraning(errorMsg);
				break;
			case VIEW_STATE_DELETE_ERRO:
				activity. loadingWindow.dismiss();
				activity.showWraning((String) msg.obj);
				break;
			case VIEW_STATE_DELETE_SUCCESS:
				activity.loadingWindow.dismiss();
				// Removes the row locally at the index captured before the request, rather than
				// reloading the list from the server.
				activity.listModels.remove(activity.deletePositon);
				activity.adapter.notifyDataSetChanged();
				FoxToast.showToast(activity,
						R.string.del_weike_comment_success,
						100);
				break;
			// Progress and completion codes come from the attachment download listeners set in
			// onFileButtonClicked and onResume.
			case R.id.VIEW_STATE_FILE_FLUSH_RATE:
				activity.flushDownloadRate();
				break;
			case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				activity.onFileDownloadSuccess((FoxMedia) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}

	}
	private void showWraning(String msg) {
		FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
	}
	
	 private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
	                long id) {
	        	if("1".equals(forumDTO.getMemberType())||"2".equals(forumDTO.getMemberType())){
	        		// 列表头占一个位置
	        		deletePositon = position-1;
	        		dialogDeleteWarning.show();
	            }
	            // Returns false, so the long click is not reported as consumed.
	            return false;
	        }
	    };
	    private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {
	        @Override
	        public void refreshingData(RefreshListView view) {
	        	// Pull-to-refresh takes the same path as the retry button: a full reload from page
	        	// 1.
	        	refresh();
	        }

	        @Override
	        public void loadMoreData(RefreshListView view) {
	            // The loading footer is shown before the request; the handler later replaces it
	            // with the no-more, error or idle state.
	            listView.showLoadingFooterView();
	            loadMore();
	        }
	    };
	    private GroupNoticeAdapter.OnActionListener actionListener = new GroupNoticeAdapter.OnActionListener() {

			@Override
			public void onVoteButtonClicked(String currentVoteId,
					String selectedVoteId, TweetItem t, int position) {
			}

			@Override
			public void onTweetClicked(TweetItem t, int position) {
			}

			@Override
			public void onStartPlayButtonClicked(TweetItem t, int position) {
			}

				@Override
				public void onPlayButtonClicked(TweetItem t, int position) {
				}

				@Override
				public void onPauseButtonClicked(TweetItem t, int position) {
				}

				@Override
				public void onOperationsShow(TweetItem t, int position) {
				}

				@Override
				public void onLinkButtonClicked(Attachment link) {
					// Opens the link in WebViewActivity, passing its URL and text as the page
					// title.
					Intent intent = new Intent(GroupNoticeActivity.this,
							WebViewActivity.class);
					intent.putExtra("key_url", link.getUrl());
					intent.putExtra("key_title", link.getText());
					startActivity(intent);
				}

				@Override
				public void onGalleryItemClicked(int pictureIndex,
						String pictureJson, String origPictureJosn) {
					Intent intent = new Intent(GroupNoticeActivity.this,
							GalleryView.class);
					intent.putExtra("key_picture", pictureJson);
					intent.putExtra("key_orgin_picture",
							origPictureJosn);
					intent.putExtra("key_picture_index",
							pictureIndex);
					startActivity(intent);
				}

				@Override
				public void onFileButtonClicked(Attachment attachment) {
					// Counters are reset before the new download starts. The URL is built from the
					// host plus "xiaoxun/" and the String held in currFile.obj.
					currFile = attachment.toFoxMedia();
					currFileLength = 0;
					currFileTotalLength = 0;
					currFile.setFileName(attachment.getText());
					currFile.setFilePath(Constants.buildFilePath());
					currFile.setUrl(Constants.buildFileUrl(httpUtils
							.getHost() + "xiaoxun/",
							(String) currFile.obj));
					showDownloadView(attachment.getType(),
							attachment.getText());
					// The first listener records the total length. The second adds each reported
					// saved length to currFileLength and asks the handler to redraw progress, so
					// the views change on the main thread.
					mediaDownloadManager
							.setOnFileDownloadListener(
									new FileUtils.OnFileDownloadListener() {
										@Override
										public void onFileDownloading(
												long totalLength) {
											currFileTotalLength = totalLength;
										}
									})
							.setOnFileSaveListener(
									new FileUtils.OnFileSaveListener() {
										@Override
										public void onFileSaving(
												long savingLength) {
											currFileLength += savingLength;
											handler.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
										}
									});
					mediaDownloadManager.download(currFile);
				}

	    	
	    };
	    private View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the publish screen with the same ForumDTO and finishes this instance, so
				// it is not left underneath.
				Intent intent = new Intent();
				intent.putExtra("key_forum_dto", forumDTO);
				intent.setClass(GroupNoticeActivity.this, GroupNoticePubActivty.class);
				startActivity(intent);
				finish();
				
			}
		};
}
