package cn.teldebex.xiaoxin.manager.dto;

/**
 * A teacher member of a forum, as listed in CategoryMembersDTO.
 */
public class ForumTeacherDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
