/*
 * Shows the articles of one RSS source whose id and name arrive as Intent extras. onCreate builds
 * the header and list, then initDataFromNet hides the empty and error views and queues
 * initDataFromNetTask on the application's executor. That task fetches the source's content list
 * over HTTP, strips control characters, parses the text with Gson and posts either the
 * RssContentDTO or an error string to MyHandler. On the UI thread the handler swaps in the new
 * DTO, toasts how many entries were added, and shows the no-data or error view only when nothing
 * was loaded before. The adapter and the click handler both read the shared rssContentDTO field.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.RssContentDTO;
import cn.teldebex.xiaoxin.manager.dto.RssListDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;

public class RssContentListView extends FoxIocActivity implements
		AdapterView.OnItemClickListener, RefreshListView.OnTaskDoingListener {

	@ViewInject(id = R.id.view_rss_listview)
	private RefreshListView rssListview;
	// 【无数据】的组件
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	// 【网络异常】的组件
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	// 【刷新】的组件
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	private HeaderView headerView;
	private ImageView back;
	/**
	 * These are the extra keys read in onCreate; they hold the same strings RssListView uses when
	 * it starts this screen.
	 */
	private String RSS_ID = "id";
	private String RSS_NAME = "name";
	private String id = "";
	private String name = "";
	private String RSS_LINK = "link";
	/**
	 * Titles longer than this are cut in onItemClick. substring(0, TITLE_MAX_LENGTH + 1) keeps ten
	 * characters, so a 12-character title becomes its first 10 characters plus "...".
	 */
	private int TITLE_MAX_LENGTH = 9;
	RssContentAdapter adapter;
	/**
	 * The handler is created during construction, so it binds to the main thread's Looper and the
	 * background task can hand results to the UI through it.
	 */
	private MyHandler rssHandler = new MyHandler(this);
	private BeanFactory beanFactory;
	private AppContext appContext;
	private HttpUtils httpUtils;
	/**
	 * Holds the last DTO that had a non-null list. Only MyHandler replaces it, on the UI thread;
	 * the adapter and onItemClick read it.
	 */
	RssContentDTO rssContentDTO;
	private BitmapManager bitmapManager;
	private int beforeCount = 0;
	private int afterCount = 0;
	private ImageSpanUtils imageSpanUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_rss_list);
		appContext = (AppContext) getApplication();
		// Both extras are required, because getCharSequenceExtra returns null for a missing key
		// and calling toString() on that throws.
		name = getIntent().getCharSequenceExtra(RSS_NAME).toString();
		id = getIntent().getCharSequenceExtra(RSS_ID).toString();
		// This runs after name is read so the header can show the source's name as its title.
		initHeaderview(savedInstanceState);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.ic_launcher));
		// The adapter's constructor also builds imageSpanUtils, which getView needs, so the
		// adapter has to exist before any rows are drawn.
		adapter = new RssContentAdapter();
		rssListview.setAdapter(adapter);
		rssListview.showHeaderView();
		rssListview.startLoadingAnimation();
		// 移除底部的加载更多
		rssListview.removeFooterView();
		// 从网络获取数据
		initDataFromNet();
		rssListview.setOnItemClickListener(this);
		rssListview.setOnTaskDoingListener(this);
		errFreshView.setOnClickListener(freshClickListener);
	}

	private void initHeaderview(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(name);
		back = headerView.getRivBack();
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
	 * 【刷新】点击监听
	 */
	private View.OnClickListener freshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rssListview.showHeaderView();
			initDataFromNet();
		}
	};

	/**
	 * 请求消息数据
	 */
	public void initDataFromNet() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		rssListview.setVisibility(View.VISIBLE);
		// The HTTP request and the parsing run on the executor, off the UI thread; their results
		// reach the views only through rssHandler.
		appContext.getExecutor().execute(initDataFromNetTask);
	}

	private Runnable initDataFromNetTask = new Runnable() {

		@Override
		public void run() {
			// 用实例工厂获取httputls
			if (beanFactory == null) {
				beanFactory = new XmlBeanFactory("beans.xml", appContext);
				httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			}
			try {
				String jsonString = "";
				// For id "7" the request goes to the configured host plus
				// "xiaoxun/services/lexin/rss/7/content/list".
				jsonString = httpUtils.httpGetForString(
						RssContentListView.this, httpUtils.getHost()
								+ "xiaoxun/services/lexin/rss/" + id
								+ "/content/list");
				// \p{Cntrl} matches ASCII characters 0 to 31 and 127, so newlines and tabs inside
				// the response are removed before parsing; an empty response is left as it is.
				if (!StringUtils.isEmpty(jsonString)) {
					jsonString = jsonString.toString().replaceAll(
							"\\p{Cntrl}", "");
				}
				Gson gson = new Gson();
				// Gson returns null for empty input, and the handler then treats the result as no
				// data.
				RssContentDTO rssContentDTO = gson.fromJson(jsonString,
						RssContentDTO.class);
				Message m = Message.obtain();
				m.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
				m.obj = rssContentDTO;
				rssHandler.sendMessage(m);
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(getString(R.string.ex_network_error));
			} catch (JsonParseException e) {
				e.printStackTrace();
				sendErrorMessage(getString(R.string.ex_network_error));
			}

		}
	};

	/**
	 * 发送错误信息
	 * 
	 * @param msg
	 */
	private void sendErrorMessage(String msg) {
		Message m = Message.obtain();
		m.what = R.id.VIEW_STATE_TWEETS_ERROR;
		m.obj = msg;
		rssHandler.sendMessage(m);
	}

	/**
	 * 刷新页面
	 */
	private void freshView() {
		// Ends the list's refresh state and redraws the rows from whatever rssContentDTO now
		// holds.
		rssListview.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(RssContentListView.this, WebViewActivity.class);
		if (rssContentDTO.getList().get(position - 1).getLink() != null) {
			intent.putExtra("key_url", rssContentDTO.getList().get(position - 1)
					.getLink());
		}
		if (rssContentDTO.getList().get(position - 1).getTitle() != null) {
			String titleTempString = rssContentDTO.getList().get(position - 1)
					.getTitle();
			if (titleTempString.length() > TITLE_MAX_LENGTH) {
				titleTempString = titleTempString.substring(0,
						TITLE_MAX_LENGTH + 1)
						+ "...";
			}
			intent.putExtra("key_title", titleTempString);
		} else {
			intent.putExtra("key_title", getString(R.string.rss_title));
		}
		// The description comes from the row's TextView as getView rendered it, not from the DTO.
		intent.putExtra(
				"key_content",
				((TextView) view
						.findViewById(R.id.item_rss_content_description))
						.getText().toString());
		intent.putExtra("key_share", true);
		if (!StringUtils.isEmpty(rssContentDTO.getList().get(position - 1)
				.getImage())) {
			intent.putExtra("key_imagepath", rssContentDTO.getList()
					.get(position - 1).getImage());
		}
		startActivity(intent);
	}

	/**
	 * 展示提示信息
	 * 
	 * @param msg
	 */
	private void showWarning(String msg) {
		// Ends the refresh state even when msg is empty; only a non-empty message produces a
		// toast.
		rssListview.refreshingDataComplete();
		if (!StringUtils.isEmpty(msg)) {
			FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The handler is static and holds a WeakReference, so messages still queued after the activity
	 * is gone do not keep it alive. Once the activity has been collected, its messages are
	 * dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<RssContentListView> reference;

		public MyHandler(RssContentListView activity) {
			reference = new WeakReference<RssContentListView>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			RssContentListView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// The count toast appears only when both the old and the new lists exist, so the first
			// load shows none. With 12 new and 10 old entries it reports 2; with 10 new and 12 old
			// the count is -2, and showToast reports that nothing was refreshed.
			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				RssContentDTO tempContentDTO = (RssContentDTO) msg.obj;
				if (tempContentDTO != null) {
					if (tempContentDTO.getList() != null) {
						if (activity.rssContentDTO != null) {
							if (activity.rssContentDTO.getList() != null) {
								activity.showToast(tempContentDTO.getList()
										.size()
										- activity.rssContentDTO.getList()
												.size());
							}
						}
					}
				}
				// A null DTO or list keeps any earlier entries on screen; the no-data view
				// replaces the list only when nothing had been loaded.
				if (tempContentDTO == null || tempContentDTO.getList() == null) {
					activity.showToast(0);
					// 展示无数据界面
					if (activity.rssContentDTO == null
							|| activity.rssContentDTO.getList() == null
							|| activity.rssContentDTO.getList().size() == 0) {
						activity.nodataView.setVisibility(View.VISIBLE);
						activity.rssListview.setVisibility(View.GONE);
					}
				}
				if (tempContentDTO != null) {
					if (tempContentDTO.getList() != null) {
						// The whole DTO is replaced, not merged, before the adapter is told to
						// redraw.
						activity.rssContentDTO = tempContentDTO;
						activity.freshView();
					}
				}

				// This also ends the refresh state on the null-data path, where freshView is not
				// called.
				activity.rssListview
						.refreshingDataComplete();

				break;
			case R.id.VIEW_STATE_TWEETS_ERROR:

				activity.showWarning((String) msg.obj);
				// After a failure, an already loaded list stays visible; the error view with its
				// refresh button replaces the list only when it is empty.
				if (activity.rssContentDTO == null
						|| activity.rssContentDTO.getList() == null
						|| activity.rssContentDTO.getList().size() == 0) {
					activity.erroView.setVisibility(View.VISIBLE);
					activity.rssListview.setVisibility(View.GONE);
				}
				break;

			}
			super.handleMessage(msg);

		}
	}

	@Override
	public void refreshingData(RefreshListView listview) {
		// Pull-to-refresh reloads the full list through the same path as the first load.
		initDataFromNet();
	}

	@Override
	public void loadMoreData(RefreshListView listview) {
	}

	/**
	 * 刷新提示
	 * 
	 * @param count
	 *            刷新的条数
	 */
	private void showToast(int count) {
		// Zero or negative counts show the "none refreshed" string; positive counts are formatted
		// into item_rss_refreshed.
		if (count <= 0) {
			FoxToast.showToast(RssContentListView.this,
					getString(R.string.item_no_rss_refreshed), Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(RssContentListView.this,
					getString(R.string.item_rss_refreshed, count), Toast.LENGTH_SHORT);
		}
	}

	class RssContentAdapter extends BaseAdapter {
		public RssContentAdapter() {
			// Sets the activity's imageSpanUtils, passing the emotion tags and names and the same
			// dimension resource for both size arguments.
			imageSpanUtils = new ImageSpanUtils(RssContentListView.this,
					EmotionUtils.getEmotionTags(),
					EmotionUtils.getEmotionNames(), RssContentListView.this
							.getResources()
							.getDimensionPixelSize(
									R.dimen.widget_chat_input_emotion_item_show_size_medium),
					RssContentListView.this
							.getResources()
							.getDimensionPixelSize(
									R.dimen.widget_chat_input_emotion_item_show_size_medium));

		}

		class ViewHolder {
			TextView title;
			TextView description;
			ImageView imageView;
		}

		@Override
		public int getCount() {
			// The list has zero rows until a DTO with a non-null list has been stored.
			return rssContentDTO != null
					&& rssContentDTO.getList() != null ? rssContentDTO
					.getList().size() : 0;
		}

		@Override
		public Object getItem(int reviseIndex) {
			return rssContentDTO.getList();
		}

		@Override
		public long getItemId(int reviseIndex) {
			return reviseIndex;
		}

		@Override
		public View getView(int reviseIndex, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(RssContentListView.this).inflate(
						R.layout.item_rss_content, null);

				holder.imageView = (ImageView) view
						.findViewById(R.id.item_rss_content_photo);
				holder.title = (TextView) view
						.findViewById(R.id.item_rss_content_title);
				holder.description = (TextView) view
						.findViewById(R.id.item_rss_content_description);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Recycled rows are cleared first, so a row whose item has no title, description or
			// image does not keep the previous item's text or picture.
			holder.title.setText("");
			holder.description.setText("");
			holder.imageView.setImageDrawable(null);
			// The bold style is set on every bind because rows are reused.
			holder.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			if (rssContentDTO != null) {
				if (rssContentDTO.getList() != null) {
					if (rssContentDTO.getList().get(reviseIndex).getTitle() != null) {
						holder.title.setText(rssContentDTO.getList()
								.get(reviseIndex).getTitle());
					}
				}
			}

			if (rssContentDTO != null) {
				if (rssContentDTO.getList() != null) {
					if (rssContentDTO.getList().get(reviseIndex)
							.getDescription() != null) {
						// The description is handed to imageSpanUtils, which sets it on the
						// TextView using the emotion tags and names given to its constructor.
						imageSpanUtils.setImgTextView(holder.description,
								rssContentDTO.getList().get(reviseIndex)
										.getDescription());
					}
				}
			}

			if (rssContentDTO != null) {
				if (rssContentDTO.getList() != null) {
					if (rssContentDTO.getList().get(reviseIndex).getImage() != null) {
						String imageName = rssContentDTO.getList()
								.get(reviseIndex).getImage();
						// Uri.encode leaves letters, digits and _-!.~'()* unchanged and escapes
						// everything else, including slashes and colons. This encoded form goes to
						// bitmapManager together with the raw image string and the picture path
						// from Constants.
						String encodeImageUrl = Uri.encode(imageName);
						bitmapManager
								.loadBitmap(rssContentDTO.getList()
										.get(reviseIndex).getImage(), Constants
										.buildPicturePath(), encodeImageUrl,
										holder.imageView);
					}
				}
			}
			return view;

		}
	}
}
