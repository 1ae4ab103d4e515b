/*
 * Shows a group's details and lets the user change its message setting, rename it, leave or
 * disband it, and open its members, notices, files and photos. Each onResume queues a load on the
 * app executor, and every server call runs there through TweetService. Results come back as
 * Message codes to a static Handler, which updates the views on the main thread. forumDTO from the
 * "key_forum_dto" extra is read by every task and screen change, while forumMember and forumRole
 * hold the result of the latest load. Both back paths rebuild the chat conversation and open the
 * chat view before finishing.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumMemberDTO;
import cn.teldebex.xiaoxin.manager.dto.MembersDTO;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.CircleImageView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.GroupSettingPopupWindow;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class GroupInfoActivity extends FoxIocActivity implements View.OnClickListener {

    /**
     * Declares a callback that takes a message-setting index, the same kind of value this activity
     * passes to the popup window's noticeRefresh after a load or a successful setting change.
     */
    public interface RefreshWindowState {
        void noticeRefresh(int set);
    }

    @ViewInject(id = R.id.parent_layout)
    private LinearLayout parent_layout;
    @ViewInject(id = R.id.tv_group_name)
    private TextView tv_group_name;
    @ViewInject(id = R.id.group_member_layout_title)
    private RelativeLayout group_member_layout_title;
    @ViewInject(id = R.id.tv_operate_group)
    private TextView tv_operate_group;
    @ViewInject(id = R.id.group_member_layout)
    private LinearLayout group_member_layout;
    @ViewInject(id = R.id.tv_group_info_setting)
    private TextView tv_group_info_setting;
    @ViewInject(id = R.id.group_info_setting_layout)
    private RelativeLayout group_info_setting_layout;

    @ViewInject(id = R.id.tv_group_memb_count)
    private TextView group_member_count;
    @ViewInject(id = R.id.btn_group_notices)
    private Button groupNoticeView;
    @ViewInject(id = R.id.btn_group_files)
    private Button groupFileView;
    @ViewInject(id = R.id.btn_group_photos)
    private Button groupPicView;

    @ViewInject(id = R.id.member_layout)
    private LinearLayout member_layout;

    @Inject
    private TweetService tweetService;
    @Inject
    public HttpUtils httpUtils;

    private HeaderView headerView;
    private RotateImageView headerBack;
    private Resources res;
    /**
     * Written on the executor thread by RequestDatasTask and read by the button listeners on the
     * main thread; it stays null until a load returns data.
     */
    private ForumMemberDTO forumMember;
    private ForumDTO forumDTO;
    private int iconSize;
    private String memberCount;
    private String ungroupStr;
    private String leavingGroupStr;
    /**
     * Compared with the member type string from the load: the creator may disband and rename, the
     * admin and a plain member may only leave, and the creator and admin also get the add-member
     * tile.
     */
    private static final String FORUM_ROLE_CREATER = "2";// 群主
    private static final String FORUM_ROLE_ADMIN = "1";// 管理员
    private static final String FORUM_ROLE_PERSONAL = "0";// 普通成员
    /**
     * Set from the forum's field id (3 means system). When true, the leave/disband action, the add
     * tile and renaming are all withheld.
     */
    private boolean isSystemForum = false;
    private BitmapManager bitmapManager;

    /**
     * Labels indexed by the setting value; onClick sends 0, 1 or 2 for the three popup rows.
     */
    private String[] settingStr;
    private GroupSettingPopupWindow window;

    /**
     * Codes sent to mHandler. NETWORK_ERROR, LEAVING_FORUM_FAIL and FORUM_SETTING_FAIL all show
     * the same network-error warning.
     */
    private static final int NETWORK_ERROR = 0;
    private static final int VIEW_DATAS_REFRESH = 1;
    private static final int FORUM_SETTING_FAIL = 2;
    private static final int FORUM_SETTING_SUCCESS = 3;
    private static final int LEAVING_FORUM_SUCCESS = 4;
    private static final int LEAVING_FORUM_FAIL = 5;
    private static final int VIEW_LOAD_FAIL = -1;

    private static final int RENAME_FORUM_NAME_SUCCESS = 6;
    private static final int RENAME_FORUM_NAME_FAIL = 7;
    private AppContext appContext;
    private FoxConfirmDialog dialogUngroup;
    private FoxConfirmDialog dialogLeaving;

    /**
     * Static with a weak reference, so queued results do not keep a finished activity in memory; a
     * message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<GroupInfoActivity> reference;

        public MyHandler(GroupInfoActivity activity) {
            reference = new WeakReference<GroupInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupInfoActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            // The success path for both leaving and disbanding, because both dialogs run the same
            // leavingForumTask.
            case LEAVING_FORUM_SUCCESS:
                activity.finish();
                break;
            case VIEW_DATAS_REFRESH:
                activity.initView((ForumMemberDTO) msg.obj);
                break;
            case FORUM_SETTING_FAIL:
                FoxToast.showWarning(activity.appContext, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                break;
            case FORUM_SETTING_SUCCESS:
                if (activity.window != null) {
                    activity.window.noticeRefresh(msg.arg1);
                }
                // arg1 is the value SendForumSetting sent (0, 1 or 2 from onClick) and is used
                // here as a direct index into the labels.
                activity.tv_group_info_setting.setText(activity.settingStr[msg.arg1]);
                break;
            case NETWORK_ERROR:
            case LEAVING_FORUM_FAIL:
                FoxToast.showWarning(activity.appContext, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                break;
            case VIEW_LOAD_FAIL:
                FoxToast.showToast(activity.appContext, activity.getResources().getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
                break;
            case RENAME_FORUM_NAME_SUCCESS:
                // Only the label changes here, but gotoChatView later copies this label into
                // forumDTO, so the new name reaches the chat screen.
                activity.tv_group_name.setText("" + msg.obj);
                break;
            case RENAME_FORUM_NAME_FAIL:
                FoxToast.showWarning(activity.appContext, activity.getResources().getString(R.string.forum_rename_fail), Toast.LENGTH_SHORT);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs on the
     * thread that owns the views.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.char_group_info_layout);
        res = getResources();
        this.appContext = (AppContext) getApplication();
        // Called to set density, which the text-size step below needs; the width it returns is not
        // used.
        getScreenWidth();
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(res.getString(R.string.view_title_group_info));
        this.headerBack = headerView.getRivBack();

        iconSize = res.getDimensionPixelSize(R.dimen.group_icon_size);
        memberCount = res.getString(R.string.view_title_group_member_count);
        settingStr = res.getStringArray(R.array.group_msg_setting_arrary);
        ungroupStr = res.getString(R.string.tv_group_info_ungroup);
        leavingGroupStr = res.getString(R.string.tv_group_info_leaving_group);

        // Turns the h4 dimension into density-independent units, then subtracts 2. For example,
        // 36px at density 2.0 gives 18, so the name labels use 16.
        this.tvNameSize = (int) (res.getDimension(R.dimen.h4) / density) - 2;
        this.bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.photo_default));
        initEvent();

        // The forum comes from the launching intent; a field id of 3 marks it as a system forum.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            forumDTO = (ForumDTO) b.get("key_forum_dto");
            if (3 == forumDTO.getFieldId()) {
                isSystemForum = true;
            } else {
                isSystemForum = false;
            }
        }

        if (forumDTO != null) {
            tv_group_name.setText(forumDTO.getName() + "");
        }
        // finish() does not stop onCreate, so the listener setup below still runs when there is no
        // forum.
        if (forumDTO == null) {
            finish();
        }

        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoChatView(forumDTO);
            }
        });
        // The settings popup is anchored to the root layout. The row ids it offers (ll_cancel,
        // ll_receive_alert, ll_receive_unalert, ll_unreceive) are dispatched in onClick.
        window = new GroupSettingPopupWindow(GroupInfoActivity.this, parent_layout);
        // Each of the three buttons copies the latest member type into forumDTO before passing it
        // on, so the next screen knows the user's role. Before the first load finishes, forumDTO
        // is passed without it.
        groupNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (forumMember != null)
                    forumDTO.setMemberType(forumMember.getMemberType());
                intent.putExtra("key_forum_dto", forumDTO);
                intent.setClass(GroupInfoActivity.this, GroupNoticeActivity.class);
                startActivity(intent);
            }
        });
        groupFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (forumMember != null)
                    forumDTO.setMemberType(forumMember.getMemberType());
                intent.putExtra("key_forum_dto", forumDTO);
                intent.setClass(GroupInfoActivity.this, GroupFileView.class);
                startActivity(intent);
            }
        });
        groupPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (forumMember != null)
                    forumDTO.setMemberType(forumMember.getMemberType());
                intent.putExtra("key_forum_dto", forumDTO);
                intent.setClass(GroupInfoActivity.this, GroupAlbumActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on the member or add-member screens show up
        // when the user returns.
        requestDatas();
    }

    /**
     * Rebuilds the screen from a load result: the role-dependent action, the name, the setting
     * label, the member count and the avatar strip.
     */
    private void initView(ForumMemberDTO fm) {
        // Cleared first, so repeated loads on each resume do not stack duplicate tiles.
        member_layout.removeAllViews();
        // Kept in a field because onClick and gotoGroupMembers read the role later.
        forumRole = fm.getMemberType();
        if (forumRole != null && !isSystemForum) {
            tv_operate_group.setVisibility(View.VISIBLE);
            if (FORUM_ROLE_CREATER.equals(forumRole)) {
                tv_operate_group.setText(ungroupStr);
            } else if (FORUM_ROLE_ADMIN.equals(forumRole)) {
                tv_operate_group.setText(leavingGroupStr);
            } else if (FORUM_ROLE_PERSONAL.equals(forumRole)) {
                tv_operate_group.setText(leavingGroupStr);
            }
        } else {
            tv_operate_group.setVisibility(View.GONE);
        }
        tv_group_name.setText(fm.getName());
        // A setting past the end of the labels falls back to label 0; with three labels, a set of
        // 5 shows label 0. The popup still receives the raw value.
        tv_group_info_setting.setText(settingStr[fm.getSet() >= settingStr.length ? 0 : fm.getSet()]);
        if (window != null) {
            window.noticeRefresh(fm.getSet());
        }
        // Fills the format string with the total member count from the server, not the number of
        // tiles shown.
        group_member_count.setText(String.format(getString(R.string.group_member_count), fm.getTotal()));
        ArrayList<MembersDTO> members = fm.getMembers();
        if (members != null) {
            int membersSize = members.size();
            for (int i = 0; i < membersSize; i++) {
                // Only indexes 0 to 4 get a tile, so at most five avatars appear; the loop goes on
                // over the rest of the list without adding anything.
                if (i <= 4) {
                    LinearLayout parentLayout = new LinearLayout(this);
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    parentLayout.setLayoutParams(layoutParams);
                    parentLayout.setOrientation(LinearLayout.VERTICAL);
                    CircleImageView im = new CircleImageView(this);
                    LayoutParams params = new LayoutParams(iconSize, iconSize);
                    params.setMargins(5, 10, 5, 0);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    im.setScaleType(ScaleType.FIT_XY);

                    // The avatar URL is the HTTP host followed by "xiaoxun/account/<uid>/avatar".
                    // The manager was built in onCreate with the default photo bitmap.
                    bitmapManager.loadAvatarBitmap(this, httpUtils.getHost() + "xiaoxun/account/" + members.get(i).getUid()
                            + "/avatar", members.get(i).getUid(), members.get(i).getRole(), im);
                    im.setFocusable(false);
                    im.setLayoutParams(params);
                    // Tapping any avatar opens the full member list rather than that member.
                    im.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            gotoGroupMembers();
                        }
                    });
                    TextView tvName = new TextView(this);
                    tvName.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvName.setTextColor(res.getColor(R.color.brief));
                    tvName.setTextSize(tvNameSize);
                    tvName.setSingleLine(true);
                    tvName.setText(members.get(i).getName());
                    // Single line, at most 4 ems and an end ellipsis keep long names within the
                    // tile width.
                    tvName.setMaxEms(4);
                    tvName.setEllipsize(TruncateAt.END);

                    parentLayout.addView(im);
                    parentLayout.addView(tvName);
                    member_layout.addView(parentLayout, layoutParams);
                }
            }
            // The add tile goes after the avatars, only for a creator or admin of a non-system
            // forum, and only when the member list is present.
            if (forumRole != null && (FORUM_ROLE_CREATER.equals(forumRole) || FORUM_ROLE_ADMIN.equals(forumRole)) && !isSystemForum) {
                LinearLayout parentLayout = new LinearLayout(this);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                parentLayout.setLayoutParams(layoutParams);
                parentLayout.setOrientation(LinearLayout.VERTICAL);
                ImageView im = new ImageView(this);
                LayoutParams params = new LayoutParams(iconSize, iconSize);
                params.setMargins(5, 10, 5, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
                im.setScaleType(ScaleType.FIT_XY);

                im.setImageResource(R.drawable.circle_plus);
                im.setFocusable(false);
                im.setLayoutParams(params);
                im.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoAddGroupMembers();
                    }
                });
                TextView tvName = new TextView(this);
                tvName.setGravity(Gravity.CENTER_HORIZONTAL);
                tvName.setTextColor(res.getColor(R.color.brief));
                tvName.setTextSize(tvNameSize);
                tvName.setSingleLine(true);
                tvName.setText(getString(R.string.add_member));
                tvName.setMaxEms(4);
                tvName.setEllipsize(TruncateAt.END);

                parentLayout.addView(im);
                parentLayout.addView(tvName);

                member_layout.addView(parentLayout, layoutParams);
            }
        }
    }

    /**
     * Null until the first load, which is why each role check in onClick tests for null first.
     */
    private String forumRole;

    private int tvNameSize;
    private float density;

    /**
     * Makes the activity the click listener for five views; onClick tells them apart by id.
     */
    void initEvent() {
        group_member_layout.setOnClickListener(this);
        tv_group_name.setOnClickListener(this);
        tv_operate_group.setOnClickListener(this);
        group_member_layout_title.setOnClickListener(this);
        group_info_setting_layout.setOnClickListener(this);
    }

    /**
     * Stores the display density as a side effect and returns the screen width in pixels.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        return dm.widthPixels;
    }

    private void requestDatas() {
        // Each call submits a new task holding the current forumDTO; earlier tasks are not
        // cancelled.
        appContext.getExecutor().execute(new RequestDatasTask(forumDTO));
    }

    private void leavingForum() {
        appContext.getExecutor().execute(leavingForumTask);
    }

    /**
     * Shared by the leave and disband dialogs. Only the exact string "true" counts as success; an
     * empty or any other reply, or an exception, reports failure.
     */
    private Runnable leavingForumTask = new Runnable() {

        @Override
        public void run() {
            try {
                String result = tweetService.leaveForum(appContext.getHost().getId(), forumDTO.getId(), GroupInfoActivity.this);
                if (!StringUtils.isEmpty(result) && "true".equals(result)) {
                    mHandler.sendEmptyMessage(LEAVING_FORUM_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(LEAVING_FORUM_FAIL);
                }
            } catch (TweetException e) {
                mHandler.sendEmptyMessage(LEAVING_FORUM_FAIL);
                e.printStackTrace();
            } catch (HttpException e) {
                mHandler.sendEmptyMessage(LEAVING_FORUM_FAIL);
                e.printStackTrace();
            }
        }
    };

    /**
     * Failure is split by cause: a false reply gives the rename-failed warning, and an exception
     * gives the network-error warning.
     */
    private class RenameForumName implements Runnable {

        String newName;

        private RenameForumName(String newName) {
            super();
            this.newName = newName;
        }

        @Override
        public void run() {
            try {
                boolean result = tweetService.renameForumName(appContext.getHost().getId(), forumDTO.getId(), newName, GroupInfoActivity.this);
                if (result) {
                    Message msg = new Message();
                    msg.what = RENAME_FORUM_NAME_SUCCESS;
                    msg.obj = newName;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(RENAME_FORUM_NAME_FAIL);
                }
            } catch (TweetException e) {
                mHandler.sendEmptyMessage(NETWORK_ERROR);
                e.printStackTrace();
            } catch (HttpException e) {
                mHandler.sendEmptyMessage(NETWORK_ERROR);
                e.printStackTrace();
            }
        }
    }

    private void renameForumName(String newName) {
        appContext.getExecutor().execute(new RenameForumName(newName));
    }

    private void gotoGroupMembers() {
        Intent intent = new Intent(this, GroupMemberActivity.class);
        Bundle b = new Bundle();
        // Passes the forum id, the field id, the role (null before the first load) and the system
        // flag to the member list.
        b.putLong("Id", forumDTO.getId());
        b.putLong("FieldId", forumDTO.getFieldId());
        b.putString("ForumRole", forumRole);
        b.putBoolean("ForumFlag", isSystemForum);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void gotoAddGroupMembers() {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("ViewFlag", "group_info_view");
        b.putLong("ForumId", forumDTO.getId());
        intent.putExtras(b);
        intent.setClass(this.getApplicationContext(), ContactsActivity.class);
        // Starts the contact picker for this forum. Any members added there appear after the
        // reload in onResume.
        startActivityForResult(intent, 0);
    }

    /**
     * Success means the reply map's "success" entry is "true". A null map, any other value or a
     * TweetException gives FORUM_SETTING_FAIL, and an HttpException gives NETWORK_ERROR.
     */
    private class SendForumSetting implements Runnable {
        int set;

        private SendForumSetting(int set) {
            super();
            this.set = set;
        }

        @Override
        public void run() {
            try {
                Map<String, String> map = tweetService.sendForumSetting(appContext.getHost().getId(), forumDTO.getId(), forumDTO.getFieldId(),
                        set, GroupInfoActivity.this);

                if (map != null) {
                    String isSet = map.get("success");
                    if ("true".equals(isSet)) {
                        Message msg = new Message();
                        msg.what = FORUM_SETTING_SUCCESS;
                        msg.arg1 = set;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(FORUM_SETTING_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(FORUM_SETTING_FAIL);
                }

            } catch (TweetException e) {
                mHandler.sendEmptyMessage(FORUM_SETTING_FAIL);
                e.printStackTrace();
            } catch (HttpException e) {
                mHandler.sendEmptyMessage(NETWORK_ERROR);
                e.printStackTrace();
            }
        }
    }

    private class RequestDatasTask implements Runnable {

        /**
         * Holds the forum captured when the task was queued; it hides the activity field of the
         * same name.
         */
        ForumDTO forumDTO;

        public RequestDatasTask(ForumDTO forumDTO) {
            this.forumDTO = forumDTO;
        }

        @Override
        public void run() {
            try {
                // Sets the activity's forumMember from this worker thread before posting; the
                // handler gets the same object through msg.obj.
                forumMember = tweetService.loadForumInfo(appContext.getHost().getId(), forumDTO.getId(), forumDTO.getFieldId(),
                        GroupInfoActivity.this);
                if (forumMember != null) {
                    Message msg = new Message();
                    msg.obj = forumMember;
                    msg.what = VIEW_DATAS_REFRESH;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
                }
            } catch (TweetException e) {
                mHandler.sendEmptyMessage(NETWORK_ERROR);
                e.printStackTrace();
            } catch (HttpException e) {
                mHandler.sendEmptyMessage(NETWORK_ERROR);
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getBeanLocation() {
        // Returned to the FoxIocActivity base class as the location of the bean file.
        return "beans.xml";//$NON-NLS-1$
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_group_name:
            // Only the creator of a non-system forum can rename, starting from the name currently
            // shown.
            if (!isSystemForum && forumRole != null && FORUM_ROLE_CREATER.equals(forumRole)) {
                showRenameGroupDialog(tv_group_name.getText() + "");
            }
            break;
        case R.id.group_member_layout:
            gotoGroupMembers();
            break;
        case R.id.group_member_layout_title:
            gotoGroupMembers();
            break;
        case R.id.group_info_setting_layout:
            window.show();
            break;
        case R.id.tv_operate_group:
            // The creator gets the disband dialog, and an admin or plain member gets the leave
            // dialog. Both confirm into leavingForum, and an unknown or null role does nothing.
            if (forumRole != null) {
                if (FORUM_ROLE_CREATER.equals(forumRole)) {
                    showUngroupDialog();
                    break;
                }
                if (FORUM_ROLE_ADMIN.equals(forumRole) || FORUM_ROLE_PERSONAL.equals(forumRole)) {
                    showLeavingDialog();
                    break;
                }
            }
            break;
        // The popup rows: cancel only hides it, and the other three send setting 0, 1 or 2 and
        // then hide it. The label changes only after the server confirms.
        case R.id.ll_cancel:
            window.hide();
            break;
        case R.id.ll_receive_alert:
            sendForumSetting(0);
            window.hide();
            break;
        case R.id.ll_receive_unalert:
            sendForumSetting(1);
            window.hide();
            break;
        case R.id.ll_unreceive:
            sendForumSetting(2);
            window.hide();
            break;
        }
    }

    private void sendForumSetting(int set) {
        appContext.getExecutor().execute(new SendForumSetting(set));
    }

    /**
     * Dismisses the rename and confirm dialogs, which are only ever hidden, so their windows are
     * not left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renameGroupDialog != null) {
            renameGroupDialog.dismiss();
            renameGroupDialog = null;
        }
        if (dialogUngroup != null) {
            dialogUngroup.dismiss();
            dialogUngroup = null;
        }
        if (dialogLeaving != null) {
            dialogLeaving.dismiss();
            dialogLeaving = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true), so the default finish does not run; gotoChatView opens
        // the chat and finishes the activity itself.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoChatView(forumDTO);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private FoxConfirmDialog renameGroupDialog;

    /**
     * Each call builds a new dialog and replaces the field. The positive button checks the name
     * and, on an error, writes the message into the dialog and returns without hiding, so the user
     * can correct it.
     */
    private void showRenameGroupDialog(String groupName) {
        renameGroupDialog = new FoxConfirmDialog(this, getResources().getString(R.string.dialog_rename_group_name_title), null);
        final EditText et = renameGroupDialog.setEditTextVisbile();
        et.setMaxLines(100);
        et.setMaxEms(100);
        et.setText(groupName);
        renameGroupDialog.hideContentTextView();
        renameGroupDialog.setTextViewContentMinLines(1);
        renameGroupDialog.setDismissDisable();
        renameGroupDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Concatenating with "" turns the editor's text into a String.
                String newName = et.getText() + "";
                if (StringUtils.isEmpty(newName)) {
                    renameGroupDialog.setContent(getResources().getString(R.string.forum_new_name_is_null));
                    return;
                }
                // Allows 1 to 16 characters: a 17-character name shows the too-long message, and
                // an empty one shows the empty-name message.
                if (newName.length() > 16) {
                    renameGroupDialog.setContent(getResources().getString(R.string.forum_new_name_too_long));
                    return;
                }
                renameForumName(newName);
                // Hidden rather than dismissed, so the field keeps the dialog and onDestroy
                // dismisses it later.
                renameGroupDialog.hide();
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renameGroupDialog.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
        // Only a cancel clears the field; hiding through the buttons leaves it set for onDestroy
        // to dismiss.
        renameGroupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (renameGroupDialog != null) {
                    renameGroupDialog = null;
                }
            }
        });
        renameGroupDialog.show();

    }

    /**
     * Builds a new disband confirmation on each call. Confirming queues the same task used for
     * leaving and hides the dialog, and LEAVING_FORUM_SUCCESS then finishes the activity.
     */
    private void showUngroupDialog() {
        dialogUngroup = new FoxConfirmDialog(this, R.string.tv_group_info_ungroup, R.string.dialog_ungroup);
        dialogUngroup.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leavingForum();
                dialogUngroup.hide();
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogUngroup.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
        dialogUngroup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialogUngroup != null) {
                    dialogUngroup = null;
                }
            }
        });
        dialogUngroup.show();
    }

    /**
     * Same flow as the disband dialog but with the leave wording; a cancel clears the field so
     * onDestroy skips it.
     */
    private void showLeavingDialog() {
        dialogLeaving = new FoxConfirmDialog(this, R.string.tv_group_info_leaving_group, R.string.dialog_leaving_group);
        dialogLeaving.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leavingForum();
                dialogLeaving.hide();
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogLeaving.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
        dialogLeaving.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialogLeaving != null) {
                    dialogLeaving = null;
                }
            }
        });
        dialogLeaving.show();
    }

    /**
     * Copies the shown name into the forum so a rename carries over. It then builds a conversation
     * from the host plus "xiaoxun/" and the current user id, registers it with the app context,
     * opens the chat with no transition animation, and finishes.
     */
    private void gotoChatView(ForumDTO forum) {
        forum.setName(tv_group_name.getText() + "");
        Conversation conversation = forum.toConversation(httpUtils.getHost() + "xiaoxun/", appContext.getHost().getId());
        ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
        appContext.addConversationItem(conversationItem);
        UIUtils.toChatView(GroupInfoActivity.this, String.valueOf(forum.getId()), forum);
        this.overridePendingTransition(0, 0);
        finish();
    }
}
