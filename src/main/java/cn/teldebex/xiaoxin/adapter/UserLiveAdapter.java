/*
 * Binds a list of TweetItem records into rows of a user-centre timeline, using one of two row
 * layouts depending on whether a tweet embeds another tweet. getView fills a cached ContentHolder
 * for each row and, in order, sets the day header, the text, the medal, the pictures or emotion
 * image, the voice controls, the attachments, the embedded tweet and the vote block. It then wires
 * clicks to an OnTweetActionListener set from outside. Day headers come from dateRecords, which
 * addNodeValue updates on each bind and notifyTweetDeleted repairs when a row is removed. Vote
 * choices live in adapter fields shared by all rows: the check listeners in createVoteItemView
 * write them, and the vote button reads them.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet.TweetType;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.view.UserCenterRoom;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

public class UserLiveAdapter extends ArrayListAdapter<TweetItem> {
	private LayoutInflater inflater;
	private OnTweetActionListener onTweetActionListener;
	private BitmapManager bitmapManager;
	private HttpUtils httpUtils;
	private ImageSpanUtils imageSpanUtils;
	/**
	 * Id of the user whose centre is shown. The long-click handler compares it with the logged-in
	 * host's id to decide whether delete is offered.
	 */
	private String suid;
	/**
	 * Holds the chosen item id for a single-choice vote, or a comma-terminated list such as "b,c,"
	 * for a multiple-choice vote. currentVoteId is the vote those choices were last made on. Both
	 * start as null.
	 */
	private String selectedVoteIds = null;
	private String currentVoteId = null;
	private AppContext appContext;
	private UserCenterRoom uc;
	/**
	 * The host activity's list of long-press operations. The long-click handler clears it and then
	 * lets the host refill it for the pressed tweet.
	 */
	private List<TagItem> operationsList;
	/**
	 * The fixed seed gives the same colour sequence each time the adapter is created. Which header
	 * gets which colour still depends on the order in which rows are bound, so a header can change
	 * colour when it is rebound.
	 */
	private Random random = new Random(47);
	/**
	 * Circle drawables, one picked at random for each visible day header.
	 */
	private static int[] resIds = { R.drawable.shape_crile_1,
			R.drawable.shape_crile_2, R.drawable.shape_crile_3,
			R.drawable.shape_crile_4, R.drawable.shape_crile_5 };

	/**
	 * View type codes returned by getItemViewType. ListView requires them to stay in the range 0
	 * to getViewTypeCount() - 1.
	 */
	private static final int DIRECT = 0;
	private static final int TRANSMIT = 1;
	/**
	 * These initializers read mContext, so they rely on the superclass constructor having set it.
	 * Java runs them after super(context) returns and before the constructor body runs.
	 */
	private String today = mContext.getString(R.string.today);
	private String yesterday = mContext.getString(R.string.yesterday);
	/**
	 * Last label stored through setDateMark. In this class, addNodeValue only compares against it.
	 */
	private String dateMarkString = today;
	/**
	 * Maps a tweet id to its day label and holds at most one id per label: the id whose row shows
	 * the header. addNodeValue replaces the entry, rather than adding one, when a label is already
	 * present.
	 */
	private Map<String, String> dateRecords = new HashMap<String, String>();

	public UserLiveAdapter(Activity context) {
		super(context);
		inflater = LayoutInflater.from(mContext);
		appContext = AppContext.getInstance();
		// Every helper object comes from the hosting UserCenterRoom. With any other Activity they
		// stay null, and getView and the long-click handler would fail on them, so the adapter
		// expects to be built with that activity.
		if (mContext instanceof UserCenterRoom) {
			uc = (UserCenterRoom) mContext;
			operationsList = uc.getOperationsList();
			bitmapManager = uc.getBitmapManager();
			imageSpanUtils = uc.getImageSpanUtils();
			httpUtils = uc.getHttpUtils();
			suid = uc.getSuid();
		}
	}

	// Tweet返回的类型，区分转播和普通的
	@Override
	public int getItemViewType(int position) {
		// Rows that embed another tweet get the transmit layout, which has the extra views for the
		// referred user's name and words.
		TweetItem item = mList.get(position);
		return item.getReferedTweet() != null ? TRANSMIT : DIRECT;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct codes from getItemViewType. ListView then keeps a
		// separate recycle pool per layout, so a direct row never reuses a transmit view.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are looked up once per inflated row and kept in the view's tag. A recycled row
		// gets its holder back carrying another tweet's state, so each section below must set
		// every view it touches on every bind.
		ContentHolder holder = null;
		if (convertView == null) {
			if (getItemViewType(position) == DIRECT) {
				convertView = inflater.inflate(R.layout.user_center_item, null);
			} else if (getItemViewType(position) == TRANSMIT) {
				convertView = inflater
						.inflate(R.layout.user_center_transmit, null);
			}
			holder = new ContentHolder();
			holder.dateMark = (TextView) convertView
					.findViewById(R.id.data_mark);
			holder.crileImage = (ImageView) convertView
					.findViewById(R.id.imageView1);

			holder.viewCount = (TextView) convertView
					.findViewById(R.id.view_count);
			holder.ggPictures = (GridLayout) convertView
					.findViewById(R.id.item_tweet_pictures);
			holder.ivCommentHr = (ImageView) convertView
					.findViewById(R.id.item_tweet_comment_hr);
			holder.ivMetal = (ImageView) convertView
					.findViewById(R.id.item_tweet_metal);
			holder.llAttachments = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_attachments);
			holder.llCard = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_card);
			holder.rivVoicePlay = (ImageView) convertView
					.findViewById(R.id.item_tweet_voice_play);
			holder.rlPictureGallery = (RelativeLayout) convertView
					.findViewById(R.id.item_tweet_picture_gallery);
			holder.llVoice = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_voice);
			holder.tvVoiceLength = (TextView) convertView
					.findViewById(R.id.item_tweet_voice_length);
			holder.ivVoiceLoading = (ProgressBar) convertView
					.findViewById(R.id.item_tweet_voice_loading);
			holder.ivVoicePlaying = (ImageView) convertView
					.findViewById(R.id.item_tweet_voice_playing);
			holder.tvWords = (TextView) convertView
					.findViewById(R.id.item_tweet_words);
			// Only transmit layouts have these two views, so in direct holders the fields stay
			// null. They are read only when getReferedTweet() is non-null, which is the same test
			// that picked the layout.
			if (getItemViewType(position) == TRANSMIT) {
				holder.tvReferedName = (TextView) convertView
						.findViewById(R.id.item_tweet_transmit_username);
				holder.tvReferedWords = (TextView) convertView
						.findViewById(R.id.item_tweet_transmit_words);
			}

			holder.vVote = convertView.findViewById(R.id.item_tweet_vote);
			holder.llVoteItems = (LinearLayout) convertView
					.findViewById(R.id.item_tweet_vote_items);
			holder.rgVoteItems = (RadioGroup) convertView
					.findViewById(R.id.item_tweet_vote_radio_buttons);
			holder.tvVoteTotalCount = (TextView) convertView
					.findViewById(R.id.item_tweet_vote_total_count);
			holder.vVoteButtonBox = convertView
					.findViewById(R.id.item_tweet_vote_button_box);
			holder.tvVoteLimit = (TextView) convertView
					.findViewById(R.id.item_tweet_vote_limit);
			holder.btnVote = (Button) convertView
					.findViewById(R.id.item_tweet_vote_button);
			convertView.setTag(holder);
		} else {
			holder = (ContentHolder) convertView.getTag();
		}
		final TweetItem tweetItem = mList.get(position);

		holder.viewCount.setText(mContext.getString(R.string.view_count_pref)
				+ tweetItem.getViewCount());
		// Records this item in dateRecords before the lookup, so the header decision reflects
		// every row bound so far rather than the whole list.
		addNodeValue(tweetItem);
		// The header shows only on the row whose id is recorded for its day. Example: ids 105 and
		// 103 are both from today. Binding 105 records 105; binding 103 finds 105 already there
		// and larger, so only row 105 shows the today label.
		String dateMark = dateRecords.get(tweetItem.getId());
		if (dateMark != null) {
			holder.crileImage.setVisibility(View.VISIBLE);
			holder.dateMark.setVisibility(View.VISIBLE);
			holder.crileImage.setImageResource(resIds[random.nextInt(resIds.length)]);
			if (today.equals(dateMark)) {
				holder.dateMark.setText(today);
			} else if (yesterday.equals(dateMark)) {
				holder.dateMark.setText(yesterday);
			} else {
				holder.dateMark.setText(dateMark);
			}
		} else {
			holder.crileImage.setVisibility(View.GONE);
			holder.dateMark.setVisibility(View.GONE);
		}

		final Vote vote = tweetItem.getVote();
		if (StringUtils.isEmpty(tweetItem.getWords())) {
			holder.tvWords.setVisibility(View.GONE);
		} else {
			// A tweet marked isMore gets an ellipsis and a coloured "more" label appended as an
			// HTML font tag. setImgTextView renders this together with the highlighted names.
			if (!tweetItem.isMore()) {
				imageSpanUtils.setImgTextView(holder.tvWords,
						UIUtils.highlightAtName(tweetItem.getWords()));
			} else {
				imageSpanUtils.setImgTextView(holder.tvWords,
						UIUtils.highlightAtName(tweetItem.getWords()) + "..."
								+ "<font color=\"#0088cc\">"
								+ mContext.getString(R.string.more) + "</font>");
			}
			holder.tvWords.setVisibility(View.VISIBLE);
		}
		// A vote title replaces any text set above, as plain text, and makes the text view visible
		// even when the tweet has no words.
		if (vote != null && !StringUtils.isEmpty(vote.getTitle())) {
			holder.tvWords.setVisibility(View.VISIBLE);
			holder.tvWords.setText(vote.getTitle());
		}

		FoxBitmap metal = tweetItem.getMetal();
		// The medal image is loaded by its URL into the medal cache path, keyed by the medal's id.
		// Without a medal URL the view is hidden, whatever the tweet type.
		if (metal != null && !StringUtils.isEmpty(metal.getUrl())) {
			holder.ivMetal.setVisibility(View.VISIBLE);
			bitmapManager.loadBitmap(metal.getUrl(), Constants.buildMetalPath(),
					metal.getId(), holder.ivMetal);
		} else {
			if (tweetItem.getReferedTweet() != null) {
				holder.ivMetal.setVisibility(View.GONE);
			} else {
				holder.ivMetal.setVisibility(View.GONE);
			}
		}

		// With no pictures, the gallery is hidden unless the emotion id lies between
		// NOTE_EMOTION_BASE_ID and 59 inclusive. In that case the first grid cell shows the
		// emotion and the other cells are hidden.
		if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
			holder.rlPictureGallery.setVisibility(View.GONE);
			holder.ivCommentHr.setVisibility(View.VISIBLE);
			if (tweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID
					&& tweetItem.getEmotionId() <= 59) {
				holder.rlPictureGallery.setVisibility(View.VISIBLE);
				holder.ggPictures.setVisibility(View.VISIBLE);
				for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
					ImageView view = (ImageView) holder.ggPictures
							.getChildAt(i);
					view.setScaleType(ScaleType.FIT_CENTER);
					if (i == 0) {
						view.setVisibility(View.VISIBLE);
						// The array index is the offset from the base id, so an emotion id equal
						// to NOTE_EMOTION_BASE_ID shows EMOTIONS_NORMAL[0]. The click listener is
						// removed because a recycled cell may still hold a gallery listener.
						view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem
								.getEmotionId() - Constants.NOTE_EMOTION_BASE_ID]);
						view.setOnClickListener(null);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else {
			holder.rlPictureGallery.setVisibility(View.VISIBLE);
			holder.ivCommentHr.setVisibility(View.GONE);
			for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
				ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
				view.setScaleType(ScaleType.CENTER_CROP);
				// Each cell captures its own index, and the listener passes it with the tweet's
				// whole pictures JSON. The receiver can then open the gallery at the tapped
				// picture.
				final int pictureIndex = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onGalleryItemClicked(
									pictureIndex, tweetItem.getPicturesJson());
						}
					}
				});
				// A single picture is loaded at full size from getPictures() into cell 0 only.
				// Several pictures load thumbnails into the first n cells and hide the rest, so at
				// most getChildCount() pictures are shown.
				if (tweetItem.getThumbPictures().size() == 1) {
					if (i == 0) {
						view.setVisibility(View.VISIBLE);
						setCacheImage(view, tweetItem.getPictures().get(0),
								false, false);
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					if (i < tweetItem.getThumbPictures().size()) {
						view.setVisibility(View.VISIBLE);
						setCacheImage(view, tweetItem.getThumbPictures().get(i),
								true, false);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
			holder.ggPictures.postInvalidate();
		}

		if (tweetItem.getVoice() != null) {
			holder.llVoice.setVisibility(View.VISIBLE);
			holder.ivCommentHr.setVisibility(View.VISIBLE);
			// The voice length is formatted by DateUtils with minutes as the unit.
			holder.tvVoiceLength.setText(DateUtils.formatTimeLong(tweetItem
					.getVoice().getLength(), Calendar.MINUTE));
			// READY and PLAYING attach a listener that reports the tweet and the row position.
			// PREPARING shows only the spinner and removes the listener, so taps during loading do
			// nothing.
			if (tweetItem.getVoiceState() == MediaState.READY) {
				holder.rivVoicePlay.setVisibility(View.VISIBLE);
				holder.ivVoicePlaying.setVisibility(View.GONE);
				holder.ivVoiceLoading.setVisibility(View.GONE);
				holder.llVoice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onStartPlayButtonClicked(
									tweetItem, position);
						}
					}
				});
			} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
				holder.rivVoicePlay.setVisibility(View.GONE);
				holder.ivVoicePlaying.setVisibility(View.GONE);
				holder.ivVoiceLoading.setVisibility(View.VISIBLE);
				holder.ivVoiceLoading.setVisibility(View.VISIBLE);
				holder.llVoice.setOnClickListener(null);
			} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
				holder.rivVoicePlay.setVisibility(View.GONE);
				holder.ivVoicePlaying.setVisibility(View.VISIBLE);
				holder.ivVoiceLoading.setVisibility(View.GONE);
				holder.llVoice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onTweetActionListener != null) {
							onTweetActionListener.onPauseButtonClicked(
									tweetItem, position);
						}
					}
				});
			}
		} else {
			holder.llVoice.setVisibility(View.GONE);
			// The divider is set by each section in turn, and the last write wins. The attachment
			// and vote blocks below can undo this hide, so reordering the sections changes when
			// the divider shows.
			holder.ivCommentHr.setVisibility(View.GONE);
		}

		List<Attachment> attachments = tweetItem.getAttachments();
		if (!CollectionUtils.isEmpty(attachments)) {
			holder.llAttachments.setVisibility(View.VISIBLE);
			// Attachment rows are rebuilt on every bind because the container may still hold rows
			// of another tweet. isLast lets createAttachmentView leave no gap under the final row.
			holder.llAttachments.removeAllViews();
			for (int i = 0; i < attachments.size(); i++) {
				boolean isLast = (i == attachments.size() - 1);
				holder.llAttachments.addView(createAttachmentView(attachments
						.get(i), isLast));
			}
			holder.ivCommentHr.setVisibility(View.VISIBLE);
		} else {
			holder.llAttachments.setVisibility(View.GONE);
		}

		if (tweetItem.getReferedTweet() != null) {
			// A non-empty getNone() replaces the embedded tweet's content. Only that text shows,
			// and the owner name is hidden.
			if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getNone())) {
				holder.tvReferedWords.setVisibility(View.VISIBLE);
				holder.tvReferedWords
						.setText(tweetItem.getReferedTweet().getNone());
				holder.tvReferedName.setVisibility(View.GONE);
			} else {
				holder.tvReferedName.setVisibility(View.VISIBLE);
				holder.tvReferedName.setText(tweetItem.getReferedTweet()
						.getOwenerName());
				if (StringUtils.isEmpty(tweetItem.getReferedTweet().getWords())) {
					holder.tvReferedWords.setVisibility(View.GONE);
				} else {
					holder.tvReferedWords.setVisibility(View.VISIBLE);
					if (!tweetItem.getReferedTweet().isMore()) {
						imageSpanUtils.setImgTextView(
								holder.tvReferedWords,
								UIUtils.highlightAtName(tweetItem
										.getReferedTweet().getWords()));
					} else {
						imageSpanUtils.setImgTextView(
								holder.tvReferedWords,
								UIUtils.highlightAtName(tweetItem
										.getReferedTweet().getWords())
										+ "...<font color=\"#0088cc\">"
										+ mContext.getString(R.string.more)
										+ "</font>");
					}
				}
			}
		}

		// The vote block has three modes: results when isShowResult is true, single choice when
		// getType() is 0, and multiple choice when it is 1. Result rows and checkboxes go into
		// llVoteItems. Radio buttons go into the RadioGroup so that they exclude each other. Each
		// mode empties its container first.
		if (vote != null && !CollectionUtils.isEmpty(vote.getAnswerList())) {
			holder.vVote.setVisibility(View.VISIBLE);
			if (true == vote.isShowResult()) {
				holder.vVoteButtonBox.setVisibility(View.GONE);
				holder.tvVoteTotalCount.setVisibility(View.VISIBLE);
				holder.rgVoteItems.setVisibility(View.GONE);
				holder.llVoteItems.setVisibility(View.VISIBLE);
				holder.btnVote.setOnClickListener(null);
				holder.llVoteItems.removeAllViews();
				for (Vote.VoteItem voteItem : vote.getAnswerList()) {
					View voteItemView = createVoteItemView(vote.getId(),
							voteItem.getId(), voteItem.getTitle(),
							voteItem.getCount(), vote.getCount(),
							vote.isShowResult(), false);
					if (voteItemView != null) {
						holder.llVoteItems.addView(voteItemView);
					}
				}
				// The total passed to the string resource is the vote's overall count, not the sum
				// of the items' counts.
				holder.tvVoteTotalCount.setText(mContext.getString(
						R.string.item_tweet_vote_total_count, vote.getCount()));
			} else {
				if (vote.getType() == 0) {
					holder.vVoteButtonBox.setVisibility(View.VISIBLE);
					holder.tvVoteTotalCount.setVisibility(View.GONE);
					holder.llVoteItems.setVisibility(View.GONE);
					holder.rgVoteItems.setVisibility(View.VISIBLE);
					// A single-choice vote always shows a limit of 1. The multiple-choice branch
					// takes its limit from getAnswerLimit().
					holder.tvVoteLimit.setText(mContext.getString(
							R.string.item_tweet_vote_limit, 1));
					holder.rgVoteItems.removeAllViews();
					for (Vote.VoteItem voteItem : vote.getAnswerList()) {
						View voteItemView = createVoteItemView(vote.getId(),
								voteItem.getId(), voteItem.getTitle(),
								voteItem.getCount(), vote.getCount(),
								vote.isShowResult(), false);
						if (voteItemView != null) {
							holder.rgVoteItems.addView(voteItemView);
						}
					}
					// While the tweet is voting, the button is disabled and loses its listener, so
					// a second submit cannot be sent from this row until the flag clears and the
					// row is rebound.
					if (true == tweetItem.isVoting()) {
						holder.btnVote.setEnabled(false);
						holder.btnVote.setText(R.string.item_tweet_voting);
						holder.btnVote.setOnClickListener(null);
					} else {
						holder.btnVote.setEnabled(true);
						holder.btnVote.setText(R.string.item_tweet_vote);
						holder.btnVote.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (onTweetActionListener != null) {
									// The stored selection is sent only if it was made on this
									// vote. If the last check happened on another vote's row, null
									// is sent instead of that row's ids.
									onTweetActionListener.onVoteButtonClicked(
											vote.getId(),
											currentVoteId != null && currentVoteId.equals(vote.getId()) ? selectedVoteIds : null,
											tweetItem, position);
								}
							}
						});
					}
				} else if (vote.getType() == 1) {
					holder.vVoteButtonBox.setVisibility(View.VISIBLE);
					holder.tvVoteTotalCount.setVisibility(View.GONE);
					holder.llVoteItems.setVisibility(View.VISIBLE);
					holder.rgVoteItems.setVisibility(View.GONE);
					holder.tvVoteLimit.setText(mContext.getString(
							R.string.item_tweet_vote_limit,
							vote.getAnswerLimit()));
					holder.llVoteItems.removeAllViews();
					for (Vote.VoteItem voteItem : vote.getAnswerList()) {
						View voteItemView = createVoteItemView(vote.getId(),
								voteItem.getId(), voteItem.getTitle(),
								voteItem.getCount(), vote.getCount(),
								vote.isShowResult(), true);
						if (voteItemView != null) {
							holder.llVoteItems.addView(voteItemView);
						}
					}
					if (true == tweetItem.isVoting()) {
						holder.btnVote.setEnabled(false);
						holder.btnVote.setText(R.string.item_tweet_voting);
						holder.btnVote.setOnClickListener(null);
					} else {
						holder.btnVote.setEnabled(true);
						holder.btnVote.setText(R.string.item_tweet_vote);
						holder.btnVote.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (onTweetActionListener != null) {
									onTweetActionListener.onVoteButtonClicked(
											vote.getId(),
											currentVoteId != null && currentVoteId.equals(vote.getId()) ? selectedVoteIds : null,
											tweetItem, position);
								}
							}
						});
					}
				}

			}
			holder.ivCommentHr.setVisibility(View.VISIBLE);
		} else {
			// When the layout has no vote box, the divider keeps whatever state the earlier
			// sections gave it.
			if (holder.vVote != null) {
				holder.vVote.setVisibility(View.GONE);
				holder.ivCommentHr.setVisibility(View.VISIBLE);
			}
		}

		// A new listener is set on every bind so that it captures this row's tweet and position
		// rather than those of a recycled row.
		holder.llCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTweetActionListener != null) {
					onTweetActionListener.onTweetClicked(tweetItem, position);
				}
			}
		});

		holder.llCard.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 清除所有对当前动态的操作，根据条件添加
				operationsList.clear();
				// 只能删除自己发的动态且不能是勋章
				if (appContext.getHost().getId().equals(suid)
						&& tweetItem.getMetal() == null) {
					uc.addDeleteOper();
				} else if (tweetItem.getTweetType() != TweetType.ACTIVITY
						&& tweetItem.getTweetType() != TweetType.CLASS_ALBUM) {
					// Report is skipped for activity and class-album tweets, and it is never
					// offered together with delete.
					uc.addAccusationOper();
				}
				// 文章和分享要添加转播操作
				if (tweetItem.getTweetType() == TweetType.ESSAY
						|| tweetItem.getTweetType() == TweetType.SHARE) {
					uc.addTransOper();
				}
				// The listener is called only after the host has refilled the operations, so it
				// sees the complete list.
				if (onTweetActionListener != null) {
					onTweetActionListener.onOperationsShow(tweetItem, position);
				}
				// Returning true consumes the long click, so no click follows it.
				return true;
			}
		});

		// Only the last row gets extra bottom padding. The other rows reset it to 0 because they
		// may be recycled from a former last row.
		if (position == getCount() - 1) {
			convertView.setPadding(convertView.getPaddingLeft(), convertView
					.getPaddingTop(), convertView.getPaddingRight(), mContext
					.getResources()
					.getDimensionPixelSize(R.dimen.padding_medium));
		} else {
			convertView.setPadding(convertView.getPaddingLeft(), convertView
					.getPaddingTop(), convertView.getPaddingRight(), 0);
		}
		return convertView;
	}

	/**
	 * Loads a picture through bitmapManager, using the host from httpUtils with a fixed path
	 * segment appended. isThumb picks the thumbnail URL builder over the full-picture one. The
	 * bitmap's file path and id are passed as the local cache location and key, and isFromServer
	 * is passed through unchanged.
	 */
	public void setCacheImage(ImageView view, FoxBitmap foxBitmap,
			boolean isThumb, boolean isFromServer) {
		if (isThumb) {
			bitmapManager.loadBitmap(
					Constants.buildThumbPictureUrl(httpUtils.getHost()
							+ "xiaoxun/", foxBitmap), foxBitmap.getFilePath(),
					foxBitmap.getId(), view, isFromServer);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils
					.getHost()
					+ "xiaoxun/", foxBitmap), foxBitmap.getFilePath(),
					foxBitmap.getId(), view, isFromServer);
		}
	}

	/**
	 * Builds a new row for each attachment instead of recycling, with an icon chosen by type.
	 * Links go to onLinkButtonClicked and every other type goes to onFileButtonClicked.
	 */
	private View createAttachmentView(final Attachment attachment,
			boolean isLast) {
		View convertView = inflater.inflate(R.layout.item_attachment, null);
		ImageView icon = (ImageView) convertView
				.findViewById(R.id.item_tweet_attachment_icon);
		TextView tvTitle = (TextView) convertView
				.findViewById(R.id.item_tweet_attachment_title);
		tvTitle.setText(attachment.getText());
		// Any type besides these six keeps the layout's default icon, but it still opens through
		// onFileButtonClicked.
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
		if (attachment.getType() == Attachment.Type.LINK) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTweetActionListener != null) {
						onTweetActionListener.onLinkButtonClicked(attachment);
					}
				}
			});
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTweetActionListener != null) {
						onTweetActionListener.onFileButtonClicked(attachment);
					}
				}
			});
		}

		// The view was inflated without a parent, so getLayoutParams() is normally null and new
		// params are created. They must be LinearLayout params because the row is added to
		// llAttachments.
		LayoutParams params = (LayoutParams) convertView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// A small bottom margin separates attachments; the last one gets 0 so nothing hangs below
		// the list.
		if (!isLast) {
			params.bottomMargin = mContext.getResources()
					.getDimensionPixelSize(R.dimen.padding_small);
		} else {
			params.bottomMargin = 0;
		}
		convertView.setLayoutParams(params);
		return convertView;
	}

	/**
	 * Returns a result row with a progress bar when showResult is true. Otherwise it returns a
	 * radio button, for a single choice, or a checkbox, for multiple choice, whose checked state
	 * comes from selectedVoteIds.
	 */
	private View createVoteItemView(final String voteId,
			final String voteItemId, final String voteItemTitle,
			final int voteItemCount, int voteTotalCount,
			final boolean showResult, final boolean isMultiple) {
		View convertView = null;
		if (true == showResult) {
			convertView = inflater.inflate(R.layout.item_vote, null);
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.item_vote_title);
			ProgressBar pb = (ProgressBar) convertView
					.findViewById(R.id.item_vote_pb);
			TextView tvPersent = (TextView) convertView
					.findViewById(R.id.item_vote_persent);
			tvTitle.setText(mContext.getString(
					R.string.item_tweet_vote_item_title, voteItemTitle,
					voteItemCount));
			if (voteTotalCount > 0) {
				// Integer division truncates, so 1 vote out of 3 gives 33 and shows "33%". A zero
				// total skips the division and shows 0%.
				int persent = voteItemCount * 100 / voteTotalCount;
				pb.setProgress(persent);
				tvPersent.setText(persent + "%");
			} else {
				pb.setProgress(0);
				tvPersent.setText(0 + "%");
			}
		} else {
			if (false == isMultiple) {
				RadioButton rb = (RadioButton) inflater.inflate(
						R.layout.item_horizontal_radiobutton, null);
				rb.setText(voteItemTitle);
				rb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// selectedVoteIds and currentVoteId belong to the adapter, not to one row, so a
				// choice made on one vote is seen by every vote row. Ids are matched whole, so
				// one id that is part of another does not count as selected.
				if (!StringUtils.isEmpty(selectedVoteIds)
						&& Vote.isChosen(selectedVoteIds, voteItemId)) {
					rb.setChecked(true);
				}
				// Unchecking a radio button still updates currentVoteId but leaves selectedVoteIds
				// alone. Checking a button replaces the selection with its single id.
				rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						currentVoteId = voteId;
						if (true == isChecked) {
							selectedVoteIds = voteItemId;
						}
					}
				});
				convertView = rb;
			} else if (true == isMultiple) {
				CheckBox cb = (CheckBox) inflater.inflate(
						R.layout.item_horizontal_checkbox, null);
				cb.setText(voteItemTitle);
				cb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// The saved checked state is restored before the listener is attached, so
				// restoring it does not change selectedVoteIds.
				if (!StringUtils.isEmpty(selectedVoteIds)
						&& Vote.isChosen(selectedVoteIds, voteItemId)) {
					cb.setChecked(true);
				}
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						currentVoteId = voteId;
						if (true == isChecked) {
							// A selection that is empty, or that does not end in a comma, came
							// from a single-choice vote, so it is replaced rather than extended.
							// Example: "a" left by a radio button, then checking "b", gives "b,";
							// checking "c" next gives "b,c,".
							if (StringUtils.isEmpty(selectedVoteIds)
									|| !selectedVoteIds.endsWith(",")) {
								selectedVoteIds = voteItemId + ",";
							} else if (!Vote.isChosen(selectedVoteIds, voteItemId)) {
								selectedVoteIds += voteItemId + ",";
							}
						} else {
							// On uncheck, Vote.unchoose gets the current list and this item's id,
							// and its result becomes the new selection.
							selectedVoteIds = Vote.unchoose(selectedVoteIds, voteItemId);
						}
					}
				});
				convertView = cb;
			}
		}
		return convertView;
	}

	/**
	 * Callbacks through which the rows report user actions. Every call site checks the listener
	 * for null, so taps are ignored until setOnTweetActionListener has been called.
	 */
	public interface OnTweetActionListener {
		public void onGalleryItemClicked(int pictureIndex,
				String picturesJsonString);

		public void onFileButtonClicked(Attachment attachment);

		public void onLinkButtonClicked(Attachment attachment);

		public void onPlayButtonClicked(TweetItem tweetItem, int position);

		public void onStartPlayButtonClicked(TweetItem tweetItem, int position);

		public void onPauseButtonClicked(TweetItem tweetItem, int position);

		public void onVoteButtonClicked(String voteId, String voteItemIds,
				TweetItem tweetItem, int position);

		public void onTweetClicked(TweetItem tweetItem, int position);

		public void onOperationsShow(TweetItem tweetItem, int position);
	}

	/**
	 * Caches each row's views in the row's tag so that recycled rows skip findViewById. The two
	 * referred-tweet fields are filled only for transmit layouts.
	 */
	static class ContentHolder {
		public TextView dateMark;
		public ImageView crileImage;
		public LinearLayout llCard;
		public TextView viewCount;
		public TextView tvWords;
		public RelativeLayout rlPictureGallery;
		public GridLayout ggPictures;
		public ImageView ivMetal;

		public LinearLayout llAttachments;

		public LinearLayout llVoice;
		public ImageView rivVoicePlay;
		public TextView tvVoiceLength;
		public ProgressBar ivVoiceLoading;
		public ImageView ivVoicePlaying;

		public ImageView ivCommentHr;

		public TextView tvReferedName;
		public TextView tvReferedWords;

		public View vVote;
		public LinearLayout llVoteItems;
		public RadioGroup rgVoteItems;
		public TextView tvVoteTotalCount;
		public View vVoteButtonBox;
		public TextView tvVoteLimit;
		public Button btnVote;
	}

	/**
	 * Stores a label for later comparison in addNodeValue. It does not change which rows show
	 * headers.
	 */
	public void setDateMark(String dateMark) {
		this.dateMarkString = dateMark;
	}

	/**
	 * Keeps, for each day label, the largest tweet id seen so far. Ids must parse as int, or
	 * parseInt throws NumberFormatException. Example: with today mapped to 105, binding 110
	 * replaces 105 with 110, while binding 103 changes nothing.
	 */
	private void addNodeValue(TweetItem item) {
		String date = getDateMark(item);
		if (dateRecords.containsValue(date)) {
			String idS = getMapKeyByValue(date);
			int id = Integer.parseInt(idS);
			if (id < Integer.parseInt(item.getId())) {
				dateRecords.remove(idS);
				dateRecords.put(item.getId(), date);
			}
		} else {
			dateRecords.put(item.getId(), date);
			// A label seen for the first time is also stored as dateMarkString when it differs
			// from the stored one.
			if (!dateMarkString.equals(date)) {
				this.setDateMark(getDateMark(item));
			}
		}
	}

	/**
	 * If the deleted tweet holds the header for its day, the record is dropped and handed to the
	 * next item in mList when that item shares the same label. Otherwise dateRecords is left as it
	 * is.
	 */
	public void notifyTweetDeleted(TweetItem item, int curPos) {
		String date = getDateMark(item);
		if (item.getId().equals(getMapKeyByValue(date))) {
			String idS = getMapKeyByValue(date);
			this.dateRecords.remove(idS);
			// The next item exists only while curPos + 1 is below the list size. At the end of the
			// list, the day simply loses its header record.
			TweetItem nextItem = curPos + 1 < mList.size() ? mList
					.get(curPos + 1) : null;
			if (nextItem != null) {
				if (getDateMark(nextItem).equals(date)) {
					this.dateRecords.put(nextItem.getId(), date);
				}
			}
		}

	};

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Scans the entries and returns the first key whose value equals the label, or the empty
	 * string when none matches. Because addNodeValue keeps one id per label, at most one entry
	 * matches.
	 */
	private String getMapKeyByValue(String value) {
		String key = "";
		Set<Entry<String, String>> set = dateRecords.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			if (entry.getValue().equals(value)) {
				key = entry.getKey();
				return key;
			}
		}
		return key;
	}

	/**
	 * Labels a tweet as today or yesterday by comparing its creation time with local midnight,
	 * using the default Calendar. Yesterday's start comes from subtracting one day from midnight,
	 * so month and year boundaries are handled. Older dates use the formatted day with its first
	 * five characters removed.
	 */
	private String getDateMark(TweetItem item) {
		long dateline = item.getCreateDate().getTime();
		String dateMark = "";
		Calendar c = Calendar.getInstance();

		c.set(Calendar.HOUR_OF_DAY, 0);// 时
		c.set(Calendar.MINUTE, 0);// 分
		c.set(Calendar.SECOND, 0);// 秒
		c.set(Calendar.MILLISECOND, 0);// 毫秒
		long todayStartMillis = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -1);
		long yesterdayStartMillis = c.getTimeInMillis();
		if (dateline >= todayStartMillis) {
			dateMark = today;
		} else if (dateline >= yesterdayStartMillis
				&& dateline < todayStartMillis) {
			dateMark = yesterday;
		} else if (dateline < yesterdayStartMillis) {
			dateMark = DateUtils.formatDay(item.getCreateDate()).substring(5);
			// Only one leading zero is stripped, so a date string with another zero later in it
			// keeps that zero.
			if (dateMark.startsWith("0")) {
				dateMark = dateMark.substring(1);
			}
		}
		return dateMark;
	}

	/**
	 * Setting null is allowed, since every callback site checks for null before calling.
	 */
	public void setOnTweetActionListener(
			OnTweetActionListener onTweetActionListener) {
		this.onTweetActionListener = onTweetActionListener;
	}

}
