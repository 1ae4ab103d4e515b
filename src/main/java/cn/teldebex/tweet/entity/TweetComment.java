/*
 * Holds one tweet comment for JSON and Java serialization. Fields marked @Expose are the ones a
 * Gson set to honour that mark writes and reads, so links to other records travel as tweetId and
 * parentId while the tweet and parent objects exist only in memory. Replies nest in children, so a
 * comment tree is written from its roots down.
 */
package cn.teldebex.tweet.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 动态的评论. A reply to another comment has a parent, and its replyName and replyUid name the
 * person answered.
 */
public class TweetComment implements Serializable {

	/**
	 * Fixed so that Java serialization still reads stored comments after compatible changes; tweet
	 * and parent are not transient, so that serialization writes them along with the comment.
	 */
	private static final long serialVersionUID = -1519327829187000352L;

	@Expose
	private String id;
	@Expose
	private String content;
	@Expose
	private Date createDate;
	@Expose
	private String module;
	// 评论者头像, a FoxBitmap as JSON
	@Expose
	private String photoJson;
	// 语音评论, a FoxAudio as JSON
	@Expose
	private String voiceJson;
	@Expose
	private String publisherName;
	@Expose
	private String role;
	@Expose
	private String tweetId;
	/**
	 * Of the link to the answered comment, only this id survives JSON, so after a read the parent
	 * object stays null until code sets it from this id.
	 */
	@Expose
	private String parentId;
	@Expose
	private String replyName;
	@Expose
	private String replyUid;
	/**
	 * The commented tweet and the answered comment are left out of JSON, so that a comment
	 * written with its tweet does not write the tweet again.
	 */
	private Tweet tweet;
	private TweetComment parent;
	/**
	 * Exposed, unlike parent, so nested replies are written inside their comment without a child
	 * pointing back up and looping.
	 */
	@Expose
	private List<TweetComment> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getPhotoJson() {
		return photoJson;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public String getVoiceJson() {
		return voiceJson;
	}

	public void setVoiceJson(String voiceJson) {
		this.voiceJson = voiceJson;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getTweetId() {
		return tweetId;
	}

	public void setTweetId(String tweetId) {
		this.tweetId = tweetId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getReplyName() {
		return replyName;
	}

	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}

	public String getReplyUid() {
		return replyUid;
	}

	public void setReplyUid(String replyUid) {
		this.replyUid = replyUid;
	}

	public Tweet getTweet() {
		return tweet;
	}

	public void setTweet(Tweet tweet) {
		this.tweet = tweet;
	}

	public TweetComment getParent() {
		return parent;
	}

	public void setParent(TweetComment parent) {
		this.parent = parent;
	}

	/**
	 * Null until set, since the field starts with no list.
	 */
	public List<TweetComment> getChildren() {
		return children;
	}

	public void setChildren(List<TweetComment> children) {
		this.children = children;
	}
}
