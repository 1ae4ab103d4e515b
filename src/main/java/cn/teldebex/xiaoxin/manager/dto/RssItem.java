package cn.teldebex.xiaoxin.manager.dto;

/**
 * A subscribed feed: its id and name.
 */
public class RssItem {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
