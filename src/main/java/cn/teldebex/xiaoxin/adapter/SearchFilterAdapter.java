/*
 * Backs a contact search list held in contactItems, which several setFilterKeywords overloads
 * refill. Two overloads filter a local list from appc at once by matching the keyword against the
 * name and pinyin fields. The other two clear the list and post a SearchTask on a Handler after
 * 500 ms, cancelling any task still pending, so quick changes to the keyword only search the
 * latest one. A SearchTask either fetches JSON on a background thread and reposts itself to parse
 * it, or filters local contact lists. It then removes excluded ids and signals completion with an
 * empty Message to searchCallback. getView draws each ContactItem, with an icon or avatar chosen
 * by its status string.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.Searchedfriend;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.utils.EmotionUtils;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 搜索功能联动搜索使用的Adapter
 *
 */
public class SearchFilterAdapter extends BaseAdapter {
    /**
     * Status strings checked in getView to show a fixed icon instead of loading an avatar.
     */
    private static final String TYPE_FORUM = "forum";
    private static final String TYPE_NOTICE = "notice";
    private static final String TYPE_PERSON = "person";
    private static final int COMPLETED = 1;
    private AppContext appc;
    private LayoutInflater inflater;
    /**
     * Receives an empty Message when a SearchTask finishes building results; stale tasks and
     * contact responses without a data list send nothing.
     */
    private Handler searchCallback = null;
    /**
     * Together with searchTask, keeps the most recently scheduled search so a newer keyword can
     * cancel it and the task can tell whether it is still current.
     */
    private Handler searchHandler = null;
    private Runnable searchTask = null;
    /**
     * Result list shared by the synchronous overloads, by SearchTask.run on the handler's thread,
     * and by getView.
     */
    private List<ContactItem> contactItems = new ArrayList<ContactItem>();
    private BitmapManager bitmapManager;
    private ImageSpanUtils imageSpanUtils;

    /**
     * appc supplies the contact lists, host id, API host and resources; both size arguments to
     * ImageSpanUtils use the same small emotion dimension.
     */
    public SearchFilterAdapter(Context c, AppContext appc, Handler searchCallback) {
        this.appc = appc;
        this.searchCallback = searchCallback;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmapManager = AppContext.getInstance().getBitmapManager();
        imageSpanUtils = new ImageSpanUtils(c, EmotionUtils.getEmotionTags(),
                EmotionUtils.getEmotionNames(),
                appc.getResources().getDimensionPixelSize(
                        R.dimen.widget_chat_input_emotion_item_show_size_small),
                appc.getResources().getDimensionPixelSize(
                        R.dimen.widget_chat_input_emotion_item_show_size_small));
    }

    @Override
    public Object getItem(int position) {       // 获得当前的好友的信息
        return contactItems.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they do not stay stable when a new search rebuilds the list.
        return i;
    }

    @Override
    public int getCount() {
        return contactItems.size();
    }
    
    /**
     * 清除当前的联系人列表
     */
    public void clearData(){
    	contactItems.clear();
    	notifyDataSetChanged();
    }

    /**
     * 设置搜索的关键字（隐藏键盘的时候）进行的一些前期的处理
     */
    public void setFilterKeywords(String s, boolean pubNote, boolean isFromContactsView, ArrayList<Long> cacheHasMembers) {
        // Clearing before scheduling leaves the list empty during the 500 ms delay, so old results
        // are never merged with new ones.
        contactItems.clear();
        notifyDataSetChanged();
        if (searchHandler != null && searchTask != null) {    // 告诉searchHandler及时将要运行的任务取消，由于延迟运行的线程500后执行
            searchHandler.removeCallbacks(searchTask);
        }
        // The thread policy applies to the calling thread and the VM policy to the whole process;
        // with only penaltyLog, violations are logged and nothing is thrown.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()   // or .detectAll() for all detectable problems
        .penaltyLog()      // 当触发StrictMode时即在LogCat里输出一条日志
        .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
        // The Handler binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, and SearchTask.run executes on that same thread; only its
        // network request runs on a background thread.
        searchHandler = new Handler();
        searchTask = new SearchTask(s, pubNote, isFromContactsView, cacheHasMembers);
        // Example: typing "zh" then "zha" within 500 ms removes the "zh" task before it runs, so
        // only "zha" is searched.
        searchHandler.postDelayed(searchTask, 500L);      // 延迟运行
    }
    
