/*
 * Wraps a Tweet for display by copying its fields and decoding its JSON columns into media,
 * attachment, vote and nested tweet objects. It also holds view-only state such as the voice
 * playback state, cached animations and a voting flag. The constructor is the only place the JSON
 * is parsed, so later changes to the JSON strings do not reach the decoded fields, except that
 * setVote writes the vote back to its JSON. Comments are kept twice, as TweetCommentItems and as
 * the inherited TweetComment list, and addTweetCommentItem updates both. toTweet turns the item
 * back into a plain Tweet from the JSON strings, and equality goes by id.
 */
package cn.teldebex.xiaoxin.model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TweetItem extends Tweet {

	private static final long serialVersionUID = 1L;

	/**
	 * Held only on this item: neither the constructor nor toTweet copies it.
	 */
	private long viewCount;

	private MediaState voiceState = MediaState.READY;
	private Animation animCircle;
	private AnimationDrawable animVoicePlay;

	/**
	 * Not filled by the constructor, which copies only the raw comments list; it is created lazily
	 * by getTweetCommentItems or addTweetCommentItem.
	 */
	private List<TweetCommentItem> tweetCommentItems;
	private FoxBitmap photo;
	private List<FoxBitmap> pictures;
	private List<FoxBitmap> thumbPictures;
	private List<FoxBitmap> originPictures;
	private FoxBitmap metal;
	private FoxAudio voice;
	private List<Attachment> attachments;
	/**
	 * Both are built by running this constructor recursively on the referred and reply tweet JSON,
	 * so each may carry its own nested tweets.
	 */
	private TweetItem referedTweet;
	private TweetItem replayTweet;
	private Vote vote;

	/**
	 * View state only; toTweet does not carry it.
	 */
	private boolean isVoting = false;

	public TweetItem() {
	}

	public TweetItem(Tweet tweet) {
		setComments(tweet.getComments());
		setCreateDate(tweet.getCreateDate());
		setId(tweet.getId());
		setOwenerName(tweet.getOwenerName());
		setPraiseCount(tweet.getPraiseCount());
		setVoicePlayCount(tweet.getVoicePlayCount());
		setTotalCount(tweet.getTotalCount());
		setRole(tweet.getRole());
		setClassName(tweet.getClassName());
		setReadCount(tweet.getReadCount());
		setNotReadCount(tweet.getNotReadCount());
		setReceipt(tweet.getReceipt());
		setReceiptStatus(tweet.getReceiptStatus());
		setWords(tweet.getWords());
		setCommentsCount(tweet.getCommentsCount());
		setClassesName(tweet.getClassesName());
		setVisual(tweet.getVisual());
		setMore(tweet.isMore());
		// CourseId and None are copied only when non-empty, so an empty source value leaves the
		// field as the superclass set it.
		if (!StringUtils.isEmpty(tweet.getCourseId()))
			setCourseId(tweet.getCourseId());
		// An empty module falls back to "feed", so an item built from a tweet with no module
		// reports "feed" and toTweet writes "feed" back.
		if (StringUtils.isEmpty(tweet.getModule()))
			setModule("feed");
		else
			setModule(tweet.getModule());
		setModuleId(tweet.getModuleId());
		setAttachmentsJson(tweet.getAttachmentsJson());
		setReferTweetJson(tweet.getReferTweetJson());
		setPhotoJson(tweet.getPhotoJson());
		setPictureOriginJson(tweet.getPictureOriginJson());
		setPicturesJson(tweet.getPicturesJson());
		setPictureThumbsJson(tweet.getPictureThumbsJson());
		setVoiceJson(tweet.getVoiceJson());
		setMetalJson(tweet.getMetalJson());
		setReplyTweetJson(tweet.getReplyTweetJson());
		setTweetType(tweet.getTweetType());
		setVoteJson(tweet.getVoteJson());
		setTitle(tweet.getTitle());
		setEmotionId(tweet.getEmotionId());
		if (!StringUtils.isEmpty(tweet.getNone()))
			setNone(tweet.getNone());
		setLove(tweet.isLove());
		setUid(tweet.getUid());
		setLikeUsers(tweet.getLikeUsers());

		// This Gson reads only @Expose fields and is used for photo, voice, pictures and metal.
		// Attachments, nested tweets and the vote use a default Gson that reads every field.
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		// Parsed without an isJson check; Gson returns null for null input, which leaves the field
		// null.
		photo = gson.fromJson(tweet.getPhotoJson(), FoxBitmap.class);

		voice = gson.fromJson(tweet.getVoiceJson(), FoxAudio.class);
		if (voice != null) {// 补上本地音频路径
			voice.setFilePath(Constants.buildAudioPath());
		}

		// The TypeToken captures the generic type List<FoxBitmap>, so Gson builds FoxBitmap
		// elements rather than plain maps.
		Type pictureType = new TypeToken<List<FoxBitmap>>() {}.getType();

		pictures = gson.fromJson(tweet.getPicturesJson(), pictureType);
		thumbPictures = gson.fromJson(tweet.getPictureThumbsJson(), pictureType);
		originPictures = gson.fromJson(tweet.getPictureOriginJson(), pictureType);

		if (!StringUtils.isEmpty(tweet.getMetalJson()))
			metal = gson.fromJson(tweet.getMetalJson(), FoxBitmap.class);

		if (StringUtils.isJson(getAttachmentsJson())) {
			attachments = new Gson().fromJson(getAttachmentsJson(), new TypeToken<List<Attachment>>() {
			}.getType());
		}

		// A nested TweetItem also defaults its module to "feed" and parses its own refer and reply
		// JSON.
		if (StringUtils.isJson(getReferTweetJson())) {
			Tweet refTweet = new Gson().fromJson(getReferTweetJson(), Tweet.class);
			referedTweet = new TweetItem(refTweet);
		}

		if (StringUtils.isJson(getReplyTweetJson())) {
			Tweet replyTweet = new Gson().fromJson(getReplyTweetJson(), Tweet.class);
			this.replayTweet = new TweetItem(replyTweet);
		}

		if (StringUtils.isJson(getVoteJson())) {
			vote = new Gson().fromJson(getVoteJson(), Vote.class);
		}

	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	public void setPhoto(FoxBitmap photo) {
		this.photo = photo;
	}

	public List<FoxBitmap> getPictures() {
		return pictures;
	}

	public void setPictures(List<FoxBitmap> pictures) {
		this.pictures = pictures;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	public void setVoice(FoxAudio voice) {
		this.voice = voice;
	}

	public List<FoxBitmap> getThumbPictures() {
		return thumbPictures;
	}

	public void setThumbPictures(List<FoxBitmap> thumbPictures) {
		this.thumbPictures = thumbPictures;
	}

	public List<FoxBitmap> getOriginPictures() {
		return originPictures;
	}

	public void setOriginPictures(List<FoxBitmap> originPictures) {
		this.originPictures = originPictures;
	}

	/**
	 * Never returns null. An empty list is created on the first call and stored, so items added
	 * through the returned list stay on this tweet.
	 */
	public List<TweetCommentItem> getTweetCommentItems() {
		if (tweetCommentItems == null)
			tweetCommentItems = new ArrayList<TweetCommentItem>();
		return tweetCommentItems;
	}

	public void setTweetCommentItems(List<TweetCommentItem> tweetCommentItems) {
		this.tweetCommentItems = tweetCommentItems;
	}

	/**
	 * Deduplicates by id through TweetCommentItem.equals and prepends, keeping newest first.
	 * Example: adding a comment with id 7 twice leaves one entry at index 0, and the inherited
	 * comment list gains one converted TweetComment at index 0.
	 */
	public void addTweetCommentItem(TweetCommentItem tweetComment) {
		if (tweetCommentItems == null)
			tweetCommentItems = new ArrayList<TweetCommentItem>();
		if (!tweetCommentItems.contains(tweetComment)) {
			tweetCommentItems.add(0, tweetComment);
			// tweet同步
			List<TweetComment> comments = getComments();
			// A null inherited list is replaced by a new one, which setComments then stores so the
			// two lists stay in step.
			if (comments == null) {
				comments = new ArrayList<TweetComment>();
			}
			comments.add(0, tweetComment.toTweetComment());
			setComments(comments);
		}
	}

	public MediaState getVoiceState() {
		return voiceState;
	}

	public void setVoiceState(MediaState voiceState) {
		this.voiceState = voiceState;
	}

	/**
	 * Loaded once from R.anim.circle and reused, so a later call with another context gets the
	 * first animation back.
	 */
	public Animation getAnimCircle(Context context) {
		if (animCircle == null)
			animCircle = AnimationUtils.loadAnimation(context, R.anim.circle);
		return animCircle;
	}

	/**
	 * Casts the view's background to AnimationDrawable, which throws ClassCastException if the
	 * background is another kind of drawable, and keeps the last one cast in animVoicePlay.
	 */
	public AnimationDrawable getVoicePlayAnimation(
			Context context, ImageView imageView) {
		animVoicePlay = (AnimationDrawable) imageView.getBackground();
		return animVoicePlay;
	}

	public FoxBitmap getMetal() {
		return metal;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public TweetItem getReferedTweet() {
		return referedTweet;
	}

	public TweetItem getReplayTweet() {
		return replayTweet;
	}

	public Vote getVote() {
		return vote;
	}

	/**
	 * Keeps voteJson in step with the object, so toTweet carries the new vote.
	 */
	public void setVote(Vote vote) {
		this.vote = vote;
		setVoteJson(new Gson().toJson(vote));
	}

	public boolean isVoting() {
		return isVoting;
	}

	public void setVoting(boolean isVoting) {
		this.isVoting = isVoting;
	}

	/**
	 * A null type is reported as ESSAY, and toTweet writes that default into the plain Tweet.
	 */
	@Override
	public TweetType getTweetType() {
		if (super.getTweetType() == null)
			return TweetType.ESSAY;
		return super.getTweetType();
	}

	/**
	 * Rebuilds a plain Tweet from the inherited fields and JSON strings. Decoded objects, the view
	 * count, the voting flag and the comment items are left out; comments travel only as the raw
	 * list that addTweetCommentItem keeps in step.
	 */
	public Tweet toTweet() {
		Tweet tweet = new Tweet();
		tweet.setComments(this.getComments());
		tweet.setCreateDate(getCreateDate());
		tweet.setId(this.getId());
		tweet.setOwenerName(this.getOwenerName());
		tweet.setPhotoJson(this.getPhotoJson());
		tweet.setPictureOriginJson(this.getPictureOriginJson());
		tweet.setPicturesJson(this.getPicturesJson());
		tweet.setPictureThumbsJson(getPictureThumbsJson());
		tweet.setPraiseCount(this.getPraiseCount());
		tweet.setVoiceJson(this.getVoiceJson());
		tweet.setVoicePlayCount(this.getVoicePlayCount());
		tweet.setWords(this.getWords());
		tweet.setCommentsCount(this.getCommentsCount());
		tweet.setAttachmentsJson(getAttachmentsJson());
		tweet.setMetalJson(getMetalJson());
		tweet.setTitle(getTitle());
		tweet.setClassesName(getClassesName());
		tweet.setTweetType(getTweetType());
		tweet.setVoteJson(getVoteJson());
		tweet.setEmotionId(getEmotionId());
		tweet.setRole(getRole());
		tweet.setClassName(getClassName());
		tweet.setReferTweetJson(getReferTweetJson());
		tweet.setReplyTweetJson(getReplyTweetJson());
		tweet.setModule(getModule());
		tweet.setModuleId(getModuleId());
		tweet.setCourseId(getCourseId());
		tweet.setNone(getNone());
		tweet.setReadCount(getReadCount());
		tweet.setNotReadCount(getNotReadCount());
		tweet.setReceipt(getReceipt());
		tweet.setReceiptStatus(getReceiptStatus());
		tweet.setLove(isLove());
		tweet.setUid(getUid());
		tweet.setVisual(getVisual());
		tweet.setMore(isMore());
		tweet.setLikeUsers(getLikeUsers());
		return tweet;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		// Two items with null ids count as equal, which matches hashCode returning 31 for a null
		// id.
		TweetItem other = (TweetItem) obj;
		return getId() == null ? other.getId() == null : getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return 31 + ((getId() == null) ? 0 : getId().hashCode());
	}

}
