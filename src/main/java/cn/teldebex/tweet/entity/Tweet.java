/*
 * Holds one feed post both as a row of the tb_tweet table and as a JSON-mapped object, with text,
 * media, vote and reference payloads kept as raw JSON strings next to counters and flags. Fields
 * marked @Transient stay out of the table, and fields without @Expose are the ones Gson skips when
 * it is built to require that annotation. A few getters derive values: the list getters create and
 * keep an empty list on first call, getWords turns line breaks into HTML breaks, and getTweetTitle
 * blanks one fixed title. The nested TweetType enum maps each post category to a query parameter
 * string.
 */
package cn.teldebex.tweet.entity;

import android.text.TextUtils;

import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.utils.UIUtils;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @ClassName: Tweet
 * @Description: 微聊
 */
@Table(name = "tb_tweet")
public class Tweet implements Serializable {

	/**
	 * Fixed version number, so instances serialized earlier can still be read after fields are
	 * added.
	 */
	private static final long serialVersionUID = 3271924619927119163L;

	@Expose
	@Id
	private String id;
	@Expose
	private String uid;
	@Expose
	private String module;
	@Expose
	private String moduleId;
	@Expose
	@NotNull
	private Date createDate;
	@Expose
	private String photoJson;
	@Expose
	@NotNull
	private String owenerName;
	@Expose
	private String title;
	@Expose
	private String words;
	@Expose
	private String pictureThumbsJson;
	@Expose
	private String picturesJson;
	@Expose
	private String pictureOriginJson;
	@Expose
	private String metalJson;
	@Expose
	private String voiceJson;
	@Expose
	private String voteJson;
	@Expose
	@Transient
	private int commentsCount;
	@Expose
	private int voicePlayCount;
	@Expose
	private int readCount;
	@Expose
	private String className;

	/**
	 * 赞数量。
	 */
	@Expose
	private int praiseCount;
	@Expose
	@Transient
	private List<TweetComment> comments;
	@Expose
	private String attachmentsJson;
	@Expose
	private String referTweetJson;

	@Expose
	private String replyTweetJson;
	@Expose
	private String classesName;

	@Expose
	private TweetType tweetType;

	/**
	 * Defaults to -1 instead of the 0 the other int fields get, and keeps -1 when no value is set
	 * or deserialized.
	 */
	@Expose
	private int visual = -1;

	private String relative;

	@Expose
	private int emotionId;

	@Expose
	private String courseId;

	@Expose
	private String role;

	private Object tag;

	@Expose
	private boolean more;

	private int status;

	@Expose
	private boolean love;
	
	@Expose
	private int notReadCount;
	/**
	 * 总数
	 */
	@Expose
	private int totalCount;

	@Expose
	private String none;

	/**
	 * 数据类型
	 */
	@Transient
	private String dataType;
	@Transient
	private int receiptStatus;
	
	@Transient
	private int receipt;

	@Transient
	private List<LikeUser> likeUsers;

	/**
	 * Never returns null: on the first call with no list set, a new empty ArrayList is stored in
	 * the field, so items added to the returned list stay on this tweet.
	 */
	public List<LikeUser> getLikeUsers() {
		if (likeUsers == null)
			likeUsers = new ArrayList<LikeUser>();
		return likeUsers;
	}

	public void setLikeUsers(List<LikeUser> likeUsers) {
		this.likeUsers = likeUsers;
	}

	public int getReceipt() {
		return receipt;
	}

	public void setReceipt(int receipt) {
		this.receipt = receipt;
	}

	public int getReceiptStatus() {
		return receiptStatus;
	}

