/*
 * Holds one chat message as received and converts it with toChatMessage into a ChatMessage tied to
 * a given conversation. The status value picks the sender contact and is also copied as the in/out
 * flag. Image or audio attachments are serialised with Gson into the message's attachment JSON,
 * which changes its classify code away from plain text.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageDTO {

	private String id;
	// 账户的id
	private String uid;
	private String name;
	/**
	 * Read by toChatMessage: 0 takes the conversation's contact, 1 takes the host, and the raw
	 * value becomes the in/out flag.
	 */
	private int status;
	/**
	 * Held in seconds; getSendTime converts it to milliseconds.
	 */
	private Long sendTime;
	private String msg;
	private List<AttachmentDTO> attachments;
	private int isReaded = 0;
	private String role;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns milliseconds from a value stored in seconds, so 1500 stored gives 1500000. A null is
	 * replaced once by the current time truncated to whole seconds and kept, so repeated calls
	 * return the same instant.
	 */
	public Long getSendTime() {
		if (sendTime == null) {
			sendTime = new Date().getTime() / 1000;
		}
		return sendTime * 1000;
	}

	public void setSendTime(Long sendTime) {
		this.sendTime = sendTime;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<AttachmentDTO> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentDTO> attachments) {
		this.attachments = attachments;
	}

	public int getIsReaded() {
		return isReaded;
	}

	public void setIsReaded(int isReaded) {
		this.isReaded = isReaded;
	}

	/**
	 * A status other than 0 or 1 leaves the contact unset. An isReaded of 0 maps to isRead true;
	 * any other value gives false.
	 */
	public ChatMessage toChatMessage(String domainUrl,
			Conversation conversation, Contact host) {

		// With this builder, only fields marked @Expose on FoxBitmap and FoxAudio go into the
		// JSON.
		GsonBuilder builder = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		ChatMessage chatMessage = new ChatMessage();
		// *****************联系人*********************
		if (status == 0) {
			chatMessage.setContact(conversation.getContact());
		} else if (status == 1) {
			chatMessage.setContact(host);
		}
		// ********************************************
		chatMessage.setName(getName());
		chatMessage.setConversation(conversation);
		chatMessage.setCreateDate(new Date(getSendTime()));
		chatMessage.setId(getId());
		chatMessage.setInOrOut(getStatus());
		chatMessage.setIsRead(getIsReaded() == 0 ? true : false);
		// 标记为纯文本消息
		chatMessage.setMessageClassify(0);
		// 发送成功
		chatMessage.setSendState(1);
		chatMessage.setWords(getMsg());
		chatMessage.setRole(getRole());
		chatMessage.setUid(getUid());

		// 附件
		List<FoxBitmap> bitmaps = new ArrayList<FoxBitmap>();
		if (!CollectionUtils.isEmpty(attachments)) {
			// The classify code and attachment JSON are overwritten for each attachment, so the
			// last image or audio wins. Image then audio ends as 2 with the audio JSON; audio then
			// image ends as 3 with every image collected so far. Attachments of other types are
			// skipped.
			for (AttachmentDTO attachmentDTO : attachments) {

				if (attachmentDTO.isImage()) {
					FoxBitmap foxBitmap = new FoxBitmap();
					foxBitmap.setDownloadState(0);
					foxBitmap.setId(attachmentDTO.getId());
					foxBitmap.obj = attachmentDTO.getResModuleId();
					bitmaps.add(foxBitmap);
				} else if (attachmentDTO.isAudio()) {
					FoxAudio foxAudio = new FoxAudio();
					foxAudio.setDownloadState(0);
					foxAudio.setId(attachmentDTO.getId());
					foxAudio.obj = attachmentDTO.getResModuleId();
					foxAudio.setLength(attachmentDTO.getDuration());

					chatMessage.setMessageClassify(2);
					chatMessage.setAttachmentJson(gson.toJson(foxAudio));
				}

				if (attachmentDTO.isImage() && bitmaps.size() > 0) {
					chatMessage.setMessageClassify(3);
					chatMessage.setAttachmentJson(gson.toJson(bitmaps));
				}
			}
		}
		return chatMessage;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
