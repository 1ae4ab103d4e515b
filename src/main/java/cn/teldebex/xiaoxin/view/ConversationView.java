package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.chat.core.exception.LeChatException;
import cn.teldebex.chat.core.model.ConversationListModel;
import cn.teldebex.chat.core.service.ConversationService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConversationView extends FoxIocFragment {
	public static final String TAG = "Xiaoxin-ConversationView";
	public static final int VIEW_STATE_CONVERSATION_LOAD_SUCCESS = 0;
	public static final int VIEW_STATE_CONVERSATION_REFRESH_SUCCESS = 1;
	public static final int VIEW_STATE_CONVERSATION_DELETE_SUCCESS = 2;
	public static final int VIEW_STATE_CONVERSATION_ERROR = 10;
	private Activity activity;
	private ViewType currentType;
	private AppContext appContext;
	private HeaderView headerView;
	private ContactsView cvfragment;
	@ViewInject(id = R.id.view_conversations)
	private RefreshListView lvConversations;
	@ViewInject(id = R.id.view_contacts)
	public RelativeLayout llContacts;
	private ConversationAdapter adtConversation;
	private FoxListViewDialog dialogOperater;
	private BitmapManager bitmapManager;
	private Pager<Conversation> pager;
	@Inject
	private CacheUtils cacheUtilsForConversation;
	@Inject
	private ConversationService conversationService;
	@Inject
	public HttpUtils httpUtils;
	private List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();
	private int currentPage = 1;
	private boolean isExistMoreData = true;
	private int newChatMessageCount = 0;
	private int deleteItemPosition = 0;

	private boolean needUpdateMenu = false;
	private int readedCount;
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_conversation, null);
		activity = getActivity();
		currentType = ViewType.CONVERSATION;
		appContext = (AppContext) activity.getApplication();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.default_student));
		cacheUtilsForConversation.setContext(getActivity());
		headerView = new HeaderView(activity, ViewType.CONVERSATION);
		headerView.onCreate(savedInstanceState);
		appContext.clearAllConversationItems();
		conversationItems.clear();
		initConversationList();
		showConversationView();
		if (!cacheUtilsForConversation.isExistDataCache(appContext
				.getConversationCacheName())
				|| cacheUtilsForConversation.isCacheDataFailure(appContext
						.getConversationCacheName())) {
			needUpdateMenu=true;
			refreshConversations();
		} else {
			loadConversationsFromCache();
		}
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(
				getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList,
				false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(),
				R.string.view_conversation_operation, adtOperations);
		dialogOperater
				.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
					@Override
					public void onDialogShow() {
						dialogOperater.flush();
					}

					@Override
					public void onDialogHide() {
					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ConversationItem conversationItem = conversationItems
								.get(deleteItemPosition);
						deleteConversation((conversationItem.getContact())
								.getId());
						dialogOperater.hide();
					}
				});
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View view) {
				switch (view.getId()) {
				case R.id.widget_header_conversion_chat:
					selectChat();
					break;
				case R.id.widget_header_conversion_contacts:
					selectContacts();
					break;
				}
				return false;
			}
		});
		lvConversations
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position == 0
								|| position == conversationItems.size() + 1) {
							return;
						}
						ConversationItem conversationItem = conversationItems
								.get(position - 1);
						Contact contact = (conversationItem.getContact());
						switch (conversationItem.getConversationType()) {
						// 普通聊天会话
						case ConversationItem.CONVERSATION_TYPE_NORMAL:
							if (contact != null) {
								conversationItem.clearNewMessageCount();
								adtConversation.notifyDataSetChanged();
								appContext.addConversationItem(conversationItem);
								readedCount=conversationItem.getNewMsgCount();
								// A group's conversation (type 1) has the forum as contact and its
								// field as id, and opens the group's chat.
								if (conversationItem.getType() == 1) {
									ForumDTO forum = new ForumDTO();
									forum.setId(Long.valueOf(contact.getId()));
									forum.setFieldId(Long.valueOf(conversationItem.getId()));
									forum.setName(contact.getName());
									UIUtils.toChatView(activity, contact.getId(), forum);
								} else {
									UIUtils.toChatView(activity, contact.getId(),
											contact.getName());
								}
							}
							break;
						default:
							break;
						}
					}
				});
		lvConversations
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (position == 0
								|| position == conversationItems.size() + 1) {
							return false;
						}
						ConversationItem conversationItem = conversationItems
								.get(position - 1);
						switch (conversationItem.getConversationType()) {
						// 普通聊天会话
						case ConversationItem.CONVERSATION_TYPE_NORMAL:
							dialogOperater.show();
							deleteItemPosition = position - 1;
							return true;
						default:
							break;
						}
						return true;
					}
				});
		lvConversations
				.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
					@Override
					public void refreshingData(RefreshListView view) {
						refreshConversations();
					}

					@Override
					public void loadMoreData(RefreshListView view) {
						currentPage++;
						pager = new Pager<Conversation>(
								Constants.CONVERSATION_NUMBER_PER_PAGE, currentPage);
						loadConversationsFromServer();
					}
				});
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.teldebex.Message.CHAT_HAS_NEW");
		getActivity().registerReceiver(broadcastReceiver, filter);
		setNewCount(
				NativeUtils.getInstance(this.appContext).getMessageCount(),
				true);
		return view;
	}

	public ViewType getConversationViewType() {
		return this.currentType;
	}

	private void initConversationList() {
		ConversationItem itemAtMe = new ConversationItem(null,
				ConversationItem.CONVERSATION_TYPE_AT_ME);
		Contact atMeContact = new Contact();
		atMeContact.setId("fec2b330b7814688af3b0022fea779e3");
		itemAtMe.setContact(atMeContact);
		ConversationItem itemComment = new ConversationItem(null,
				ConversationItem.CONVERSATION_TYPE_COMMENT);
		Contact commentContact = new Contact();
		commentContact.setId("a43c63a0d5e243979cdc2f6255ba373d");
		itemComment.setContact(commentContact);
		if (!this.appContext.getHost().isParent()) {
			ConversationItem itemPraise = new ConversationItem(null,
					ConversationItem.CONVERSATION_TYPE_PRAISE);
			Contact praiseContact = new Contact();
			praiseContact.setId("26e8dac2f45d47a09707e9c07a4c26ae");
			itemPraise.setContact(praiseContact);
		}
		this.conversationItems = this.appContext.getConversationItems();
	}

	/**
	 * 从缓存加载数据
	 */
	@SuppressWarnings("unchecked")
	private void loadConversationsFromCache() {
		isExistMoreData = false;
		ConversationListModel conversationListModel = (ConversationListModel) cacheUtilsForConversation
				.readObject(appContext.getConversationCacheName());
		if (conversationListModel != null) {
			List<Conversation> conversations = conversationListModel
					.getConversations();
			if (!CollectionUtils.isEmpty(conversations)) {
				for (Conversation conversation : conversations) {
					appContext.addConversationItem(new ConversationItem(
							conversation,
							ConversationItem.CONVERSATION_TYPE_NORMAL));
				}
				this.conversationItems = appContext.getConversationItems();
				if (!CollectionUtils.isEmpty(this.conversationItems)) {
					appContext.sortConversations(this.conversationItems);
				}
				if (conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
			}
		}
		conversationHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_LOAD_SUCCESS);
	}

	private void onConversationDelete() {
		this.appContext.removeConversation((this.conversationItems
				.get(this.deleteItemPosition)).getContact().getId());
		this.conversationItems.remove(this.deleteItemPosition);
		adtConversation.notifyDataSetChanged();
		List<Conversation> conversationList = new ArrayList<Conversation>();
		for (ConversationItem item : this.conversationItems) {
			conversationList.add(item);
		}
		conversationCacheUpdate(conversationList);
	}

	private void selectContacts() {
		this.currentType = ViewType.CONTACTS;
		if (this.appContext.getHost().isParent()) {
			headerView.getOperateTextView().setVisibility(View.GONE);
		} else {
			headerView.getOperateTextView().setVisibility(View.VISIBLE);
			headerView.getOperateTextView().setText(R.string.addnewfriends);
		}
		headerView.selectConversionContacts();
		llContacts.setVisibility(View.VISIBLE);
		lvConversations.setVisibility(View.GONE);
		FragmentManager fmanager = getChildFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();
		if (this.cvfragment == null) {
			this.cvfragment = new ContactsView();
			ft.replace(R.id.view_contacts, this.cvfragment);
			fmanager.popBackStack("contact",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			ft.addToBackStack("contact");
		} else {
			ft.show(this.cvfragment);
		}
		ft.commit();
		setApplyIconVisible(((Main) this.activity).isNewFriendApply() ? View.VISIBLE
				: View.GONE);
	}

	public void setApplyIconVisible(int visibility) {
		if (this.cvfragment == null) {
		}
	}

	public void selectChat() {
		this.currentType = ViewType.CONVERSATION;
		headerView.getRightBottemTextView().setVisibility(View.GONE);
		headerView.selectConversionChat();
		llContacts.setVisibility(View.GONE);
		lvConversations.setVisibility(View.VISIBLE);
	}

	/**
	 * 删除会话
	 * 
	 * @param chatUserId
	 */
	private void deleteConversation(String chatUserId) {
		appContext.getExecutor().execute(new deleteConversation(chatUserId));
	}

	private class deleteConversation implements Runnable {
		private String chatUserId;

		private deleteConversation(String chatUserId) {
			this.chatUserId = chatUserId;
		}

		public void run() {
			try {
				conversationService.deleteConversation(appContext.getHost()
						.getId(), this.chatUserId, getActivity());
				conversationHandler
						.sendEmptyMessage(VIEW_STATE_CONVERSATION_DELETE_SUCCESS);
			} catch (LeChatException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			}
		}
	}

	private Runnable loadConversationsTask = new Runnable() {
		public void run() {
			isExistMoreData = false;
			if (pager == null) {
				pager = new Pager<Conversation>(Constants.CONVERSATION_NUMBER_PER_PAGE,
						1);
			}
			try {
				conversationService.loadConversations(
						appContext.getHost().getId(), pager,
						activity);
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			List<Conversation> conversations = pager.getContent();
			// The shown list is swapped on the main thread, by the handler.
			List<ConversationItem> items = conversationItems;
			if (!CollectionUtils.isEmpty(conversations)) {
				for (Conversation conversation : conversations) {
					ConversationItem conversationItem = new ConversationItem(
							conversation,
							ConversationItem.CONVERSATION_TYPE_NORMAL);
					appContext.addConversationItem(conversationItem);
				}
				items = appContext.getConversationItems();
				if (conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
			}
			if (!CollectionUtils.isEmpty(items)) {
				appContext.sortConversations(items);
			}
			conversationHandler.sendMessage(conversationHandler.obtainMessage(
					VIEW_STATE_CONVERSATION_LOAD_SUCCESS, items));
		}
	};

	private Runnable refreshConversationsTask = new Runnable() {
		public void run() {
			isExistMoreData = false;
			Pager<Conversation> newPager = new Pager<Conversation>(
					Constants.CONVERSATION_NUMBER_PER_PAGE, 1);
			try {
				conversationService.loadConversations(
						appContext.getHost().getId(), newPager,
						getActivity());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			List<Conversation> conversations = newPager.getContent();
			List<ConversationItem> items = conversationItems;
			if (!CollectionUtils.isEmpty(conversations)) {
				for (Conversation conversation : conversations) {
					ConversationItem conversationItem = new ConversationItem(
							conversation,
							ConversationItem.CONVERSATION_TYPE_NORMAL);
					appContext.addConversationItem(conversationItem);
				}
				items = appContext.getConversationItems();
				if (!CollectionUtils.isEmpty(items)) {
					appContext.sortConversations(items);
				}
				if (conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
				conversationCacheUpdate(conversations);
			}
			conversationHandler.sendMessage(conversationHandler.obtainMessage(
					VIEW_STATE_CONVERSATION_REFRESH_SUCCESS, items));
		}
	};

	private void loadConversationsFromServer() {
		appContext.getExecutor().execute(loadConversationsTask);
	}

	private void refreshConversations() {
		appContext.getExecutor().execute(refreshConversationsTask);
	}

	private void onConversationRefreshed() {
		this.currentPage = 1;
		this.lvConversations.refreshingDataComplete();
		if (!CollectionUtils.isEmpty(conversationItems)) {
			AppContext.latestChatId = conversationItems.get(0).getId();
		}
		if (adtConversation == null) {
			this.adtConversation = new ConversationAdapter();
			if (!CollectionUtils.isEmpty(conversationItems)) {
				lvConversations.setAdapter(adtConversation);
			}
		} else {
			adtConversation.notifyDataSetChanged();
		}
		if (isExistMoreData) {
			lvConversations.loadMoreDataComplete();
		} else {
			lvConversations.noMoreDataToBeLoaded();
		}
		if(needUpdateMenu){
			refeshMenu(false);
		}else{
			localRefreshMenu(this.readedCount);
		}
		
	}
	
	private void localRefreshMenu(int readedCount){
		int count = 0;
		for (int i = 0; i < conversationItems.size(); i++) {
			ConversationItem item = conversationItems.get(i);
			count = item.getNewMsgCount() + count;
		}
		Main main = (Main) getActivity();
		if(main!=null){
			main.setConversationNewCount(count-readedCount);
		}
	}

	private void refeshMenu(boolean isCheckMessage) {
		MessageCount messageCount = NativeUtils.getInstance(
				this.appContext).getMessageCount();
		int count = 0;
		if (!CollectionUtils.isEmpty(this.conversationItems)) {
			for (int i = 0; i < this.conversationItems.size(); i++) {
				ConversationItem item = this.conversationItems
						.get(i);
				count += item.getNewMsgCount();
			}
			if ((messageCount == null) || (isCheckMessage)) {
				((Main) getActivity()).setConversationNewCount(count);
			} else {
				((Main) getActivity())
						.setConversationNewCount(count > messageCount
								.getChatMessageCount() ? count : messageCount
								.getChatMessageCount());
			}
			needUpdateMenu = false;
		}
	}

	private void showConversationView() {
		if (this.adtConversation == null) {
			this.adtConversation = new ConversationAdapter();
			this.lvConversations.setAdapter(this.adtConversation);
			if (!CollectionUtils.isEmpty(this.conversationItems)) {
				AppContext.latestChatId = this.conversationItems.get(0)
						.getId();
			}
		} else {
			this.adtConversation.notifyDataSetChanged();
		}
		if (this.isExistMoreData)
			this.lvConversations.loadMoreDataComplete();
		else
			this.lvConversations.noMoreDataToBeLoaded();
	}

	private void showException(String errorMsg) {
		this.lvConversations.refreshingDataComplete();
		if (!StringUtils.isEmpty(errorMsg))
			FoxToast.showException(getActivity(), errorMsg, Toast.LENGTH_SHORT);
	}

	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_CONVERSATION_ERROR;
		msg.obj = errorMsg;
		conversationHandler.sendMessage(msg);
	}

	public void onResume() {
		if (!CollectionUtils.isEmpty(this.conversationItems))
			AppContext.latestChatId = this.conversationItems.get(0).getId();
		this.adtConversation.notifyDataSetChanged();
		super.onResume();
		StatService.trackBeginPage(this.appContext,
				getString(R.string.widget_footer_conversation));
	}

	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this.appContext,
				getString(R.string.widget_footer_conversation));
	}
	private void setNewCount(MessageCount messageCount, boolean isFirst) {
		if ((messageCount.getChatMessageCount() != this.newChatMessageCount)
				&& (!isFirst)) {
			refreshConversations();
			this.newChatMessageCount = messageCount.getChatMessageCount();
			needUpdateMenu=true;
		}
		this.adtConversation.notifyDataSetChanged();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				setNewCount(
						NativeUtils.getInstance(
								ConversationView.this.appContext)
								.getMessageCount(), false);
			} else if ("cn.teldebex.Message.CHAT_HAS_NEW".equals(intent
					.getAction())) {
				refreshConversations();
			}
		}
	};

	public void onDestroyView() {
		try {
			getActivity().unregisterReceiver(this.broadcastReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	class ConversationAdapter extends BaseAdapter {
		private ImageSpanUtils imageSpanUtils = new ImageSpanUtils(
				ConversationView.this.getActivity(),
				EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(),
				ConversationView.this.getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_small),
				ConversationView.this.getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_small));

		public ConversationAdapter() {
		}

		public int getCount() {
			return ConversationView.this.conversationItems.size();
		}

		public Object getItem(int position) {
			return ConversationView.this.conversationItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationHolder holder;
			if (convertView == null) {
				holder = new ConversationHolder();
				convertView = ConversationView.this.activity
						.getLayoutInflater().inflate(
								R.layout.item_conversation, null);
				holder.ivPhoto = ((ImageView) convertView
						.findViewById(R.id.item_conversation_photo));
				holder.tvContent = ((TextView) convertView
						.findViewById(R.id.item_conversation_content));
				holder.tvTitle = ((TextView) convertView
						.findViewById(R.id.item_conversation_title));
				holder.tvNewMsgCount = ((TextView) convertView
						.findViewById(R.id.new_msg_count));
				holder.tvLatestChatDate = ((TextView) convertView
						.findViewById(R.id.item_conversation_date));
				holder.ivArrow = ((ImageView) convertView
						.findViewById(R.id.item_conversation_arrow));
				convertView.setTag(holder);
			} else {
				holder = (ConversationHolder) convertView.getTag();
			}

			ConversationItem conversationItem = ConversationView.this.conversationItems
					.get(position);
			ContactItem contactItem = ConversationView.this.appContext
					.getContactItem(conversationItem.getContact());
			switch (conversationItem.getConversationType()) {
			// 普通聊天会话
			case ConversationItem.CONVERSATION_TYPE_NORMAL:
				if (contactItem != null) {
					ConversationView.this.bitmapManager.loadAvatarBitmap(
							ConversationView.this.appContext, contactItem
									.getPhoto().getUrl(), contactItem.getPhoto()
									.getId(), contactItem.getRole(),
							holder.ivPhoto);
				}
				// 按消息的显示类型设置内容
				switch (conversationItem.getShowType()) {
				case 0:
				case 1:
					this.imageSpanUtils.setImgTextView(holder.tvContent,
							conversationItem.getContent());
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.tvContent
							.setText(R.string.view_conversation_content_voice);
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.tvContent
							.setText(R.string.view_conversation_content_picture);
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				}

				holder.tvTitle.setText(conversationItem.getTitle());

				holder.ivArrow.setVisibility(View.GONE);
				holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
				break;
			}
			if (conversationItem.getNewMsgCount() > 0) {
				holder.tvNewMsgCount.setText(conversationItem.getNewMsgCount()
						+ "");
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
			} else if (conversationItem.getNewMsgCount() == -1) {
				holder.tvNewMsgCount.setText("*");
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
			} else {
				holder.tvNewMsgCount.setVisibility(View.GONE);
			}
			if (conversationItem.getConversationType() == ConversationItem.CONVERSATION_TYPE_NORMAL) {
				holder.tvLatestChatDate.setVisibility(View.VISIBLE);
				holder.tvLatestChatDate.setText(DateUtils
						.getDateToStr(conversationItem.getCreateDate()
								.getTime()));
			} else {
				holder.tvLatestChatDate.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ConversationHolder {
			public ImageView ivArrow;
			public ImageView ivPhoto;
			public TextView tvTitle;
			public TextView tvContent;
			public TextView tvNewMsgCount;
			public TextView tvLatestChatDate;
		}
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	static class MyHandler extends Handler {
		WeakReference<ConversationView> reference;

		public MyHandler(ConversationView fragment) {
			reference = new WeakReference<ConversationView>(fragment);
		}

		public void handleMessage(Message msg) {
			ConversationView fragment = reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_CONVERSATION_LOAD_SUCCESS:
				if (msg.obj != null) {
					fragment.conversationItems = (List<ConversationItem>) msg.obj;
				}
				fragment.showConversationView();
				break;
			case VIEW_STATE_CONVERSATION_REFRESH_SUCCESS:
				fragment.conversationItems = (List<ConversationItem>) msg.obj;
				fragment.onConversationRefreshed();
				break;
			case VIEW_STATE_CONVERSATION_DELETE_SUCCESS:
				fragment.onConversationDelete();
				break;
			case VIEW_STATE_CONVERSATION_ERROR:
				fragment.showException((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}

	}

	private MyHandler conversationHandler = new MyHandler(this);

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	public boolean isRefreshing() {
		return (this.lvConversations.isRefreshing());
	}

	private void conversationCacheUpdate(List<Conversation> conversations) {
		ConversationListModel conversationListModel = new ConversationListModel(
				conversations);
		cacheUtilsForConversation.saveObject(conversationListModel,
				appContext.getConversationCacheName());
	}
}
