/*
 * Runs the "me" settings tab: it shows the signed-in host's avatar, name, class or department and
 * signature, and routes each row to another screen or to logout. An avatar change runs album or
 * camera, then crop, then decode and rotate, then upload on the app executor, and results return
 * to the main thread through settingHandler. A background fetch of user info also reports through
 * settingHandler and redraws the department line. photoName is the one file shared by the camera,
 * crop and upload steps, and isDeleteCache decides whether onResume reloads the avatar. The
 * receiver and signature observer are added in onCreateView and must be removed in onDestroyView.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.tweet.exception.SettingException;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.model.SignatureModel;
import cn.teldebex.xiaoxin.album.task.SignatureManager;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.tweet.SettingService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.NotificationUtils;
import cn.teldebex.xiaoxin.widget.CircleImageView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SettingsView extends FoxIocFragment {

	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	@ViewInject(id = R.id.view_settings_user)
	private RelativeLayout llUser;
	@ViewInject(id = R.id.view_settings_general_ll)
	private LinearLayout llGeneralSettings;
	@ViewInject(id = R.id.view_settings_account_manager_ll)
	private LinearLayout llAccountManage;
	@ViewInject(id = R.id.view_settings_feeds)
	LinearLayout llFeeds;
	@ViewInject(id = R.id.view_settings_related_me_ll)
	LinearLayout llRelatedMe;
	@ViewInject(id = R.id.relatede_me_new_msg_count)
	private TextView relatedCountView;

	private MessageCount messageCount;
	@ViewInject(id = R.id.view_settings_praise_ll)
	private LinearLayout llPraise;
	@ViewInject(id = R.id.view_settings_feedback_ll)
	private LinearLayout llFeedback;// 意见反馈
	@ViewInject(id = R.id.view_settings_about_xxin_ll)
	private LinearLayout llAboutXxin;
	@ViewInject(id = R.id.view_settings_signature_ll)
	private LinearLayout llSignature;
	@ViewInject(id = R.id.view_settings_photo)
	private CircleImageView ivPhoto;
	@ViewInject(id = R.id.view_settings_signature_tv)
	private TextView tvSignature;
	@ViewInject(id = R.id.view_settings_class)
	private TextView tvUserClass;
	@ViewInject(id = R.id.view_settings_username)
	private TextView tvUserName;
	@ViewInject(id = R.id.view_settings_status)
	private TextView tvUserStatus;
	private BitmapManager bitmapManager;
	@ViewInject(id = R.id.view_settings_offline)
	private TextView btnOffline;
	/**
	 * Built once per fragment instance from a random UUID plus ".png". The camera writes to this
	 * path, crop writes to it and updateHeadToServer decodes from it, so all three steps of one
	 * avatar change use the same file.
	 */
	private String photoName = Constants.buildOriginPictureName(StringUtils.getUUID() + ".png");
	@ViewInject(id = R.id.view_settings_draft_box)
	private LinearLayout draftBox;

	private FoxListViewDialog dialogOperater;

	@ViewInject(id = R.id.loading_box)
	private View vLoading;

	private AppContext ac;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	private Uri origUri;
	private Bitmap originPic;

	private ContactItem host;
	@Inject
	private SettingService settingService;
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Starts true. onActivityResult sets it false after any OK result, so the onResume that
	 * follows the picker or crop screen skips the avatar reload. That onResume then sets it back
	 * to true.
	 */
	private Boolean isDeleteCache = true;
	public static final String TAG = "Xiaoxin-SettingsView";
	/**
	 * Replaced on an executor thread by getUserInfoTask, then read on the main thread by
	 * refreshClassName once GET_USER_INFO_SUCCESS arrives.
	 */
	private Map<String, Object> userInfo = new HashMap<String, Object>();
	private DbUtils db;
	private SharedPreferenceUtils sharedPreferenceUtils;


	@ViewInject(id = R.id.setting_level_tv)
	TextView levelTextView;

	/**
	 * The four notification ids that are cancelled together when the related-me row is opened
	 * while its badge is showing.
	 */
	private int[] noticeIds = new int[] { Constants.VALUE_NOTIFICATION_NEW_AT_ME, Constants.VALUE_NOTIFICATION_NEW_COMMENT, Constants.VALUE_NOTIFICATION_NEW_REPLY, Constants.VALUE_NOTIFICATION_NEW_LIKE };

	/**
	 * Can only raise or refresh the badge: a null count or a count of zero leaves it as it is. For
	 * example, a count of 3 shows "3", while a count of 0 changes nothing.
	 */
	private void freshNewCount(MessageCount mc) {
		if (mc != null && mc.getCount() > 0) {

			setViewCount(relatedCountView, mc.getCount());
		}
	}

	/**
	 * Writes the number first, then hides the badge for any count of zero or less. A count of 0
	 * leaves the text "0" but hides it; a count of 5 shows "5".
	 */
	private void setViewCount(TextView view, int count) {
		view.setText("" + count);
		if (count <= 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each SignatureManager notification calls setSignature through this observer.
		// onDestroyView removes it, so it does not outlive the view.
		SignatureManager.getInstance().addObserver(observer);
		View view = inflater.inflate(R.layout.view_settings, null);
		view.setFadingEdgeLength(0);
		// 初始化appContext
		ac = (AppContext) getActivity().getApplication();
		// Returns at once. The user-info result arrives later as a settingHandler message.
		getUserInfo();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(),
				R.drawable.pic_image_not_found_thumb));
		// The "account_settings" preferences; the logout paths clear the remember-account flag in
		// this store.
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_settings", getActivity());
		db = FoxDB.create(getActivity(), Constants.DB_NAME, Constants.DB_VERSION);

		// Seeds the badge from the shared NativeUtils count. A missing count counts as 0, which
		// keeps the badge hidden.
		setViewCount(relatedCountView,
				NativeUtils.getInstance(ac).getMessageCount() == null ? 0 : NativeUtils.getInstance(ac)
						.getMessageCount().getCount());

		// 初始化控件参数
		llAccountManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				popWarningDialog();
			}
		});

		// 通用设置
		llGeneralSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GeneralSettingsView.class);
				startActivity(intent);

			}
		});

		btnOffline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs the same steps, in the same order, as logout(): clear the remember flag,
				// stop the chat service, clear context data, close the XMPP connection, then
				// delete the stored account. A failure while deleting the account is only logged,
				// so the login screen still opens.
				sharedPreferenceUtils.put("key_is_remember_account", false);
				Intent msgIntent = new Intent(getActivity(), XmppChatService.class);
				ac.stopService(msgIntent);
				ac.clearAllContextData();
				XmppConnectTool.getInstance(ac).closeConnection();
				try {
					db.getDatabase().execSQL("DELETE FROM tb_account");
					ac.removeDefaultAccount();
				} catch (Exception e) {
					Log.e(TAG, "delete tb_account error:" + e.getMessage());
					e.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), LoginView.class);
				startActivity(intent);
				if (getActivity() instanceof Main) {
					((Main) getActivity()).onFinish();
				}
			}
		});
		List<TagItem> operationsList = new ArrayList<TagItem>();
		// 从相册获取
		operationsList.add(new TagItem(getString(R.string.from_album)));
		// 从相机获取
		operationsList.add(new TagItem(getString(R.string.from_camara)));
		// The dialog rows keep list order, so position 0 is the album and position 1 is the camera
		// in onItemClick.
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList, false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(), R.string.view_settings_head_change, adtOperations);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {

			@Override
			public void onDialogShow() {
				// Refreshes the list every time the dialog is shown.
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				// 从相册获取
				case 0:
					// Picks from external images. The chosen image's Uri comes back through
					// data.getData() under REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM.
					Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
					intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intentAlbum, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM);
					break;
				// 从相机获取
				case 1:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", false);
					// getCameraTempFile also stores this Uri in origUri. The camera result Intent
					// is never read, so onActivityResult crops origUri instead.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
					startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA);
					break;
				default:
					break;
				}
			}
		});
		// 更新头像
		ivPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogOperater.show();
			}
		});

		llUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses host, which onResume sets, to open the host's own signature page with the
				// host's id and role.
				Intent intent = new Intent();
				intent.putExtra("key_user_center_id", host.getId());
				intent.putExtra(SignatureActivity.TYPE, SignatureActivity.TYPE_SELF);
				intent.putExtra(SignatureActivity.ROLE, host.getRole());
				intent.setClass(getActivity(), SignatureActivity.class);
				startActivity(intent);
			}
		});

		llFeeds.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIhelper.toUserCenter(getActivity(), ac.getHost().getId(), ac.getHostRole());
			}
		});

		llRelatedMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// This fragment's own receiver also gets this broadcast and sets the badge to
				// zero.
				Intent intent1 = new Intent("cn.teldebex.Message.AT_HAS_NO");
				getActivity().sendBroadcast(intent1);
				// Only while the badge is visible: it clears the badge and the tab count, clears
				// the related-me XMPP cache, cancels the four notifications and resets the shared
				// count to 0. RelatedMeActivity opens in every case.
				if (relatedCountView.getVisibility() == View.VISIBLE) {
					setViewCount(relatedCountView, 0);
					initMeTabCount();

					// 只要现在了与我相关未读数量同时把其他三个数据也清空
					NativeUtils.getInstance(ac).getServiceBuilder().clearXmppCache(1, Constants.relatedMe);
					NotificationUtils.cancel(ac, noticeIds);
					NativeUtils.getInstance(ac).getMessageCount().setCount(0);

				}

				intent.setClass(getActivity(), RelatedMeActivity.class);
				startActivity(intent);
			}
		});

		// 小xin赞
		if (ac.getHost().isParent()) {
			llPraise.setVisibility(View.GONE);
		}
		// 意见反馈
		llFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoChatView();
			}
		});

		// 关于小xin
		llAboutXxin.setVisibility(View.VISIBLE);
		llAboutXxin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutxxinView.class);
				startActivity(intent);
			}
		});

		// 个性签名
		llSignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If the check fails, the join-class dialog appears instead of the signature
				// editor. The current status is passed as "def_sign" for editing.
				if (ac.OperAuthorVerify()) {

					Intent intent = new Intent(getActivity(), PublishSignActivity.class);
					intent.putExtra("def_sign", host.getStatus());
					startActivity(intent);
				} else {
					UIhelper.showJoinClassDialog(getActivity(), null);
				}
			}
		});

		// 显示草稿列表
		draftBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ViewDraftBox.class);
				startActivity(intent);
			
			}
		});

		// 后台的动态提示信息修改动作
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Settings.ACCOUNT_CHANGED");
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.teldebex.Message.AT_HAS_NO");
		getActivity().registerReceiver(broadcastReceiver, filter);
		return view;
	}

	/**
	 * Casts the host activity to Main without a check, so it requires Main as the host. Zero is
	 * passed as the tab count.
	 */
	public void initMeTabCount() {
		((Main) getActivity()).flushFragmentViewTabCount(this, 0);
	}

	/**
	 * MESSAGE_RECEIVED rereads the shared count through freshNewCount, which can only raise the
	 * badge. AT_HAS_NO hides it.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.teldebex.Settings.ACCOUNT_CHANGED".equals(intent.getAction())) {
			} else if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				freshNewCount(NativeUtils.getInstance(ac).getMessageCount());

			} else if ("cn.teldebex.Message.AT_HAS_NO".equals(intent.getAction())) {
				setViewCount(relatedCountView, 0);
			}
		}
	};

	@Override
	public void onResume() {
		// The host is reread on every resume, so a signature or group name changed elsewhere
		// appears when the tab returns.
		host = ac.getHost();

		// An empty or null status shows the no-signature placeholder text.
		if (!StringUtils.isEmpty(host.getStatus())) {
			tvSignature.setText(host.getStatus());
		} else {
			tvSignature.setText(R.string.view_settings_signature_nodata);
		}

		// When the host has a photo, the cache entry for its URL is cleared and the avatar is
		// loaded from that URL again.
		if (isDeleteCache) {
			FoxBitmap photo = host.getPhoto();
			if (photo == null) {
				ivPhoto.setImageResource(R.drawable.photo_default);
			} else {
				bitmapManager.loadAvatarBitmap(ac, photo.getUrl(), photo.getId(), host.getRole(), ivPhoto);
			}
			if (photo != null) {
				bitmapManager.clearAvatarCache(photo.getUrl());
				bitmapManager.loadAvatarBitmap(ac, photo.getUrl(), photo.getId(), host.getRole(), ivPhoto);
			}
		} else {
			isDeleteCache = true;
		}
		String nameSt;
		// A null uid, or the literal string "null", shows the name alone. Otherwise the uid is
		// added in brackets, e.g. "name(12345)".
		if (ac.getHost().getUid() == null || ac.getHost().getUid().equals("null")) {// 如果没有获得学号，不在名字后面拼接学号
			nameSt = host.getName();
		} else {
			nameSt = host.getName() + "(" + ac.getHost().getUid() + ")";
		}

		tvUserName.setText(nameSt);

		// Type 4 hosts get the department label and all others the class label. A null or empty
		// group name falls back to the matching default text.
		if (ac.getHost().getGroupName() == null || ac.getHost().getGroupName().equals("")) {
			if (ac.getHost().getType() == 4) {
				tvUserClass.setText(getString(R.string.settings_profiles_department) + getString(R.string.default_department_name_text));
			} else {
				tvUserClass.setText(getString(R.string.settings_profiles_class) + getString(R.string.default_class_name_text));
			}
		} else {
			if (ac.getHost().getType() == 4) {
				tvUserClass.setText(getString(R.string.settings_profiles_department) + ac.getHost().getGroupName());
			} else {
				tvUserClass.setText(getString(R.string.settings_profiles_class) + ac.getHost().getGroupName());
			}
		}
		super.onResume();
		// Page tracking starts here and ends with the trackEndPage call in onPause.
		StatService.trackBeginPage(ac, getString(R.string.widget_footer_me));
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(AppContext.getInstance(), AppContext.getInstance().getString(R.string.widget_footer_me));
	}

	@Override
	public void onDestroyView() {
		// Undoes both registrations from onCreateView before the base class tears the view down.
		getActivity().unregisterReceiver(broadcastReceiver);
		SignatureManager.getInstance().deleteObserver(observer);
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK is ignored, and the chooser dialog then stays open.
		if (resultCode == Activity.RESULT_OK) {
			dialogOperater.dismiss();
			switch (requestCode) {
			// 从相册获取图片
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM:
				origUri = data.getData();
				startActionCrop(origUri);
				break;
			// 照相机照相后获取图片
			case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				// Crops origUri, which getCameraTempFile set when the camera was launched, because
				// the camera's returned data is not used.
				startActionCrop(origUri);
				break;
			// 剪切照片后（到相册／照相机）对图片进行操作
			case Constants.REQUEST_TYPE_GETIMAGE_BY_CROP:
				// The crop step wrote its output to photoName, so that file is the one uploaded.
				updateHeadToServer(photoName);
				break;
			default:
				break;
			}
			// Set after every OK result, including the first two steps of the chain. The onResume
			// on return therefore keeps the avatar already on screen.
			isDeleteCache = false;
		}
	}

	/**
	 * Runs on the main thread. It decodes the cropped file, turns it upright, fills in the host's
	 * photo entry and keeps a copy on the SD card. It then shows the loading box and hands the
	 * upload to the executor.
	 */
	private void updateHeadToServer(String picturePath) {
		// 将处理完的图片上传到服务端
		BitmapFactory.Options opts = BitmapUtils.unOomOpts();// 生成优化的、不溢出的bitmap
		// This decodes at full width and height, so the 150x150 crop is uploaded at its size.
		opts.inSampleSize = 1;
		originPic = BitmapFactory.decodeFile(picturePath, opts);
		// Reads the rotation recorded for the file. A value such as 90 rotates the bitmap by 90
		// degrees, and 0 leaves it unchanged.
		int degree = PhoneUtils.readPictureDegree(picturePath);
		if (degree != 0) {
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		FoxBitmap foxBitmap = host.getPhoto();
		// A host without a photo entry gets one, named by the host's id, at the avatar's address.
		if (foxBitmap == null) {
			foxBitmap = new FoxBitmap();
			foxBitmap.setId(host.getId());
			foxBitmap.setUrl(ac.getApiHost() + "account/" + host.getId() + "/avatar?default=false");
			host.setPhoto(foxBitmap);
		}
		host.getPhoto().setBitmap(originPic);
		// The local copy's path is the contact photo directory plus the photo id.
		// persistImageToSdCard below writes to the same place.
		foxBitmap.setUri(Constants.buildContactPhotoPath() + foxBitmap.getId());
		// Only fields marked with Gson's @Expose go into the photo JSON sent to the server.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		Contact contact = new Contact();
		contact.setPhotoJson(gson.toJson(foxBitmap));
		BitmapUtils.persistImageToSdCard(Constants.buildContactPhotoPath(), foxBitmap.getId(), originPic);
		vLoading.setVisibility(View.VISIBLE);
		ac.getExecutor().execute(new UpdateHeadToServer(contact));
	}

	/**
	 * Message codes that MyHandler switches on. The upload and user-info tasks post them from
	 * executor threads.
	 */
	public static final int VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS = 1;
	public static final int VIEW_STATE_SETTING_ERROR = -1;
	public static final int GET_USER_INFO_SUCCESS = 2;

	/**
	 * Runs on an executor thread. A SettingException or HttpException becomes an error toast
	 * through sendErrorMessage. Either way it then posts the head-change message, so
	 * setHeadPicture hides the loading box, and finally recycles the decoded bitmap.
	 */
	private class UpdateHeadToServer implements Runnable {
		Contact contact;

		private UpdateHeadToServer(Contact contact) {
			this.contact = contact;
		}

		@Override
		public void run() {
			try {
				// After the upload it deletes the local file and clears the cache entry for the
				// photo URL, so the next load fetches the new avatar.
				settingService.changeHeadPicture(host.getId(), contact, getActivity());// 将图片上传到服务器
				FileUtils.deleteFile(Constants.buildContactPhotoPath() + "/" + ac.getHost().getId());
				bitmapManager.clearAvatarCache(host.getPhoto().getUrl());
			} catch (SettingException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			}
			settingHandler.sendEmptyMessage(VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS);
			originPic.recycle();
		}
	}

	/**
	 * Only the positive button logs out. The negative button does nothing, and a touch outside the
	 * dialog dismisses it.
	 */
	private void popWarningDialog() {
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(getActivity(), R.string.sys_exit_title,
				R.string.dialog_settings_logout);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		foxDialog.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		foxDialog.show();
	}

	/**
	 * Static, and it holds the fragment only weakly, so queued messages do not keep a dead
	 * fragment alive. A cleared reference drops the message.
	 */
	static class MyHandler extends Handler {
		WeakReference<SettingsView> reference;

		public MyHandler(SettingsView activity) {
			this.reference = new WeakReference<SettingsView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_SETTING_ERROR:
				// getUserInfoTask posts this code with sendEmptyMessage, so obj is null on that
				// path and the toast receives a null text.
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
				break;

			case VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS:
				activity.setHeadPicture();
				break;
			case GET_USER_INFO_SUCCESS:
				activity.refreshClassName();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * A host without a photo shows default_avatar; otherwise the avatar loads from the photo URL.
	 * Either way the loading box is hidden.
	 */
	private void setHeadPicture() {
		FoxBitmap foxBitmap = host.getPhoto();
		if (foxBitmap == null) {
			ivPhoto.setImageResource(R.drawable.default_avatar);
		} else {
			bitmapManager.loadAvatarBitmap(ac, foxBitmap.getUrl(), foxBitmap.getId(), host.getRole(), ivPhoto);
		}
		vLoading.setVisibility(View.GONE);
	}

	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_SETTING_ERROR;
		msg.obj = errorMsg;
		settingHandler.sendMessage(msg);
	}

	/**
	 * Created with the fragment, so it uses the Looper of the thread that built the fragment. Its
	 * messages run there, and views may be touched from them.
	 */
	private MyHandler settingHandler = new MyHandler(this);

	private void showErrorMessage(String errorMsg) {
		FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	private void toAtMeView() {
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_AT_ME.toString());
		startActivity(intent);
	}

	private void toCommentAtMeView() {
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
		startActivity(intent);
	}

	private void toPraiseAtMeView() {
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_PRAISE_ME.toString());
		startActivity(intent);
	}

	/**
	 * Besides returning the file Uri for photoName, it stores it in origUri for the camera branch
	 * of onActivityResult.
	 */
	private Uri getCameraTempFile() {
		Uri uri = Uri.fromFile(new File(photoName));
		origUri = uri;
		return uri;
	}

	/**
	 * Asks the crop screen for a 150x150 result at quality 100, written to photoName, with the
	 * source Uri under "uri". The result comes back as REQUEST_TYPE_GETIMAGE_BY_CROP.
	 */
	private void startActionCrop(Uri uri) {
		Intent intent = new Intent(Constants.ACTION_CROP);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoName);
		intent.putExtra("uri", uri);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("quality", 100);
		startActivityForResult(intent, Constants.REQUEST_TYPE_GETIMAGE_BY_CROP);
	}

	/**
	 * Opens a chat with the fixed contact id "10" and a fixed display name.
	 */
	private void gotoChatView() {
		Intent intent = new Intent(getActivity(), FleafChatView.class);
		intent.putExtra("key_contact_id", "10");
		intent.putExtra("key_contact_name", "小秘书");
		startActivity(intent);
	}

	private Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// The notification data is cast to SignatureModel, so any other type would throw
			// ClassCastException here.
			setSignature((SignatureModel) data);
		}
	};

	/**
	 * Acts only on a non-null, successful model. It stores the new status on the app's host, then
	 * handles the three credit keys the same way: null removes the key and any other value stores
	 * it. Last, it redraws the signature from host, with the same placeholder rule as onResume.
	 */
	private void setSignature(SignatureModel model) {
		if (model != null && model.isSuccess()) {
			SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
			AppContext.getInstance().getHost().setStatus(model.getStatus());
			if (model.getCreditGet() == null) {
				prefer.remove("key_creditGet");
			} else {
				prefer.put("key_creditGet", model.getCreditGet());
			}
			if (model.getCreditLast() == null) {
				prefer.remove("key_creditLast");
			} else {
				prefer.put("key_creditLast", model.getCreditLast());
			}
			if (model.getCreditLevel() == null) {
				prefer.remove("key_creditLevel");
			} else {
				prefer.put("key_creditLevel", model.getCreditLevel());
			}
			if (!StringUtils.isEmpty(host.getStatus())) {
				tvSignature.setText(host.getStatus());
			} else {
				tvSignature.setText(R.string.view_settings_signature_nodata);
			}
		}
	}

	/**
	 * Called from the confirm dialog. It runs the same sequence as the offline button, and it
	 * opens the login screen even when deleting the account rows fails.
	 */
	private void logout() {
		sharedPreferenceUtils.put("key_is_remember_account", false);
		Intent msgIntent = new Intent(getActivity(), XmppChatService.class);
		ac.stopService(msgIntent);
		ac.clearAllContextData();
		XmppConnectTool.getInstance(ac).closeConnection();
		try {
			db.getDatabase().execSQL("DELETE FROM tb_account");
			ac.removeDefaultAccount();
		} catch (Exception e) {
			Log.e(TAG, "delete tb_account error:" + e.getMessage());
			e.printStackTrace();
		}
		Intent intent = new Intent(getActivity(), LoginView.class);
		startActivity(intent);
		if (getActivity() instanceof Main) {
			((Main) getActivity()).onFinish();
		}
	}

	/**
	 * 获取用户信息
	 * 
	 */
	private void getUserInfo() {
		// Returns at once; the fetch runs on the app executor.
		ac.getExecutor().execute(getUserInfoTask);
	}

	private Runnable getUserInfoTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Builds the request URL with the host id in two places, as the user and as the
				// space.
				String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + ac.getHost().getId()
						+ "/space/" + ac.getHost().getId() + "/info";
				String resultStr = httpUtils.httpGetForString(ac, url);
				Gson gson = new Gson();
				userInfo = gson.fromJson(resultStr, new TypeToken<Map<String, Object>>() {
				}.getType());
				// An empty map is reported as an error. A null parse result makes size() throw,
				// and the generic catch turns that into the same error message.
				if (userInfo.size() != 0) {
					settingHandler.sendEmptyMessage(GET_USER_INFO_SUCCESS);
				} else {
					settingHandler.sendEmptyMessage(VIEW_STATE_SETTING_ERROR);
				}
			} catch (HttpException e) {
				settingHandler.sendEmptyMessage(VIEW_STATE_SETTING_ERROR);
				e.printStackTrace();
			} catch (Exception e) {
				settingHandler.sendEmptyMessage(VIEW_STATE_SETTING_ERROR);
				e.printStackTrace();
			}

		}
	};

	/**
	 * Shows deptNames, or "" when that key is missing, under a role-based label. A "teacher" role
	 * gets the department label and any other role the settings_profiles_xy label, each with
	 * default text when the name is empty. If the fragment is detached it only stores the host and
	 * returns before touching any view.
	 */
	private void refreshClassName() {
		String classNames = (String) userInfo.get("classNames");
		String deptNames = userInfo.get("deptNames") == null ? "" : (String) userInfo.get("deptNames");
		String role = (String) userInfo.get("role");
		boolean isEmpty;

		isEmpty = StringUtils.isEmpty(deptNames);
		host.setGroupName(deptNames);

		if (getActivity() == null) {
			ac.setHost(host);
			return;
		}
		((AppContext) getActivity().getApplication()).setHost(host);
		ac.setHost(host);

		if (isEmpty) {
			if (role.equals("teacher")) {
				tvUserClass.setText(getString(R.string.settings_profiles_department) + getString(R.string.default_department_name_text));
			} else {
				tvUserClass.setText(getString(R.string.settings_profiles_xy) + getString(R.string.default_xy_name_text));
			}
		} else {
			if (role.equals("teacher")) {
				tvUserClass.setText(getString(R.string.settings_profiles_department) + deptNames);
			} else {
				tvUserClass.setText(getString(R.string.settings_profiles_xy) + deptNames);
			}
		}

	}

}
