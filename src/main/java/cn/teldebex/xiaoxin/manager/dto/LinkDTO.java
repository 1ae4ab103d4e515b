package cn.teldebex.xiaoxin.manager.dto;

/**
 * A link attached to a tweet: its display text and address.
 */
public class LinkDTO {
	private String text;
	private String url;

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}
