package cn.teldebex.xiaoxin.manager.dto;

/**
 * A parent member of a forum, as listed in CategoryMembersDTO.
 */
public class ForumParentDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
