package cn.teldebex.xiaoxin.album.model;

/**
 * A school level (primary, junior, senior) offered when joining a class by search.
 */
public class JoinLevelModel {

	private String id;
	private String levelName;

	public String getId() {
		return id;
	}

	public String getLevelName() {
		return levelName;
	}
}
