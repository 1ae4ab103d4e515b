package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.xiaoxin.model.User;

/**
 * An entry of the classified private message list. Its type tells person chats from forums
 * ("forum") and notices ("notice").
 */
public class PmClassifyDTO extends ConversationDTO {

	/**
	 * A forum becomes a forum user as ForumDTO.toUser builds it; any other entry becomes the
	 * person it is with, so its uid must be numeric.
	 */
	public User toUser() {
		User user = new User();
		user.setName(getName());
		user.setMsg(getMsg());
		user.setRole(getRole());
		if (TYPE_FORUM.equals(getType())) {
			user.setId(getForumId());
			user.setForumId(getForumId());
			user.setFieldId(getFieldId());
			user.setType(TYPE_FORUM);
		} else {
			user.setUserId(Long.parseLong(getUid()));
		}
		return user;
	}
}
