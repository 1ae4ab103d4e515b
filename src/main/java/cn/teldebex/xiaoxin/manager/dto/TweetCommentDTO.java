package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.TweetComment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

/**
 * A tweet comment as the server sends it. replyId, replyName and replyUid are set when it answers
 * another comment; an audio attachment is its voice.
 */
public class TweetCommentDTO {
	private String id;
	private String uid;
	private String name;
	private String role;
	private String msg;
	/** Time in seconds. */
	private Long dateline;
	private String replyId;
	private String replyName;
	private String replyUid;
	private List<AttachmentDTO> attachments;

	public String getId() {
		return id;
	}

	/**
	 * The photo is the author's avatar and the voice is the last audio attachment, both as JSON
	 * of their @Expose fields. A missing dateline gives the current time. baseUrl is expected to
	 * end with "/".
	 */
	public TweetComment toTweetComment(String baseUrl) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		TweetComment comment = new TweetComment();
		comment.setId(id);
		comment.setContent(msg);
		comment.setCreateDate(dateline == null ? new Date() : new Date(dateline * 1000));
		comment.setPublisherName(name);
		comment.setRole(role);
		comment.setParentId(replyId);
		comment.setReplyName(replyName);
		comment.setReplyUid(replyUid);

		FoxBitmap photo = new FoxBitmap();
		photo.setDownloadState(0);
		photo.setId(uid);
		photo.setUrl(baseUrl + "account/" + uid + "/avatar?default=false");
		comment.setPhotoJson(gson.toJson(photo));

		FoxAudio voice = null;
		if (!CollectionUtils.isEmpty(attachments)) {
			for (AttachmentDTO attachment : attachments) {
				if (attachment.isAudio()) {
					voice = new FoxAudio();
					voice.setDownloadState(0);
					voice.setId(attachment.getId());
					voice.obj = attachment.getResModuleId();
					voice.setLength(attachment.getDuration());
					voice.setSize(attachment.getSize());
					voice.setSuffix("amr");
					voice.setUrl(baseUrl + "resource/" + attachment.getResModuleId() + "/download");
				}
			}
		}
		if (voice != null) {
			comment.setVoiceJson(gson.toJson(voice));
		}
		return comment;
	}
}
