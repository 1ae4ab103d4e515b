package cn.teldebex.xiaoxin.manager.dto;

/**
 * Answer to a praise request, carrying the praise count after the operation.
 */
public class PraiseResultDTO extends ServerResult {
	private int count;

	public int getCount() {
		return count;
	}
}
