/*
 * Holds one feed post as its fields are named for serialized server data, and toTweet turns it
 * into the app's Tweet entity. Avatar, picture and audio addresses are all built from the baseUrl
 * passed in. Nested objects go into the Tweet as JSON strings: photo, pictures, voice, links and
 * other attachments, the share and reply posts, the vote, and a picture taken from the content
 * HTML. The private helpers pull that picture's address, id and caption out of the HTML, and turn
 * emotion images in a shared post into text tags. toTweet rewrites content and may append to
 * attachments, so it changes this object as well.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.model.ClassActivity;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetDTO {

	private String id;

	private String uid;
	private String content;
	private String title;
	private int likeCount;
	private int commentCount;

	private int readCount;
	private int notReadCount;
	private int receipt;
	private int receiptStatus;
	private boolean love;

	private String name;
	private String message;
	private Long dateline;
	private ShareDTO share;

	private String module;

	private String moduleId;
	private String limitTitle;
	private String module_type;
	private String module_type_id;

	private boolean more;
	private boolean success = true;
	private List<AttachmentDTO> attachments;

	private List<TweetCommentDTO> comments;
	private LessonDTO lesson;
	private long updateTime;
	private ShareDTO reply;

	private List<LinkDTO> links;

	private List<UpdateData> updateData;
	private Vote vote;

	private String type;

	private int totalCount;

	private String role;
	private String className;

	private List<LikeUser> likeUsers;

	private ClassActivity activity;
	/**
	 * Stays -1 unless set, and toTweet passes it to the Tweet as its visual value.
	 */
	private int perm = -1;

	public List<LikeUser> getLikeUsers() {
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

	public List<UpdateData> getUpdateData() {
		return updateData;
	}

	public void setUpdateData(List<UpdateData> updateData) {
		this.updateData = updateData;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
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

	public int getPerm() {
		return perm;
	}

	public void setPerm(int perm) {
		this.perm = perm;
	}

	public String getLimitTitle() {
		return limitTitle;
	}

	public void setLimitTitle(String limitTitle) {
		this.limitTitle = limitTitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Falls back to module_type when module is null or empty, and to "feed" when both are, so this
	 * getter never returns an empty module.
	 */
	public String getModule() {
		if (!StringUtils.isEmpty(module)) {
			return module;
		} else if (!StringUtils.isEmpty(module_type)) {
			return module_type;
		} else {
			return "feed";
		}
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Tries moduleId, then module_type_id; when both are empty it returns moduleId itself, so the
	 * result may still be null or empty.
	 */
	public String getModuleId() {
		if (!StringUtils.isEmpty(moduleId)) {
			return moduleId;
		} else if (!StringUtils.isEmpty(module_type_id)) {
			return module_type_id;
		} else {
			return moduleId;
		}
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<AttachmentDTO> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentDTO> attachments) {
		this.attachments = attachments;
	}

	public List<TweetCommentDTO> getComments() {
		return comments;
	}

	public void setComments(List<TweetCommentDTO> comments) {
		this.comments = comments;
	}

	public LessonDTO getLesson() {
		return lesson;
	}

	public void setLesson(LessonDTO lesson) {
		this.lesson = lesson;
	}

	public Long getDateline() {
		return dateline;
	}

	public void setDateline(Long dateline) {
		this.dateline = dateline;
	}

	/**
	 * dateline is taken as seconds and scaled to milliseconds, so 1500 gives new Date(1500000); a
	 * null dateline gives the current time.
	 */
	public Date createDate() {
		return dateline == null ? new Date() : new Date(dateline * 1000);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ShareDTO getShare() {
		return share;
	}

	public void setShare(ShareDTO share) {
		this.share = share;
	}

	public ShareDTO getReply() {
		return reply;
	}

	public void setReply(ShareDTO reply) {
		this.reply = reply;
	}

	public List<LinkDTO> getLinks() {
		return links;
	}

	public void setLinks(List<LinkDTO> links) {
		this.links = links;
	}

	public Vote getVote() {
		return vote;
	}

	public void setVote(Vote vote) {
		this.vote = vote;
	}

	public Tweet toTweet(String baseUrl) {
		// content is rewritten in place, so the Tweet's words and any later getContent call both
		// see the "<br/>" form.
		if (!StringUtils.isEmpty(content))
			content = formatContent(content);
		List<FoxBitmap> originPictures = new ArrayList<FoxBitmap>();
		List<FoxBitmap> pictures = new ArrayList<FoxBitmap>();
		List<FoxBitmap> thumbPictures = new ArrayList<FoxBitmap>();
		FoxAudio foxAudio = null;
		// This Gson writes only fields marked with @Expose; attachmentsJson and voteJson use a
		// plain Gson instead, which writes every field.
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson gson = gsonBuilder.create();
		Tweet tweet = new Tweet();
		// The comment count is copied only with a non-empty comment list; otherwise the Tweet's
		// count stays at its default.
		if (!CollectionUtils.isEmpty(comments)) {
			List<TweetComment> tweetComments = new ArrayList<TweetComment>();
			for (TweetCommentDTO comment : comments) {
				tweetComments.add(comment.toTweetComment(baseUrl));
			}
			tweet.setComments(tweetComments);
			tweet.setCommentsCount(this.commentCount);
		}

		tweet.setClassName(className);
		tweet.setRole(role);
		tweet.setTotalCount(totalCount);
		tweet.setCreateDate(createDate());
		tweet.setId(getId());
		tweet.setModule(getModule());
		tweet.setModuleId(getModuleId());
		tweet.setOwenerName(getName());
		tweet.setVisual(perm);
		tweet.setUid(getUid());
		// The avatar is addressed by the author's uid, so a null uid gives a URL that contains
		// "null".
		FoxBitmap foxBitmap = new FoxBitmap();
		foxBitmap.setDownloadState(0);
		foxBitmap.setId(uid);
		foxBitmap.setUrl(baseUrl + "account/" + uid + "/avatar?default=false");
		tweet.setPhotoJson(gson.toJson(foxBitmap));
		tweet.setReadCount(getReadCount());
		tweet.setNotReadCount(getNotReadCount());
		tweet.setReceipt(getReceipt());
		tweet.setReceiptStatus(getReceiptStatus());
		tweet.setLove(isLove());
		tweet.setLikeUsers(getLikeUsers());

		// Link entries are added first, so in attachmentsJson they come before the other
		// non-image, non-audio attachments.
		List<Attachment> attachmentList = new ArrayList<Attachment>();
		if (!CollectionUtils.isEmpty(links)) {
			for (LinkDTO item : links) {
				Attachment aLink = new Attachment();
				aLink.setText(item.getText());
				aLink.setUrl(item.getUrl());
				aLink.setType(Attachment.Type.LINK);
				attachmentList.add(aLink);
			}
		}
		tweet.setMore(more);
		// An activity cover becomes an extra image attachment in this object's own list, and the
		// append happens on each call, so running toTweet twice adds the cover twice.
		if (activity != null && !StringUtils.isEmpty(activity.getCoverId())) {
			if (attachments == null)
				attachments = new ArrayList<AttachmentDTO>(0);
			AttachmentDTO attachDTO = new AttachmentDTO();
			attachDTO.setId(activity.getCoverId());
			attachDTO.setResModuleId(activity.getCoverId());
			attachDTO.setType("image");
			attachments.add(attachDTO);
		}
		if (!CollectionUtils.isEmpty(attachments)) {
			for (AttachmentDTO attachment : attachments) {
				if (attachment.isImage()) {
					// Every image id must parse as a long, or Long.parseLong throws
					// NumberFormatException and no Tweet is returned.
					long emotionId = Long.parseLong(attachment.getId());
					// An id from NOTE_EMOTION_BASE_ID to 59 counts as an emotion: it sets the
					// Tweet's emotionId and adds no picture entries.
					if (emotionId >= Constants.NOTE_EMOTION_BASE_ID && emotionId <= 59) {
						tweet.setEmotionId((int) emotionId);
						continue;
					}
					// Each other image yields three entries with the same id: the full source, a
					// middle-size thumbnail and a small thumbnail, each with its own local path.
					FoxBitmap foxBitmap1 = new FoxBitmap();
					foxBitmap1.setDownloadState(0);
					foxBitmap1.setId(attachment.getId());
					foxBitmap1.setFilePath(Constants.buildOriginPicturePath());
					foxBitmap1.setUrl(baseUrl + "resource/view/img_src/" + attachment.getId());
					foxBitmap1.setResName(attachment.getResName());
					foxBitmap1.setResPath(attachment.getResPath());
					foxBitmap1.setResSuffix(attachment.getResSuffix());
					foxBitmap1.setSize(attachment.getSize());
					originPictures.add(foxBitmap1);

					FoxBitmap foxBitmap2 = new FoxBitmap();
					foxBitmap2.setDownloadState(0);
					foxBitmap2.setId(attachment.getId());
					foxBitmap2.setFilePath(Constants.buildPicturePath());
					foxBitmap2.setUrl(baseUrl + "resource/view/img_thumb/" + attachment.getId() + "?size=middle");
					foxBitmap2.setResName(attachment.getResName());
					foxBitmap2.setResPath(attachment.getResPath());
					foxBitmap2.setThumbSuffix(attachment.getThumbSuffix());
					pictures.add(foxBitmap2);

					FoxBitmap foxBitmap3 = new FoxBitmap();
					foxBitmap3.setDownloadState(0);
					foxBitmap3.setId(attachment.getId());
					foxBitmap3.setFilePath(Constants.buildThumbPicturePath());
					foxBitmap3.setUrl(baseUrl + "resource/view/img_thumb/" + attachment.getId());
					foxBitmap3.setResName(attachment.getResName());
					foxBitmap3.setResPath(attachment.getResPath());
					foxBitmap3.setThumbSuffix(attachment.getThumbSuffix());
					thumbPictures.add(foxBitmap3);
				} else if (attachment.isAudio()) {
					// foxAudio is replaced for each audio attachment, so only the last one reaches
					// voiceJson, and the play count comes from that same attachment.
					foxAudio = new FoxAudio();
					foxAudio.setDownloadState(0);
					foxAudio.setId(attachment.getId());
					foxAudio.obj = attachment.getResModuleId();
					foxAudio.setLength(attachment.getDuration());
					foxAudio.setSize(attachment.getSize());
					foxAudio.setSuffix("amr");
					foxAudio.setFilePath(Constants.buildAudioPath());
					foxAudio.setUrl(baseUrl + "resource/" + attachment.getResModuleId() + "/download");

					tweet.setVoicePlayCount(attachment.getClicks());
				} else {
					attachmentList.add(attachment.toAttachment());
				}
			}
			// These four JSON fields are set only when attachments is non-empty; with no audio,
			// voiceJson is Gson's text for null.
			tweet.setPictureOriginJson(gson.toJson(originPictures));
			tweet.setPicturesJson(gson.toJson(pictures));
			tweet.setPictureThumbsJson(gson.toJson(thumbPictures));
			tweet.setVoiceJson(gson.toJson(foxAudio));
		}
		tweet.setAttachmentsJson(new Gson().toJson(attachmentList));
		tweet.setPraiseCount(getLikeCount());
		tweet.setTitle(getTitle());
		if (!StringUtils.isEmpty(content)) {
			// When the content holds an img tag, its picture is stored as metalJson and only the
			// span text becomes the words; otherwise the whole content is the words.
			String metalUrl = getMetalUrl(content);
			if (!StringUtils.isEmpty(metalUrl)) {
				String metalId = getMetalId(metalUrl);
				FoxBitmap foxBitmap1 = new FoxBitmap();
				foxBitmap1.setDownloadState(0);
				foxBitmap1.setUrl(metalUrl);
				foxBitmap1.setId(metalId);
				tweet.setMetalJson(gson.toJson(foxBitmap1));

				String metalDescription = getMetalDescription(content);
				tweet.setWords(metalDescription);
			} else
				tweet.setWords(getContent());
		}
		// The shared post is flattened into a nested Tweet whose words have emotion images turned
		// into text tags, and it is stored as JSON.
		if (share != null) {
			Tweet t = new Tweet();
			if (!StringUtils.isEmpty(share.getContent())) {
				String formatWords = formatWordsInShare(share.getContent());

				t.setWords(formatWords);
			}
			t.setOwenerName(share.getName());
			t.setTitle(share.getTitle());
			FoxBitmap foxBitmap1 = new FoxBitmap();
			foxBitmap1.setDownloadState(0);
			foxBitmap1.setId(share.getUid());
			foxBitmap1.setUrl(baseUrl + "account/" + share.getUid() + "/avatar?default=false");
			t.setPhotoJson(gson.toJson(foxBitmap1));
			t.setMore(share.isSharemore());
			t.setRole(share.getRole());

			if (!StringUtils.isEmpty(share.getNone())) {
				t.setNone(share.getNone());
			}

			tweet.setReferTweetJson(gson.toJson(t));
		}
		// Unlike the share, the reply's content is copied without emotion formatting.
		if (reply != null) {
			Tweet t = new Tweet();
			t.setWords(reply.getContent());
			t.setOwenerName(reply.getName());
			t.setTitle(reply.getTitle());
			FoxBitmap foxBitmap1 = new FoxBitmap();
			foxBitmap1.setDownloadState(0);
			foxBitmap1.setId(reply.getUid());
			foxBitmap1.setUrl(baseUrl + "account/" + reply.getUid() + "/avatar?default=false");
			t.setPhotoJson(gson.toJson(foxBitmap1));
			t.setRole(reply.getRole());
			tweet.setReplyTweetJson(gson.toJson(t));
		}

		if (vote != null) {
			tweet.setVoteJson(new Gson().toJson(getVote()));
		}
		// An activity runs after the content step, so its text and a fixed title string replace
		// any words and title set above.
		if (activity != null) {
			tweet.setWords(activity.toString());
			tweet.setTitle(AppContext.getInstance().getString(R.string.view_tweet_title));
			
		}
		
		// The Tweet's type is set only when the lookup by this.type yields a value.
		Tweet.TweetType tweetType = Tweet.TweetType.getByName(this.type);
		if (!StringUtils.isEmpty(tweetType))
			tweet.setTweetType(tweetType);
		return tweet;
	}

	/**
	 * 从第一个 img 标签中取出图片地址
	 * 
	 * @param html
	 * @return
	 */
	private String getMetalUrl(String html) {
		// Stays empty when the HTML has no match, and toTweet takes that as no picture.
		String url = "";

		// 正则匹配条件
		Pattern pattern = Pattern.compile("<img.*/>");
		Matcher matcher = pattern.matcher(html);

		if (matcher.find()) {
			String img = matcher.group().replace("<img src=\"", "");
			int endIndex = img.indexOf("\"");
			url = img.substring(0, endIndex);
		}

		return url;
	}

	/**
	 * 取出 span 标签中的描述文字
	 * 
	 * @param html
	 */
	private String getMetalDescription(String html) {
		String description = "";
		// Greedy on one line, so two spans there match as one block and both sets of tags are
		// removed; "<span>a</span>" gives "a".
		Pattern pattern = Pattern.compile("<span>.*</span>");
		Matcher matcher = pattern.matcher(html);

		if (matcher.find()) {
			description = matcher.group().replace("<span>", "").replace("</span>", "");
		}

		return description;
	}

	/**
	 * 取地址最后一段作为ID
	 * 
	 * @param url
	 * @return
	 */
	private String getMetalId(String url) {
		int startIndex = url.lastIndexOf("/");
		return url.substring(startIndex + 1, url.length());
	}

	private String formatWordsInShare(String content) {
		String words = content;
		// Group 1 captures the src value quoted by either single or double quotes, whatever
		// attributes come before or after it.
		Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher matcher = pattern.matcher(content);
		// Each img tag of an emotion becomes an emotion tag taken from its src. For example,
		// "face/12.gif" gives "[em:12:]". An img whose src lacks "face/" followed later by ".gif"
		// is another picture and stays as it is. String.replace changes every identical copy of
		// the tag at once.
		while (matcher.find()) {
			StringBuilder emotionTag = new StringBuilder("[em:");
			String src = matcher.group(1);
			int startIndex = src.indexOf("face/");
			int endIndex = src.lastIndexOf(".gif");
			if (startIndex < 0 || endIndex < startIndex + 5) {
				continue;
			}
			String emotionNum = src.substring(startIndex + 5, endIndex);
			emotionTag.append(emotionNum).append(":]");
			words = words.replace(matcher.group(), emotionTag.toString());
		}
		return words;
	}

	private String formatContent(String content) {
		// "</br>" has no regex metacharacters, so replaceAll acts as a plain replacement of every
		// occurrence.
		return content.replaceAll("</br>", "<br/>");
	}

	/**
	 * Only setType is shown; toTweet reads this value to look up the Tweet's type.
	 */
	public void setType(String type) {
		this.type = type;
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

	public ClassActivity getActivity() {
		return activity;
	}

	public void setActivity(ClassActivity activity) {
		this.activity = activity;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}
}
