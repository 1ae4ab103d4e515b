/*
 * Binds a list of TweetItem objects to rows of a ListView and forwards taps on those rows to a
 * listener. getItemViewType picks one of three row types from whether the item quotes another
 * tweet or replies to one, and getView inflates the plain or the quoting layout to match. getView
 * caches each row's views in a ContentHolder kept in the view's tag, then refills every part of a
 * reused row: owner, text, read counts, pictures, praise, comments, voice button, attachments and
 * the quoted tweet. The praise drawables and the ImageSpanUtils built in the constructor are
 * shared by every row. Click callbacks go to OnTweetActionListener, and OnItemShowListener runs
 * last on each bind.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorrolor.foxui.menu.gallery.XxinGallery;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.ImageSpanUtils;

import java.util.Calendar;
import java.util.List;

public class TweetAdapter extends BaseAdapter {
	/**
	 * These three values must stay within 0 to getViewTypeCount() - 1, because ListView keeps its
	 * pool of reusable rows per type and indexes it by this number.
	 */
	private static final int DIRECT = 0;

	private static final int REPLY = 2;

	private static final int TRANSMIT = 1;

	private BitmapManager bitmapManager;
	private Context context;
	private boolean isTeacher;

	private String tweetReadcountStr;
	private String tweetReceiptStr;

	/**
	 * Created once and shared by every row, so each bind sets their bounds again before attaching
	 * them to a button.
	 */
	private Drawable paiseLikedImage = null, paiseImage = null;

	private OnItemShowListener onItemShowListener;
	private OnTweetActionListener onTweetActionListener;
	private ImageSpanUtils imageSpanUtils;
	private String userId;

	/**
	 * Held by reference, not copied, so changes the owner makes to this list show up on the next
	 * getCount and getView calls.
	 */
	private List<TweetItem> tweetItems;

	public TweetAdapter(String userId, List<TweetItem> tweetItems,
			BitmapManager bitmapManager, Context context) {
		this.context = context;
		this.userId = userId;
		this.tweetItems = tweetItems;
		this.bitmapManager = bitmapManager;
		isTeacher = AppContext.getInstance().getHost().isTeacher();

		// Button captions are looked up once here rather than on every bind.
		tweetReadcountStr = context.getResources().getString(
				R.string.view_tweet_readcount);
		tweetReceiptStr = context.getResources().getString(
				R.string.view_tweet_receipt);

		// Emotion tags and names are handed to ImageSpanUtils, which setImgTextView uses for the
		// owner's, the quoted and the reply text. The same small emotion dimension is passed for
		// both size arguments.
		imageSpanUtils = new ImageSpanUtils(context,
				EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(),
				context.getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_small),
				context.getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_small));

		paiseLikedImage = context.getResources().getDrawable(
				R.drawable.ic_praise_p);

		paiseImage = context.getResources().getDrawable(R.drawable.ic_praise_n);
	}

	@Override
	public int getCount() {
		return tweetItems.size();
	}

	@Override
	public Object getItem(int position) {
		return tweetItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list is reordered or
		// shrinks.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The quoted tweet is checked first, so an item with both a quoted and a reply tweet
		// counts as TRANSMIT. Example: quoted set and reply set gives 1, quoted null and reply set
		// gives 2, both null gives 0.
		TweetItem tweetItem = tweetItems.get(position);

		return tweetItem.getReferedTweet() != null ? TRANSMIT : (tweetItem
				.getReplayTweet() != null ? REPLY : DIRECT);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return (DIRECT, TRANSMIT,
		// REPLY).
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentHolder holder;

		// A recycled convertView always comes from the same view type as this position, so a
		// cached holder matches the layout the item needs. Only a fresh row needs inflating and
		// looking up.
		if (convertView == null) {
			if (getItemViewType(position) == DIRECT) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_tweet, null);
			} else if (getItemViewType(position) == TRANSMIT
					|| getItemViewType(position) == REPLY) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_tweet_transmit, null);
			}

			holder = new ContentHolder();

			holder.btnComment = (Button) convertView
					.findViewById(R.id.item_tweet_write_comment);
			holder.btnCommentCount = (Button) convertView
					.findViewById(R.id.item_tweet_comment_count);
			holder.btnPraise = (Button) convertView
					.findViewById(R.id.item_tweet_praise);
			holder.ggPictures = (GridLayout) convertView
					.findViewById(R.id.item_tweet_pictures);
			holder.ivMetal = (ImageView) convertView
					.findViewById(R.id.item_tweet_metal);
			holder.llAttachments = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_attachments);
			holder.llCommentBrief = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_comment_brief);
			holder.llCommentsPreview = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_comment_brief);
			holder.llCard = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_card);
			holder.rivOwenerPhoto = (ImageView) convertView
					.findViewById(R.id.item_tweet_photo);
			holder.rivVoicePlay = (ImageView) convertView
					.findViewById(R.id.item_tweet_voice_play);
			holder.rlPictureGallery = (RelativeLayout) convertView
					.findViewById(R.id.item_tweet_picture_gallery);
			holder.rlVoice = (RelativeLayout) convertView
					.findViewById(R.id.item_tweet_voice);
			holder.llPraiseComment = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_praise_comment_box);
			holder.tvCommentContent = (TextView) convertView
					.findViewById(R.id.item_tweet_comment_brief_content);
			holder.tvOwenerName = (TextView) convertView
					.findViewById(R.id.item_tweet_username);
			holder.tvFunction = (TextView) convertView
					.findViewById(R.id.item_tweet_function);
			holder.tvPublishDate = (TextView) convertView
					.findViewById(R.id.item_tweet_publish_date);
			holder.tvVoiceLength = (TextView) convertView
					.findViewById(R.id.item_tweet_voice_length);
			holder.tvVoicePlayCount = (TextView) convertView
					.findViewById(R.id.item_tweet_voice_play_count);
			holder.tvWords = (TextView) convertView
					.findViewById(R.id.item_tweet_words);
			holder.xgCommentsBrief = (XxinGallery) convertView
					.findViewById(R.id.item_tweet_comments);

			// Not every layout may hold this banner, so initFrom checks it for null before
			// colouring it.
			holder.identityBanner = convertView
					.findViewById(R.id.tweet_item_owner_banner);
			holder.tvReadAndSendCount = (TextView) convertView
					.findViewById(R.id.read_and_send_count);
			holder.rlReadcount = (RelativeLayout) convertView
					.findViewById(R.id.item_tweet_readcount_layout);
			holder.btnReadcount = (Button) convertView
					.findViewById(R.id.item_tweet_readcount);
			holder.btnReceipt = (Button) convertView
					.findViewById(R.id.item_tweet_receipt);

			// Must be set before initFrom runs, because initFrom reads its banner colours from
			// res.
			holder.res = context.getResources();

			// The quoted-tweet views exist only in the transmit layout, so a DIRECT holder leaves
			// them null. The blocks that use them further down run only for items whose quoted or
			// reply tweet is set, which is exactly what makes the type non-DIRECT.
			if (getItemViewType(position) == TRANSMIT
					|| getItemViewType(position) == REPLY) {
				holder.ivReferedPhoto = (ImageView) convertView
						.findViewById(R.id.item_tweet_transmit_photo);
				holder.tvReferedName = (TextView) convertView
						.findViewById(R.id.item_tweet_transmit_username);
				holder.tvReferedWords = (TextView) convertView
						.findViewById(R.id.item_tweet_transmit_words);
			}

			convertView.setTag(holder);
		} else {
			holder = (ContentHolder) convertView.getTag();
		}

		final TweetItem tweetItem = tweetItems.get(position);

		// Colours the identity banner from the item's role before the rest of the row is filled.
		holder.initFrom(tweetItem);

		// A quoting row shows the owner's name inside the item_tweet_transmit_name format string
		// instead of the bare name.
		if (tweetItem.getReferedTweet() == null) {
			holder.tvOwenerName.setText(tweetItem.getOwenerName());
		} else {
			holder.tvOwenerName.setText(context.getString(
					R.string.item_tweet_transmit_name,
					tweetItem.getOwenerName()));
		}

		// The title view is cleared and hidden first, because a recycled row may still hold the
		// previous item's title.
		holder.tvFunction.setVisibility(View.GONE);
		holder.tvFunction.setText("");
		if (!StringUtils.isEmpty(tweetItem.getTitle())) {
			holder.tvFunction.setVisibility(View.VISIBLE);
			holder.tvFunction.setText(tweetItem.getTitle());
		}

		holder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A missing photo gets the bundled default image. Otherwise the bitmap manager loads the
		// avatar by URL, id and role into the view.
		if (tweetItem.getPhoto() == null) {
			holder.rivOwenerPhoto.setImageResource(R.drawable.photo_default);
		} else {
			bitmapManager.loadAvatarBitmap(context, tweetItem.getPhoto()
					.getUrl(), tweetItem.getPhoto().getId(),
					tweetItem.getRole(), holder.rivOwenerPhoto);
		}

		if (StringUtils.isEmpty(tweetItem.getWords())) {
			holder.tvWords.setVisibility(View.GONE);
		} else {
			imageSpanUtils.setImgTextView(holder.tvWords, tweetItem.getWords());
			holder.tvWords.setVisibility(View.VISIBLE);
		}

		// A negative read or unread count hides the whole read block, and so do two zero counts.
		int readCount = tweetItem.getReadCount();
		int notReadCount = tweetItem.getNotReadCount();
		// 管理员不显示这个组件
		if (AppContext.getInstance().getHost().isAdmin()) {
			if (holder.rlReadcount != null) {
				holder.rlReadcount.setVisibility(View.GONE);
			}
		} else if ((readCount != 0 || notReadCount != 0)
				&& readCount >= 0 && notReadCount >= 0) {
			// Example: 3 read and 7 unread give a total of 10, and num_vs_total is formatted with
			// 3 and 10.
			int total = readCount + notReadCount;
			holder.tvReadAndSendCount.setText(String.format(
					context.getString(R.string.num_vs_total), readCount, total));
			// The tags give the row's position to the screen's click handler: the count opens who
			// read the notice, and a receiver asked for a receipt confirms it.
			holder.btnReadcount.setText(tweetReadcountStr);
			holder.btnReadcount.setTag(position);
			holder.btnReadcount.setVisibility(View.VISIBLE);
			holder.btnReceipt.setText(tweetReceiptStr);
			holder.btnReceipt.setTag(position);
			// The receipt button appears only when the item's receipt flag is 1, its receipt
			// status is not 2, and the current user is not the owner (userId differs from the
			// item's uid).
			holder.btnReceipt.setVisibility(tweetItem.getReceipt() == 1
					&& tweetItem.getReceiptStatus() != 2
					&& !userId.equals(tweetItem.getUid()) ? View.VISIBLE : View.GONE);

		} else {
			holder.tvReadAndSendCount.setText("");
			holder.btnReadcount.setVisibility(View.GONE);
			holder.btnReceipt.setVisibility(View.GONE);
		}

		// Assumes every item has a create date. The formatted string is then placed into one of
		// three date formats below.
		String publishDateText = DateUtils.getDateToStr(tweetItem
				.getCreateDate().getTime());

		FoxBitmap metal = tweetItem.getMetal();

		// A metal with a non-empty URL is loaded and shown, and the date reads as the metal reward
		// date. Without one, the date is worded as a transmit date for quoting rows and as a
		// publish date otherwise.
		if (metal != null && !StringUtils.isEmpty(metal.getUrl())) {
			holder.ivMetal.setVisibility(View.VISIBLE);
			bitmapManager.loadBitmap(metal.getUrl(), Constants
					.buildMetalPath(), metal.getId(), holder.ivMetal);

			holder.tvPublishDate.setText(context.getString(
					R.string.item_tweet_metal_reward_date, publishDateText));
		} else {
			if (tweetItem.getReferedTweet() != null) {
				holder.ivMetal.setVisibility(View.GONE);

				holder.tvPublishDate.setText(context.getString(
						R.string.item_tweet_transmit_date, publishDateText));
			} else {
				holder.ivMetal.setVisibility(View.GONE);

				holder.tvPublishDate.setText(context.getString(
						R.string.item_tweet_publish_date, publishDateText));
			}
		}

		// The grid keeps a fixed set of child ImageViews. This loop only sets their scale type and
		// shows the first n children, where n is the thumbnail count. Example: with 3 thumbnails
		// and 9 children, children 0 to 2 are visible and 3 to 8 are gone. Thumbnails beyond the
		// child count get no view.
		if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
			holder.rlPictureGallery.setVisibility(View.GONE);
		} else {
			holder.rlPictureGallery.setVisibility(View.VISIBLE);

			for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
				ImageView imageView = (ImageView) holder.ggPictures
						.getChildAt(i);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				if (tweetItem.getThumbPictures().size() == 1) {
					if (i == 0) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				} else if (i < tweetItem.getThumbPictures().size()) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
			holder.ggPictures.postInvalidate();
		}

		holder.btnPraise.setText(tweetItem.getPraiseCount() + "");

		holder.btnPraise.setText(tweetItem.getPraiseCount() + "");
		// setCompoundDrawables draws a drawable at its current bounds and does not measure it. The
		// bounds are therefore set to the drawable's minimum size before it is attached, and the
		// liked or unliked image is chosen from isLove.
		if (tweetItem.isLove() && paiseLikedImage != null) {
			paiseLikedImage.setBounds(0, 0, paiseLikedImage.getMinimumWidth(),
					paiseLikedImage.getMinimumHeight());
			holder.btnPraise.setCompoundDrawables(paiseLikedImage, null, null,
					null);
		} else if (tweetItem.isLove() == false && paiseImage != null) {
			paiseImage.setBounds(0, 0, paiseImage.getMinimumWidth(),
					paiseImage.getMinimumHeight());
			holder.btnPraise.setCompoundDrawables(paiseImage, null, null, null);
		}

		// Listeners are replaced on every bind and capture this bind's final item and position, so
		// a recycled row reports the item it shows now.
		holder.btnPraise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTweetActionListener != null) {
					onTweetActionListener.onTweetPraised(tweetItem, position);
				}
			}
		});

		// With no comments the brief comment gallery is hidden. With comments, the gallery and the
		// comment brief box are shown.
		if (CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
			if (holder.btnComment != null) {
				holder.btnComment.setVisibility(View.GONE);
			}

			if (holder.llCommentsPreview != null) {
				holder.llCommentsPreview.setVisibility(View.VISIBLE);
			}

			if (holder.xgCommentsBrief != null) {
				holder.xgCommentsBrief.setVisibility(View.GONE);
			}
		} else {
			if (holder.btnComment != null) {
				holder.btnComment.setVisibility(View.GONE);
			}

			if (holder.xgCommentsBrief != null) {
				holder.xgCommentsBrief.setVisibility(View.VISIBLE);
			}

			if (holder.llCommentsPreview != null) {
				holder.llCommentsPreview.setVisibility(View.VISIBLE);
			}
			holder.llCommentBrief.setVisibility(View.VISIBLE);
		}

		holder.btnCommentCount.setText(tweetItem.getCommentsCount() + "");
		// Tapping the comment count sends the same onTweetClicked callback as tapping the card.
		holder.btnCommentCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTweetActionListener != null) {
					onTweetActionListener.onTweetClicked(tweetItem, position);
				}
			}
		});

		if (tweetItem.getVoice() != null) {
			holder.rlVoice.setVisibility(View.VISIBLE);

			// The cast requires rlVoice's parent to be a LinearLayout. The voice block gets a top
			// margin only when the item has full pictures (getPictures, not the thumbnails), to
			// separate it from the picture grid.
			if (tweetItem.getPictures() != null
					&& tweetItem.getPictures().size() > 0) {
				((LayoutParams) holder.rlVoice.getLayoutParams()).topMargin = convertView
						.getResources()
						.getDimensionPixelOffset(
								R.dimen.item_tweet_voice_margin_top);
			} else {
				((LayoutParams) holder.rlVoice.getLayoutParams()).topMargin = 0;
			}

			holder.tvVoicePlayCount.setText(context.getString(
					R.string.item_tweet_voice_play_count,
					tweetItem.getVoicePlayCount()));

			// The voice length is passed to DateUtils.formatTimeLong together with
			// Calendar.MINUTE.
			holder.tvVoiceLength.setText(DateUtils.formatTimeLong(tweetItem.getVoice()
					.getLength(), Calendar.MINUTE));

			AnimationDrawable animVoicePlay = null;

			// The button's icon and its click target follow the item's voice state. READY shows
			// the play icon and asks to start. PREPARING shows a spinning loading icon and takes
			// no taps. PLAYING runs the frame animation and asks to pause. PAUSED shows the play
			// icon and asks to resume through onPlayButtonClicked. Any other state leaves the
			// button as the previous bind of this view left it.
			if (tweetItem.getVoiceState() == MediaState.READY) {
				if (animVoicePlay != null && animVoicePlay.isRunning()) {
					animVoicePlay.stop();
				}
				// A transparent background replaces any frame animation a PLAYING bind left as
				// this recycled view's background.
				holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
				holder.rivVoicePlay
						.setImageResource(R.drawable.icon_media_play_round_black);
				holder.rivVoicePlay.clearAnimation();
				holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onStartPlayButtonClicked(
									tweetItem, position);
						}
					}
				});
			} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
				if (animVoicePlay != null && animVoicePlay.isRunning()) {
					animVoicePlay.stop();
				}

				holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
				holder.rivVoicePlay
						.setImageResource(R.drawable.icon_media_loading_round_black);

				holder.rivVoicePlay.startAnimation(tweetItem.getAnimCircle(context));
				// Removing the listener means taps during loading send no callback.
				holder.rivVoicePlay.setOnClickListener(null);
			} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
				holder.rivVoicePlay.clearAnimation();
				// The image is cleared so the animated background set next is not covered.
				holder.rivVoicePlay.setImageDrawable(null);
				holder.rivVoicePlay
						.setBackgroundResource(R.anim.tweet_voice_play);

				// Starts whatever animation the item returns for this view, so playback shows as
				// moving frames while the state is PLAYING.
				tweetItem.getVoicePlayAnimation(context,
						holder.rivVoicePlay).start();
				holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onPauseButtonClicked(
									tweetItem, position);
						}
					}
				});
			} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
				if (animVoicePlay != null && animVoicePlay.isRunning()) {
					animVoicePlay.stop();
				}
				holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
				holder.rivVoicePlay
						.setImageResource(R.drawable.icon_media_play_round_black);
				holder.rivVoicePlay.clearAnimation();
				holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onPlayButtonClicked(
									tweetItem, position);
						}
					}
				});
			}
		} else {
			holder.rlVoice.setVisibility(View.GONE);
		}

		List<Attachment> attachments = tweetItem.getAttachments();

		if (!CollectionUtils.isEmpty(attachments)) {
			holder.llAttachments.setVisibility(View.VISIBLE);

			// Attachment rows are rebuilt on each bind. Removing the old ones first keeps a
			// recycled row from collecting the previous item's attachments.
			holder.llAttachments.removeAllViews();

			for (int i = 0; i < attachments.size(); i++) {
				// Only the last attachment gets no bottom gap. Example: with 3 attachments, the
				// first two get padding_small below them and the third gets 0.
				boolean isLast = i == (attachments.size() - 1) ? true : false;

				holder.llAttachments.addView(createAttachmentView(attachments
						.get(i), isLast));
			}

		} else {
			holder.llAttachments.setVisibility(View.GONE);
		}

		if (tweetItem.getReferedTweet() != null) {
			// A non-empty getNone() text replaces the quoted content: that text is shown alone,
			// and the quoted owner's name and photo are hidden.
			if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getNone())) {
				holder.tvReferedWords.setVisibility(View.VISIBLE);
				holder.tvReferedWords.setText(tweetItem.getReferedTweet()
						.getNone());

				holder.tvReferedName.setVisibility(View.GONE);
				holder.ivReferedPhoto.setVisibility(View.GONE);
			} else {
				holder.tvReferedName.setVisibility(View.VISIBLE);
				holder.ivReferedPhoto.setVisibility(View.VISIBLE);

				// Unlike the owner's photo above, the quoted tweet's photo is read with no null
				// check, so it must be set whenever this branch runs.
				bitmapManager.loadAvatarBitmap(context, tweetItem
						.getReferedTweet().getPhoto().getUrl(), tweetItem
						.getReferedTweet().getPhoto().getId(), tweetItem
						.getReferedTweet().getRole(), holder.ivReferedPhoto);
				holder.tvReferedName.setText(tweetItem.getReferedTweet()
						.getOwenerName());

				if (StringUtils.isEmpty(tweetItem.getReferedTweet().getWords())) {
					holder.tvReferedWords.setVisibility(View.GONE);
				} else {
					holder.tvReferedWords.setVisibility(View.VISIBLE);
					imageSpanUtils.setImgTextView(holder.tvReferedWords,
							tweetItem.getReferedTweet().getWords());
				}
			}
		}

		// Fills the same quoted-tweet views and does not change the name or photo visibility.
		// Because this runs after the quoted block, when both tweets are set, the reply's avatar,
		// name and words are what remains.
		if (tweetItem.getReplayTweet() != null) {
			bitmapManager.loadAvatarBitmap(context, tweetItem.getReplayTweet()
					.getPhoto().getUrl(), tweetItem.getReplayTweet().getPhoto()
					.getId(), tweetItem.getReplayTweet().getRole(),
					holder.ivReferedPhoto);
			holder.tvReferedName.setText(tweetItem.getReplayTweet()
					.getOwenerName());

			if (StringUtils.isEmpty(tweetItem.getReplayTweet().getWords())) {
				holder.tvReferedWords.setVisibility(View.GONE);
			} else {
				holder.tvReferedWords.setVisibility(View.VISIBLE);
				imageSpanUtils.setImgTextView(holder.tvReferedWords, tweetItem
						.getReplayTweet().getWords());
			}
		}

		holder.llCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onTweetActionListener != null) {
					onTweetActionListener.onTweetClicked(tweetItem, position);
				}
			}
		});

		// Only the last row gets padding_medium at the bottom. Other rows reset it to 0, because a
		// reused view may have been the last row before.
		if (position == (getCount() - 1)) {
			convertView.setPadding(convertView.getPaddingLeft(), convertView
					.getPaddingTop(), convertView.getPaddingRight(), context
					.getResources().getDimensionPixelSize(
							R.dimen.padding_medium));
		} else {
			convertView.setPadding(convertView.getPaddingLeft(), convertView
					.getPaddingTop(), convertView.getPaddingRight(), 0);
		}

		// Runs after every other step, so the listener sees a fully bound holder and anything it
		// changes is not overwritten.
		if (onItemShowListener != null) {
			onItemShowListener.onItemShow(holder, tweetItem, position);
		}

		return convertView;
	}

	/**
	 * Inflates a new row for each attachment. The icon comes from the attachment type, and ZIP
	 * uses the rar icon. For any other type no icon is set here, so the layout's own background
	 * stays.
	 */
	private View createAttachmentView(final Attachment attachment,
			boolean isLast) {
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.item_attachment, null);
		ImageView icon = (ImageView) convertView
				.findViewById(R.id.item_tweet_attachment_icon);
		TextView tvTitle = (TextView) convertView
				.findViewById(R.id.item_tweet_attachment_title);
		tvTitle.setText(attachment.getText());

		if (attachment.getType() == Attachment.Type.LINK) {
			icon.setBackgroundResource(R.drawable.icon_link_green);
		} else if (attachment.getType() == Attachment.Type.DOC) {
			icon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if (attachment.getType() == Attachment.Type.PPT) {
			icon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if (attachment.getType() == Attachment.Type.XLS) {
			icon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if (attachment.getType() == Attachment.Type.TXT) {
			icon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if (attachment.getType() == Attachment.Type.ZIP) {
			icon.setBackgroundResource(R.drawable.icon_file_rar);
		}

		// LINK attachments go to onLinkButtonClicked, and every other type goes to
		// onFileButtonClicked with the same attachment object.
		if (attachment.getType() == Attachment.Type.LINK) {
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTweetActionListener != null) {
						onTweetActionListener.onLinkButtonClicked(attachment);
					}
				}
			});
		} else {
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTweetActionListener != null) {
						onTweetActionListener.onFileButtonClicked(attachment);
					}
				}
			});
		}

		// Inflating with a null parent leaves the root without layout params, so new MATCH_PARENT
		// by WRAP_CONTENT params are made. The LinearLayout type matches llAttachments, the
		// container these rows are added to.
		LayoutParams params = (LayoutParams) convertView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		if (!isLast) {
			params.bottomMargin = context.getResources()
					.getDimensionPixelSize(R.dimen.padding_small);
		} else {
			params.bottomMargin = 0;
		}

		convertView.setLayoutParams(params);

		return convertView;
	}

	/**
	 * Caches one row's child views so a recycled row skips findViewById. The fields are public so
	 * an OnItemShowListener can reach them. Any field whose id is absent from the inflated layout
	 * stays null.
	 */
	public static class ContentHolder {
		public Button btnComment;
		public Button btnCommentCount;
		public Button btnPraise;
		public Button btnReadcount;
		public Button btnReceipt;
		public GridLayout ggPictures;
		public ImageView ivCommentHr;
		public ImageView ivMetal;
		public ImageView ivReferedPhoto;
		public LinearLayout llAttachments;
		public LinearLayout llCard;
		public LinearLayout llCommentBrief;
		public LinearLayout llCommentsPreview;
		public Resources res;

		public ImageView rivOwenerPhoto;
		public ImageView rivVoicePlay;
		public RelativeLayout rlPictureGallery;
		public LinearLayout llPraiseComment;
		public RelativeLayout rlVoice;
		public RelativeLayout rlReadcount;

		public TextView tvCommentContent;
		public TextView tvOwenerName;
		public TextView tvFunction;
		public TextView tvPublishDate;
		public TextView tvVoiceLength;
		public TextView tvVoicePlayCount;
		public TextView tvReadAndSendCount;
		public TextView tvReferedName;
		public TextView tvReferedWords;
		public TextView tvWords;

		public XxinGallery xgCommentsBrief;

		private View identityBanner;

		/**
		 * Maps the role string to a banner colour: "student", "teacher" and "parent" each get
		 * their own colour. Any other value, including null, gets the group colour, because the
		 * constant's equals is called with the role as the argument.
		 */
		public void initFrom(TweetItem tweetItem) {
			if (identityBanner != null) {
				if ("student".equals(tweetItem.getRole())) {
					identityBanner
							.setBackgroundColor(res.getColor(R.color.student_banner_color));
				} else if ("teacher".equals(tweetItem.getRole())) {
					identityBanner
							.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
				} else if ("parent".equals(tweetItem.getRole())) {
					identityBanner
							.setBackgroundColor(res.getColor(R.color.parent_banner_color));
				} else {
					identityBanner
							.setBackgroundColor(res.getColor(R.color.group_banner_color));
				}
			}
		}
	}

	/**
	 * Called once at the end of every getView, with the holder, item and position just bound.
	 */
	public static interface OnItemShowListener {
		public void onItemShow(final ContentHolder holder,
				final TweetItem tweetItem, final int position);
	}

	/**
	 * Receives clicks from the listeners getView and createAttachmentView attach. Every call site
	 * first checks the listener for null, so with none set, taps do nothing.
	 */
	public static interface OnTweetActionListener {
		public void onFileButtonClicked(Attachment attachment);

		public void onLinkButtonClicked(Attachment attachment);

		public void onOperationsShow(final TweetItem tweetItem,
				final int position);

		public void onPauseButtonClicked(final TweetItem tweetItem,
				final int position);

		public void onPlayButtonClicked(final TweetItem tweetItem,
				final int position);

		public void onStartPlayButtonClicked(final TweetItem tweetItem,
				final int position);

		public void onTweetClicked(final TweetItem tweetItem,
				final int position);

		public void onTweetDeleted(final TweetItem tweetItem,
				final int position);

		public void onTweetPraised(final TweetItem tweetItem,
				final int position);
	}

	/**
	 * Click handlers read this field when a tap happens, not when the row is bound, so a listener
	 * set after rows are displayed still receives their clicks.
	 */
	public void setOnTweetActionListener(
			OnTweetActionListener onTweetActionListener) {
		this.onTweetActionListener = onTweetActionListener;
	}

	public void setOnItemShowListener(OnItemShowListener onItemShowListener) {
		this.onItemShowListener = onItemShowListener;
	}
}
