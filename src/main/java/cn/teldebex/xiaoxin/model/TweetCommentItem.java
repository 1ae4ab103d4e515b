/*
 * Wraps a TweetComment with decoded media for display. The constructor copies the comment's
 * fields, then parses its photo and voice JSON into FoxBitmap and FoxAudio objects. toTweetComment
 * copies the same fields back into a plain TweetComment. The voice playback state starts at READY
 * and changes only through its setter. Equality and hashing go by id alone, so two items for the
 * same comment match when a list is searched.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TweetCommentItem extends TweetComment {
	private MediaState voiceState = MediaState.READY;

	private FoxBitmap photo;
	private FoxAudio voice;

	public TweetCommentItem(TweetComment tweetComment) {
		setChildren(tweetComment.getChildren());
		setContent(tweetComment.getContent());
		setCreateDate(tweetComment.getCreateDate());
		setId(tweetComment.getId());
		setParent(tweetComment.getParent());
		setParentId(tweetComment.getParentId());
		setPhotoJson(tweetComment.getPhotoJson());
		setTweet(tweetComment.getTweet());
		setTweetId(tweetComment.getTweetId());
		setPublisherName(tweetComment.getPublisherName());
		setReplyName(tweetComment.getReplyName());
		setReplyUid(tweetComment.getReplyUid());
		setVoiceJson(tweetComment.getVoiceJson());
		setRole(tweetComment.getRole());
		setModule(tweetComment.getModule());

		// Only fields marked with Gson's @Expose annotation are read from the photo and voice
		// JSON; every other field of FoxBitmap and FoxAudio keeps its default.
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		// Photo and voice stay null when their JSON fails the isJson check, so callers of getPhoto
		// and getVoice must handle null.
		if (StringUtils.isJson(getPhotoJson())) {
			photo = gson.fromJson(getPhotoJson(), FoxBitmap.class);
		}

		if (StringUtils.isJson(getVoiceJson())) {
			voice = gson.fromJson(getVoiceJson(), FoxAudio.class);
			// The parsed voice is reset to download state 0 and given a local path from
			// Constants.buildAudioPath with an amr suffix, whatever the JSON held for those
			// fields.
			voice.setDownloadState(0);
			voice.setFilePath(Constants.buildAudioPath());
			voice.setSuffix("amr");
		}
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	public MediaState getVoiceState() {
		return voiceState;
	}

	public void setVoiceState(MediaState voiceState) {
		this.voiceState = voiceState;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		TweetCommentItem other = (TweetCommentItem) obj;
		return getId().equals(other.getId());
	}

	/**
	 * Agrees with equals by hashing only the id; a null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		return 31 + ((getId() == null) ? 0 : getId().hashCode());
	}

	/**
	 * Copies back the same fields the constructor copied. The decoded photo, voice and voice state
	 * are dropped; only their JSON strings travel.
	 */
	public TweetComment toTweetComment() {
		TweetComment tweetComment = new TweetComment();
		tweetComment.setChildren(this.getChildren());
		tweetComment.setContent(this.getContent());
		tweetComment.setCreateDate(getCreateDate());
		tweetComment.setId(this.getId());
		tweetComment.setParent(this.getParent());
		tweetComment.setParentId(this.getParentId());
		tweetComment.setPhotoJson(this.getPhotoJson());
		tweetComment.setPublisherName(this.getPublisherName());
		tweetComment.setTweet(this.getTweet());
		tweetComment.setModule(this.getModule());
		tweetComment.setReplyName(this.getReplyName());
		tweetComment.setReplyUid(this.getReplyUid());
		tweetComment.setTweetId(this.getTweetId());
		tweetComment.setVoiceJson(this.getVoiceJson());
		tweetComment.setRole(getRole());
		return tweetComment;
	}

}
