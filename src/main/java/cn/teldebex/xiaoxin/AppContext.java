/*
 * Holds the signed-in user's state and the app-wide in-memory caches for contacts, conversations,
 * chat messages, tweets, tags and settings, as the process-wide Android Application. onCreate
 * first stores the singleton in a static field. It then creates the Volley queue, the account
 * preferences store, the crash handler and the message, remote and upload managers, and finally
 * applies the saved UI language. The logged-in user is rebuilt from the preference keys written by
 * setDefaultAccount and cached until the context data is cleared. Contact lookups fall through
 * several maps, and derived lists are rebuilt lazily from the group, PM and forum lists. Praise or
 * deletion changes on one tweet list are copied onto the other. Audio playback goes through an
 * inner player that delegates to a concrete player when one is set and otherwise starts a service.
 */
package cn.teldebex.xiaoxin;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.model.TweetListModel;
import cn.teldebex.xiaoxin.album.model.ClassModel;
import cn.teldebex.xiaoxin.chat.MessageManager;
import cn.teldebex.xiaoxin.chat.MessageManagerImpl;
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.common.comment.OnSendMessageListener;
import cn.teldebex.xiaoxin.common.listener.AudioPlayActionListener;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.PmClassifyDTO;
import cn.teldebex.xiaoxin.manager.dto.UpdateData;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.AppItem;
import cn.teldebex.xiaoxin.model.ChatMessageItem;
import cn.teldebex.xiaoxin.model.ClassNoticeGroup;
import cn.teldebex.xiaoxin.model.ClassNoticeReceiver;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.model.ConversionContact;
import cn.teldebex.xiaoxin.model.GroupItem;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.model.NewFriend;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.AudioService;
import cn.teldebex.xiaoxin.service.MessageService;
import cn.teldebex.xiaoxin.service.PlayerService;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemoteManagerImpl;
import cn.teldebex.xiaoxin.utils.upload.UploadTweetManager;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.CrashHandler;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppContext extends Application {

	public static final String TAG = "LeChat-AppContext";
	
	/**
	 * Account preferences store, assigned in onCreate and lazily by getSharedPreferenceUtils; many
	 * instance methods read this field directly, so they must not run before onCreate.
	 */
	public static SharedPreferenceUtils sharedPreferenceUtils;
	public static RequestQueue queue;
	private Bitmap tempBm;
	private boolean isAddHWSuccess = false;

	public static boolean isUpdateExist = true;
	/**
	 * Concrete player set by setConcreteMediaPlayer; while it is null, IntentMediaPlayer starts
	 * PlayerService for play and ignores the other controls.
	 */
	private XxinMediaPlayer<TweetItem> mMediaPlayer;
	/**
	 * Listeners registered through IntentMediaPlayer, deduplicated by equals;
	 * getBindPlayerListener returns this live list, not a copy.
	 */
	private List<MediaplayerListener<TweetItem>> mPlayerListeners = new ArrayList<MediaplayerListener<TweetItem>>();
	private IntentMediaPlayer mIntentPlayer;

	/**
	 * Lazily creates the store from the static instance, so calling it before onCreate has
	 * assigned instance passes a null context.
	 */
	public static SharedPreferenceUtils getSharedPreferenceUtils() {
		if (sharedPreferenceUtils == null) {
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_settings", instance);
		}
		return sharedPreferenceUtils;
	}

	public String vfsUrl;
	private CacheUtils cacheUtils;
	private Gson gson;
	private Gson expandGson;

	private String cameraAction;

	private NativeSetting nativeSetting;
	
	private static NotificationManager notificationManager;
	
	private RemoteManager remoteManager;
	
	private UploadTweetManager mUploadManager;
	
	private MessageManager messageManager;
	
	/**
	 * Cached logged-in user built from preferences by getHost(); clearAllContextDataWithoutUserID
	 * resets it to null so the next call rebuilds it.
	 */
	private ContactItem host;
	private boolean updateTime;

	/**
	 * General contact cache; getContactItem searches this map first, then the class map, then the
	 * friend map.
	 */
	private HashMap<String, ContactItem> contactItemMap = new HashMap<String, ContactItem>();
	private HashMap<String, ContactItem> clazzItemMap = new HashMap<String, ContactItem>();
	private HashMap<String, ContactItem> frendItemMap = new HashMap<String, ContactItem>();
	/**
	 * Conversations keyed by the contact id, not by the conversation id.
	 */
	private HashMap<String, ConversationItem> conversationItemMap = new HashMap<String, ConversationItem>();
    public BitmapManager bitmapManager;
	/**
	 * Message lists keyed by conversation id; getChatMessageItems hands these lists out live, so
	 * appending to a returned list changes the cache.
	 */
	private HashMap<String, List<ChatMessageItem>> chatMessageItemMap = new HashMap<String, List<ChatMessageItem>>();

	private List<GroupItem> groupItems = new ArrayList<GroupItem>();

	private List<ForumDTO> forumList;
	private List<ContactGroup> groupList;
	private List<ContactItem> groupContactItemlist;
	/**
	 * Search list rebuilt by initContactSearchItems from the PM, group and forum lists.
	 */
	private List<ContactItem> contactItemlist = new ArrayList<ContactItem>();
	private List<PmClassifyDTO> pmClassifyList = new ArrayList<PmClassifyDTO>();
	private Map<Long, ContactItem> groupContactItemmap;//家园通讯录

	private List<AppItem> appItems = new ArrayList<AppItem>();
	
	private List<TweetItem> tweetItems = new ArrayList<TweetItem>();
	private List<TagItem> gradeList = new ArrayList<TagItem>();
	private List<TagItem> subjectList = new ArrayList<TagItem>();
	private List<TagItem> courseList = new ArrayList<TagItem>();

	private ArrayList<ContactItem> groupClassNoticelist = new ArrayList<ContactItem>();
	private List<ClassModel> classList = new ArrayList<ClassModel>();
	

	private volatile List<RemoteJob> waitRemoteJobs = new ArrayList<RemoteJob>();
	private PowerManager.WakeLock mWakeLock = null;
	
	private List<AudioPlayActionListener> audioListenners = new ArrayList<AudioPlayActionListener>(0);
	private List<TweetItem> squareTweetItems = new ArrayList<TweetItem>();

	private int uploadWeikeState = -1;
	public TweetItem tempTweetItem;

	private static AppContext instance;

	/**
	 * clearAllContextData resets this to "-1", as it does latestChatId.
	 */
	public static volatile String latestTweetId = "-1";//最新数据ID
	public static String latestChatId = "-1";//最新数据ID
	private Map<String, UpdateData> updateDataMaps = new HashMap<String, UpdateData>();
	public String language;

	private String userAgent;
	private TweetItem mTweetItem;


	private volatile HashMap<String, ThreadStatus> praiseIdMap;

	private TweetItem currTweetItem;

	private OnSendMessageListener mSendMsgListener;

	private ExecutorProxy executor;

	/**
	 * Builds a fresh ContactItem on each call from the keys written by setDefaultAccount, without
	 * caching it. The stored director and ecampus ints map 0 to false and any other value to true,
	 * so a stored 2 reads as true.
	 */
	public ContactItem getHost(final SharedPreferenceUtils sharedPreferenceUtils) {
		final Contact contact = new Contact();
		contact.setId(sharedPreferenceUtils.getString("key_user_id"));
		contact.setUid(sharedPreferenceUtils.getString("key_username"));
		contact.setName(sharedPreferenceUtils.getString("key_user_name"));
		contact.setType(sharedPreferenceUtils.getInt("key_role"));
		contact.setPhotoJson(sharedPreferenceUtils.getString("key_user_photo"));
		contact.setDirector(sharedPreferenceUtils.getInt("key_user_director",0)==0?false:true);
		contact.setSchoolId(sharedPreferenceUtils.getString("key_user_school_id"));
		contact.setStatus(sharedPreferenceUtils.getString("key_user_status"));
		contact.setEcampus(sharedPreferenceUtils.getInt("key_user_ecampus",0)==0?false:true);
		contact.setClassId(sharedPreferenceUtils.getString("key_class_id"));
		contact.setApps(sharedPreferenceUtils.getString("key_apps"));
		return new ContactItem(contact);
	}
	
	/**
	 * Rereads the preference on each call and also overwrites the public vfsUrl field with the
	 * value.
	 */
	public String getVfsUrl() {
		vfsUrl = sharedPreferenceUtils.getString("key_vfsUrl");
		return vfsUrl;
	}
	
	public String getAppUsername() {
		return sharedPreferenceUtils.getString("key_app_username");
	}

	/**
	 * Returns an empty string instead of null when the host has no apps value.
	 */
	public String getApps() {
		return getHost().getApps()==null?"":getHost().getApps();
	}

	public ExecutorProxy getExecutor() {
		if (executor == null) {
			executor = new ExecutorProxy();
		}
		return executor;
	}

	public List<ForumDTO> getForumList() {
		return forumList;
	}

	/**
	 * Assigning forums immediately rebuilds the contact search list, which reads this list.
	 */
	public void setForumList(List<ForumDTO> forumList) {
		this.forumList = forumList;
		this.initContactSearchItems();
	}

	public synchronized List<RemoteJob> getWaitRemoteJobs() {
		return waitRemoteJobs;
	}

	public synchronized void setWaitRemoteJobs(List<RemoteJob> waitRemoteJobs) {
		this.waitRemoteJobs = waitRemoteJobs;
	}

	public List<ClassModel> getClassList() {
		return classList;
	}

	public void setClassList(List<ClassModel> classList) {
		this.classList = classList;
	}

	/**
	 * Set in onCreate, so it is null before the Application has been created.
	 */
	public static AppContext getInstance() {
		return instance;
	}
	
	public RemoteManager getRemoteManager() {
		return remoteManager;
	}
	
	public UploadTweetManager getUploadManager() {
		return mUploadManager;
	}

	public MessageManager getMessageManager() {
		return messageManager;
	}

	public boolean isUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(boolean updateTime) {
		this.updateTime = updateTime;
	}

	public BitmapManager getBitmapManager()
    {
        if(bitmapManager==null)
        {
            bitmapManager = new BitmapManager(this);
        }
        return bitmapManager;
    }


    public static RequestQueue getHttpQueue(){
        return queue;
    }
	/**
	 * instance is set before anything else so static accessors work during the rest of startup.
	 * initResConfig runs last because it reads sharedPreferenceUtils and updates the resources.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		queue = Volley.newRequestQueue(getApplicationContext());
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_settings", this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.start(this);

		cacheUtils = new CacheUtils();
		cacheUtils.setContext(this);
		messageManager = new MessageManagerImpl(this);
		remoteManager = new RemoteManagerImpl(this);
		mUploadManager = new UploadTweetManager(this);
		initResConfig();
	}

	public void setHost(ContactItem contactItem) {
		this.host = contactItem;
	}
	
	public String getPreferenceValue(String key){
		return sharedPreferenceUtils.getString(key);
	}

    /**
     * Builds the host from preferences only when nothing is cached, so later preference changes
     * are seen only after setHost or a clear that resets host.
     */
    public ContactItem getHost() {
    	if (host == null) {
    		host = this.getHost(sharedPreferenceUtils);
    	}
        return host;
    }
    
    /**
     * Parent takes precedence over student, and any host that is neither is reported as teacher.
     */
    public String getHostRole(){
    	return (getHost().isParent())?"parent":(getHost().isStudent()?"student":"teacher");
    }

	public boolean isHostDirector() {
		return getHost().isDirector();
	}

	public boolean isHostAdmin() {
		return getHost().isAdmin();
	}
	
	public boolean OperAuthorVerify(){
		return true;
	}
	
	public boolean isHostTeacher() {
		return getHost().isTeacher();
	}
    
    public Gson gson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * True while the active network is connected or still connecting; false when there is no
     * active network at all.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    public Gson expandGson() {
        if (expandGson == null) {
            expandGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return expandGson;
    }

    /**
     * Conversations without a contact are not put into the conversation map, but their messages
     * are still cached. For a normal conversation, the contact also replaces any existing entry in
     * contactItemMap with a new ContactItem.
     */
    public void addConversationItem(ConversationItem conversationItem) {
    	final Contact contact = conversationItem.getContact();
    	if (contact != null) {
    		conversationItemMap.put(contact.getId(), conversationItem);
    		if (conversationItem.getConversationType() == ConversationItem.CONVERSATION_TYPE_NORMAL) {
				contactItemMap.put(contact.getId(), new ContactItem(contact));
    		}
    	}
    	// Messages are cached only when non-empty, so an empty list never overwrites an existing
    	// cached one.
    	if (!CollectionUtils.isEmpty(conversationItem.getChatMessageItems())) {
    		chatMessageItemMap.put(conversationItem.getId(), conversationItem.getChatMessageItems());
    	}
    }

    public ConversationItem getConversationItem(String contactId) {
    	return conversationItemMap.get(contactId);
    }
    
    /**
     * Returns a new list in HashMap order, which is unspecified; sortConversations puts it into
     * date order.
     */
    public synchronized List<ConversationItem> getConversationItems() {
    	List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();
    	for (String key : conversationItemMap.keySet()) {
    		conversationItems.add(conversationItemMap.get(key));
    	}
    	return conversationItems;
    }

	public synchronized void removeConversation(String contactId){
		conversationItemMap.remove(contactId);
	}
    
    public synchronized void clearAllConversationItems() {
    	conversationItemMap.clear();
    }

	/**
	 * Sorts in place, newest createDate first. With times 1000 and 2000, lhs minus rhs is -1000
	 * and compare returns 1, so the 2000 item comes first. Equal times return 0, and a null list
	 * is ignored.
	 */
	public void sortConversations(List<ConversationItem> conversationItems) {
		Comparator<ConversationItem> comparator = new Comparator<ConversationItem>() {
			@Override
			public int compare(ConversationItem lhs, ConversationItem rhs) {
				return (lhs.getCreateDate().getTime() - rhs.getCreateDate().getTime()) < 0 ? 1
						: ((lhs.getCreateDate().getTime() - rhs.getCreateDate().getTime()) > 0 ? -1 : 0);
			}
		};
		if (conversationItems != null) {
			//解决sort方法的bug
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(conversationItems, comparator);
		}
	}

	/**
	 * Returns the live cached list. When the entry is missing or empty, a new empty list is stored
	 * and returned, so callers can append to it.
	 */
	public List<ChatMessageItem> getChatMessageItems(String conversationId) {
		List<ChatMessageItem> chatMessageItems = chatMessageItemMap.get(conversationId);
		if (CollectionUtils.isEmpty(chatMessageItems)) {
			chatMessageItems = new ArrayList<ChatMessageItem>();
			chatMessageItemMap.put(conversationId, chatMessageItems);
		}
		return chatMessageItems;
	}
	
	/**
	 * Appends to the cached list unless an equal message is already there.
	 */
	public void addChatMessageItem(String conversationId, ChatMessageItem chatMessageItem) {
		final List<ChatMessageItem> chatMessageItems = getChatMessageItems(conversationId);
		if (!chatMessageItems.contains(chatMessageItem)) {
			chatMessageItems.add(chatMessageItem);
		}
	}


	public void deleteFriend(String uid){
		if(frendItemMap.containsKey(uid)) frendItemMap.remove(uid);
	}

    /**
     * Searches contactItemMap, then clazzItemMap, then frendItemMap, and finally the group map
     * keyed by numeric user id, building that map on first use. Returns null when no map has the
     * id.
     */
    public ContactItem getContactItem(String contactId) {
    	ContactItem contactItem = contactItemMap.get(contactId);
		if (contactItem == null) {
			contactItem = clazzItemMap.get(contactId);
		}
		if (contactItem == null) {
			contactItem = frendItemMap.get(contactId);
		}
		if (contactItem == null) {
			if (groupContactItemmap == null) {
				this.initGroupContactItems();
			}
			// The id must parse as a long at this point; a non-numeric id makes Long.parseLong
			// throw NumberFormatException.
			contactItem = groupContactItemmap.get(Long.parseLong(contactId));
		}
    	return contactItem;
    }
    
    public ContactItem getContactItem(Contact contact) {
    	return this.getContactItem(contact.getId());
    }

	/**
	 * Type 1 stores into the friend map and type 2 into the class map, keyed by item id; a later
	 * item with the same id replaces the earlier one, and any other type is ignored.
	 */
	public void addContactItem(ContactItem contactItem, int type) {
		switch (type) {
			case 1:
				frendItemMap.put(contactItem.getId(), contactItem);
				break;
			case 2:
				clazzItemMap.put(contactItem.getId(), contactItem);
				break;
			default:
				break;
        }
    }

    public void clearAllContactItems() {
    	contactItemMap.clear();
    }
    
    public void clearAllChatMessages() {
    	chatMessageItemMap.clear();
    }

    public List<GroupItem> getGroupItems() {
    	return groupItems;
    }
    
    public List<ContactGroup> getGroupList() {
		return groupList;
	}

	/**
	 * Rebuilds the group map and list from the new groups; unlike setForumList and
	 * setPmClassifyList, it does not rebuild the search list.
	 */
	public void setGroupList(List<ContactGroup> groupList) {
		this.groupList = groupList;
		this.initGroupContactItems();
	}
	
	/**
	 * Flattens the groups into one receiver list, tagging each receiver with its group name and
	 * the HTTP host. Two groups holding three and zero receivers give three items, and a null
	 * argument leaves the list empty.
	 */
	public void setClassNoticeGroupList(ArrayList<ClassNoticeGroup> groupList){
		groupClassNoticelist.clear();
		String baseUrl = new HttpUtils().getHost();
		if(groupList!=null){
			int gsize = groupList.size();
			for (int i = 0; i < gsize; i++) {
				String gname = groupList.get(i).getName();
				ArrayList<ClassNoticeReceiver> list = groupList.get(i).getList();
				if(list!=null && list.size()>0){
					for (int j = 0; j < list.size(); j++) {
						groupClassNoticelist.add(new ContactItem(list.get(j), baseUrl, gname));
					}
				}
			}
		}
	}

	/**
	 * Finds the square item equal to praiseItem and copies its praise count and love flag. If
	 * loved, it puts the host at the front of the like users unless already present; otherwise it
	 * removes the host. Nothing changes when no equal item exists, and matching relies on
	 * TweetItem and LikeUser equals.
	 */
	public void flushSquareCache(TweetItem praiseItem){
		int index = getSquareTweetItems().indexOf(praiseItem);
		if(index!=-1){
			TweetItem squareItem = getSquareTweetItems().get(index);
			squareItem.setPraiseCount(praiseItem.getPraiseCount());
			squareItem.setLove(praiseItem.isLove());
			LikeUser user = new LikeUser(getHost().getId(),getHost().getName(),getHost().getRole());
			if(praiseItem.isLove()){
				if(!squareItem.getLikeUsers().contains(user)) squareItem.getLikeUsers().add(0, user);
			} else {
				squareItem.getLikeUsers().remove(new LikeUser(getHost().getId(),getHost().getName(),getHost().getRole()));
			}
		}
	}

	/**
	 * Applies the same update as flushSquareCache to the main tweet list.
	 */
	public void flushTweetCache(TweetItem praiseItem){
		int index = getTweetItems().indexOf(praiseItem);
		if(index!=-1){
			TweetItem tweetItem = getTweetItems().get(index);
			tweetItem.setPraiseCount(praiseItem.getPraiseCount());
			tweetItem.setLove(praiseItem.isLove());
			LikeUser user = new LikeUser(getHost().getId(),getHost().getName(),getHost().getRole());
			if(praiseItem.isLove()){
				if(!tweetItem.getLikeUsers().contains(user)) tweetItem.getLikeUsers().add(0, user);
			} else {
				tweetItem.getLikeUsers().remove(user);
			}
		}
	}

	/**
	 * An item from the tweet list updates the square list, and one from the square list updates
	 * the tweet list. Any other data type updates both lists and also writes the tweet list to its
	 * cache file.
	 */
	public void frushCacheWithType(TweetItem praiseItem){
		if("type_tweet".equals(praiseItem.getDataType())){
			flushSquareCache(praiseItem);
		} else if("type_square".equals(praiseItem.getDataType())){
			flushTweetCache(praiseItem);
		} else {
			flushSquareCache(praiseItem);
			flushTweetCache(praiseItem);
			flushTweetCache();
		}
	}

	public ArrayList<ContactItem> getClassNoticeReceiverList(){
		return groupClassNoticelist;
	}

	public List<PmClassifyDTO> getPmClassifyList() {
		return pmClassifyList;
	}

	/**
	 * Assigning the PM list immediately rebuilds the contact search list.
	 */
	public void setPmClassifyList(List<PmClassifyDTO> pmClassifyList) {
		this.pmClassifyList = pmClassifyList;
		this.initContactSearchItems();
	}
	
	/**
	 * Replaces both the map and the list with fresh collections built from groupList. Each user
	 * gets two separate ContactItem objects, one per collection, so edits to one are not seen in
	 * the other. A user in several groups appears once per group in the list, while the map keeps
	 * only the last group's entry.
	 */
	private void initGroupContactItems() {
		try {
			groupContactItemmap = new HashMap<Long, ContactItem>();
			groupContactItemlist = new ArrayList<ContactItem>();
			// The HTTP host is passed to every ContactItem as its base URL.
			String baseUrl = new HttpUtils().getHost();
			if (groupList != null && groupList.size() > 0) {
				for (ContactGroup group : groupList) {
					List<User> users = group.getList();
					if (users != null && users.size() > 0) {
						for (User user : users) {
							groupContactItemmap.put(user.getUserId(), new ContactItem(user,baseUrl,group.getName()));
							groupContactItemlist.add(new ContactItem(user,baseUrl,group.getName()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			groupList.clear();
		}
	}

	/**
	 * Builds the search list in three passes: PM entries whose type is not "notice"; group users
	 * whose uid matches none of those PM entries; forums whose id is not already a forum id in the
	 * list. Example: PM entries A and a notice N, with groups holding A and B, give [A from PM,
	 * B].
	 */
	public void initContactSearchItems() {
		String baseUrl = new HttpUtils().getHost();
		contactItemlist = new ArrayList<ContactItem>();
		//templist 是去掉通知后的 pm 结果集
		ArrayList<ContactItem> templist = new ArrayList<>();
		if(pmClassifyList!=null && pmClassifyList.size()>0){
			for(int i = 0;i<pmClassifyList.size();i++){
				if(!pmClassifyList.get(i).getType().equals("notice")) {
					templist.add(new ContactItem(pmClassifyList.get(i).toUser(),baseUrl,null));
				}
			}
		}
		contactItemlist.addAll(templist);
		if(groupList!=null && groupList.size()>0){
			for (ContactGroup group : groupList) {
				List<User> users = group.getList();
				if (users != null && users.size() > 0) {
					for (User user : users) {
						ContactItem contactItem = new ContactItem(user,baseUrl,group.getName());
						boolean isNew = true;
						// Group users are compared only against PM entries, so a user found in two
						// groups is added twice.
						for(int i = 0;i<templist.size();i++){
							if(templist.get(i).getUid().equals(contactItem.getUid())){
								isNew = false;
							}
						}
						if(isNew) contactItemlist.add(contactItem);
					}
				}
			}
		}
		if(forumList!=null && forumList.size()>0){
			ArrayList<ContactItem> tempForumList = new ArrayList<>();
			for (ForumDTO forum  : forumList) {
				String forumId = String.valueOf(forum.getId());
				boolean isNew = true;
				// A forum already present through a PM or group entry with the same forum id is
				// skipped.
				for(int i = 0;i<contactItemlist.size();i++){
					if(contactItemlist.get(i).getForumId()!=null && contactItemlist.get(i).getForumId().equals(forumId)){
						isNew = false;
					}
				}
				if(isNew) tempForumList.add(new ContactItem(forum.toUser(),baseUrl,null));
			}
			contactItemlist.addAll(tempForumList);
		}
	}

	public List<ContactItem> GetContactItemlist(){
		return contactItemlist;
	}

	/**
	 * Empties the collections in place, so references handed out earlier see the cleared state
	 * too.
	 */
	private void clearAllGroupList() {
		if (forumList != null) {
			forumList.clear();
		}
		if (groupList != null) {
			groupList.clear();
		}

		if (groupContactItemlist != null) {
			groupContactItemlist.clear();
		}

		if (groupContactItemmap != null) {
			groupContactItemmap.clear();
		}
	}
	
	/**
	 * Rebuilds from groupList while the list is null or empty, so an empty group list causes a
	 * rebuild on every call.
	 */
	public List<ContactItem> getGroupContactItemList() {
		if(groupContactItemlist==null || (groupContactItemlist!=null && groupContactItemlist.size()==0))
			initGroupContactItems();
		return groupContactItemlist;
	}
	
	/**
	 * Rebuilds on every call for as long as the search list stays empty.
	 */
	public List<ContactItem> getContactSearchItemList() {
		if(contactItemlist==null || (contactItemlist!=null && contactItemlist.size()==0))
			initContactSearchItems();
		return contactItemlist;
	}
	
	/**
	 * Returns a copy of the cached group contact for uid. When none exists, it returns a new item
	 * carrying only the given id, name and role.
	 */
	public ContactItem getGroupContactItem(long uid,String name,String role){
		ContactItem item=null;
		if(groupContactItemmap==null || (groupContactItemmap!=null && groupContactItemmap.size()==0)) 
			initGroupContactItems();
		if(groupContactItemmap!=null && groupContactItemmap.containsKey(uid)){
			item = new ContactItem(groupContactItemmap.get(uid));
		} else {
			Contact contact = new Contact();
			contact.setId(uid+"");
			contact.setName(name);
			contact.setRole(role);
			item = new ContactItem(contact);
		}
		
		return item;
	}

	/**
	 * Adds the friend as a User to the group named MY_FRIEND, skipping it when an equal user is
	 * already there. If no such group exists, one holding only this friend is created at the
	 * front. The derived group map, group list and search list are not rebuilt here.
	 */
	public void addConversationContact(NewFriend friend) {
		boolean isContainsFriend = false;
		if (groupList == null) {
			groupList = new ArrayList<ContactGroup>();
		}
		User user = new User(friend);
		if (groupList.size() > 0) {
			for (ContactGroup group: groupList) {
				if (ConversionContact.MY_FRIEND.equals(group.getName())) {
					if (!group.getList().contains(user)) {
						group.getList().add(user);
					}
					isContainsFriend = true;
				}
			}
		}
		if (groupList.size() == 0 || !isContainsFriend) {
			List<User> listUser = new ArrayList<User>();
			listUser.add(new User(friend));
			groupList.add(0, new ContactGroup(ConversionContact.MY_FRIEND, listUser));
		}
	}

    public void addGroupItem(GroupItem groupItem) {
    	if (!groupItems.contains(groupItem)) {
    		groupItems.add(groupItem);
    	}
    }
    
    public GroupItem getGroupItem(int index) {
    	return groupItems.get(index);
    }
    
    /**
     * Resolves the contacts of the group at index through the contact service, reusing the cached
     * ContactItem for each id and caching new ones. The same id therefore maps to the same
     * instance across calls. An index outside groupItems throws IndexOutOfBoundsException.
     */
    public List<ContactItem> getContactItemsBy(int index, ContactService contactService, Context context) {
    	final List<ContactItem> contactItems = new ArrayList<ContactItem>();
    	final List<Contact> contacts = getGroupItem(index).getContacts(contactService, context);
		if (!CollectionUtils.isEmpty(contacts)) {
			for (Contact contact: contacts) {
				ContactItem contactItem = contactItemMap.get(contact.getId());
				if (contactItem == null) {
					contactItem = new ContactItem(contact);
                    contactItemMap.put(contactItem.getId(), contactItem);
				}
				contactItems.add(contactItem);
			}
		}
    	return contactItems;
    }
    
    /**
     * Inserts only when the id is absent, unlike addConversationItem, which replaces an existing
     * entry.
     */
    public void addContackItem(ContactItem contactItem) {
    	if (contactItemMap != null && contactItemMap.get(contactItem.getId()) == null) {
    		contactItemMap.put(contactItem.getId(), contactItem);
    	}
    }
    
    /**
     * Type 1 returns friends, 2 class contacts and 3 the general contact map; any other type gives
     * an empty list. Each result is a new list in HashMap order.
     */
    public List<ContactItem> getAllContactItems(int contactType) {
    	final List<ContactItem> contactItems = new ArrayList<ContactItem>();
		switch (contactType) {
			case 1:
				if (frendItemMap != null && frendItemMap.size() > 0) {
					for (String key : frendItemMap.keySet()) {
						contactItems.add(frendItemMap.get(key));
					}
				}
				break;
			case 2:
				if (clazzItemMap != null && clazzItemMap.size() > 0) {
					for (String key : clazzItemMap.keySet()) {
						contactItems.add(clazzItemMap.get(key));
					}
				}
				break;
			case 3:
				if (contactItemMap != null && contactItemMap.size() > 0) {
					for (String key : contactItemMap.keySet()) {
						contactItems.add(contactItemMap.get(key));
					}
				}
				break;
			default:
				break;
		}
    	return contactItems;
    }

    public void addAppItem(AppItem appItem) {
    	if (!appItems.contains(appItem)) {
    		appItems.add(appItem);
    	}
    }
    
    public List<AppItem> getAppItems() {
    	return appItems;
    }
    
    /**
     * Appends unless an equal tweet is present; addTweetItemToFirst prepends under the same rule.
     */
    public void addTweetItem(TweetItem tweetItem) {
    	if (!tweetItems.contains(tweetItem)) {
			tweetItems.add(tweetItem);
		}
    }
    
    public void addTweetItemToFirst(TweetItem tweetItem) {
    	if (!tweetItems.contains(tweetItem)) {
    		tweetItems.add(0, tweetItem);
    	}
    }
    
    public List<TweetItem> getTweetItems() {
    	if (tweetItems == null) {
    		tweetItems = new ArrayList<TweetItem>(0);
    	}
    	return tweetItems;
    }

	/**
	 * Removes the item from the list other than the one named by type: SQUARE removes it from the
	 * main tweet list and MAIN from the square list. A null type does nothing.
	 */
	public synchronized void syncDeleteTweet(ViewType type, TweetItem item){
		if (type != null) {
			if (ViewType.SQUARE == type && getTweetItems().size() > 0 && getTweetItems().contains(item)) {
				getTweetItems().remove(item);
			} else if (ViewType.MAIN == type && getSquareTweetItems().size() > 0 && getSquareTweetItems().contains(item)) {
				getSquareTweetItems().remove(item);
			}
		}
	}

	/**
	 * In both lists, reposts that refer to the deleted item get their referenced tweet marked with
	 * the deleted-item text. The item itself is then removed from both lists.
	 */
	public void refreshDeletedCache(TweetItem item){
		for(TweetItem tweetItem : getTweetItems()){
			if(tweetItem.getReferedTweet()!=null && !StringUtils.isEmpty(tweetItem.getReferedTweet().getId()) && tweetItem.getReferedTweet().equals(item)){
				tweetItem.getReferedTweet().setNone(getString(R.string.item_deleted_tips));
			}
		}
		for(TweetItem tweetItem : getSquareTweetItems()){
			if(tweetItem.getReferedTweet()!=null && !StringUtils.isEmpty(tweetItem.getReferedTweet().getId()) && tweetItem.getReferedTweet().equals(item)){
				tweetItem.getReferedTweet().setNone(getString(R.string.item_deleted_tips));
			}
		}
		if(getTweetItems().size() > 0 && getTweetItems().contains(item)){
			getTweetItems().remove(item);
		}
		if(getSquareTweetItems().size() > 0 && getSquareTweetItems().contains(item)){
			getSquareTweetItems().remove(item);
		}
	}

	/**
	 * Appends unless an equal tweet is present; this method is synchronized, while
	 * addSquareTweetItemToFirst is not.
	 */
	public synchronized void addSquareTweetItem(TweetItem tweetItem) {
		if (!squareTweetItems.contains(tweetItem)) {
			squareTweetItems.add(tweetItem);
		}
	}

	public void addSquareTweetItemToFirst(TweetItem tweetItem) {
		if (!squareTweetItems.contains(tweetItem)) {
			squareTweetItems.add(0, tweetItem);
		}
	}

	public synchronized List<TweetItem> getSquareTweetItems() {
		if (squareTweetItems == null) {
			squareTweetItems = new ArrayList<TweetItem>(0);
		}
		return squareTweetItems;
	}
	
	public List<TagItem> getGradeList() {
		return gradeList;
	}

	public void addGradeToList(TagItem grade) {
		gradeList.add(grade);
	}

	public List<TagItem> getSubjectList() {
		return subjectList;
	}

	public void addSubjectToList(TagItem subject) {
		subjectList.add(subject);
	}

	public List<TagItem> getCourseList() {
		return courseList;
	}

	public void addCourseToList(TagItem course) {
		courseList.add(course);
	}

	/**
	 * Cache file names embed the host id, so each account gets its own files; a host id of 42
	 * gives cache_conversation_42.data.
	 */
	public String getConversationCacheName() {
		return "cache_conversation_" + getHost().getId() + ".data";
	}
	
	public String getTweetCacheName() {
		return "cache_tweet_" + getHost().getId() + ".data";
	}
	//返回 cache_contact_#id#.data
	public String getContactCacheName() {
		return "cache_contact_" + getHost().getId() + ".data";
	}

	public String getAtMeTweetCacheName(){
		return "cache_tweet_at_me_" +getHost().getId()+ ".data";
	}

	public String getCommentTweetCacheName(){
		return "cache_tweet_comment_" +getHost().getId()+ ".data";
	}

	public String getPraiseTweetCacheName(){
		return "cache_tweet_praise_" +getHost().getId()+ ".data";
	}

	/**
	 * With host id 42 and course id 7, this gives cache_tweet_homework_42_7.data.
	 */
	public String getHomeworkTweetCacheName(String courseId){
		return "cache_tweet_homework_" +getHost().getId() +"_"+courseId+ ".data";
	}
	
	public String getNotificationTweetCacheName(String classroomId){
		return "cache_tweet_notification_" +getHost().getId()+ "_" + classroomId + ".data";
	}
	
	public String getPrivacySettingCacheName(){
		return "cache_settings_privacy_" + getHost().getId()+ ".data";
	}
	
	/**
	 * Terminates the whole process with status 0.
	 */
	public void Exit()
	{
		System.exit(0);
	}

	/**
	 * Writes every key that getHost(SharedPreferenceUtils) reads, so a new account field must be
	 * added in both places. key_is_remember_account is always set to true.
	 */
	public void setDefaultAccount(final SharedPreferenceUtils sharedPreferenceUtils, final Account account) {
    	sharedPreferenceUtils.put("key_user_id", account.getUserId());
        sharedPreferenceUtils.put("key_username", account.getUsername());
        sharedPreferenceUtils.put("key_password", account.getPassword());
        sharedPreferenceUtils.put("key_is_remember_account", true);
        sharedPreferenceUtils.put("key_role", account.getRole());
        sharedPreferenceUtils.put("key_user_name", account.getName());
        sharedPreferenceUtils.put("key_user_photo",account.getPhotoJson());
        sharedPreferenceUtils.put("key_user_director", account.getDirector());
        sharedPreferenceUtils.put("key_user_school_id", account.getSchoolId());
        sharedPreferenceUtils.put("key_user_status", account.getStatus());
        sharedPreferenceUtils.put("key_user_ecampus", account.getEcampus());
        sharedPreferenceUtils.put("key_class_id", account.getClassId());
        sharedPreferenceUtils.put("key_apps", account.getApps());
    }
	
	/**
	 * Removes the stored account keys but leaves the cached host in memory until a clear resets
	 * it.
	 */
	public void removeDefaultAccount() {
		sharedPreferenceUtils.remove("key_user_id", "key_username",
				"key_password", "key_is_remember_account", "key_role",
				"key_user_name", "key_user_name",
				"key_user_photo","key_user_director","key_user_school_id","key_user_status",
				"key_user_ecampus","key_class_id","key_apps");
	}

	public String getDevicesInfo() {
		return Build.MODEL;
	}

	/**
	 * Passes the app cache directory and the current time in milliseconds to clearCacheFolder, and
	 * logs the file count it returns.
	 */
	public void clearAllCaches(CacheUtils cacheUtils) {
		File dir = getCacheDir();
		int filesCount = cacheUtils.clearCacheFolder(dir, new Date().getTime());
		Log.d("Xiaoxun", "删除了" + filesCount + "个文件。");
	}

    public void startMessageService() {
        final Intent service = new Intent(this, MessageService.class);
        startService(service);
    }

    public void stopMessageService() {
        final Intent service = new Intent(this, MessageService.class);
        stopService(service);
    }
    
    public String creditGet() {
    	return sharedPreferenceUtils.getString("key_creditGet", "0");
    }
    
    public String creditLevel() {
    	return sharedPreferenceUtils.getString("key_creditLevel", "0");
    }
    
    public String creditLast() {
    	return sharedPreferenceUtils.getString("key_creditLast", "0");
    }

    /**
     * Does nothing when the item or its voice is missing. Otherwise it starts AudioService with
     * the operation, the item id and the voice URI in the extras.
     */
    public void startAudioService(int op, TweetItem item) {
    	if (item == null || item.getVoice() == null) {
    		return;
    	}
        final Intent service = new Intent(this, AudioService.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("key_audios_op", op);
        bundle.putString("key_audios_item_id", item.getId());
        bundle.putString("key_audios_path", item.getVoice().getUri());
        service.putExtras(bundle);
        startService(service);
    }
    
    public void stopAudioService() {
        final Intent service = new Intent(this, AudioService.class);
        stopService(service);
    }
    
    /**
     * Checks only the first 30 running services reported by ActivityManager and compares full
     * class names, so a service beyond that count reads as not running.
     */
    public boolean isServiceRunning(String className) {
    	boolean isRunning = false;
    	final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	final List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
    	if (serviceList.size() > 0) {
	    	for (int i = 0; i < serviceList.size(); i++) {
	            if (serviceList.get(i).service.getClassName().equals(className)) {
	                isRunning = true;
	                break;
	            }
	        }
	    	return isRunning;
    	}
    	return false;
    }

	public NativeSetting getNativeSetting() {
		return nativeSetting;
	}

	public void setNativeSetting(NativeSetting nativeSetting) {
		this.nativeSetting = nativeSetting;
	}

	/**
	 * Posts an auto-cancelling notification with lights. Sound and vibration are added only when
	 * settings are loaded and enable them, so with null settings only lights are used. The same id
	 * serves as the PendingIntent request code and the notification id, so a later call with that
	 * id replaces the earlier notification.
	 */
	public void showMsgState(final int id, final String msg, final Intent intent, final Context context) {
		int icon = R.drawable.ic_launcher;
		Notification notification = new Notification(icon, msg, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		if (nativeSetting != null && nativeSetting.getIsSoundRemind()) {
		    notification.defaults |= Notification.DEFAULT_SOUND;
		} 
		if (nativeSetting != null && nativeSetting.getIsVibrateRemind()) {
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// A unique action makes each intent distinct, so PendingIntent.getActivity with flags 0
		// creates a new pending intent instead of reusing a matching one that holds old extras.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
		notification.setLatestEventInfo(context, getString(R.string.notification), msg, pendingIntent);
		this.getNotificationManager().notify(id, notification);
	}
	
	public void dismissMsgState(final int id){
		this.getNotificationManager().cancel(id);
	}
	
	/**
	 * Lazily fills the static field in case onCreate has not set it.
	 */
	public NotificationManager getNotificationManager(){
		if (notificationManager == null) {
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * Reads preferences afresh rather than the cached host, so removing key_user_id takes effect
	 * immediately.
	 */
	public boolean isLogin() {
		ContactItem host = this.getHost(sharedPreferenceUtils);
		return (host != null && host.getId() != null);
	}

	/**
	 * Resets the latest chat and tweet ids to "-1" and removes the stored max tweet id and user id
	 * before clearing the in-memory data.
	 */
	public synchronized void clearAllContextData() {
		AppContext.latestChatId = "-1";
		AppContext.latestTweetId = "-1";

		getSharedPreferenceUtils().remove("key_max_tweet_id");
		getSharedPreferenceUtils().remove("key_user_id");
		clearAllContextDataWithoutUserID();
	}

	/**
	 * Clears the contact maps and app items, deletes the friend_ and clazz_ contact cache files,
	 * cancels every notification and empties the forum and group collections. Chat messages,
	 * conversations and tweet lists are left untouched.
	 */
	public synchronized void clearAllContextDataWithoutUserID() {
		contactItemMap.clear();
		frendItemMap.clear();
		clazzItemMap.clear();
		appItems.clear();

		// host is nulled first, so getContactCacheName below rebuilds the host from the current
		// preferences to name the files.
		host = null;

		getCacheUtils().deleteCache("friend_" + getContactCacheName());
		getCacheUtils().deleteCache("clazz_" + getContactCacheName());
		getNotificationManager().cancelAll();

		clearAllGroupList();
	}

	public CacheUtils getCacheUtils() {
		if (cacheUtils != null) {
			cacheUtils = new CacheUtils();
			cacheUtils.setContext(this);
		}
		return cacheUtils;
	}

    /**
     * Creates a FULL_WAKE_LOCK tagged with TAG on the first call; acquiring and releasing it is up
     * to callers.
     */
    public PowerManager.WakeLock getmWakeLock() {
		if (mWakeLock == null) {
			PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		}
		return mWakeLock;
	}

	/**
	 * Converts each non-null tweet item to a Tweet and saves the list under the host's tweet cache
	 * name; an empty list saves an empty model. Uses the cacheUtils field created in onCreate.
	 */
	public synchronized void flushTweetCache(){
		final List<Tweet> tweets = new ArrayList<Tweet>();
		final List<TweetItem> tweetItems = getTweetItems();
		if (!CollectionUtils.isEmpty(tweetItems)) {
			for (final TweetItem tweetItem: tweetItems) {
				if (tweetItem != null) {
					tweets.add(tweetItem.toTweet());
				}
			}
		}
		final TweetListModel tweetListModel = new TweetListModel(tweets);
		cacheUtils.saveObject(tweetListModel, this.getTweetCacheName());
	}

	public String getCameraAction() {
		return cameraAction;
	}

	public void setCameraAction(String cameraAction) {
		this.cameraAction = cameraAction;
	}

	public List<AudioPlayActionListener> getAudioListenners() {
		if (audioListenners == null) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		return audioListenners;
	}

	/**
	 * Adds a listener once; audioListenerExecute then calls every registered listener in the order
	 * added.
	 */
	public void addAudioListenner(AudioPlayActionListener audioListenner) {
		if (audioListenners == null) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		if (!audioListenners.contains(audioListenner)) {
			audioListenners.add(audioListenner);
		}
	}

	public void audioListenerExecute(int op, String itemId, String audioPath){
		for (AudioPlayActionListener audioListenner: getAudioListenners()) {
			audioListenner.onPlayActionListenner(op, itemId, audioPath);
		}
	}

	/**
	 * Sets the voice state on the first tweet whose voice URI equals path and whose id equals
	 * itemId, and reports whether one was found. The lock is on AppContext.class, separate from
	 * the instance lock used by the synchronized methods.
	 */
	public boolean changeTweetItemMediaState(final String path, final String itemId, final MediaState mediaState) {
		synchronized (AppContext.class) {
			boolean flag = false;
			for (final TweetItem item : getTweetItems()) {
				if (item.getVoice() != null && !StringUtils.isEmpty(item.getVoice().getUri()) && item.getVoice().getUri().equals(path)
						&& !StringUtils.isEmpty(item.getId()) && item.getId().equals(itemId)) {
					item.setVoiceState(mediaState);
					flag = true;
					break;
				}
			}
			return flag;
		}
	}

	/**
	 * Applies the same lookup and update as changeTweetItemMediaState to the square list.
	 */
	public boolean changeSquareTweetItemMediaState(final String path, final String itemId, final MediaState mediaState) {
		synchronized (AppContext.class) {
			boolean flag = false;
			for (final TweetItem item : getSquareTweetItems()) {
				if (item.getVoice() != null && !StringUtils.isEmpty(item.getVoice().getUri()) && item.getVoice().getUri().equals(path)
						&& !StringUtils.isEmpty(item.getId()) && item.getId().equals(itemId)) {
					item.setVoiceState(mediaState);
					flag = true;
					break;
				}
			}
			return flag;
		}
	}

	/**
	 * Returns the first main-list tweet whose voice URI equals path, or null; only the path is
	 * matched, not the item id.
	 */
	public TweetItem findTweetItemByPath(String path) {
		TweetItem mediaItem = null;
		for (TweetItem item : getTweetItems()) {
			if (item.getVoice() != null && !StringUtils.isEmpty(item.getVoice().getUri()) && item.getVoice().getUri().equals(path)) {
				mediaItem = item;
				break;
			}
		}
		return mediaItem;
	}

	/**
	 * Returns the position of that same first match, or -1 when there is none.
	 */
	public int findTweetItemIndexByPath(String path) {
		int position = -1;
		int index = 0;
		for (TweetItem item : getTweetItems()) {
			if (item.getVoice() != null && !StringUtils.isEmpty(item.getVoice().getUri()) && item.getVoice().getUri().equals(path)) {
				position = index;
				break;
			}
			index++;
		}
		return position;
	}

	public TweetItem getCurrTweetComment() {
		return currTweetItem;
	}

	public void setCurrTweetComment(TweetItem item) {
		currTweetItem = item;
	}

	public int getUploadWeikeState() {
		return uploadWeikeState;
	}

	public void setUploadWeikeState(int uploadWeikeState) {
		this.uploadWeikeState = uploadWeikeState;
	}

	public Bitmap getTempBm() {
		return tempBm;
	}

	public void setTempBm(Bitmap tempBm) {
		this.tempBm = tempBm;
	}

	/**
	 * Saves the choice under key_setting_language: "def" for the default, a null locale or an
	 * unsupported one; the bare language code for English; the full locale string for Chinese. So
	 * Locale.TRADITIONAL_CHINESE saves "zh_TW" and Locale.CHINESE saves "zh". The public language
	 * field mirrors the saved value.
	 */
	public void UpdateResConfiguration(Locale locale, boolean isDefault) {
		if (isDefault) {
			sharedPreferenceUtils.put("key_setting_language", "def");
            language = "def";
			this.setResConfiguration(Locale.getDefault());
		} else {
            if (locale == null) {
                sharedPreferenceUtils.put("key_setting_language", "def");
                language = "def";
                this.setResConfiguration(Locale.getDefault());
            } else {
			    if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
                    language = locale.getLanguage();
				    sharedPreferenceUtils.put("key_setting_language", locale.getLanguage());
				    this.setResConfiguration(locale);
			    } else if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
                    language = locale.toString();
				    sharedPreferenceUtils.put("key_setting_language", locale.toString());
				    this.setResConfiguration(locale);
			    } else {
			        sharedPreferenceUtils.put("key_setting_language", "def");
                    language = "def";
				    this.setResConfiguration(Locale.getDefault());
			    }
            }
		}
	}

	/**
	 * Any language other than English or Chinese is replaced with English, so a French device
	 * locale shows English resources. The change is applied to the Application's own resources.
	 */
	private void setResConfiguration(Locale locale) {
		Log.e("setResConfiguration", locale.getLanguage());
    	Configuration configuration = getResources().getConfiguration();
        configuration.locale = locale;
        
        if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) && !Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
        	configuration.locale = Locale.ENGLISH;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(configuration, displayMetrics);
    }
	
    /**
     * Maps the saved value back to a locale, recognizing "def", "zh", "en" and "zh_TW". Any other
     * saved value, such as "zh_CN", falls back to the device default.
     */
    private void initResConfig() {
    	final String config = sharedPreferenceUtils.getString("key_setting_language", "def");
    	if (config.equals("def")) {
    		this.UpdateResConfiguration(Locale.getDefault(), true);
    	} else if (config.equals(Locale.CHINESE.getLanguage())) {
    		this.UpdateResConfiguration(Locale.CHINESE, false);
    	} else if (config.equals(Locale.ENGLISH.getLanguage())) {
    		this.UpdateResConfiguration(Locale.ENGLISH, false);
    	} else if (config.equals(Locale.TRADITIONAL_CHINESE.toString())) {
    		this.UpdateResConfiguration(Locale.TRADITIONAL_CHINESE, false);
    	} else {
    		this.UpdateResConfiguration(Locale.getDefault(), true);
    	}
    }

	public TweetItem getTempTweetItem() {
		return tempTweetItem;
	}

	public void setTempTweetItem(TweetItem tempTweetItem) {
		this.tempTweetItem = tempTweetItem;
	}

	public boolean isAddHWSuccess() {
		return isAddHWSuccess;
	}

	public void setAddHWSuccess(boolean isAddHWSuccess) {
		this.isAddHWSuccess = isAddHWSuccess;
	}

	public Map<String, UpdateData> getUpdataMaps() {
		return updateDataMaps;
	}

	public TweetItem getCurrentAudioSource(){
		return this.mTweetItem;
	}

	/**
	 * Creates the single IntentMediaPlayer on first use; its constructor is private, so this is
	 * the only place one is made.
	 */
	public IntentMediaPlayer getOpenMediaPlayer() {
		if(mIntentPlayer==null){
		    mIntentPlayer = new IntentMediaPlayer();
		}
		return mIntentPlayer;
	}

	public List<MediaplayerListener<TweetItem>> getBindPlayerListener(){
		return mPlayerListeners;
	}

	public void bindPlayerListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().registMediaListener(mediaplayerListener);
	}
	
	public void unbindPlayerListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().unregistMediaListener(mediaplayerListener);
	}

	/**
	 * Once this is set, IntentMediaPlayer forwards controls to it instead of starting
	 * PlayerService.
	 */
	public void setConcreteMediaPlayer(XxinMediaPlayer<TweetItem> mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	/**
	 * Front over the optional concrete player. play delegates to it or, when none is set, starts
	 * PlayerService with action "play". stop, pause, forward and rewind do nothing without a
	 * concrete player, and isPlaying then reports false.
	 */
	public class IntentMediaPlayer implements XxinMediaPlayer<TweetItem> {

		private IntentMediaPlayer() {
		}

		private void startAction(String action) {
			final Intent intent = new Intent(AppContext.this , PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}

		@Override
		public void play() {
			if (mMediaPlayer !=null) {
				mMediaPlayer.play();
			} else {
				startAction("play");
			}
		}

		@Override
		public boolean isPlaying() {
			return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
		}

		@Override
		public void stop() {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
		}

		@Override
		public void pause() {
			if(mMediaPlayer!=null) {
				mMediaPlayer.pause();
			}
		}

		@Override
		public void next() {

		}

		@Override
		public void prev() {

		}

		@Override
		public void setListener(MediaplayerListener<TweetItem> mediaplayerListener) {

		}

		@Override
		public void forward(int time) {
			if (mMediaPlayer !=null) {
				mMediaPlayer.forward(time);
			}

		}

		@Override
		public void rewind(int time) {
			if (mMediaPlayer !=null) {
				mMediaPlayer.rewind(time);
			}
		}

		/**
		 * The source is stored even without a concrete player, so getCurrentAudioSource and
		 * getBindedAudioSource report it before playback begins.
		 */
		@Override
		public void bindAudioSource(TweetItem audioSource) {
			mTweetItem = audioSource;
			if (mMediaPlayer != null) {
			    mMediaPlayer.bindAudioSource(audioSource);
			}
		}

		@Override
		public TweetItem getBindedAudioSource() {
			return mTweetItem;
		}
		
		/**
		 * Registers into the outer mPlayerListeners list, ignoring duplicates; unregistering an
		 * absent listener does nothing.
		 */
		public void registMediaListener(MediaplayerListener<TweetItem> mediaplayerListener) {
            if(!mPlayerListeners.contains(mediaplayerListener)){
                mPlayerListeners.add(mediaplayerListener);
            }
        }
		
		public void unregistMediaListener(MediaplayerListener<TweetItem> mediaplayerListener){
			if(mPlayerListeners.contains(mediaplayerListener)){
				mPlayerListeners.remove(mediaplayerListener);
			}
		}
	}

	/**
	 * Loads the settings row for the host id into nativeSetting, using a default with every
	 * notification option enabled when no row is found. If the query throws, the error is logged
	 * and nativeSetting keeps its previous value; defaults are applied only when that value was
	 * null.
	 */
	public NativeSetting loadNativeSettings() {
		final DbUtils db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		final WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", getHost().getId());
		try {
			nativeSetting = db.findFirst(NativeSetting.class, whereBuilder);
		} catch (DbException e) {
			Log.e(TAG,e.getMessage());
		}
		if (nativeSetting == null) {
			nativeSetting = new NativeSetting();
			nativeSetting.setReceiveNotification(true);
			nativeSetting.setIsChatMessage(true);
			nativeSetting.setIsTweet(true);
			nativeSetting.setIsSoundRemind(true);
			nativeSetting.setIsVibrateRemind(true);
			nativeSetting.setIsHomework(true);
			nativeSetting.setIsNotification(true);
		}
		this.setNativeSetting(nativeSetting);
		return nativeSetting;
	}

	/**
	 * Builds a browser-style user agent once and caches it. The Android slot holds the OS release,
	 * "/", the package name, the version name, "_" and the version code, followed by the device
	 * model and build id. If the package info is not found, null is returned and the next call
	 * tries again.
	 */
	public String getUserAgent(){
		if (StringUtils.isEmpty(userAgent)) {
			final String formatStr = "Mozilla/5.0 (Linux; U; Android %s; zh-cn; %s Build/%s) " +
					"AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
			try {
				final PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				this.userAgent = String.format(formatStr, Build.VERSION.RELEASE+"/"+info.packageName+info.versionName+"_"+info.versionCode, Build.MODEL, Build.ID);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		return this.userAgent;
	}

	/**
	 * Synchronized so that concurrent first calls share one map.
	 */
	public synchronized HashMap<String, ThreadStatus> getPraiseIdMap(){
		if(praiseIdMap==null) praiseIdMap = new HashMap<String, ThreadStatus>();
		return praiseIdMap;
	}

	// 设置信息发送通知接口
	public void setOnSendMessageListener(OnSendMessageListener listener) {
		mSendMsgListener = listener;
	}

	// 通知信息发送
	public void notiySend(Map<String, Object> datas) {
		// Only one listener is kept, and without one the data is dropped.
		if (mSendMsgListener != null) {
			mSendMsgListener.onSend(datas);
		}
	}

	private String apiHost;

	public String getApiHost() {
		return apiHost;
	}

	public void setApiHost(String apiHost) {
		this.apiHost = apiHost;
	}
}
