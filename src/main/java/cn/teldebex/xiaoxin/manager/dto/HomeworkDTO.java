/*
 * Carries one homework entry with its attachments and share targets, and toTweet turns it into a
 * Tweet for display. toTweet joins the share-target names into a comma list and converts the
 * seconds-based dateline to milliseconds. It then splits resList into image bitmaps at three URL
 * sizes, at most one audio clip, and other files made into Attachment objects, and stores each
 * group on the tweet as JSON. Resource paths are appended to baseUrl with no separator added.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeworkDTO {

	private String id;
	private String courseId;
	private String questionId; // 题目ID
	/**
	 * Held in seconds; getDateline returns milliseconds.
	 */
	private Long dateline; // 创建时间
	private String title;
	private String content;
	private String name;
	private String notificationId;
	private Integer released;
	private List<HomeworkAttachmentDTO> resList;
	private List<HomeWorkShareClass> shareTargets;
	/**
	 * @return the shareTargets
	 */
	public List<HomeWorkShareClass> getShareTargets() {
		return shareTargets;
	}
	/**
	 * @param shareTargets the shareTargets to set
	 */
	public void setShareTargets(List<HomeWorkShareClass> shareTargets) {
		this.shareTargets = shareTargets;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCourseId() {
		return courseId;
	}
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	public String getQuestionId() {
		return questionId;
	}
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	public Long getDateline() {
		// With no dateline the current time is returned, so two calls can give different values.
		// Otherwise the value is scaled, e.g. 1500000000 seconds gives 1500000000000 ms.
		if (dateline == null) {
			return new Date().getTime();
		}else {
			return dateline * 1000;
		}
	}
	public void setDateline(Long dateline) {
		this.dateline = dateline;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}
	public Integer getReleased() {
		return released;
	}
	public void setReleased(Integer released) {
		this.released = released;
	}
	
	public List<HomeworkAttachmentDTO> getResList() {
		return resList;
	}
	public void setResList(List<HomeworkAttachmentDTO> resList) {
		this.resList = resList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Tweet toTweet(String baseUrl) {
		List<FoxBitmap> originPictures = new ArrayList<FoxBitmap>();
		List<FoxBitmap> pictures = new ArrayList<FoxBitmap>();
		List<FoxBitmap> thumbPictures = new ArrayList<FoxBitmap>();
		FoxAudio foxAudio = null;
		// This Gson writes only fields marked with @Expose and is used for the picture and voice
		// JSON. The attachment list at the end uses a plain Gson, which writes all fields.
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();  
		Gson gson = builder.create();
		
		Tweet tweet = new Tweet();
		// E.g. targets named "A" and "B" give "A,B"; no targets give an empty string.
		String shareClasses = "";
		if (!CollectionUtils.isEmpty(shareTargets)) {
			for(int i = 0; i < shareTargets.size(); ++i){
				HomeWorkShareClass p = shareTargets.get(i);
				shareClasses += p.getName();
				if (i < shareTargets.size() - 1) {
					shareClasses += ",";
				}
			}
		}
		tweet.setClassesName(shareClasses);
		tweet.setCreateDate(new Date(this.getDateline()));
		tweet.setId(this.getId());
		// With a title, the title becomes the owner name and name becomes the tweet title. Without
		// one, name becomes the owner name and the tweet title stays unset.
		if (!StringUtils.isEmpty(this.getTitle())) {
			tweet.setOwenerName(this.getTitle());
			tweet.setTitle(this.getName());
		}else {
			tweet.setOwenerName(this.getName());
		}
		tweet.setPhotoJson(null);
		if (!StringUtils.isEmpty(courseId)) {
			tweet.setCourseId(courseId);
		}
		List<Attachment> attachmentList = new ArrayList<Attachment>();
		
		// If resList is null or empty, the picture and voice JSON setters are not called at all.
		// The attachment JSON is still set, to an empty list.
		if (!CollectionUtils.isEmpty(resList)) {
			for (HomeworkAttachmentDTO attachment : resList) {
				// Each image yields three bitmaps under the same resource id: the original, an
				// "m"-size thumbnail and a default thumbnail.
				if (attachment.isImage()) {
					FoxBitmap foxBitmap = new FoxBitmap();
					foxBitmap.setDownloadState(0);
					foxBitmap.setId(attachment.getResourceId());
					foxBitmap.setUrl(baseUrl + "resource/view/img_src/" + attachment.getResourceId());
					originPictures.add(foxBitmap);
					
					FoxBitmap foxBitmap1 = new FoxBitmap();
					foxBitmap1.setDownloadState(0);
					foxBitmap1.setId(attachment.getResourceId());
					foxBitmap1.setUrl(baseUrl + "resource/view/img_thumb/" + attachment.getResourceId() + "?size=m");
					pictures.add(foxBitmap1);
					
					FoxBitmap foxBitmap2 = new FoxBitmap();
					foxBitmap2.setDownloadState(0);
					foxBitmap2.setId(attachment.getResourceId());
					foxBitmap2.setUrl(baseUrl + "resource/view/img_thumb/" + attachment.getResourceId());
					thumbPictures.add(foxBitmap2);
				}else if (attachment.isAudio()) {
					foxAudio = new FoxAudio();
					foxAudio.setDownloadState(0);
					foxAudio.setId(attachment.getId());
					foxAudio.obj = attachment.getId();
					// The suffix is set to "amr" whatever the attachment's own suffix is.
					foxAudio.setSuffix("amr");
					foxAudio.setUrl(baseUrl + "resource/" + attachment.getId() + "/download");
				}else {
					// Every other item, including documents, archives and unknown suffixes, goes
					// through toAttachment.
					attachmentList.add(attachment.toAttachment());
				}				
			}
			tweet.setPictureOriginJson(gson.toJson(originPictures));
			tweet.setPicturesJson(gson.toJson(pictures));
			tweet.setPictureThumbsJson(gson.toJson(thumbPictures));
			tweet.setVoiceJson(gson.toJson(foxAudio));
		}
		
		tweet.setAttachmentsJson(new Gson().toJson(attachmentList));
		
		tweet.setWords(this.getContent());
		
		return tweet;
	}
}
