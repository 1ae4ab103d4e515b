package cn.teldebex.xiaoxin.manager.dto;

/**
 * An article of a feed: title, description, link to the article and image address.
 */
public class RssListDTO {
	private String title;
	private String description;
	private String link;
	private String image;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}
}
