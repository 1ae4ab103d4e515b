package cn.teldebex.xiaoxin.manager.dto;

/**
 * An ordinary member of a forum, as listed in CategoryMembersDTO.
 */
public class ForumOrdinaryDTO extends MembersDTO {
	private static final long serialVersionUID = 1L;
}
