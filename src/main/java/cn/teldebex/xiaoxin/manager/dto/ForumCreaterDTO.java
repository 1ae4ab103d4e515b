package cn.teldebex.xiaoxin.manager.dto;

/**
 * The creator of a forum, as listed in CategoryMembersDTO.
 */
public class ForumCreaterDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