    /**
     * Same scheduling and Looper requirement as the four-argument overload, but the task always
     * takes the server path: isFromCreateGroup picks the searchUser endpoint over contacts.
     */
    public void setFilterKeywords(String s, boolean isFromCreateGroup, ArrayList<Long> cacheHasMembers) {
        contactItems.clear();
        notifyDataSetChanged();
        if (searchHandler != null && searchTask != null) {
            searchHandler.removeCallbacks(searchTask);
        }
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()   // or .detectAll() for all detectable problems
        .penaltyLog()      // 当触发StrictMode时即在LogCat里输出一条日志
        .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
        searchHandler = new Handler();
        searchTask = new SearchTask(s, isFromCreateGroup, cacheHasMembers);
        searchHandler.postDelayed(searchTask, 500L);      // 延迟运行
    	
    }

    /**
     * 在联系人搜索列表中进行的搜索
     */
    public void setFilterKeywords(String s) {
        // Runs at once on the caller's thread; because isUserFilter rejects items already
        // collected, an item repeated in the source list appears once.
        contactItems.clear();
        for (ContactItem ui : appc.getContactSearchItemList()) {            // 获取检索字段的Item
            if (isUserFilter(s, ui)) {
                contactItems.add(ui);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 在班级通知接收人列表中进行的搜索
     */
    public void setFilterKeywords(String s, int i) {
        // The int argument is not read; it only selects this overload, which searches the class
        // notice receiver list.
        contactItems.clear();
        for (ContactItem ui : appc.getClassNoticeReceiverList()) {
            if (isUserFilter(s, ui)) {
                contactItems.add(ui);
            }
        }
        notifyDataSetChanged();
    }

    public List<ContactItem> getAdapterList() {
        return contactItems;
    }

    @Override
    public View getView(int position, View view, ViewGroup vg) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_address_book_group, null);    // 从xml文件中把一个View Item取出来
            holder.ivPhoto = (ImageView) view.findViewById(R.id.item_address_book_group_item_photo);
            holder.tvMemberCount = (TextView) view.findViewById(R.id.item_address_book_group_item_count);
            holder.tvName = (TextView) view.findViewById(R.id.item_address_book_group_item_name);
            holder.tvTitle = (TextView) view.findViewById(R.id.item_address_book_group_title);
            holder.tvMsg = (TextView) view.findViewById(R.id.item_address_book_group_item_msg);
            view.setTag(holder);        // 将holder当做view的Tag保存在这里
        } else {
            holder = (ViewHolder) view.getTag();    // 根据view上携带的Tag来取得保存的ViewHolder
        }
        // Title and photo are reset on every bind because a recycled row may still show the
        // previous item's state.
        holder.tvTitle.setVisibility(View.GONE);
        holder.ivPhoto.setImageDrawable(null);
        ContactItem ci = contactItems.get(position);
        FoxBitmap photo = ci.getPhoto();
        String type = ci.getStatus();           // 类型不为空时，可能是论坛或通知
        // A non-null status marks a row with a message line; forum and notice statuses get fixed
        // icons, and any other status loads the avatar if there is one.
        if (type != null) {
            if (TYPE_FORUM.equals(type)) {
                holder.ivPhoto.setImageResource(R.drawable.forum_group_icon);
            } else if (TYPE_NOTICE.equals(type)) {
                holder.ivPhoto.setImageResource(R.drawable.forum_class_notice_icon);
            } else if (photo != null) {         // 有头像时加载头像
                bitmapManager.loadAvatarBitmap(appc, photo.getUrl(), photo.getId(),
                        ci.getRole(), holder.ivPhoto);
            }
            holder.tvMsg.setVisibility(View.VISIBLE);
            imageSpanUtils.setImgTextView(holder.tvMsg, ci.getMsg());
            // An empty message falls back to a label for the attachment type, which is empty text
            // for types other than VIDEO and PNG.
            if (!StringUtils.isEmpty(ci.getMsg())) {
                imageSpanUtils.setImgTextView(holder.tvMsg, ci.getMsg());
            } else {
                imageSpanUtils.setImgTextView(holder.tvMsg, getViewConversationContent(ci.getAttachmentType()));
            }
        } else {
            // Null status: plain contact row with the message line hidden.
            holder.tvMsg.setVisibility(View.GONE);
            if (photo != null) {
                bitmapManager.loadAvatarBitmap(appc, photo.getUrl(), photo.getId(), ci.getRole(),
                        holder.ivPhoto);
            }
        }
        // The count view shows the group name text and is hidden when that is null or empty.
        if (TextUtils.isEmpty(ci.getGroupName())) {
            holder.tvMemberCount.setVisibility(View.GONE);
        } else {
            holder.tvMemberCount.setVisibility(View.VISIBLE);
            holder.tvMemberCount.setText(ci.getGroupName());
        }
        holder.tvName.setText(ci.getName());
        return view;
    }

