/*
 * Lets the signed-in user search other users by keyword, see whether each result is a friend, a
 * pending application or a stranger, and send friend applications. The search button queues
 * loadFriendRunnable on the application's executor. That runnable first makes sure AppContext
 * holds the group list, then posts the search and turns each result into an Addfriend. Results and
 * failures come back as AddfriendsHandler messages keyed by the VIEW_ constants. The adapter
 * renders listaddfriends and sends taps to a profile screen, a chat screen or a confirm dialog
 * that runs PostAddfriend. On success, PostAddfriend marks the row pending and asks the handler to
 * redraw. currentSearchKey suppresses repeated identical searches.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.model.Addfriend;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ConversionContact;
import cn.teldebex.xiaoxin.model.Searchedfriend;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddfriendsView extends FoxIocFragmentActivity {

    /**
     * Message codes handled by AddfriendsHandler: negative values are failures, zero and one are
     * successes; the LOAD codes come from loadFriendRunnable and the APPLE_ADD codes from
     * PostAddfriend.
     */
    private static final int VIEW_LOAD_EXPCETION = -4;

    private static final int VIEW_APPLE_ADD_EXPCETION = -3;

    private static final int VIEW_APPLE_ADD_FAIL = -2;

    private static final int VIEW_LOAD_FAIL = -1;

    private static final int VIEW_LOAD_SUCCESS = 0;

    private static final int VIEW_APPLE_ADD_SUCCESS = 1;

    @ViewInject(id = R.id.widget_header_back)
    private RotateImageView ritBack;

    @ViewInject(id = R.id.view_contacts_addfriends_search_tv)
    private TextView tvSearch;

    @ViewInject(id = R.id.widget_header_title)
    private TextView tvTitle;

    @ViewInject(id = R.id.view_contacts_addfriends_list)
    private ListView lvAddfriends;

    @ViewInject(id = R.id.view_contacts_addfriends_search_et)
    private EditText etSearch;

    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;

    @Inject
    public HttpUtils httpUtils;

    private AppContext appContext;

    /**
     * Backing list of the adapter. A successful search refills it in place with clear and addAll,
     * and PostAddfriend and onActivityResult change the flags of its items.
     */
    private List<Addfriend> listaddfriends;

    private AddFriendAdapter adtAddfriend;

    private BitmapManager bitmapManager;

    private InputMethodManager imm;

    /**
     * Created with the activity instance, so it binds to the looper of the thread that constructs
     * the activity; it is the only route from worker runnables back to the views.
     */
    private AddfriendsHandler handler = new AddfriendsHandler(this);

    /**
     * Last trimmed query that was sent; tapping search with the same text does nothing. Because it
     * starts empty, tapping search with an empty field sends no request.
     */
    private String currentSearchKey = "";

    private FoxConfirmDialog dialogConfirm;

    /**
     * Runs on the executor thread; views are touched only through handler messages, except that
     * the query text is read here untrimmed.
     */
    private Runnable loadFriendRunnable = new Runnable() {

        @Override
        public void run() {
            String SearchKey = etSearch.getText().toString();
            if (!TextUtils.isEmpty(SearchKey)) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("search", SearchKey);
                try {
                    // The group list is downloaded and cached in AppContext only when it is null
                    // or empty. The host's role is checked as teacher, then parent, then student;
                    // if none matches, the list keeps its prior null or empty value and that value
                    // is stored.
                    List<ContactGroup> list = appContext.getGroupList();
                    if (list == null || list.size() == 0) {
                        String groupUrl = httpUtils.formatUrl(httpUtils.getHost() + "xiaoxun/services/lexin/pm" + "/"
                                + appContext.getHost().getId() + "/receivers/group/classify", null);
                        String data = httpUtils.httpGetForString(AddfriendsView.this, groupUrl);
                        Gson gson = new Gson();
                        if (appContext.getHost().isTeacher()) {
                            list = gson.fromJson(data, ConversionContact.TeacherContact.class).getExGroups();
                        }
                        else if (appContext.getHost().isParent()) {
                            list = gson.fromJson(data, ConversionContact.ParentContact.class).getExGroups();
                        }
                        else if (appContext.getHost().isStudent()) {
                            list = gson.fromJson(data, ConversionContact.StudentContact.class).getExGroups();
                        }
                        appContext.setGroupList(list);
                    }
                    String url = httpUtils.formatUrl(httpUtils.getHost() + "xiaoxun/services/lexin/u" + "/"
                            + appContext.getHost().getId() + "/searchUser", null);
                    String data = httpUtils.httpPostForString(AddfriendsView.this, url, map, null);
                    Gson gson = new Gson();
                    // Gson reads the body as a JSON array. A null or empty result is reported as
                    // VIEW_LOAD_FAIL, the "no one found" toast, rather than as an error.
                    List<Searchedfriend> resultlist = gson.fromJson(data, new TypeToken<List<Searchedfriend>>() {
                    }.getType());
                    if (resultlist != null && resultlist.size() > 0) {
                        List<Addfriend> newList = new ArrayList<Addfriend>();
                        for (Searchedfriend sf : resultlist) {
                            Addfriend af = new Addfriend();
                            af.setUid(sf.getId());
                            af.setRole(sf.getRoles());
                            af.setClassName(sf.getDeptName());
                            af.setName(sf.getText());
                            // Maps the server's friend field to a three-state Boolean: null means
                            // no relationship, "0" means false (an application is waiting), and
                            // any other string, such as "1", means true (already friends).
                            if (sf.getFriend() == null) {
                                af.setFriend_status(null);
                            }
                            else {
                                if (sf.getFriend().equals("0")) {
                                    af.setFriend_status(false);
                                }
                                else {
                                    af.setFriend_status(true);
                                }
                            }
                            newList.add(af);
                        }
                        handler.obtainMessage(VIEW_LOAD_SUCCESS, newList).sendToTarget();
                    }
                    else{
                        handler.sendEmptyMessage(VIEW_LOAD_FAIL);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(VIEW_LOAD_EXPCETION);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contacts_add_friend);
        appContext = (AppContext) this.getApplication();
        imm = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
        tvTitle.setText(R.string.addnewfriends);
        // The default photo is decoded once and handed to the BitmapManager that loads every row's
        // avatar.
        bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.photo_default));
        ritBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Compares trimmed text with the last query: if the last query was "li" and the
                // field holds "li ", the two are equal and no request is made.
                if (!currentSearchKey.equals(etSearch.getText().toString().trim())) {
                    currentSearchKey = etSearch.getText().toString().trim();
                    loadfriendData();
                    hideSoftInputFromWindow();
                }
            }
        });
        // The list starts empty, and the adapter is only created by initListview on the first
        // successful load, so adtAddfriend stays null until then.
        listaddfriends = new ArrayList<Addfriend>();
    }

    private void hideSoftInputFromWindow() {
        if (imm != null) {
            try {
                // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open; any error
                // from the input method is printed and ignored.
                imm.hideSoftInputFromWindow(tvSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh adapter on every successful load and rebinds the ListView to it, so the list
     * scrolls back to the top.
     */
    private void initListview() {
        adtAddfriend = new AddFriendAdapter();
        lvAddfriends.setAdapter(adtAddfriend);
        lvAddfriends.setDivider(null);
    }

    private void showLoading() {
        ivLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        ivLoading.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner before queueing the work; every outcome message of the runnable hides it
     * again.
     */
    private void loadfriendData() {
        showLoading();
        appContext.getExecutor().execute(loadFriendRunnable);
    }

    /**
     * Each application gets its own runnable that holds the Addfriend object, so the friend is
     * fixed when the dialog is confirmed, not when the request runs.
     */
    private void postAddfriend(Addfriend friend, String script) {
        appContext.getExecutor().execute(new PostAddfriend(friend, script));
    }

    /**
     * Gives the FoxIoc base class the name of the bean configuration resource.
     */
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    /**
     * Holds the activity only weakly, so messages that arrive after the activity has been
     * collected are dropped instead of touching dead views.
     */
    private static class AddfriendsHandler extends Handler {

        WeakReference<AddfriendsView> reference;

        public AddfriendsHandler(AddfriendsView activity) {
            reference = new WeakReference<AddfriendsView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddfriendsView activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case VIEW_APPLE_ADD_EXPCETION:
                    activity.hideLoading();
                    FoxToast.showWarning(activity, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                    break;
                case VIEW_APPLE_ADD_SUCCESS:
                    // PostAddfriend has already set this row's flag to false on the worker thread;
                    // the redraw shows it as waiting, and the toast shows the server's message.
                    activity.adtAddfriend.notifyDataSetChanged();
                    activity.hideLoading();
                    FoxToast.showToast(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                case VIEW_APPLE_ADD_FAIL:
                    activity.hideLoading();
                    FoxToast.showToast(activity, activity.getResources().getString(R.string.fail_msg), Toast.LENGTH_SHORT);
                    break;
                case VIEW_LOAD_EXPCETION:
                    // Clearing the last query lets the user retry the same text after a failure;
                    // the VIEW_LOAD_FAIL case below does the same.
                    activity.currentSearchKey = "";
                    activity.hideLoading();
                    FoxToast.showWarning(activity, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                    break;
                case VIEW_LOAD_FAIL:
                    activity.currentSearchKey = "";
                    activity.hideLoading();
                    FoxToast.showToast(activity, activity.getResources().getString(R.string.searchNoOne), Toast.LENGTH_SHORT);
                    break;
                case VIEW_LOAD_SUCCESS:
                    // Copies into the existing list, then rebuilds the adapter and hides the
                    // keyboard in case it reopened while loading.
                    activity.listaddfriends.clear();
                    activity.listaddfriends.addAll((List<Addfriend>) msg.obj);
                    activity.lvAddfriends.setVisibility(View.VISIBLE);
                    activity.initListview();
                    activity.hideSoftInputFromWindow();
                    activity.hideLoading();
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Caches a row's subviews in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView ivIcon;

        public TextView tvName;

        public TextView tvMessage;

        public TextView tvClass;

        public Button btnAddfriend;
        
        public Button btnTochat;
    }

    /**
     * Reads listaddfriends directly, so any change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    class AddFriendAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(AddfriendsView.this);

        @Override
        public int getCount() {
            return listaddfriends.size();
        }

        @Override
        public Object getItem(int position) {
            return listaddfriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contact_add_friends, null);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.view_contact_add_friend_iv);
                holder.tvName = (TextView) convertView.findViewById(R.id.view_contact_add_friend_name_tv);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.view_contact_add_friend_waiting_tv);
                holder.tvClass = (TextView) convertView.findViewById(R.id.view_contact_add_friend_class_tv);
                holder.btnAddfriend = (Button) convertView.findViewById(R.id.view_contact_add_friend_add_btn);
                holder.btnTochat = (Button) convertView.findViewById(R.id.view_contact_add_friend_tochat_btn);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The listeners below capture this position's friend and are set again on every bind,
            // so a recycled row never keeps the previous row's handlers.
            final Addfriend friend = listaddfriends.get(position);
            holder.tvName.setText(friend.getName());
            holder.ivIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the profile screen: a friend (true) opens as TYPE_FRIEND with isAdded
                    // false; a pending row (false) opens as a stranger with isAdded true; no
                    // relationship (null) opens as a stranger with isAdded false.
                    if (friend.isFriend_status() != null && friend.isFriend_status() == true) {
                        seeProfile(String.valueOf(friend.getUid()), null, friend.getRole(), SignatureActivity.TYPE_FRIEND, false);
                    }
                    else if (friend.isFriend_status() != null && friend.isFriend_status() != true) {
                        seeProfile(String.valueOf(friend.getUid()), null, friend.getRole(), SignatureActivity.TYPE_STRANGER, true);
                    }
                    else {
                        seeProfile(String.valueOf(friend.getUid()), null, friend.getRole(), SignatureActivity.TYPE_STRANGER, false);
                    }

                }
            });
            // Only the "student" and "teacher" roles get a label, with the class name added after
            // a space when present (class "3A" gives the student label, a space, then "3A"); any
            // other or empty role shows blank.
            if (TextUtils.isEmpty(friend.getRole())) {
                holder.tvClass.setText("");
            }
            else if ("student".equals(friend.getRole())) {
                if (TextUtils.isEmpty(friend.getClassName())) {
                    holder.tvClass.setText(R.string.role_student);
                }
                else {
                    holder.tvClass.setText(getString(R.string.role_student) + " " + friend.getClassName());
                }
            }
            else if ("teacher".equals(friend.getRole())) {
                if (TextUtils.isEmpty(friend.getClassName())) {
                    holder.tvClass.setText(R.string.role_teacher);
                }
                else {
                    holder.tvClass.setText(getString(R.string.role_teacher) + " " + friend.getClassName());
                }
            }
            else {
                holder.tvClass.setText("");
            }
            // The avatar URL is the host followed by xiaoxun/account/<uid>/avatar; for uid 42 the
            // path ends in account/42/avatar.
            bitmapManager.loadAvatarBitmap(
                    appContext,
                    httpUtils.getHost() + "xiaoxun/account/" + friend.getUid() + "/avatar",
                    String.valueOf(friend.getUid()), friend.getRole(), holder.ivIcon);
            // Picks the row's controls: null shows the add button, except on the signed-in user's
            // own row, found by comparing the uid with the host id parsed as a long; true shows
            // only the chat button; false shows only the waiting text.
            if (listaddfriends.get(position).isFriend_status() == null) {
                holder.btnTochat.setVisibility(View.GONE);
                holder.tvMessage.setVisibility(View.GONE);
                if (listaddfriends.get(position).getUid() == Long.parseLong(appContext.getHost().getId())) {
                    holder.btnAddfriend.setVisibility(View.GONE);
                }
                else {
                    holder.btnAddfriend.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (listaddfriends.get(position).isFriend_status()) {
                    holder.btnAddfriend.setVisibility(View.GONE);
                    holder.tvMessage.setVisibility(View.GONE);
                    holder.btnTochat.setVisibility(View.VISIBLE);
                }
                else {
                    holder.btnAddfriend.setVisibility(View.GONE);
                    holder.btnTochat.setVisibility(View.GONE);
                    holder.tvMessage.setVisibility(View.VISIBLE);
                }
            }
            
            holder.btnAddfriend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createConfirmDialog(position);
                }
            });
            holder.btnTochat.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Opens the chat with the contact's id, name and a contact item built by
                    // AppContext, then finishes this screen so Back does not return to the search.
                    Intent intent = new Intent(AddfriendsView.this, FleafChatView.class);
                    intent.putExtra("key_contact_id", String.valueOf(friend.getUid()));
                    intent.putExtra("key_contact_name", friend.getName());
                    intent.putExtra("key_contact_item", appContext.getGroupContactItem(friend.getUid(), friend.getName(), friend.getRole()));
                    startActivity(intent);
                    finish();
                }
            });
            return convertView;
        }

    }

    /**
     * Reads the friend when the button is tapped and creates a new dialog each time; the dialog's
     * text field supplies the optional application message.
     */
    private void createConfirmDialog(final int position) {
        final Addfriend friend = listaddfriends.get(position);
        dialogConfirm = new FoxConfirmDialog(AddfriendsView.this, R.string.confirmapplyTitle, R.string.confirmapplyMessage);
        final EditText et = dialogConfirm.setEditTextVisbile();
        dialogConfirm.setTextViewContentMinLines(2);
        dialogConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogConfirm.hide();
                // The trimmed text of the dialog's field is sent as the "script" form value of the
                // application.
                postAddfriend(friend, et.getText().toString().trim());
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogConfirm.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
        dialogConfirm.show();
    }

    /**
     * Gson target for the apply response: the success flag decides the outcome, and the message is
     * shown in the success toast.
     */
    class ApplyResult {

        private boolean success;

        private String message;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    /**
     * Sends one friend application to the row whose add button was tapped, even if a later
     * search has replaced listaddfriends since.
     */
    private class PostAddfriend implements Runnable {

        Addfriend friend;

        String script;

        private PostAddfriend(Addfriend friend, String script) {
            this.friend = friend;
            this.script = script;
        }

        @Override
        public void run() {
            // Form fields: the application text, the signed-in user's id as uid, and the target
            // user's id as fuid; both ids also appear in the URL path.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("script", script);
            map.put("uid", appContext.getHost().getId());
            map.put("fuid", friend.getUid());
            try {
                String url = httpUtils.formatUrl(httpUtils.getHost() + "xiaoxun/services/lexin" + "/"
                        + appContext.getHost().getId() + "/friend" + "/" + friend.getUid() + "/apply", null);
                String data = httpUtils.httpPostForString(AddfriendsView.this, url, map, null);
                Gson gson = new Gson();
                ApplyResult result = gson.fromJson(data, ApplyResult.class);
                // An empty body gives a null result from Gson and counts as failure. The flag is
                // set before the message is sent, so the redraw that the message triggers already
                // shows the row as waiting.
                if (result != null && result.isSuccess()) {
                    friend.setFriend_status(false);
                    Message msg = new Message();
                    msg.what = VIEW_APPLE_ADD_SUCCESS;
                    msg.obj = result.getMessage();
                    handler.sendMessage(msg);
                }
                else {
                    handler.sendEmptyMessage(VIEW_APPLE_ADD_FAIL);
                }
            }
            catch (HttpException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
            }
        }

    }

    /**
     * Returns the runtime class of this screen to the FoxIoc base class.
     */
    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    /**
     * Every caller here passes null as friendId. The request code lets SignatureActivity report an
     * application sent from the profile back to onActivityResult.
     */
    private void seeProfile(String uid, String friendId, String role, String type, boolean isAdded) {
        Intent intent = new Intent();
        intent.putExtra("key_user_center_id", uid);
        intent.putExtra(SignatureActivity.FRIEND_ID, friendId);
        intent.putExtra(SignatureActivity.TYPE, type);
        intent.putExtra(SignatureActivity.ROLE, role);
        intent.putExtra(SignatureActivity.ISADDED, isAdded);
        intent.setClass(AddfriendsView.this, SignatureActivity.class);
        startActivityForResult(intent, SignatureActivity.ADD_FRIEND_FORRESULT);
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg1 == Activity.RESULT_OK) {
            String uid = arg2.getStringExtra("key_user_center_id");
            if (!CollectionUtils.isEmpty(listaddfriends)) {
                for (int i = 0; i < listaddfriends.size(); i++) {
                    if (uid.equals(String.valueOf(listaddfriends.get(i).getUid()))) {
                        listaddfriends.get(i).setFriend_status(false);
                        break;
                    }
                }
                adtAddfriend.notifyDataSetChanged();
            }
        }

    }

}
