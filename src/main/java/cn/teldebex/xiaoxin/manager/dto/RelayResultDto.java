package cn.teldebex.xiaoxin.manager.dto;

/**
 * Answer to a share request, carrying the id of the new feed entry.
 */
public class RelayResultDto extends ServerResult {
	private String feedId;

	public String getFeedId() {
		return feedId;
	}
}
