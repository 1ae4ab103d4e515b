/*
 * View model for a chat message. It copies a ChatMessage's fields, decodes the attachment JSON
 * into picture or voice objects, and converts back for storage or sending. One constructor reads
 * attachmentJson and fills the pictures list; the other reads _attachmentJson and fills the single
 * picture. Voice attachments are given the amr suffix and the local audio directory, so a local
 * file name can be derived from them.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

public class ChatMessageItem extends ChatMessage implements Serializable {

	private static final long serialVersionUID = 8184185254340855962L;

	/**
	 * True when the source message had a non-zero send state; both constructors set it this way.
	 */
	private boolean isSendComplete;

	private boolean isPlayAudio;

	private FoxBitmap picture;

	private List<FoxBitmap> pictures;

	private FoxAudio voice;

	private String objId;

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public List<FoxBitmap> getPictures() {
		return pictures;
	}

	public void setPictures(List<FoxBitmap> pictures) {
		this.pictures = pictures;
	}

	public ChatMessageItem(ChatMessage chatMessage) {
		setAttachmentJson(chatMessage.getAttachmentJson());
		setContact(chatMessage.getContact());
		setConversation(chatMessage.getConversation());
		setCreateDate(chatMessage.getCreateDate());
		setId(chatMessage.getId());
		setInOrOut(chatMessage.getInOrOut());
		setMessageClassify(chatMessage.getMessageClassify());
		setSendState(chatMessage.getSendState());
		setWords(chatMessage.getWords());
		setName(chatMessage.getName());
		setIsRead(chatMessage.getIsRead());
		setRole(chatMessage.getRole());
		setUid(chatMessage.getUid());
		// Any non-zero send state, positive or negative, counts as complete; 0 leaves the flag
		// false.
		if (getSendState() != 0) {
			setSendComplete(true);
		}
		// Gson fills only fields marked @Expose on FoxBitmap and FoxAudio.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		// An empty attachment leaves pictures and voice null, and any classify other than 3 or 2
		// ignores the JSON.
		if (!StringUtils.isEmpty(getAttachmentJson())) {
			// 3: picture message, 2: voice message
			if (getMessageClassify() == 3) {
				// Here the attachment is a JSON array, decoded through a TypeToken into a List of
				// FoxBitmap; the single picture field stays null.
				pictures = gson.fromJson(getAttachmentJson(), new TypeToken<List<FoxBitmap>>() {
				}.getType());
			} else if (getMessageClassify() == 2) {
				voice = gson.fromJson(getAttachmentJson(), FoxAudio.class);
				if (voice != null) {
					// The suffix and directory are set here, not taken from the JSON. voice stays
					// null if the JSON decodes to null.
					voice.setSuffix("amr");
					voice.setFilePath(Constants.buildAudioPath());
				}
			}
		}
	}

	/**
	 * Reads _attachmentJson, and a picture decodes into the single picture field. The voice branch
	 * reads get_attachmentJson().
	 */
	public ChatMessageItem(ChatMessage chatMessage, boolean send) {
		// The send flag only selects this overload; its value is never read.
		set_attachmentJson(chatMessage.get_attachmentJson());
		setContact(chatMessage.getContact());
		setConversation(chatMessage.getConversation());
		setCreateDate(chatMessage.getCreateDate());
		setId(chatMessage.getId());
		setInOrOut(chatMessage.getInOrOut());
		setMessageClassify(chatMessage.getMessageClassify());
		setSendState(chatMessage.getSendState());
		setWords(chatMessage.getWords());
		setName(chatMessage.getName());
		setIsRead(chatMessage.getIsRead());
		setRole(chatMessage.getRole());
		setUid(chatMessage.getUid());
		if (getSendState() != 0) {
			setSendComplete(true);
		}
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		if (!StringUtils.isEmpty(get_attachmentJson())) {
			// 3: picture message, 2: voice message
			if (getMessageClassify() == 3) {
				// Here the attachment is a single JSON object, so it decodes into picture and
				// pictures stays null.
				picture = gson.fromJson(get_attachmentJson(), FoxBitmap.class);
			} else if (getMessageClassify() == 2) {
				voice = gson.fromJson(get_attachmentJson(), FoxAudio.class);
				if (voice != null) {
					voice.setSuffix("amr");
					voice.setFilePath(Constants.buildAudioPath());
				}
			}
		}
	}

	public boolean isSendComplete() {
		return isSendComplete;
	}

	public void setSendComplete(boolean isSendComplete) {
		this.isSendComplete = isSendComplete;
	}

	public boolean isPlayAudio() {
		return isPlayAudio;
	}

	public void setPlayAudio(boolean isPlayAudio) {
		this.isPlayAudio = isPlayAudio;
	}

	public FoxBitmap getPicture() {
		return picture;
	}

	public void setPicture(FoxBitmap picture) {
		this.picture = picture;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	public void setVoice(FoxAudio voice) {
		this.voice = voice;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatMessageItem other = (ChatMessageItem) obj;
		// Only the id decides equality; hashCode hashes the same id, with 0 for null, so the two
		// agree.
		if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	public ChatMessage toChatMessage() {
		// Carries attachmentJson back, but not the decoded picture, pictures or voice, nor objId
		// or the local flags, so edits to those objects don't appear in the result.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setAttachmentJson(getAttachmentJson());
		chatMessage.setContact(getContact());
		chatMessage.setConversation(getConversation());
		chatMessage.setCreateDate(getCreateDate());
		chatMessage.setId(getId());
		chatMessage.setInOrOut(getInOrOut());
		chatMessage.setIsRead(getIsRead());
		chatMessage.setMessageClassify(getMessageClassify());
		chatMessage.setSendState(getSendState());
		chatMessage.setWords(getWords());
		chatMessage.setName(getName());
		chatMessage.setRole(getRole());
		chatMessage.setUid(getUid());

		return chatMessage;
	}

	public ChatMessage toSendChatMessage() {
		// Mirrors toChatMessage, but carries _attachmentJson in place of attachmentJson and does
		// not copy the name.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.set_attachmentJson(get_attachmentJson());
		chatMessage.setContact(getContact());
		chatMessage.setConversation(getConversation());
		chatMessage.setCreateDate(getCreateDate());
		chatMessage.setId(getId());
		chatMessage.setInOrOut(getInOrOut());
		chatMessage.setIsRead(getIsRead());
		chatMessage.setMessageClassify(getMessageClassify());
		chatMessage.setSendState(getSendState());
		chatMessage.setWords(getWords());
		chatMessage.setRole(getRole());
		chatMessage.setUid(getUid());

		return chatMessage;
	}
}
