/*
 * Process-wide holder for the logged-in user's session. It rebuilds the user from the
 * "account_settings" preferences and loads that user's notification settings from the database,
 * falling back to all-on defaults. It also forms the XMPP account id and keeps the message counter
 * map, the current-chat cache and a static MessageCount. Preferences, the notification manager,
 * the service builder and the database are each created on first use. clearDefaultUserInfos and
 * clearAccountManagerInfos wipe the stored account data.
 */
package cn.teldebex.xiaoxin.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeUtils {
  private static final String TAG = "NativeUtils";
  /**
   * Created by the first getInstance call; the Context given then is kept for good, and contexts
   * passed later are ignored.
   */
  private static NativeUtils nativeUtils;
  private Context context;
  private SharedPreferenceUtils sharedPreferenceUtils;
  private ServiceBuilder serviceBuilder;
  /**
   * Static and public, so it can be replaced directly or through setMessageCount; once set to
   * null, getMessageCount hands out a new empty one.
   */
  public static MessageCount messageCount;
  private Map<String, Integer> counter = new HashMap<String, Integer>();
  // 当前正在聊天的缓存
  private Map<String, String> curChatCache = new HashMap<String, String>();
  private String conversationTitle;
  private DbUtils db;

  private NotificationManager notificationManager;
  private NativeSetting nativeSetting;

  private String mainHost;

  public Map<String, String> getCurChatCache() {
    return curChatCache;
  }

  public void setCurChatCache(Map<String, String> curChatCache) {
    this.curChatCache = curChatCache;
  }

  private NativeUtils(Context context) {
    super();
    this.context = context;
  }

  public static NativeUtils getInstance(Context context) {
    // A null context falls back to the chat service instance, which only matters on the first
    // call.
    if (context == null)
      context = XmppChatService.getInstance();
    if (nativeUtils == null) {
      nativeUtils = new NativeUtils(context);
    }
    return nativeUtils;
  }

  public NotificationManager getNotificationManager() {

    // Stays null while no context is held.
    if (notificationManager == null && context != null) {
      notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return notificationManager;
  }

  /**
   * A new Contact is built from preferences on every call; the director and ecampus flags are
   * stored as ints where any non-zero means true, and a missing key means false.
   */
  public ContactItem getHost() {
    Contact contact = new Contact();
    contact.setId(getSharedPreferenceUtils().getString("key_user_id"));
    contact.setName(getSharedPreferenceUtils().getString("key_user_name"));
    contact.setType(getSharedPreferenceUtils().getInt("key_role"));
    contact.setDirector(getSharedPreferenceUtils().getInt("key_user_director", 0) != 0);
    contact.setSchoolId(getSharedPreferenceUtils().getString("key_user_school_id"));
    contact.setStatus(getSharedPreferenceUtils().getString("key_user_status"));
    contact.setEcampus(getSharedPreferenceUtils().getInt("key_user_ecampus", 0) != 0);
    contact.setClassId(getSharedPreferenceUtils().getString("key_class_id"));
    contact.setApps(getSharedPreferenceUtils().getString("key_apps"));
    return new ContactItem(contact);
  }

  public SharedPreferenceUtils getSharedPreferenceUtils() {
    if (sharedPreferenceUtils == null)
      sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_settings", context);
    return sharedPreferenceUtils;
  }

  public NativeSetting getNativeSettings() {
    // Only a value given through setNativeSetting is returned here; the database result below goes
    // into a local that shadows the field, so each call without a set value queries again.
    if (nativeSetting != null)
      return nativeSetting;
    if (db == null)
      db = FoxDB.create(context, Constants.DB_NAME, Constants.DB_VERSION);
    // The row is chosen by the current user's id from getHost.
    WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", getHost().getId());
    NativeSetting nativeSetting = null;
    try {
      nativeSetting = db.findFirst(NativeSetting.class, whereBuilder);
    } catch (DbException e) {
      // A database error is logged and treated as no row, so the defaults below are used.
      LogUtils.e(e.getMessage());
    }
    if (nativeSetting == null) {
      // Defaults turn all seven options on; they are returned but not saved.
      nativeSetting = new NativeSetting();
      nativeSetting.setReceiveNotification(true);
      nativeSetting.setIsChatMessage(true);
      nativeSetting.setIsTweet(true);
      nativeSetting.setIsSoundRemind(true);
      nativeSetting.setIsVibrateRemind(true);
      nativeSetting.setIsHomework(true);
      nativeSetting.setIsNotification(true);
    }
    return nativeSetting;
  }

  public void setNativeSetting(NativeSetting nativeSetting) {
    this.nativeSetting = nativeSetting;
  }

  public MessageCount getMessageCount() {
    if (messageCount == null)
      messageCount = new MessageCount();
    return messageCount;
  }

  public void createMessageCount(XmppMsg xMsg) {
    // Replaces the static MessageCount with one built from the current counter map; xMsg is not
    // read.
    messageCount = getServiceBuilder().createMessageCount(getCounter());
  }

  public static void setMessageCount(MessageCount messageCount) {
    NativeUtils.messageCount = messageCount;
  }

  public ServiceBuilder getServiceBuilder() {
    if (serviceBuilder == null)
      serviceBuilder = new ServiceBuilder(context);

    return serviceBuilder;
  }

  public Map<String, Integer> getCounter() {
    if (counter == null)
      counter = new HashMap<String, Integer>();
    return counter;
  }

  public String getXmppAccountId() {
    // E.g. user id "1001" with no stored service_name gives "1001@" followed by the default XMPP
    // server name.
    String uid = getHost().getId();
    String serviceName = getSharedPreferenceUtils().getString("service_name");
    if (TextUtils.isEmpty(serviceName)) {
      serviceName = XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
    }
    return uid + "@" + serviceName;
  }

  public XmppDbTool getXmppDbInstance() {
    return XmppDbTool.getInstance(context);
  }

  public void clearDefaultUserInfos() {
    // Removes the login and profile keys, including the password and remember-account flag, then
    // drops the static MessageCount so the next getMessageCount starts empty.
    getSharedPreferenceUtils().remove("key_user_id", "key_max_tweet_id", "key_password", "key_is_remember_account",
        "key_role", "key_user_name", "key_user_photo", "key_user_director", "key_user_school_id",
        "key_user_status", "key_user_ecampus", "key_class_id", "key_apps");
    setMessageCount(null);
  }

  public void clearAccountManagerInfos() {
    if (db == null) {
      db = FoxDB.create(context, Constants.DB_NAME, Constants.DB_VERSION);
    }
    // Deletes every row of tb_account; any failure is logged and swallowed, so callers are not
    // told.
    String sql = "DELETE FROM tb_account";
    try {
      db.getDatabase().execSQL(sql);
    } catch (Exception e) {
      LogUtils.e("delete tb_account error:" + e.getMessage());
      e.printStackTrace();
    }

  }

  public void setConversationTitle(String conversationTitle) {
    this.conversationTitle = conversationTitle;
  }
  
  public String getMainHost() {
    // Null until setMainHost is called; nothing here gives it a default.
    return mainHost;
  }
  
  public void setMainHost(String mainHost) {
    this.mainHost = mainHost;
  }
}
