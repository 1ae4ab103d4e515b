package cn.teldebex.xiaoxin.manager.dto;

/**
 * An admin of a forum, as listed in CategoryMembersDTO.
 */
public class ForumAdminDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
