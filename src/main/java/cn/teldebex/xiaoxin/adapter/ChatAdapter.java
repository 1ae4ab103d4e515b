/*
 * Binds chat messages into list rows, choosing among three row kinds and using a separate layout
 * for messages whose user name holds the '系统' marker. getView fills a cached holder with the row's
 * text, picture or voice content, date separator, send-state icons and click handlers. Taps on
 * pictures open a gallery, and taps on voice messages go to the registered input listener. A long
 * press fills the shared operations list for that message type, records operatePosition and shows
 * a dialog; the dialog's item click then copies, forwards or deletes the message at that position.
 * Avatars and thumbnails load through the app's bitmap manager, and a static HttpUtils bean
 * supplies the host for avatar URLs.
 */
package cn.teldebex.xiaoxin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.common.InputAcitonListener;
import cn.teldebex.xiaoxin.common.InputAction;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.view.FleafWebView;
import cn.teldebex.xiaoxin.view.ForwardActivity;
import cn.teldebex.xiaoxin.view.GalleryView;
import cn.teldebex.xiaoxin.view.SignatureActivity;
import cn.teldebex.xiaoxin.widget.LinkTextView;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends ArrayListAdapter<XmppMsg> {
	/**
	 * Created lazily by getAnimation, then shared by every sending-state icon.
	 */
	private Animation animSending;
	private InputAcitonListener mInputListener;
	private ClipboardManager clipboardManager;
	private FoxListViewDialog dialogOperater;
	/**
	 * operationsList backs this adapter; the long-press listener rewrites it and sets
	 * operatePosition before showing the dialog, and the dialog's item click reads both, so they
	 * must be set first.
	 */
	ListDialogAdapter adtOperations;
	List<TagItem> operationsList = new ArrayList<TagItem>();
	/**
	 * Stays -1 until the first long press records a row position.
	 */
	int operatePosition = -1;
	/**
	 * Own user id and photo URL, used only for the avatar on rows that are not type 0.
	 */
	private String myUid;
	private String myPhotoUrl;
	private ImageSpanUtils imageSpanUtils;
	/**
	 * Bounds for the rounded-corner scaling of a loaded thumbnail; singleImageWidth and
	 * singleImageHeight size the placeholder shown before loading.
	 */
	private int maxPicWidth, maxPicHeight;
	private int singleImageWidth, singleImageHeight;
	private AppContext appContext;
	private ServiceBuilder builder;
	/**
	 * Messages whose name equals this title are treated as system rows by getItemViewType.
	 */
	private String applyName;

	private static XmlBeanFactory beanFactory = null;

	static HttpUtils httpUtils = null;
	static {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", AppContext.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * Reads the user id from the "key_user_id" preference and the host's photo URL, prepares
	 * emotion spans for text rows, converts the dimension resources to pixels and builds the
	 * operations dialog once for the adapter's lifetime.
	 */
	public ChatAdapter(Activity context) {
		super(context);
		appContext = AppContext.getInstance();
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		myUid = appContext.getPreferenceValue("key_user_id");
		myPhotoUrl = appContext.getHost().getPhoto().getUrl();
		imageSpanUtils = new ImageSpanUtils(context, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames());
		maxPicWidth = context.getResources().getDimensionPixelSize(R.dimen.single_pic_max_width);
		maxPicHeight = context.getResources().getDimensionPixelSize(R.dimen.single_pic_max_heigth);
		singleImageWidth = (int) context.getResources().getDimension(R.dimen.chat_view_image_width);
		singleImageHeight = (int) context.getResources().getDimension(R.dimen.chat_view_image_height);
		initDeleteDialog();
		builder = new ServiceBuilder();
		applyName = mContext.getResources().getString(R.string.view_title_friends_apply);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns besides -1: 0 and 1 come from the message
		// type, and 2 marks system rows.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so a null entry's row is not recycled.
		int itemType = -1;
		XmppMsg msgItem = mList.get(position);
		if (null == msgItem) {
			itemType = -1;
			return itemType;
		}
		// Example: sys 0 and name "Alice" gives msgItem.getType(), such as 0 for a left row; a sys
		// value other than 0, or a name equal to applyName, gives 2.
		if (msgItem.getSys() == 0 && !applyName.equals(msgItem.getName())) {
			itemType = msgItem.getType();
		} else {
			itemType = 2; // for 系统消息
		}
		return itemType;
	}

	static class SysMessageHolder {
		TextView tvDate;
		TextView tvMessage;
	}

	/**
	 * Views of the system-row layout; only the avatar and data2 are filled in getView.
	 */
	static class ChatMessageSysHolder {
		ImageView img1;
		TextView data1, data2;
	}

	/**
	 * Caches the view lookups of the left and right layouts so recycled rows skip findViewById.
	 */
	static class ChatMessageHolder {
		ImageView ivPhoto;
		TextView chatMessageName;
		LinearLayout llBalloon, llPictures;
		LinearLayout chatTimeLayout;
		ImageView imageFile;
		TextView tvFriNews;
		ImageView ivSendSuccess, ivSendFail, ivSending;
		TextView tvBuinessCard, tvCreateDate, tvFacetime, tvLocation;
		LinearLayout chatNewsLayout, llVoice;
		TextView tvVoice;
		ImageView ivVoice;
		LinkTextView tvWords;
		TextView tvIsRead;
		View fileLayout;
		LinearLayout llContent;
		ProgressBar fileProgress;
		TextView tvFileName, tvFileSize;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int pos = position;
		final XmppMsg msgItem = mList.get(position);
		ChatMessageHolder holder = null;
		ChatMessageSysHolder sysHolder = null;
		// Inflates when there is no view to reuse, or when "this message has the marker" differs
		// from "the recycled view carries a sys holder". Example: a recycled system view passed
		// for an ordinary message gives false != true, so a new view is built and the cast below
		// never sees the wrong holder type.
		if (convertView == null || (msgItem.getUserName() != null && msgItem.getUserName().contains("系统")) != (convertView.getTag() instanceof ChatMessageSysHolder)) {
			holder = new ChatMessageHolder();
			sysHolder = new ChatMessageSysHolder();
			if (msgItem.getUserName() != null && msgItem.getUserName().contains("系统")) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.item_chat_left_sys, null);
				sysHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
				sysHolder.data1 = (TextView) convertView.findViewById(R.id.data1);
				sysHolder.data2 = (TextView) convertView.findViewById(R.id.data2);
				convertView.setTag(sysHolder);
			} else {
				// Type 0 uses the left layout; any other type, including a type-2 row whose name
				// lacks the marker, uses the right layout.
				if (getItemViewType(position) == 0) {
					convertView = mContext.getLayoutInflater().inflate(R.layout.item_chat_left, null);

				} else {
					convertView = mContext.getLayoutInflater().inflate(R.layout.item_chat_right, null);
				}
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.item_chat_photo);
				holder.llBalloon = (LinearLayout) convertView.findViewById(R.id.item_chat_message_body);
				holder.llPictures = (LinearLayout) convertView.findViewById(R.id.item_chat_pictures);
				holder.ivSendFail = (ImageView) convertView.findViewById(R.id.item_chat_state_send_fail);
				holder.ivSending = (ImageView) convertView.findViewById(R.id.item_chat_state_sending);
				holder.ivSendSuccess = (ImageView) convertView.findViewById(R.id.item_chat_state_send_success);
				holder.tvBuinessCard = (TextView) convertView.findViewById(R.id.item_chat_business_card);
				holder.tvCreateDate = (TextView) convertView.findViewById(R.id.chat_time_mark);
				holder.tvFacetime = (TextView) convertView.findViewById(R.id.item_chat_facetime);
				holder.tvLocation = (TextView) convertView.findViewById(R.id.item_chat_location);
				holder.llVoice = (LinearLayout) convertView.findViewById(R.id.item_chat_voice);
				holder.ivVoice = (ImageView) convertView.findViewById(R.id.item_chat_voice_icon);
				holder.tvVoice = (TextView) convertView.findViewById(R.id.item_chat_voice_length);
				holder.tvWords = (LinkTextView) convertView.findViewById(R.id.item_chat_words);
				holder.tvIsRead = (TextView) convertView.findViewById(R.id.item_chat_isread);
				holder.chatMessageName = (TextView) convertView.findViewById(R.id.item_chat_message_name);
				holder.chatTimeLayout = (LinearLayout) convertView.findViewById(R.id.time_mark_layout);
				holder.chatNewsLayout = (LinearLayout) convertView.findViewById(R.id.item_chat_news_layout);
				holder.llContent = (LinearLayout) convertView.findViewById(R.id.item_chat_content);
				holder.fileProgress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
				holder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
				convertView.setTag(holder);
			}
		} else {
			if (msgItem.getUserName() != null && msgItem.getUserName().contains("系统")) {
				sysHolder = (ChatMessageSysHolder) convertView.getTag();
			} else {
				holder = (ChatMessageHolder) convertView.getTag();
			}
		}
		if (msgItem.getUserName() != null && msgItem.getUserName().contains("系统")) {
			// System rows take the avatar from the friend id with server name and show the message
			// text in data2.
			appContext.getBitmapManager().loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", msgItem.getfriendIdWithServerName()), builder.trimFriendId(msgItem.getUserid()), null, sysHolder.img1);
			sysHolder.data2.setText(msgItem.getMessage());
		} else {
			if (msgItem.getUserName() == null || !msgItem.getUserName().contains("系统")) {
				// pos and msgItem are final so the listener can read them later; left rows open
				// the friend's profile, other rows open the user's own.
				holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getItemViewType(pos) == 0) {
							seeProfile(builder.trimFriendId(msgItem.getFriendid()), SignatureActivity.TYPE_FRIEND);
						} else {
							seeProfile(appContext.getHost().getId(), SignatureActivity.TYPE_SELF);
						}
					}
				});
			}
			// Left rows load the sender's avatar and show the sender name only when both a user
			// name and a group id are present, which is the case for group chat messages.
			if (getItemViewType(position) == 0) {
				appContext.getBitmapManager().loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", msgItem.getfriendIdWithServerName()), builder.trimFriendId(msgItem.getUserid()), null, holder.ivPhoto);
				if (!StringUtils.isEmpty(msgItem.getUserName()) && !StringUtils.isEmpty(msgItem.getGroupId())) {
					holder.chatMessageName.setVisibility(View.VISIBLE);
					holder.chatMessageName.setText(msgItem.getUserName());
				} else {
					holder.chatMessageName.setVisibility(View.GONE);
				}
			} else {
				// Right rows always show the user's own avatar, with the host role passed to the
				// bitmap manager.
				appContext.getBitmapManager().loadAvatarBitmap(appContext, myPhotoUrl, myUid, appContext.getHostRole(), holder.ivPhoto);
			}
			if (msgItem.getUserName() != null && msgItem.getUserName().contains("系统")) {
				holder.ivPhoto.setImageDrawable(convertView.getResources().getDrawable(R.drawable.icon_message_logo));
			}
			// Each case sets the visibility of every content view because the holder is reused
			// across message types; types not listed keep whatever visibility the recycled row
			// had.
			switch (msgItem.getMessageType()) {
			case 0: // 文字
				holder.llPictures.setVisibility(View.GONE);
				holder.tvBuinessCard.setVisibility(View.GONE);
				holder.tvFacetime.setVisibility(View.GONE);
				holder.tvLocation.setVisibility(View.GONE);
				holder.llVoice.setVisibility(View.GONE);
				holder.tvWords.setVisibility(View.VISIBLE);
				// Text is rendered with emotion spans and links; link taps go to
				// linkClickListener, and a long press opens the operations menu.
				holder.tvWords.setLinkText(imageSpanUtils, msgItem.getMessage());
				holder.tvWords.setOnLongClickListener(new CustomLongClickListener(msgItem.getMessageType(), pos));
				holder.tvWords.setLinkClickListener(linkClickListener);
				break;
			case 1: // 图片
				holder.llPictures.setVisibility(View.VISIBLE);
				holder.tvBuinessCard.setVisibility(View.GONE);
				holder.tvFacetime.setVisibility(View.GONE);
				holder.tvLocation.setVisibility(View.GONE);
				holder.llVoice.setVisibility(View.GONE);
				holder.tvWords.setVisibility(View.GONE);
				// loadOnePicture always adds a fresh ImageView, so the old one is cleared first;
				// otherwise recycled rows would stack thumbnails.
				holder.llPictures.removeAllViews();
				loadOnePicture(holder.llPictures, msgItem);
				break;
			case 2: // 语音
				holder.llPictures.setVisibility(View.GONE);
				holder.tvBuinessCard.setVisibility(View.GONE);
				holder.tvFacetime.setVisibility(View.GONE);
				holder.tvLocation.setVisibility(View.GONE);
				holder.llVoice.setVisibility(View.VISIBLE);
				holder.tvWords.setVisibility(View.GONE);
				// The length is formatted with Calendar.MINUTE; a length of zero or less hides the
				// label.
				if (msgItem.getLength() > 0) {
					String voiceLength = DateUtils.formatTimeLong(msgItem.getLength(), Calendar.MINUTE);
					holder.tvVoice.setVisibility(View.VISIBLE);
					holder.tvVoice.setText(voiceLength);
				} else {
					holder.tvVoice.setVisibility(View.GONE);
				}
				break;
			}
			// Shows the date separator only when adjustNeedUpdateTime says this message starts a
			// new time group.
			if (adjustNeedUpdateTime(position)) {
				holder.chatTimeLayout.setVisibility(View.VISIBLE);
				holder.tvCreateDate.setText(DateUtils.getDateToStr(Long.valueOf((msgItem.getTranstime()).getTime())));
			} else {
				holder.chatTimeLayout.setVisibility(View.GONE);
			}
			// Status 1 shows a retry icon that sends ACTION_2 with the message to the listener; 0
			// hides all state icons; -1 shows the spinning icon. clearAnimation matters because
			// the shared animation would otherwise keep a reused icon spinning.
			switch (msgItem.getSendStatus()) {
			case 1: // 发送失败
				holder.ivSendFail.setVisibility(View.VISIBLE);
				holder.ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInputListener != null) {
							mInputListener.onInputListener(InputAction.ACTION_2, msgItem);
						}
					}
				});
				holder.ivSending.setVisibility(View.GONE);
				holder.ivSending.clearAnimation();
				holder.ivSendSuccess.setVisibility(View.GONE);
				break;
			case 0: // 发送成功
				holder.ivSending.setVisibility(View.GONE);
				holder.ivSendFail.setVisibility(View.GONE);
				holder.ivSendSuccess.setVisibility(View.GONE);
				holder.ivSending.clearAnimation();
				break;
			case -1: // 发送中
				holder.ivSendFail.setVisibility(View.GONE);
				holder.ivSending.setVisibility(View.VISIBLE);
				holder.ivSendSuccess.setVisibility(View.GONE);
				holder.ivSending.startAnimation(getAnimation());
				break;
			}
			// The read marker is hidden on every row.
			holder.tvIsRead.setVisibility(View.GONE);
			// A picture tap opens the full image and a voice tap sends ACTION_1 with the message
			// and its position; other types ignore the tap.
			holder.llBalloon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (msgItem.getMessageType()) {
					case 1:
						loadBigPictures(msgItem);
						break;
					case 2:
						if (mInputListener != null) {
							mInputListener.onInputListener(InputAction.ACTION_1, msgItem, pos);
						}
						break;
					}
				}
			});
			holder.llBalloon.setOnLongClickListener(new CustomLongClickListener(msgItem.getMessageType(), pos));

			// The voice icon's background must be an AnimationDrawable for this cast. When
			// playback stops, the drawable returns to frame 0 so a recycled row does not freeze
			// mid-animation.
			AnimationDrawable ad = (AnimationDrawable) holder.ivVoice.getBackground();
			if (true == msgItem.isPlayAudio()) {
				if (!ad.isRunning()) {
					ad.start();
				}
			} else {
				if (ad.isRunning()) {
					ad.stop();
					ad.selectDrawable(0);
				}
			}
		}
		return convertView;
	}

	/**
	 * 加载单张缩略图
	 */
	private void loadOnePicture(LinearLayout llPictures, XmppMsg msgItem) {
		// The thumbnail's local path and URL go to the bitmap manager, which loads the image into
		// the placeholder view added here.
		String fileName = msgItem.getThumbPath();
		String url = msgItem.getThumb();
		ImageView subView = new ImageView(mContext);
		// The placeholder keeps the fixed chat image size until the bitmap arrives; the view is
		// then resized to the rounded bitmap, which has a corner radius of 30 and is bounded by
		// maxPicWidth and maxPicHeight.
		subView.setImageResource(R.drawable.half_rect_bg);
		subView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(singleImageWidth, singleImageHeight));
		llPictures.addView(subView);
		appContext.getBitmapManager().loadBitmap(url, fileName, subView, new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				Bitmap bm = BitmapUtils.getRoundedCornerBitmap(bitmap, 30f, maxPicWidth, maxPicHeight);
				container.setLayoutParams(new LinearLayout.LayoutParams(bm.getWidth(), bm.getHeight()));
				container.setImageBitmap(bm);
			}
		});
	}

	private Animation getAnimation() {
		// Loaded once from R.anim.circle with a one-second cycle, then reused.
		if (animSending == null) {
			animSending = AnimationUtils.loadAnimation(mContext, R.anim.circle);
			animSending.setDuration(1000);
		}
		return animSending;
	}

	/**
	 * Built once from the constructor. Showing the dialog flushes it; hiding it re-enables the
	 * link clicks that a long press disabled.
	 */
	private void initDeleteDialog() {
		adtOperations = new ListDialogAdapter(operationsList, false, mContext, false);

		dialogOperater = new FoxListViewDialog(mContext, R.string.view_conversation_operation, adtOperations);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {

			@Override
			public void onDialogShow() {
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {
				setLinkViewClick(true);
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The action is chosen by comparing the tapped item's title text with the string
				// resources, so the titles must match the ones added by CustomLongClickListener.
				XmppMsg chatMessageItem = mList.get(operatePosition);
				String typeItem = operationsList.get(position).getTitle();
				operationsList.add(new TagItem(mContext.getString(R.string.copy)));
				operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));

				if (mContext.getString(R.string.copy).equals(typeItem)) {
					if (clipboardManager != null) {
						clipboardManager.setPrimaryClip(ClipData.newPlainText("Simple text", "" + chatMessageItem.getMessage()));
					}
				} else if (mContext.getString(R.string.view_title_tweets_relay).equals(typeItem)) {
					if (chatMessageItem == null) {
						return;
					}

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Forwarding passes the whole message as a serializable "ForwardContent"
					// extra, starts ForwardActivity and then finishes the current activity.
					bundle.putSerializable("ForwardContent", chatMessageItem);
					intent.putExtras(bundle);
					intent.setClass(appContext, ForwardActivity.class);
					mContext.startActivity(intent);
					mContext.finish();
				} else if (mContext.getString(R.string.delete).equals(typeItem)) {
					// Deletion removes the message from the list and from the database by uuid,
					// refreshes the view, then removes the local file if a non-empty path names an
					// existing file.
					mList.remove(chatMessageItem);
					XmppDbTool.getInstance(mContext).deleteOneMessage(chatMessageItem.getUuid());
					notifyDataSetChanged();
					if (!StringUtils.isEmpty(chatMessageItem.getLocalPath())) {
						File pic = new File(chatMessageItem.getLocalPath());
						if (pic.exists()) {
							pic.delete();
						}
					}
				}
				// Reached after every branch except the early return for a null message.
				dialogOperater.hide();
			}
		});
	}

	/**
	 * The menu depends on the message type: text offers copy, relay and delete; picture offers
	 * relay and delete; types 2 and 3 offer delete only. Link clicks are disabled until the dialog
	 * hides, and true is returned so the long press is consumed and no click follows.
	 */
	private class CustomLongClickListener implements View.OnLongClickListener {
		/**
		 * Captured when the row is bound, so the menu and operatePosition match the message shown
		 * at that time.
		 */
		int messageType;
		int pos;

		CustomLongClickListener(int messageType, int pos) {
			this.messageType = messageType;
			this.pos = pos;
		}

		@Override
		public boolean onLongClick(View v) {
			switch (messageType) {
			case 0:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.copy)));
				operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				operatePosition = pos;
				dialogOperater.show();
				adtOperations.notifyDataSetChanged();
				break;
			case 1:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				operatePosition = pos;
				dialogOperater.show();
				adtOperations.notifyDataSetChanged();
				break;
			case 2:
			case 3:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				operatePosition = pos;
				dialogOperater.show();
				adtOperations.notifyDataSetChanged();
				break;
			}

			setLinkViewClick(false);

			return true;
		}
	}

	/**
	 * Opens SignatureActivity with the id and profile type, except when the id equals "10", in
	 * which case nothing happens.
	 */
	private void seeProfile(String uid, String type) {
		if (!uid.equals("10")) {
			Intent intent = new Intent();
			intent.putExtra("key_user_center_id", uid);
			intent.putExtra(SignatureActivity.TYPE, type);
			intent.setClass(mContext, SignatureActivity.class);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Position 0 always shows the date; later rows pass the previous and current transtime values
	 * to DateUtils.adjustNeedUpdate and show the date when it returns true.
	 */
	private boolean adjustNeedUpdateTime(int position) {
		boolean display;
		if (position == 0) {
			display = true;
		} else {
			XmppMsg msgItem = mList.get(position - 1);
			Date from = msgItem.getTranstime();

			Date to = mList.get(position).getTranstime();
			display = DateUtils.adjustNeedUpdate(from, to);
		}
		return display;
	}

	/**
	 * Without a listener, retry taps and voice taps do nothing.
	 */
	public void setOnInputListener(InputAcitonListener listener) {
		mInputListener = listener;
	}

	/**
	 * Sends the remote source, the local path and the CHAT_PIC gallery type so GalleryView can
	 * show the full picture.
	 */
	private void loadBigPictures(XmppMsg msg) {
		Intent intent = new Intent(mContext, GalleryView.class);
		intent.putExtra("key_url", msg.getSource());
		intent.putExtra("key_picture_path", msg.getLocalPath());
		intent.putExtra("key_picture_download_type", GalleryView.GalleryType.CHAT_PIC.toString());
		mContext.startActivity(intent);
	}

	/**
	 * Opens a web view with the URL as both title and address only while link clicks are enabled,
	 * which a long press turns off until the dialog hides. It returns true in both cases, so the
	 * tap is always consumed.
	 */
	private LinkTextView.OnLinkClickListener linkClickListener = new LinkTextView.OnLinkClickListener() {

		@Override
		public boolean onLinkClick(String url) {
			if (isLinkViewClick() == true) {
				Intent intent = new Intent(mContext, FleafWebView.class);
				intent.putExtra("key_title", url);
				intent.putExtra("key_url", url);
				mContext.startActivity(intent);
			}
			return true;
		}
	};
}