    /**
     * 判断联系人是否匹配关键字且尚未在结果列表中
     */
    private boolean isUserFilter(String s, ContactItem ui) {
        // All four name fields must be non-null for a match; each test is a case-sensitive
        // substring check, so "zh" matches a full pinyin containing "zh" but not "ZH".
        if (ui.getNameFirstPinYin() != null
                && ui.getName() != null
                && ui.getNameQuanPin() != null
                && ui.getNamePinyin() != null
                && (ui.getNameFirstPinYin().contains(s) || ui.getName().contains(s)
                || ui.getNameQuanPin().contains(s) || ui.getNamePinyin().contains(s))
                && !contactItems.contains(ui)
                ) {
            return true;
        }
        return false;
    }

    /**
     * 根据附件类型获取会话显示内容
     */
    public String getViewConversationContent(Attachment.Type attachmentType) {
        String result = "";
        if (attachmentType == Attachment.Type.VIDEO) {
            result = appc.getResources().getString(R.string.view_conversation_content_voice);
        } else if (attachmentType == Attachment.Type.PNG) {
            result = appc.getResources().getString(R.string.view_conversation_content_picture);
        }
        return result;
    }

    /**
     * Caches the row's child views in the row tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        public TextView tvName;
        public ImageView ivPhoto;
        public TextView tvMemberCount;
        public TextView tvTitle;
        public TextView tvMsg;
    }

    /**
     * 搜索类，里嵌了搜索的线程
     *
     */
    class SearchTask implements Runnable {
        private String keywords;
        private boolean isPubNote;
        private boolean isFromContactsView;
        private boolean isFromCreateGroup;
        private ArrayList<Long> cacheHasMembers;    // 已有成员的id，从搜索结果中排除
        private String jsonData;    // 后台线程取得的网络结果
        /**
         * Set by the background thread before it reposts the task, so the second run skips the
         * fetch and parses jsonData.
         */
        private boolean fetched;

        /**
         * isFromCreateGroup stays false here, so when fromContactsView is true the server path
         * uses the contacts endpoint.
         */
        SearchTask(String s, boolean pubNote, boolean fromContactsView, ArrayList<Long> hasMembers) {       // 搜索的线程构造
            keywords = s;
            isPubNote = pubNote;
            isFromContactsView = fromContactsView;
            cacheHasMembers = hasMembers;
        }
        
        SearchTask(String s, boolean isFromCreateGroup, ArrayList<Long> hasMembers) {       // 搜索的线程构造
            keywords = s;
            isPubNote = false;
            isFromContactsView = true;
            this.isFromCreateGroup = isFromCreateGroup;
            cacheHasMembers = hasMembers;
        }

