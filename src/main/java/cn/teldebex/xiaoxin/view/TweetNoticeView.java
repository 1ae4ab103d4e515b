package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.TweetNoticeAdapter;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.TweetNoticeDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TweetNoticeView extends FoxIocActivity implements View.OnClickListener {

	private static final int RESULTCODE = 10010;

	@ViewInject(id = R.id.btnPm)
	private LinearLayout btnPm;
	@ViewInject(id = R.id.btnMobile)
	private LinearLayout btnMobile;

	private RotateImageView headerBack;
	private HeaderView headerView;
	private TextView tvRightText;

	private AppContext appContext;
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;

	private Context mContext;
	@ViewInject(id = R.id.mListView)
	private ListView mListView;
	private TweetNoticeAdapter adapter;
	private String uid;

	private String noticeID; // 通知ID
	private String smsType; // 通知类型
	private TweetNoticeDTO tweetNotice;

	private FoxConfirmDialog dialogInfo;
	private LoadingDialog dialogLoading;
	@ViewInject(id = R.id.notice_layout)
	private LinearLayout noticeLayout;
	private Resources res;
	private String dialogTitle;
	private String noticeMsg;
	private String confirm;
	private boolean isChecked = false;
	private Object sendLock = new Object();

	private ArrayList<TweetNoticeDTO> tweetNoticeDatas = new ArrayList<TweetNoticeDTO>();
	private ArrayList<Long> unNoticeList = new ArrayList<Long>();
	private ArrayList<Integer> noticePositionList = new ArrayList<Integer>(); // 选中通知的人在列表中的位置
	private static final int RESPOND_SUCCESS = 1;
	private static final int RESPOND_FAIL = 2;
	private static final int LOADING_REFURBISH = 0;
	private static final int NETWORK_ERROR = -1;

	private static final String TAG = "TweetNoticeView";

	private static final String NOTICE_WAY_PM = "pm";
	private static final String NOTICE_WAY_MOBILE = "mobile";

	private MyHandler mHandler = new MyHandler(this);

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@Inject
	private TweetService tweetService;

	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive. It is created with
	 * the activity, so messages are handled on the main thread.
	 */
	static class MyHandler extends Handler {

		WeakReference<TweetNoticeView> reference;

		public MyHandler(TweetNoticeView activity) {
			reference = new WeakReference<TweetNoticeView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TweetNoticeView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case NETWORK_ERROR:
				activity.netWorkError();
				break;

			case LOADING_REFURBISH:
				activity.flushAdapter();
				break;

			// Each position collected by getUnNoticeList gets the chosen smsType. This relies on
			// tweetNoticeDatas keeping the same order between the selection and the reply.
			case RESPOND_SUCCESS:
				activity.noticeLayout.setVisibility(View.GONE);
				activity.hideLoadingDialog();
				FoxToast.showToast(activity, R.string.success_msg, Toast.LENGTH_SHORT);
				if (activity.noticePositionList != null
						&& activity.noticePositionList.size() > 0) {
					int selectedCount = activity.noticePositionList
							.size();
					for (int i = 0; i < selectedCount; i++) {
						int position = activity.noticePositionList.get(i);

						(activity.tweetNoticeDatas.get(position))
								.setSmsType(activity.smsType);
					}
				}
				activity.adapter.noticeChecked(false);
				break;

			case RESPOND_FAIL:
				activity.hideLoadingDialog();
				FoxToast.showException(activity, R.string.fail_msg, Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notice_tweets_layout);

		mContext = getApplicationContext();
		appContext = (AppContext) getApplication();
		res = getResources();

		// The caller must supply the "NOTICEID" and "UID" extras; noticeID drives both the load
		// and the send requests.
		Bundle b = this.getIntent().getExtras();
		noticeID = b.getString("NOTICEID");
		uid = b.getString("UID");

		// httpUtils is not injected here, so it is fetched from beans.xml. loadDatasTask needs its
		// host to build the notice list.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", mContext);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}

		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogTitle = mContext.getResources().getString(
				R.string.notice_dialog_title);
		noticeMsg = mContext.getResources().getString(R.string.notice_msg);

		initDialog();

		confirm = mContext.getResources().getString(R.string.notice_confirm);

		initEvent();
		initHeader(savedInstanceState);

		adapter = new TweetNoticeAdapter(mContext, tweetNoticeDatas);
		mListView.setAdapter(adapter);
		showLoadingView();
		loadDatas();
	}

	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(res.getString(R.string.notice_tv_title));
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow and the back key both return RESULTCODE to the caller.
				TweetNoticeView.this.setResult(RESULTCODE);
				TweetNoticeView.this.finish();
			}
		});

		tvRightText = headerView.getOperateTextView();
		// The operate text is shown only when the notice's UID equals the logged-in host's id.
		if (uid != null && uid.equals(appContext.getHost().getId())) {
			tvRightText.setVisibility(View.VISIBLE);
		} else {
			tvRightText.setVisibility(View.GONE);
		}
		tvRightText.setText(res.getString(R.string.notice_check));
		tvRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If unread entries exist, the click toggles the selection mode and its button
				// bar. Otherwise it only shows the info dialog, and only when the read list is
				// non-empty.
				if (isShowSubmitView()) {
					if (isChecked) {
						noticeLayout.setVisibility(View.GONE);
						adapter.noticeChecked(false);
						isChecked = false;
					} else {
						noticeLayout.setVisibility(View.VISIBLE);
						adapter.noticeChecked(true);
						isChecked = true;
					}
				} else {
					if (tweetNotice != null
							&& tweetNotice.getRead().size() > 0) {
						showDialog();
					}
				}
			}
		});

	}

	private void initEvent() {
		btnPm.setOnClickListener(this);
		btnMobile.setOnClickListener(this);
	}

	private void showLoadingView() {
		ivLoading.setVisibility(android.view.View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	private void flushAdapter() {
		ivLoading.setVisibility(android.view.View.GONE);
		adapter.notifyDataSetChanged();
		mListView.setVisibility(android.view.View.VISIBLE);
	}

	private void showLoading() {
		ivLoading.setVisibility(android.view.View.VISIBLE);
	}

	private void hideLoading() {
		ivLoading.setVisibility(android.view.View.GONE);
	}

	private void netWorkError() {
		ivLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
		mListView.setVisibility(View.GONE);
		FoxToast.showToast(getApplicationContext(), R.string.no_data_msg, Toast.LENGTH_SHORT);
	}

	// 加载列表元素是，网络访问
	private void loadDatas() {
		appContext.getExecutor().execute(loadDatasTask);
	}

	/**
	 * Runs on the app executor and refills tweetNoticeDatas there. The adapter is told about the
	 * change only through LOADING_REFURBISH on the handler.
	 */
	private Runnable loadDatasTask = new Runnable() {
		@Override
		public void run() {
			try {
				tweetNotice = tweetService.loadTweetNotice(noticeID,
						TweetNoticeView.this);
				if (tweetNotice != null) {
					tweetNoticeDatas.clear();
					tweetNoticeDatas.addAll(tweetNotice.getNoticeList(httpUtils
							.getHost() + "xiaoxun/"));
					mHandler.sendEmptyMessage(LOADING_REFURBISH);
				} else {
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};

	// 发出未通知请求
	private void respondUnNotice(ArrayList<Long> list) {
		appContext.getExecutor().execute(new RespondUnNotice(list));
	}

	private class RespondUnNotice implements Runnable {

		ArrayList<Long> list;

		private RespondUnNotice(ArrayList<Long> list) {
			super();
			this.list = list;
		}

		@Override
		public void run() {
			// Locking on sendLock makes send requests from repeated button taps run one after another,
			// never at the same time.
			synchronized (sendLock) {
				try {
					String uids = listToString(list);
					// If nothing is selected, listToString returns null, and the request fails
					// with no network call.
					if (uids == null) {
						mHandler.sendEmptyMessage(RESPOND_FAIL);
					} else {
						String result = tweetService.sendUnNotice(noticeID,
								smsType, uids, TweetNoticeView.this);

						if (result != null) {
							mHandler.sendEmptyMessage(RESPOND_SUCCESS);
						}
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(RESPOND_FAIL);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(RESPOND_FAIL);
				}
			}
		}
	}

	/**
	 * 将ID列表拼接为以逗号分隔的字符串，列表为空时返回null
	 */
	private String listToString(ArrayList<Long> list) {
		String s = null;
		if (list != null && (list == null || list.size() != 0)) {
			Long[] longs = list.toArray(new Long[list.size()]);

			StringBuffer sb = new StringBuffer();
			for (Long uid : longs) {
				sb.append(uid).append(",");
			}

			// Drops the trailing comma: ids 3 and 7 build "3,7," and become "3,7".
			s = sb.substring(0, sb.length() - 1);
		}

		return s;
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	// 按返回键时设置返回码并退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULTCODE);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPm:
			// smsType must be set before the request, because RespondUnNotice reads the field when
			// it runs and RESPOND_SUCCESS applies it to the rows.
			smsType = NOTICE_WAY_PM;
			showLoadingDialog();
			respondUnNotice(getUnNoticeList());
			break;

		case R.id.btnMobile:
			smsType = NOTICE_WAY_MOBILE;
			showLoadingDialog();
			respondUnNotice(getUnNoticeList());
			break;
		}
	}

	/**
	 * 获取已勾选的未通知用户ID的集合
	 */
	private ArrayList<Long> getUnNoticeList() {
		// Both lists are rebuilt on every call. noticePositionList must stay in step with
		// unNoticeList, because RESPOND_SUCCESS reads it after the request.
		unNoticeList.clear();
		noticePositionList.clear();

		if (tweetNoticeDatas != null && tweetNoticeDatas.size() > 0) {
			for (int i = 0; i < tweetNoticeDatas.size(); i++) {
				// Only entries with flag 0 and groupType 0 that are checked in adapter.map are
				// collected. An entry with no map value counts as unchecked.
				if ((tweetNoticeDatas.get(i).getFlag() == 0)
						&& (tweetNoticeDatas.get(i).getGroupType() == 0)) {
					if (adapter.map.get(i) != null) {
						if (adapter.map.get(i)) {
							unNoticeList.add(Long.valueOf(tweetNoticeDatas.get(i).getUid()));
							noticePositionList.add(i);
						}
					}

				}
			}
		}

		return unNoticeList;
	}

	/**
	 * 是否显示未通知的操作按钮
	 */
	private boolean isShowSubmitView() {
		boolean isShow = false;
		if (tweetNotice != null && tweetNotice.getUnread().size() > 0)
			isShow = true;

		return isShow;
	}

	private class MyDialogInterfaceOnClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// hide() rather than dismiss() keeps the dialog so showDialog can show it again.
			dialogInfo.hide();
		}

	}

	private void showDialog() {
		if (dialogInfo != null) {
			dialogInfo.show();
		}
	}

	private void initDialog() {
		dialogInfo = new FoxConfirmDialog(this, noticeMsg, dialogTitle);
		dialogInfo
				.setOnPositiveButtonClickListener(new MyDialogInterfaceOnClickListener())
				.setPositiveButtonText(R.string.confirm);
	}

	private void showLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.hide();
		}
	}
}
