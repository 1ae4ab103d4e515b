/*
 * Shows the comment list for one WeiKe item and lets the user post, reply to or delete comments.
 * Network calls to TweetService run on the app executor through loadDataTask, Sender and Deleter.
 * Each of these posts a message code to MyHandler, which updates weiKeCommentDTODatas and the
 * adapter on the handler's thread. weiKeCommentItem holds the comment last tapped in the list and
 * serves as the reply or delete target chosen from the popup window; clearETComment resets it to
 * null. Loading starts in setUserVisibleHint once the view exists, and weiKeDTO and weiKeFlag are
 * set only by newInstance.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.manager.dto.WeiKeCommentDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.WeiKeCommPopupWindow;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WeiKeCommentFragment extends FoxIocFragment implements View.OnClickListener
{
	private final static String TAG = "WeiKeDetailsFragment";
	@ViewInject(id = R.id.listView)
	private ListView listView;
	@ViewInject(id = R.id.tvInfo)
	private TextView tvInfo;
	@Inject
	private TweetService tweetService;
	@ViewInject(id = R.id.parent_layout)
	private RelativeLayout parentLayout;

	private WeiKeCommentAdapter adapter;
	private EditText etComment;
	private ImageView img_delete;
	private Button btn_comment;
	private Activity act;
	private Resources res;
	private BitmapManager bitmapManager;
	private WeiKeDTO weiKeDTO;
	private int weiKeFlag;
	private WeiKeCommentDTO weiKeCommentItem;
	private WeiKeCommPopupWindow window;
	private AppContext appContext;
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	/**
	 * Backing list for the adapter. It is read and changed only from UI callbacks and MyHandler,
	 * never from the executor tasks.
	 */
	private ArrayList<WeiKeCommentDTO> weiKeCommentDTODatas = new ArrayList<WeiKeCommentDTO>();
	/**
	 * Replaced by each load result on the executor thread; the handler copies its contents into
	 * weiKeCommentDTODatas rather than sharing the list.
	 */
	private ArrayList<WeiKeCommentDTO> tempWeiKeCommentDTODatas = new ArrayList<WeiKeCommentDTO>();
	private InputMethodManager imm;
	/**
	 * Built as a field with no Looper argument, so it is bound to the Looper of the thread that
	 * constructs the fragment. Background tasks post here so that view changes run on that thread.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Message codes for mHandler. NO_DATA_CHANGED covers both a null load result and any load
	 * exception.
	 */
	private final static int LOAD_DATAS_SUCCESS = 0;
	private final static int SEND_COMMENT_SUCCESS = 1;
	private final static int SEND_COMMENT_ERROR = 2;
	private final static int DELETE_COMMENT = 3;
	private final static int NETWORK_ERROR = 4;
	private final static int NO_DATA_CHANGED = -1;
	/**
	 * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler
	{
		WeakReference<WeiKeCommentFragment> reference;

		public MyHandler(WeiKeCommentFragment fragment)
		{
			reference = new WeakReference<WeiKeCommentFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			WeiKeCommentFragment fragment = reference.get();
			if (fragment == null)
			{
				return;
			}
			switch (msg.what)
			{
				case DELETE_COMMENT:
					// arg1 == 1 means the server confirmed the delete. onClick already removed the
					// item from the list, so on failure the item (msg.obj) is put back at the top,
					// index 0, not at its old position.
					boolean delResult = msg.arg1 == 1;
					if (!delResult)
					{
						fragment.showFoxToast(fragment.res.getString(R.string.del_weike_comment_error), false);
						fragment.weiKeCommentDTODatas.add(0, (WeiKeCommentDTO) msg.obj);
						fragment.adapter.notifyDataSetChanged();
					}
					else
					{
						fragment.showFoxToast(fragment.res.getString(R.string.del_weike_comment_success), true);
					}
					break;
				case SEND_COMMENT_SUCCESS:
					fragment.etComment.setText("");
					// The comment returned by the server goes to the top of the list, and tvInfo
					// is hidden because the list now has at least one entry.
					fragment.weiKeCommentDTODatas.add(0, (WeiKeCommentDTO) msg.obj);
					fragment.adapter.notifyDataSetChanged();
					fragment.tvInfo.setVisibility(View.GONE);
					fragment.hideSoftInput(fragment.btn_comment);
					break;
				case SEND_COMMENT_ERROR:
					// Hides the send and delete buttons and drops the reply target, but leaves the
					// typed text in the box.
					fragment.clearETComment();
					break;
				case LOAD_DATAS_SUCCESS:
					fragment.weiKeCommentDTODatas.clear();
					// The unchecked cast relies on loadDataTask being the only sender of
					// LOAD_DATAS_SUCCESS, always with an ArrayList of comments.
					fragment.weiKeCommentDTODatas.addAll((ArrayList<WeiKeCommentDTO>) msg.obj);
					fragment.listView.setVisibility(View.VISIBLE);
					fragment.adapter.notifyDataSetChanged();
					break;
				case NETWORK_ERROR:
					fragment.showFoxToast(fragment.res.getString(R.string.ex_network_error), false);
					break;
				case NO_DATA_CHANGED:
					// Only tvInfo is shown; the list keeps whatever it held before.
					fragment.tvInfo.setVisibility(View.VISIBLE);
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	public static WeiKeCommentFragment newInstance(WeiKeDTO weiKeDTO, int weiKeFlag)
	{
		WeiKeCommentFragment details = new WeiKeCommentFragment();
		// Retaining the instance keeps weiKeDTO and weiKeFlag across configuration changes, since
		// they are plain fields and not stored in fragment arguments.
		details.setRetainInstance(true);
		details.weiKeDTO = weiKeDTO;
		details.weiKeFlag = weiKeFlag;
		return details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		act = this.getActivity();
		res = act.getResources();
		appContext = (AppContext) act.getApplication();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.default_student));
		// The factory is built only when absent; httpUtils is taken from it and later used for
		// network checks and avatar URLs.
		if (beanFactory == null)
		{
			// 初始化工厂
			beanFactory = new XmlBeanFactory("beans.xml", this.getActivity().getApplicationContext());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.weike_comment_layout, null);
		// The popup receives the host id and parentLayout. It is given this fragment, whose
		// onClick handles the tv_reply, tv_send, tv_delete and tv_cancle ids.
		window = new WeiKeCommPopupWindow(this.getActivity(), appContext.getHost().getId(), parentLayout);
		window.initEvent(this);
		imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		View headerComment = inflater.inflate(R.layout.view_list_header_weike_comm_layout, null);
		etComment = (EditText) headerComment.findViewById(R.id.et_comment);
		View etCommentParent = headerComment.findViewById(R.id.et_comment_parent);
		img_delete = (ImageView) headerComment.findViewById(R.id.img_delete);
		btn_comment = (Button) headerComment.findViewById(R.id.btn_comment);
		// Users who fail OperAuthorVerify get no edit box; tapping its parent opens the join-class
		// dialog instead. Otherwise the text watcher shows or hides the buttons.
		if (!appContext.OperAuthorVerify())
		{
			etCommentParent.setOnClickListener(new onForceListener());
			etComment.setVisibility(View.GONE);
		}
		else
		{
			etComment.addTextChangedListener(new onTextWatcher());
		}
		img_delete.setOnClickListener(new onClearETListener());
		btn_comment.setOnClickListener(new onSendCommListener());
		adapter = new WeiKeCommentAdapter();
		// The header is added before setAdapter, which older ListView versions require, and is not
		// selectable. It shifts item positions by one, as handled in onItemClick.
		listView.addHeaderView(headerComment, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new mOnItemClickListener());
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// etComment is set only in onCreateView, so a visibility change before the view exists
			// neither loads nor requests focus.
			if (etComment != null)
			{
				if (weiKeDTO != null)
				{
					loadData();
				}
				etComment.setFocusable(true);
				etComment.setFocusableInTouchMode(true);
				etComment.requestFocus();
			}
		}
	}

	private void loadData()
	{
		appContext.getExecutor().execute(loadDataTask);
	}

	private void sendComment(String replyId, String moduleType, String msg)
	{
		appContext.getExecutor().execute(new Sender(replyId, moduleType, msg));
	}

	private void deleteComment(String replyId)
	{
		appContext.getExecutor().execute(new Deleter(replyId));
	}

	private Runnable loadDataTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs on the executor thread. weiKeDTO is non-null here because loadData is
				// called only after that check.
				tempWeiKeCommentDTODatas = tweetService.loadCommentOfWeikeVideo(weiKeDTO.getId(), weiKeFlag, appContext);
				if (tempWeiKeCommentDTODatas != null)
				{
					// The handler clears before adding, so a load replaces the list rather than
					// appending to it.
					mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATAS_SUCCESS, tempWeiKeCommentDTODatas));
				}
				else
				{
					// A null result leaves the list unchanged and shows tvInfo.
					mHandler.sendEmptyMessage(NO_DATA_CHANGED);
				}
			}
			catch (TweetException e)
			{
				mHandler.sendEmptyMessage(NO_DATA_CHANGED);
				e.printStackTrace();
			}
			catch (HttpException e)
			{
				mHandler.sendEmptyMessage(NO_DATA_CHANGED);
				e.printStackTrace();
			}
		}
	};

	private class Sender implements Runnable
	{
		String replyId;
		String moduleType;
		String words;

		private Sender(String replyId, String moduleType, String words)
		{
			this.replyId = replyId;
			this.moduleType = moduleType;
			this.words = words;
		}

		@Override
		public void run()
		{
			try
			{
				// 子线程执行耗时任务
				WeiKeCommentDTO tempWeiKeComment = tweetService.sendCommentOfWeike(appContext.getHost().getId(), weiKeDTO
						.getId(),
						replyId, moduleType, words, act);
				if (tempWeiKeComment != null)
				{
					Message msg = new Message();
					msg.what = SEND_COMMENT_SUCCESS;
					msg.obj = tempWeiKeComment;
					mHandler.sendMessage(msg);
				}
				else
				{
					mHandler.sendEmptyMessage(SEND_COMMENT_ERROR);
				}
			}
			catch (TweetException e)
			{
				mHandler.sendEmptyMessage(SEND_COMMENT_ERROR);
				e.printStackTrace();
			}
			catch (HttpException e)
			{
				// A TweetException only resets the input controls, while an HttpException shows
				// the network-error toast and keeps the reply target.
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	}

	private class Deleter implements Runnable
	{
		String replyId;
		WeiKeCommentDTO item;

		private Deleter(String replyId)
		{
			this.replyId = replyId;
			// The target is captured when the task is built, because weiKeCommentItem may be
			// cleared or changed before run() finishes. The handler needs this exact item to
			// restore it.
			this.item = weiKeCommentItem;
		}

		@Override
		public void run()
		{
			try
			{
				// 子线程执行耗时任务
				boolean delResult = tweetService.deleteCommentOfWeike(appContext.getHost().getId(), replyId, act);
				Message msg = new Message();
				msg.what = DELETE_COMMENT;
				msg.arg1 = delResult ? 1 : 0;
				msg.obj = item;
				mHandler.sendMessage(msg);
			}
			catch (TweetException e)
			{
				// A TweetException counts as a failed delete, so the item is restored. An
				// HttpException only shows a toast and leaves the item removed.
				mHandler.sendMessage(mHandler.obtainMessage(DELETE_COMMENT, 0, 0, item));
				e.printStackTrace();
			}
			catch (HttpException e)
			{
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	}


	class WeiKeCommentAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ImageSpanUtils imageSpanUtils;
		{
			// The instance initializer needs an attached activity and resources; the adapter is
			// created in onCreateView, where both exist.
			inflater = LayoutInflater.from(getActivity());
			imageSpanUtils = new ImageSpanUtils(WeiKeCommentFragment.this.getActivity(), EmotionUtils.getEmotionTags(),
					EmotionUtils.getEmotionNames(),
					WeiKeCommentFragment.this.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small),
					WeiKeCommentFragment.this.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));
		}

		@Override
		public int getCount()
		{
			return weiKeCommentDTODatas.size();
		}

		@Override
		public Object getItem(int position)
		{
			return weiKeCommentDTODatas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Returns 0 for every row, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Row views are reused: the child views are looked up once per inflated row and kept
			// in its ViewHolder tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.weike_comment_item, null);
				holder = new ViewHolder();
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
				holder.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.layout_def = (LinearLayout) convertView.findViewById(R.id.layout_def);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(weiKeCommentDTODatas.get(position).getName());
			// The avatar URL is built from the commenter uid, and the uid and role are also passed
			// to the bitmap manager. The bitmap manager falls back to the default_student image
			// set up in onCreate.
			bitmapManager.loadAvatarBitmap(WeiKeCommentFragment.this.getActivity().getApplication(), Constants.buildVideoCommentIconUrl(httpUtils, weiKeCommentDTODatas.get(position).getUid()), weiKeCommentDTODatas.get(position).getUid(), weiKeCommentDTODatas.get(position).getRole(), holder.img_icon);
			String author = weiKeCommentDTODatas.get(position).getAuthor();
			// A null author hides the whole layout_def block. A non-null author, even an empty
			// one, shows it.
			if (author == null)
			{
				holder.layout_def.setVisibility(View.GONE);
			}
			else
			{
				holder.layout_def.setVisibility(View.VISIBLE);
				holder.tv_author.setText(author);
			}
			// The message goes through imageSpanUtils, built with the emotion tags and names, to
			// fill tv_msg.
			imageSpanUtils.setImgTextView(holder.tv_msg, weiKeCommentDTODatas.get(position).getMessage());
			holder.tv_date.setText(weiKeCommentDTODatas.get(position).getShowTime());
			return convertView;
		}

		class ViewHolder
		{
			ImageView img_icon;
			TextView tv_name;
			TextView tv_msg;
			TextView tv_author;
			TextView tv_date;
			LinearLayout layout_def;
		}
	}

	class mOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Subtracts the header count to get the data index; for example, with one header,
			// tapping position 3 selects weiKeCommentDTODatas index 2.
			int i = position - listView.getHeaderViewsCount();
			weiKeCommentItem = weiKeCommentDTODatas.get(i);
			// The tapped comment is stored as the current target before the popup opens, so the
			// popup's reply or delete acts on it.
			window.show(weiKeCommentItem.getUid());
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Reply keeps weiKeCommentItem as the target and puts its author name into the hint;
			// the send listener then passes its id as replyId.
			case R.id.tv_reply:
				listView.smoothScrollToPosition(0);
				if (!appContext.OperAuthorVerify())
				{
					UIhelper.showJoinClassDialog(WeiKeCommentFragment.this.getActivity(), null);
					return;
				}
				if (weiKeCommentItem != null)
				{
					etComment.setHint(res.getString(R.string.tv_comment_info) + weiKeCommentItem.getName());
				}
				showSoftInput();
				break;
			case R.id.tv_send:
				listView.smoothScrollToPosition(0);
				if (!appContext.OperAuthorVerify())
				{
					UIhelper.showJoinClassDialog(WeiKeCommentFragment.this.getActivity(), null);
					return;
				}
				// A plain send clears weiKeCommentItem, so the next post is a top-level comment.
				clearETComment();
				showSoftInput();
				break;
			case R.id.tv_delete:
				if (isNetWorkState())
				{
					if (weiKeCommentItem != null)
						deleteComment(weiKeCommentItem.getId());
					// The item is removed locally right away; MyHandler puts it back if the server
					// reports failure.
					weiKeCommentDTODatas.remove(weiKeCommentItem);
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.tv_cancle:
				if (window != null)
				{
					window.hide();
				}
				break;
		}
		// Runs after every case that does not return early, closing the popup.
		if (window != null)
		{
			window.hide();
		}
	}

	/**
	 * 输入框文本回调函数
	 * 
	 * @ClassName: onTextWatcher
	 */
	private class onTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Emptying the box also drops the reply target via clearETComment, so a reply becomes
			// a plain comment once its text is erased.
			if ("".equals(s.toString()))
			{
				clearETComment();
			}
			else
			{
				// 显示删除按钮和发送按钮
				img_delete.setVisibility(View.VISIBLE);
				btn_comment.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showFoxToast(String msg, boolean result)
	{
		// true shows a normal toast and false shows a warning.
		if (result)
		{
			FoxToast.showToast(act, msg, Toast.LENGTH_SHORT);
		}
		else
		{
			FoxToast.showWarning(act, msg, Toast.LENGTH_SHORT);
		}
	}

	private void clearETComment()
	{
		// 隐藏删除按钮和发送按钮
		img_delete.setVisibility(View.GONE);
		btn_comment.setVisibility(View.GONE);
		// 恢复显示评论提示
		etComment.setHint(res.getString(R.string.comment_et_search_hint));
		weiKeCommentItem = null;
	}

	private boolean isNetWorkState()
	{
		boolean isNetWork = true;
		// A network type of -1 counts as no connection: a warning toast is shown and false
		// returned.
		if (-1 == httpUtils.getNetworkType())
		{
			showFoxToast(res.getString(R.string.ex_network_error), false);
			return (isNetWork = false);
		}
		return isNetWork;
	}

	/**
	 * 强制加入班级回调函数
	 * 
	 * @ClassName: onForceListener
	 */
	private class onForceListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			UIhelper.showJoinClassDialog(WeiKeCommentFragment.this.getActivity(), null);
		}
	}

	/**
	 * 发送评论回调函数
	 * 
	 * @ClassName: onSendCommListener
	 */
	private class onSendCommListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String msg = etComment.getText().toString();
			// An empty box sends nothing.
			if (msg == null || "".equals(msg))
			{
				return;
			}
			// 如果已加入班级
			if (appContext.OperAuthorVerify())
			{
				if (isNetWorkState())
				{
					if (weiKeDTO == null)
					{
						return;
					}
					// weiKeFlag 1 sends module type "global_micro", and any other flag sends null.
					// For example, flag 1 with a selected comment sends (its id, "global_micro",
					// text).
					if (1 == weiKeFlag)
					{
						// 发送评论
						if (weiKeCommentItem != null)
						{
							sendComment(weiKeCommentItem.getId(), "global_micro", msg);
						}
						else
						{
							sendComment(null, "global_micro", msg);
						}
					}
					else
					{
						if (weiKeCommentItem != null)
						{
							sendComment(weiKeCommentItem.getId(), null, msg);
						}
						else
						{
							sendComment(null, null, msg);
						}
					}
				}
			}
			else
			{
				UIhelper.showJoinClassDialog(WeiKeCommentFragment.this.getActivity(), null);
			}
		}
	}

	/**
	 * 清空发送框回调函数
	 * 
	 * @ClassName: onClearETListener
	 */
	private class onClearETListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Setting empty text fires afterTextChanged, which also hides the delete button and
			// clears the reply target.
			etComment.setText("");
			btn_comment.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the keyboard when the fragment pauses.
		hideSoftInput(btn_comment);
	}

	private void hideSoftInput(View v)
	{
		if (imm != null)
			try
			{
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	private void showSoftInput()
	{
		if (imm != null)
			try
			{
				// toggleSoftInput flips the keyboard state, so it hides a keyboard that is already
				// shown.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Closes the popup, if it is open, when called from outside the fragment.
	 */
	public void orientationHide()
	{
		if (window != null && window.isShowing())
		{
			window.hide();
		}
	}

	@Override
	public String getBeanLocation()
	{
		// Same file name as the factory built in onCreate.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass()
	{
		return this.getClass();
	}
}