        @Override
        @SuppressWarnings("unchecked")
		public void run() {
            if (isFromContactsView && !fetched) {       // 网络请求在后台线程执行，完成后回到原线程继续
                // URL example: API host + "services/lexin/u/" + host id + "/searchUser" when
                // creating a group, otherwise "/contacts?limit=100"; the keyword goes in the
                // "search" parameter.
                final String url = appc.getApiHost() + "services/lexin/u/" + appc.getHost().getId()
                        + (isFromCreateGroup ? "/searchUser" : "/contacts?limit=100");
                // Captures the current handler so the repost goes to the same looper even if
                // setFilterKeywords replaces searchHandler in the meantime.
                final Handler handler = searchHandler;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("search", keywords);
                            jsonData = new HttpUtils().httpPostForString(appc, url, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set and reposted even when the request throws, so the second run then
                        // parses a null jsonData.
                        fetched = true;
                        handler.post(SearchTask.this);
                    }
                }).start();
                return;
            }
            // Also checked on the second run, so a task whose network thread was already running
            // when a newer keyword arrived drops its result and sends no message.
            if (searchTask != this) {     // 已有更新的搜索，丢弃本次结果
                return;
            }
            if(isFromContactsView && isFromCreateGroup){		// 个人创建群组
                HttpUtils httpUtils = new HttpUtils();
                String url = appc.getApiHost() + "services/lexin/u/" + appc.getHost().getId() + "/searchUser";
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("search", keywords);
                    String jsonData = this.jsonData;        // 已在后台线程取得
                    List<Searchedfriend> resultlist = new Gson().fromJson(
                    		jsonData, new TypeToken<List<Searchedfriend>>() {}.getType());
                    // A null parse result is treated as an empty list. An exception is caught
                    // below; in both cases run still applies the exclusion list and sends the
                    // message.
                    if(resultlist == null)
                    	resultlist = new ArrayList<Searchedfriend>();
                    User u = null;
                    // Each result becomes a User whose uid is the decimal string of its id, so the
                    // exclusion step can parse it back with Long.valueOf.
                    for (Searchedfriend sf : resultlist) {
                        u = new User();
                        u.setUserId(sf.getId());
                        u.setUid(String.valueOf(u.getUserId()));
                        u.setName(sf.getText());
                        u.setRole(sf.getRoles());
                        contactItems.add(new ContactItem(u, appc.getApiHost(), sf.getDeptName()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isFromContactsView) {
                HttpUtils httpUtils = new HttpUtils();
                String url = appc.getApiHost() + "services/lexin/u/"
                        + appc.getHost().getId() + "/contacts?limit=100";
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("search", keywords);
                    String jsonData = this.jsonData;        // 已在后台线程取得
                    // A null or non-object response leaves map null or makes the cast fail; the
                    // catch below absorbs this, and items added before a failure stay in the list.
                    Map<String, Object> map = new Gson().fromJson(jsonData, Map.class);
                    List<Map<String, Object>> nodeList = (List<Map<String, Object>>) map
                            .get("data");
                    // Without a data list the task returns here, skipping the exclusions and the
                    // callback message.
                    if(nodeList == null)
                    	return;
                    User u = null;
                    for (Map<String, Object> m : nodeList) {
                        u = new User();
                        // Gson reads untyped numbers as Double, so MapUtils.getLong converts
                        // userId; deptName defaults to an empty string when absent.
                        u.setUserId(MapUtils.getLong(m, "userId"));
                        u.setUid(String.valueOf(u.getUserId()));
                        u.setName(MapUtils.getString(m, "name"));
                        u.setRole(MapUtils.getString(m, "role"));
                        contactItems.add(new ContactItem(u, appc.getApiHost(), MapUtils.getString(m,
                                "deptName", "")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isPubNote) {
                // Local paths filter appc lists selected by the argument to getAllContactItems and
                // make no network request.
                for (ContactItem ui : appc.getAllContactItems(3)) {
                    if (isUserFilter(keywords, ui)) {
                        contactItems.add(ui);
                    }
                }
            } else {
                // Lists 1 and 2 are merged; an item found in both is added once because of the
                // contains checks.
                for (ContactItem ui : appc.getAllContactItems(1)) {
                    if (isUserFilter(keywords, ui) && !contactItems.contains(ui)) {
                        contactItems.add(ui);
                    }
                }
                for (ContactItem ui : appc.getAllContactItems(2)) {
                    if (isUserFilter(keywords, ui) && !contactItems.contains(ui)) {
                        contactItems.add(ui);
                    }
                }
            }
            
            // Walks backwards so removing index i does not shift items still to be checked; with
            // uids [5,7,9] and cacheHasMembers [7], index 1 is removed, leaving [5,9].
            if(cacheHasMembers != null && cacheHasMembers.size() > 0){
                for(int i = (contactItems.size() - 1); i > -1; i--){
                	if(cacheHasMembers.contains(Long.valueOf(contactItems.get(i).getUid()))){
                        contactItems.remove(i);
                	}
                }
            }
            // The message carries no data; the results stay in contactItems, which getAdapterList
            // returns.
            Message msg = new Message();
            searchCallback.sendMessage(msg);
        }
    }
}
