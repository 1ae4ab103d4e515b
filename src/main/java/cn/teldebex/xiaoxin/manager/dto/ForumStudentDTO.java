package cn.teldebex.xiaoxin.manager.dto;

/**
 * A student member of a forum, as listed in CategoryMembersDTO.
 */
public class ForumStudentDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