	public void setReceiptStatus(int receiptStatus) {
		this.receiptStatus = receiptStatus;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNotReadCount() {
		return notReadCount;
	}

	public void setNotReadCount(int notReadCount) {
		this.notReadCount = notReadCount;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public boolean isMore() {
		return more;
	}

	public void setMore(boolean more) {
		this.more = more;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getPhotoJson() {
		return photoJson;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	/**
	 * When StringUtils.isEmpty reports the name empty, the field itself is overwritten with "", so
	 * this getter changes the stored value.
	 */
	public String getOwenerName() {
		if (StringUtils.isEmpty(owenerName))
			owenerName = "";
		return owenerName;
	}

	public void setOwenerName(String owenerName) {
		this.owenerName = owenerName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getTitle() {

		return title;
	}

	/**
	 * 
	 * @方法名: getTweetTitle
	 * @功能描述: 获取动态标题
	 * @返回类型: String
	 */
	public String getTweetTitle() {
		// Only a title exactly equal to "说" is replaced by ""; any other value, null included, is
		// returned as is, and getTitle still returns the raw title.
		String tweetTitle = title;
		if ("说".equals(tweetTitle))
			tweetTitle = "";
		return tweetTitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWords() {
		String htmlWords = "";
		// Null or empty text gives ""; otherwise each "</br>" and each newline becomes "<br/>", so
		// "a\nb" gives "a<br/>b".
		if (!TextUtils.isEmpty(words)) {
			htmlWords = words.replaceAll("</br>", "<br/>").replaceAll("\n",
					"<br/>");
		}
		return htmlWords;
	}

	public String getWordsHl() {
		// Highlighting is applied to the HTML form from getWords, not to the raw stored text.
		String htmlWords = getWords();
		return UIUtils.highlightAtName(htmlWords);
	}

	/**
	 * Returns the stored text unchanged, including null and raw newlines, unlike getWords.
	 */
	public String getEditorWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getPictureThumbsJson() {
		return pictureThumbsJson;
	}

	public void setPictureThumbsJson(String pictureThumbsJson) {
		this.pictureThumbsJson = pictureThumbsJson;
	}

	public String getPicturesJson() {
		return picturesJson;
	}

	public void setPicturesJson(String picturesJson) {
		this.picturesJson = picturesJson;
	}

	public String getPictureOriginJson() {
		return pictureOriginJson;
	}

	public void setPictureOriginJson(String pictureOriginJson) {
		this.pictureOriginJson = pictureOriginJson;
	}

	public String getMetalJson() {
		return metalJson;
	}

	public void setMetalJson(String metalJson) {
		this.metalJson = metalJson;
	}

	public String getVoiceJson() {
		return voiceJson;
	}

	public void setVoiceJson(String voiceJson) {
		this.voiceJson = voiceJson;
	}

	public int getVoicePlayCount() {
		return voicePlayCount;
	}

	public void setVoicePlayCount(int voicePlayCount) {
		this.voicePlayCount = voicePlayCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	/**
	 * Same lazy creation as getLikeUsers; after setComments(null) the next call creates and stores
	 * a fresh empty list.
	 */
	public List<TweetComment> getComments() {
		if (comments == null)
			comments = new ArrayList<TweetComment>();
		return comments;
	}

	public void setComments(List<TweetComment> comments) {
		this.comments = comments;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public String getAttachmentsJson() {
		return attachmentsJson;
	}

	public void setAttachmentsJson(String attachmentsJson) {
		this.attachmentsJson = attachmentsJson;
	}

	public String getReferTweetJson() {
		return referTweetJson;
	}

	public void setReferTweetJson(String referTweetJson) {
		this.referTweetJson = referTweetJson;
	}

	public String getReplyTweetJson() {
		return replyTweetJson;
	}

	public void setReplyTweetJson(String replyTweetJson) {
		this.replyTweetJson = replyTweetJson;
	}

	public String getClassesName() {
		return classesName;
	}

	public void setClassesName(String classesName) {
		this.classesName = classesName;
	}

	/**
	 * Each constant overrides getTypeParam to give its own "prefix:value" string, while toString
	 * gives the lowercase constant name, which is a different value.
	 */
	public enum TweetType {
		VOTE {
			@Override
			public String getTypeParam() {
				return "type:vote";
			}
		},
		ESSAY {
			@Override
			public String getTypeParam() {
				return "type:essay";
			}
		},
		SHARE {
			@Override
			public String getTypeParam() {
				return "type:share";
			}
		},
		DECORATION {
			@Override
			public String getTypeParam() {
				return "type:decoration";
			}
		},
		AtMe {
			@Override
			public String getTypeParam() {
				return "type:relative";
			}
		},
		ME {
			@Override
			public String getTypeParam() {
				return "user:me";
			}
		},
		STUDENT {
			@Override
			public String getTypeParam() {
				return "user:student";
			}
		},
		TEACHER {
			@Override
			public String getTypeParam() {
				return "user:teacher";
			}
		},
		ACTIVITY {
			@Override
			public String getTypeParam() {
				return "type:activity";
			}
		},
		WORK {
			@Override
			public String getTypeParam() {
				return "type:work";
			}
		},
		COURSE {
			@Override
			public String getTypeParam() {
				return "type:course";
			}
		},
		CLASS_ALBUM {
			@Override
			public String getTypeParam() {
				return "type:class_album";
			}
		},
		SQUARE {
			@Override
			public String getTypeParam() {
				return "square:school";
			}
		};

		public abstract String getTypeParam();

		@Override
		public String toString() {
			// AtMe gives "atme" and CLASS_ALBUM gives "class_album".
			return name().toLowerCase();
		}

		/**
		 * Matches against toString, so only the exact lowercase name works: "vote" yields VOTE,
		 * while "VOTE" or "type:vote" yields null, as does an empty name.
		 */
		public static TweetType getByName(String name) {
			if (StringUtils.isEmpty(name))
				return null;
			for (TweetType type : TweetType.values()) {
				if (type.toString().equals(name))
					return type;
			}
			return null;
		}

	}

	public TweetType getTweetType() {
		return tweetType;
	}

	public void setTweetType(TweetType tweetType) {
		this.tweetType = tweetType;
	}

	public String getVoteJson() {
		return voteJson;
	}

	public void setVoteJson(String voteJson) {
		this.voteJson = voteJson;
	}

	public int getVisual() {
		return visual;
	}

	public void setVisual(int visual) {
		this.visual = visual;
	}

	public String getRelative() {
		return relative;
	}

	public void setRelative(String relative) {
		this.relative = relative;
	}

	public int getEmotionId() {
		return emotionId;
	}

	public void setEmotionId(int emotionId) {
		this.emotionId = emotionId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getNone() {
		return none;
	}

	public void setNone(String none) {
		this.none = none;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
